package com.melvero.recetasdecocina.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Size and clean-up of the app's cache folder.
 */
public class CacheHelper {

    /** The cache is trimmed when it grows over this many bytes. */
    private static final long MAX_CACHE_SIZE = 10 * 1048576;

    public static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteContents(child);
                }
                child.delete();
            }
        }
    }

    /**
     * Empties the cache when it has grown over its limit.
     */
    public static void trim(Context context) {
        File cache = context.getCacheDir();
        if (getSize(cache) > MAX_CACHE_SIZE) {
            deleteContents(cache);
        }
    }

    /**
     * Empties the cache of the given context in the background.
     */
    public static class ClearCacheTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... contexts) {
            deleteContents(contexts[0].getCacheDir());
            return null;
        }
    }
}
