/*
 * Runs a photo filter on a bitmap off the main thread and hands the filtered bitmap to the
 * callback on the main thread. The result field carries the bitmap from doInBackground to
 * onPostExecute.
 */
package net.norderio.androidapps.photoeditor;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.zomato.photofilters.imageprocessors.Filter;

public class FilterTask extends AsyncTask<Void, Void, Void> {

    private final Filter filter;
    private final Bitmap source;
    private final FilterCallback listener;
    private Bitmap result;


    public FilterTask(@NonNull Filter filter, @NonNull Bitmap bitmap, @NonNull FilterCallback listener) {
        this.filter = filter;
        this.source = bitmap;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        result = filter.processFilter(source);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // AsyncTask skips this when the task was cancelled, so the callback then never fires.
        listener.onComplete(result);
    }

    public interface FilterCallback {

        void onComplete(Bitmap filtered);
    }
}
