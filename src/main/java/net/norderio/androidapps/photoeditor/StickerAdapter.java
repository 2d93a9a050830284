/*
 * Shows sticker bitmaps in a RecyclerView, one padded ImageView per sticker sized to its bitmap,
 * and reports taps to an optional listener. The adapter owns the list. Clearing or replacing it
 * hands each bitmap to the BitmapDecoder pool, so callers should not keep using those bitmaps
 * after clearStickers or setItems.
 */
package net.norderio.androidapps.photoeditor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.util.BitmapDecoder;

public class StickerAdapter extends RecyclerView.Adapter {

    private final ArrayList<StickerItem> stickers = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        ImageView image = new ImageView(viewGroup.getContext());
        // 4 dp of padding in pixels, e.g. 4 × 2.0 density = 8 px.
        int padding = (int) (4 * AppApplication.getDensity());
        image.setPadding(padding, padding, padding, padding);
        return new StickerViewHolder(image);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // A position past the end of the list is left unbound.
        if (i < this.stickers.size()) {
            ((StickerViewHolder) viewHolder).bind(this.stickers.get(i));
        }
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    public void clearStickers() {
        for (StickerItem sticker : stickers) {
            if (sticker != null) {
                // Each bitmap is handed to the decoder's pool before the list is emptied.
                BitmapDecoder.addToPool(sticker.getBitmap());
            }
        }
        stickers.clear();
    }

    /**
     * Replaces the contents, and a null list leaves the adapter empty; the old bitmaps are pooled
     * first and the view is then told to redraw everything.
     */
    public void setItems(@Nullable ArrayList<StickerItem> stickers) {
        clearStickers();
        if (stickers != null) {
            this.stickers.addAll(stickers);
        }
        notifyDataSetChanged();
    }

    class StickerViewHolder extends RecyclerView.ViewHolder {

        public StickerViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(final StickerItem sticker) {
            // A recycled bitmap cannot be drawn, so the view is left as it was.
            if (sticker.getBitmap().isRecycled()) {
                return;
            }

            // The item is sized exactly to the bitmap, so the padding falls inside that size.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(sticker.getBitmap().getWidth(), sticker.getBitmap().getHeight()));
            ((ImageView) itemView).setImageBitmap(sticker.getBitmap());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onStickerPasted(sticker);
                    }
                }
            });
        }
    }

    public interface StickerListener {

        void onStickerPasted(StickerItem sticker);
    }

    /**
     * null means taps are ignored.
     */
    private final StickerListener listener;

    public StickerAdapter(@Nullable StickerListener listener) {
        super();
        this.listener = listener;
    }
}
