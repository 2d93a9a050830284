/*
 * Shows a modal dialog with a title, a message and one or two text inputs, and hands the entered
 * text to a listener on accept. showInputDialog stores resource ids and the input type in the
 * arguments bundle, attaches the listener directly, and shows the fragment under a tag, removing
 * any fragment already held under that tag. onCreateDialog reads the bundle back to build the
 * view. The accept button passes the tag and both texts to OnInputListener.onSubmit, and the
 * dialog closes only when that call returns true. onAttach takes the listener from the host
 * activity when none was set.
 */
package net.norderio.androidapps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.ui.custom_views.CustomEditText;

public class InputDialogFragment extends DialogFragment {

    /**
     * Receiver of the submitted text. It is set by showInputDialog or, failing that, taken from
     * the host activity in onAttach. The accept handler calls it without a null check, so one of
     * these must supply it.
     */
    private OnInputListener listener;

    /**
     * title, text, inputHint1 and inputHint2 are string resource ids. A title or inputHint2 of
     * zero or less hides that view. text is formatted with the app name as its one argument. The
     * tag is both the key for replacing an earlier dialog and the first value passed to onSubmit,
     * so one listener can tell several dialogs apart.
     */
    public static void showInputDialog(String tag, FragmentManager manager, int title, int text, int inputHint1,
                                       int inputHint2, String inputType, OnInputListener listener) {

        InputDialogFragment dialog = new InputDialogFragment();
        dialog.setListener(listener);
        Bundle args = new Bundle();
        args.putInt("titleResId", title);
        args.putInt("textResId", text);
        args.putInt("inputHint1", inputHint1);
        args.putInt("inputHint2", inputHint2);
        args.putString("inputType", inputType);
        dialog.setArguments(args);

        // dialog.show commits this transaction, so removing an earlier dialog and adding this one
        // happen together.
        FragmentTransaction ft = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag(tag);

        // Replace a dialog that is still shown under the same tag
        if (prev != null) {
            ft.remove(prev);
        }

        dialog.show(ft, tag);
    }

    public void setListener(OnInputListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A recreated dialog has no listener; the activity that showed it takes the submit.
        if (listener == null && context instanceof OnInputListener) {
            listener = (OnInputListener) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back still closes the dialog through this listener, even though setCancelable(false) in
        // onCreateDialog turns off the default back cancel. Returning true consumes the key. The
        // listener is attached here because the dialog already exists by onResume.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clears the window background so only the layout's own background shows around the
        // content.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // These arguments were written by showInputDialog. A missing int key reads as 0, and a
        // missing string reads as null.
        final int title = getArguments().getInt("titleResId");
        final int text = getArguments().getInt("textResId");
        final int inputHint1 = getArguments().getInt("inputHint1");
        final int inputHint2 = getArguments().getInt("inputHint2");
        final String inputType = getArguments().getString("inputType");

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_aux, null);
        dialogView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Zero, the value read when no title was given, hides the title view instead of setting
        // text.
        if (title > 0) {
            ((TextView) dialogView.findViewById(R.id.title)).setText(title);
        } else {
            dialogView.findViewById(R.id.title).setVisibility(View.GONE);
        }

        ((CustomEditText) dialogView.findViewById(R.id.input1)).setHint(getString(inputHint1));
        ((CustomEditText) dialogView.findViewById(R.id.input1)).setType(inputType);

        // The second input is only shown when it has a hint
        if (inputHint2 > 0) {
            ((CustomEditText) dialogView.findViewById(R.id.input2)).setHint(getString(inputHint2));
            ((CustomEditText) dialogView.findViewById(R.id.input2)).setType(inputType);
        } else {
            dialogView.findViewById(R.id.input2).setVisibility(View.GONE);
        }

        ((TextView) dialogView.findViewById(R.id.text))
                .setText(getString(text, new Object[]{getString(R.string.app_name)}));

        dialogView.findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both inputs are read at click time; input2 is read even when it is hidden. A
                // false return from onSubmit keeps the dialog open with the typed text, so the
                // listener can reject the input.
                if (listener.onSubmit(getTag(),
                        ((CustomEditText) dialogView.findViewById(R.id.input1)).getText(),
                        ((CustomEditText) dialogView.findViewById(R.id.input2)).getText())) {
                    dismiss();
                }
            }
        });

        // Turns off cancelling by back or outside touch. The close button, the accept path and the
        // back-key listener from onResume are the ways out.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        return builder.create();

    }

    /**
     * The dialog closes when this returns true and stays open when it returns false.
     */
    public interface OnInputListener {
        boolean onSubmit(String tag, String text1, String text2);
    }

}
