package net.norderio.androidapps.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.norderio.androidapps.AppApplication;

public class BitmapDecoder {

    private static final Set<SoftReference<Bitmap>> bitmapPool = new HashSet<>();

    public static Bitmap decodeSampled(InputStream inputStream, int width) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);

        int sampleSize;
        for (sampleSize = 1; width > 0 && options.outWidth / (sampleSize * 2) > width; sampleSize *= 2);

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inMutable = true;

        /* scale the bitmap to the target size */
        if (width > 0 && options.outWidth > width) {
            options.inScaled = true;
            options.inDensity = options.outWidth;
            options.inTargetDensity = width * sampleSize;
        }

        options.inBitmap = BitmapDecoder.findReusable(options);
        inputStream.reset();
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        return bitmap;
    }

    public static Bitmap decodeSampledUri(Uri uri, int width) throws IOException {
        Bitmap bitmap = null;

        InputStream inputStream = AppApplication.getContext().getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        if (options.outWidth == -1 || options.outHeight == -1) {
            return null;
        }

        int originalSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;

        options.inSampleSize = originalSize > width ? originalSize / width : 1;
        options.inSampleSize = Integer.highestOneBit(options.inSampleSize);
        if (options.inSampleSize == 0) {
            options.inSampleSize = 1;
        }

        options.inJustDecodeBounds = false;
        options.inMutable = true;
        options.inBitmap = BitmapDecoder.findReusable(options);

        inputStream = AppApplication.getContext().getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            return null;
        }

        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        return bitmap;
    }

    public static void addToPool(Bitmap bitmap) {
        bitmapPool.add(new SoftReference<>(bitmap));
    }

    public static void clearPool() {
        if (bitmapPool.isEmpty())
            return;

        Iterator<SoftReference<Bitmap>> iterator = bitmapPool.iterator();
        while (iterator.hasNext()) {
            Bitmap bitmap = iterator.next().get();

            if (bitmap != null)
                bitmap.recycle();

            iterator.remove();
        }
    }

    private static Bitmap findReusable(BitmapFactory.Options options) {
        if (bitmapPool.isEmpty())
            return null;

        Bitmap bitmap;
        Iterator<SoftReference<Bitmap>> iterator = bitmapPool.iterator();

        while (iterator.hasNext()) {
            bitmap = iterator.next().get();

            if (bitmap == null || !bitmap.isMutable() || bitmap.isRecycled()) {
                iterator.remove();
                continue;
            }

            if (canReuse(bitmap, options)) {
                iterator.remove();
                return bitmap;
            }
        }

        return null;
    }

    private static boolean canReuse(Bitmap bitmap, BitmapFactory.Options options) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int scaledWidth, scaledHeight;
            if (options.inScaled && options.inTargetDensity != 0 && options.inDensity != 0) {
                scaledWidth = (int) Math.ceil((double) (options.outWidth * options.inTargetDensity) /
                        (options.inSampleSize * options.inDensity));
                scaledHeight = (int) Math.ceil((double) (options.outHeight * options.inTargetDensity) /
                        (options.inSampleSize * options.inDensity));
            } else {
                scaledWidth = options.outWidth / options.inSampleSize;
                scaledHeight = options.outHeight / options.inSampleSize;
            }
            return (scaledWidth * scaledHeight * 4) <= bitmap.getAllocationByteCount();
        } else {
            return (bitmap.getWidth() == options.outWidth &&
                    bitmap.getHeight() == options.outHeight &&
                    options.inSampleSize == 1);
        }
    }
}
