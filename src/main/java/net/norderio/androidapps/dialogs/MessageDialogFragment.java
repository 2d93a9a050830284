/*
 * Builds a simple non-cancelable message dialog from resource ids: an optional title and image, a
 * text formatted with the app name, a Close button and an optional Accept button. newInstance puts
 * the ids into the arguments bundle and the accept listener into a field, and onCreateDialog reads
 * them back to fill the inflated layout. Back and Close both dismiss.
 */
package net.norderio.androidapps.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import com.melvero.recetasdecocina.R;

public class MessageDialogFragment extends DialogFragment {
    /**
     * Held only in this field, not in the arguments; the Accept button is shown only while it is
     * non-null.
     */
    private View.OnClickListener acceptListener;

    /**
     * Pass -1 as buttonAccept to leave out the Accept button; a title or img of 0 or less hides
     * that view.
     */
    public static MessageDialogFragment newInstance(int title, int img, int textResId, int buttonClose, int buttonAccept, View.OnClickListener listener) {
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setAcceptListener(listener);
        Bundle bundle = new Bundle();
        bundle.putInt("titleResId", title);
        bundle.putInt("imgResId", img);
        bundle.putInt("textResId", textResId);
        bundle.putInt("buttonCloseTextResId", buttonClose);
        bundle.putInt("buttonAcceptTextResId", buttonAccept);
        bundle.putInt("textResId", textResId);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is not cancelable, so back is caught here and dismisses it.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing keys read as 0, which hides the title and image below.
        int titleResId = getArguments().getInt("titleResId");
        int imgResId = getArguments().getInt("imgResId");
        int textResId = getArguments().getInt("textResId");
        int buttonAccept = getArguments().getInt("buttonAcceptTextResId");
        int buttonClose = getArguments().getInt("buttonCloseTextResId");
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_aux, null);
        dialogView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        if (titleResId > 0) ((TextView) dialogView.findViewById(R.id.title))
                .setText(titleResId);
        else dialogView.findViewById(R.id.title).setVisibility(View.GONE);
        if (imgResId > 0) ((AppCompatImageView) dialogView.findViewById(R.id.img))
                .setImageResource(imgResId);
        else dialogView.findViewById(R.id.img).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.text))
                .setText(getString(textResId, getString(R.string.app_name)));
        ((TextView) dialogView.findViewById(R.id.buttonClose)).setText(buttonClose);
        // Accept needs both a text id other than -1 and a listener; its click runs only that
        // listener and does not dismiss the dialog.
        if (buttonAccept != -1 && acceptListener != null) {
            dialogView.findViewById(R.id.buttonAccept).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.buttonAccept))
                    .setText(buttonAccept);
            dialogView.findViewById(R.id.buttonAccept)
                    .setOnClickListener(acceptListener);
        }
        // Outside touches and back no longer cancel; back is handled in onResume.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        return builder.create();
    }

    public void setAcceptListener(View.OnClickListener listener) {
        this.acceptListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the window background transparent so the dialog frame draws nothing behind the
        // inflated layout.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
