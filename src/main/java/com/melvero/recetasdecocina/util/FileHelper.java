package com.melvero.recetasdecocina.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files the web screen writes.
 */
public class FileHelper {

    /**
     * A new empty JPEG file in the app's pictures folder, for the camera to write the photo into.
     */
    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }
}
