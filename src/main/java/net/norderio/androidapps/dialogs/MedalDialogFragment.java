/*
 * Shows an awarded badge with its name, a sentence built from its description, and its image,
 * closing on a tap or by itself after five seconds. newInstance copies the badge's name,
 * description and full image URL into the arguments and keeps the listener in a field.
 * onCreateDialog builds the view from those arguments and posts the timed dismiss on a Handler.
 * onDismiss notifies the listener and removes the pending timed dismiss.
 */
package net.norderio.androidapps.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.util.ImageLoader;

public class MedalDialogFragment extends DialogFragment {

    /**
     * Kept only in this field, not in the arguments, so a recreated dialog has no listener and
     * onDismiss skips the callback.
     */
    private OnDismissListener listener;
    /**
     * Holds the delayed dismiss posted in onCreateDialog so that onDismiss can remove it.
     */
    private Handler handler;

    public static MedalDialogFragment newInstance(Badge badge, OnDismissListener listener) {

        MedalDialogFragment dialog = new MedalDialogFragment();
        dialog.setListener(listener);
        Bundle args = new Bundle();
        args.putString("medalName", badge.getName());
        args.putString("medalDescription", badge.getDescription());
        args.putString("medalImage", badge.getImage().getFullUrl());
        dialog.setArguments(args);

        return dialog;
    }

    public void setListener(OnDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Applies the medal animation style to the window's show and hide transitions.
        getDialog().getWindow().setWindowAnimations(R.style.MedalDialogAnimation);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View nativeView = dialogInflater.inflate(R.layout.dialog_medal, null);
        final String name = getArguments().getString("medalName");
        final String description = getArguments().getString("medalDescription");
        ImageInfo image = new ImageInfo(getArguments().getString("medalImage"));

        ((TextView) nativeView.findViewById(R.id.medal_title)).setText(name);
        // Lower-case the first letter so the description fits into the sentence
        char[] firstChar = description.toCharArray();
        // Example: "Cooked ten recipes" becomes "cooked ten recipes" before it is placed into
        // generic_won_medal.
        firstChar[0] = Character.toLowerCase(firstChar[0]);
        ((TextView) nativeView.findViewById(R.id.medal_content)).setText(getString(R.string.generic_won_medal, new Object[]{new String(firstChar)}));
        // The image is loaded from the full URL saved by newInstance.
        ImageLoader.loadFragmentImage(image, this, nativeView.findViewById(R.id.medal_image));
        nativeView.findViewById(R.id.medal_trophy).setVisibility(View.VISIBLE);
        nativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Close the dialog on its own after a few seconds
        handler = new Handler();
        // Fires after 5000 ms. dismissAllowingStateLoss is used because the timer can fire after
        // the host has saved its state, when a plain dismiss would throw.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        }, 5000);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(nativeView);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) {
            listener.onClosed();
        }

        // Passing null removes every callback and message on this handler, including the timed
        // dismiss if it has not run yet.
        handler.removeCallbacksAndMessages(null);
    }

    public interface OnDismissListener {
        void onClosed();
    }
}
