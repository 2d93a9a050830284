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

/**
 * Message dialog whose title, image, text and button labels are resource ids passed in the
 * arguments bundle.
 */
public class MessageDialogFragment extends DialogFragment {
    private View.OnClickListener acceptListener;

    /**
     * A title or img of 0 or less hides that view, and a buttonAccept of -1 hides the accept
     * button. The listener lives in a field, not the bundle, so a recreated fragment has none and
     * shows no accept button.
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
        dialogFragment.m(bundle);

        return dialogFragment;
    }

    @Override
    public void b0() {
        super.b0();
        // The back key is consumed here and handled by the same call as the close button.
        r0().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    p0();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleResId = o().getInt("titleResId");
        int imgResId = o().getInt("imgResId");
        int textResId = o().getInt("textResId");
        int buttonAccept = o().getInt("buttonAcceptTextResId");
        int buttonClose = o().getInt("buttonCloseTextResId");
        LayoutInflater inflater = LayoutInflater.from(j());
        View dialogView = inflater.inflate(R.layout.dialog_aux, null);
        dialogView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                p0();
            }
        });
        // Resource ids are positive, so 0, which getInt returns for a missing key, hides the
        // title.
        if (titleResId > 0) ((TextView) dialogView.findViewById(com.daimajia.slider.library.R.id.title))
                .setText(titleResId);
        else dialogView.findViewById(com.daimajia.slider.library.R.id.title).setVisibility(View.GONE);
        if (imgResId > 0) ((AppCompatImageView) dialogView.findViewById(R.id.img))
                .setImageResource(imgResId);
        else dialogView.findViewById(R.id.img).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(com.daimajia.slider.library.R.id.text))
                .setText(getString(textResId, f(R.string.app_name)));
        ((TextView) dialogView.findViewById(R.id.buttonClose)).setText(buttonClose);
        // Accept appears only with both a label id and a listener; otherwise it keeps the layout's
        // own visibility.
        if (buttonAccept != -1 && acceptListener != null) {
            dialogView.findViewById(R.id.buttonAccept).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.buttonAccept))
                    .setText(buttonAccept);
            dialogView.findViewById(R.id.buttonAccept)
                    .setOnClickListener(acceptListener);
        }
        l(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(j());
        builder.b(dialogView);
        return builder.a();
    }

    public void setAcceptListener(View.OnClickListener listener) {
        this.acceptListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Transparent window background so only the inflated layout's background shows.
        r0().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
