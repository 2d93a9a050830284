/*
 * Holds one decoded sticker bitmap with its pack id and its position in the pack's asset listing;
 * getStickerType returns that position and getStickerId returns the pack id.
 */
package net.norderio.androidapps.photoeditor;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public class StickerItem {

    private final Bitmap bitmap;
    private final int index;
    private final int packId;

    public StickerItem(int packId, int index, @NonNull Bitmap bitmap) {
        this.packId = packId;
        this.index = index;
        this.bitmap = bitmap;
    }

    @NonNull
    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getStickerType() {
        return this.index;
    }

    public int getStickerId() {
        return this.packId;
    }
}
