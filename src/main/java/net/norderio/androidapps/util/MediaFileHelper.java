/*
 * Creates file URIs and fixed-name files in one folder on external storage, and deletes files
 * there by type. Media files are named by millisecond timestamp plus "i" or "v", and
 * deleteMediaFiles later relies on that suffix. The temp picked file shares the folder and is
 * removed on every delete.
 */
package net.norderio.androidapps.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Date;

public class MediaFileHelper {
    // mediaType: 1 = image, 2 = video
    public static Uri createMediaUri(int mediaType, boolean prefixCam_) {
        File dirPathFile = new File(getStorageDirPath());
        // The mkdirs result is ignored; an existing folder is fine.
        dirPathFile.mkdirs();
        Date date = new Date();
        StringBuilder nameBuilder = new StringBuilder();
        if (prefixCam_) {
            nameBuilder.append("cam");
        }
        // For example, prefixCam_ true, image, at time 12345 gives "cam12345i". Other types get no
        // suffix, and two calls in the same millisecond yield the same name.
        nameBuilder.append(date.getTime());
        if (mediaType == 1) {
            nameBuilder.append("i");
        }
        else if (mediaType == 2) {
            nameBuilder.append("v");
        }
        Uri result = Uri.fromFile(new File(dirPathFile, nameBuilder.toString()));
        return result;
    }

    private static String getStorageDirPath() {
        return Environment.getExternalStorageDirectory() + File.separator + "acmeapps" + File.separator;
    }

    public static File getTempPickedFile() {
        File dirFile = new File(getStorageDirPath());
        dirFile.mkdirs();
        File result = new File(dirFile, "temp_picked_url");
        return result;
    }

    // mediaType: 0 = all, 1 = images, 2 = videos
    public static void deleteMediaFiles(int mediaType) {
        File dirFile = new File(getStorageDirPath());
        if (dirFile.isDirectory()) {
            // list returns null on an I/O error, hence the check.
            String[] fileNames = dirFile.list();
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    // Type 0 deletes every file; "temp_picked_url" is deleted for any type.
                    if (mediaType == 0 || (mediaType == 1 && fileName.endsWith("i"))
                            || (mediaType == 2 && fileName.endsWith("v")) || fileName.equals("temp_picked_url")) {
                        new File(dirFile, fileName).delete();
                    }
                }
            }
        }
    }
}
