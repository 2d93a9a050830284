/*
 * Shows a locked sticker pack: an explanation with the points needed, a six-column preview of the
 * pack's stickers, and a buy button only when the user's points reach the requirement. newInstance
 * stores the pack id, needed points and user points as arguments, sets the activity as listener
 * and shows the dialog, and onCreateDialog reads them back. Buy passes the pack id to the
 * listener. Closing by button, back key or refresh first hands the preview bitmaps back through
 * the adapter, then dismisses.
 */
package net.norderio.androidapps.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.Ticket;

public class LockedStickerDialog extends DialogFragment {

    /**
     * Created in onCreateDialog; the key listener, close button and refresh all use it, so the
     * dialog must have been built first.
     */
    private StickerAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        // Back is consumed here so the preview bitmaps are released before the dialog closes;
        // other keys fall through by returning false.
        this.requireDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    adapter.clearStickers();
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keys must match those written by newInstance; a missing key reads as 0.
        final int stickerPackId = getArguments().getInt("pageId");
        final int stickerPackNeededPoints = getArguments().getInt("neededPoints");
        final int userPoints = getArguments().getInt("userPoints");
        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        final View customLayout = layoutInflater.inflate(R.layout.dialog_unlock_stickers, null);

        final TextView explanation = customLayout.findViewById(R.id.text);
        explanation.setText(getString(R.string.photoeditor_unlock_explanation, stickerPackNeededPoints));
        // Equal counts unlock: 100 points for a 100-point pack shows the buy button.
        if (userPoints >= stickerPackNeededPoints) {
            customLayout.findViewById(R.id.no_points).setVisibility(View.GONE);
            customLayout.findViewById(R.id.buy).setVisibility(View.VISIBLE);
            customLayout.findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog stays open after this; refresh closes it once the purchase is
                    // done.
                    listener.purchaseSticker(stickerPackId);
                }
            });
        } else {
            customLayout.findViewById(R.id.buy).setVisibility(View.GONE);
            customLayout.findViewById(R.id.no_points).setVisibility(View.VISIBLE);
        }


        customLayout.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.clearStickers();
                dismiss();
            }
        });

        final RecyclerView stickersRecyclerView = customLayout.findViewById(R.id.stickers);
        // Six stickers per row; the size passed to the loader below is a sixth of the screen
        // width, e.g. 1080 px gives 180.
        stickersRecyclerView.setLayoutManager(new GridLayoutManager(customLayout.getContext(), 6));
        // No sticker listener, so tapping a preview does nothing.
        adapter = new StickerAdapter(null);
        adapter.setItems(StickerUtils.loadStickers(customLayout.getContext(), stickerPackId, getResources().getDisplayMetrics().widthPixels / 6));
        stickersRecyclerView.setAdapter(adapter);

        // Outside touches and back cannot cancel; only the close button, the back key handler and
        // refresh close it.
        setCancelable(false);

        // create an alert with custom layout
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(customLayout);

        return alertDialog.create();
    }

    public interface StickerDialogListener {

        void purchaseSticker(int pageId);
    }

    /**
     * Set by newInstance or, if still null, taken from the host context in onAttach.
     */
    private StickerDialogListener listener;

    public static LockedStickerDialog newInstance(@NonNull FragmentActivity activity, @NonNull Ticket pack, int userPoints) {
        LockedStickerDialog dialog = new LockedStickerDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("pageId", pack.getId());
        bundle.putInt("neededPoints", pack.getNeededPoints());
        bundle.putInt("userPoints", userPoints);
        dialog.setArguments(bundle);
        // The activity must implement StickerDialogListener, or this cast throws
        // ClassCastException.
        dialog.setListener((StickerDialogListener) activity);
        dialog.show(activity.getSupportFragmentManager(), "unlock_stickers");

        return dialog;
    }

    public void setListener(StickerDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The arguments survive recreation but this field does not, so it is restored from the
        // host when that host implements the interface.
        if (listener == null && context instanceof StickerDialogListener) {
            listener = (StickerDialogListener) context;
        }
    }

    /**
     * Called once the pack has been bought. The pack now shows in the editor, so the dialog closes
     * the same way as through its close button.
     */
    public void refresh() {
        adapter.clearStickers();
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background leaves only the custom layout's own background visible.
        requireDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
