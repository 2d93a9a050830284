/*
 * Reads sticker packs from app assets, where pack N is the folder "stickers/pN" holding sticker
 * images and a thumbnail.png. The helpers check that a folder has entries, decode the thumbnail,
 * decode one sticker by listing position, or decode a whole pack. I/O errors give false, null, or
 * the stickers read so far.
 */
package net.norderio.androidapps.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.norderio.androidapps.util.BitmapDecoder;

public class StickerUtils {

    public static boolean isAvailable(Context context, int packId) {
        try {
            // A folder holding only thumbnail.png still counts as available.
            final String[] stickers = context.getAssets().list("stickers/p" + packId);
            if (stickers.length > 0) {
                return true;
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    @Nullable
    public static Bitmap loadThumbnail(Context context, int packId, int width) {
        try {
            final InputStream thumbnailStream = context.getAssets().open("stickers/p" + packId + "/thumbnail.png");
            return BitmapDecoder.decodeSampled(thumbnailStream, width);
        } catch (IOException ignored) {
        }
        return null;
    }

    @Nullable
    public static Bitmap createSticker(Context context, int packId, int stickerIndex) {
        try {
            final String[] stickerFiles = context.getAssets().list("stickers/p" + packId);
            // stickerIndex indexes the raw listing, thumbnail.png included, which is the numbering
            // loadStickers stores; an index past the end throws ArrayIndexOutOfBoundsException,
            // which is not caught here.
            final InputStream stickerStream = context.getAssets().open("stickers/p" + packId + "/" + stickerFiles[stickerIndex]);
            return BitmapDecoder.decodeSampled(stickerStream, -1);
        } catch (IOException ignored) {
        }
        return null;
    }

    public static ArrayList<StickerItem> loadStickers(Context context, int packId, int stickersHeight) {
        final ArrayList<StickerItem> stickers = new ArrayList<>();
        try {
            InputStream inputStream;
            final String[] stickerFiles = context.getAssets().list("stickers/p" + packId);
            for (int i = 0; i < stickerFiles.length; i++) {
                // Index i still counts thumbnail.png, so stored indices can skip a value: the
                // listing [a, thumbnail.png, b] gives indices 0 and 2.
                if (!stickerFiles[i].equals("thumbnail.png")) {
                    inputStream = context.getAssets().open("stickers/p" + packId + "/" + stickerFiles[i]);
                    stickers.add(new StickerItem(packId, i, BitmapDecoder.decodeSampled(inputStream, stickersHeight)));
                }
            }
        } catch (IOException ignored) {
        }
        return stickers;
    }
}
