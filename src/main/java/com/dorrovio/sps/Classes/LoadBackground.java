/*
 * Skeleton background task whose steps are all empty: doInBackground returns null at once and the
 * progress and completion callbacks do nothing.
 */
package com.dorrovio.sps.Classes;

import android.os.AsyncTask;

public class LoadBackground extends AsyncTask <Void, String, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    protected void onPostExecute(Void x){
    }
}
