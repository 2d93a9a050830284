package net.norderio.androidapps.photoeditor;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.zomato.photofilters.imageprocessors.a_2;

/**
 * Runs the filter on a background thread and hands the result back on the main thread, so the
 * callback may touch views.
 */
public class FilterTask extends AsyncTask<Void, Void, Void> {

    private final a_2 filter;
    private final Bitmap source;
    private final FilterCallback listener;
    private Bitmap result;


    public FilterTask(@NonNull a_2 filter, @NonNull Bitmap bitmap, @NonNull FilterCallback listener) {
        this.filter = filter;
        this.source = bitmap;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Written on the worker thread and read only in onPostExecute, which AsyncTask runs after
        // doInBackground completes.
        result = filter.a(source);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        listener.onFiltered(result);
    }

    public interface FilterCallback {

        void onFiltered(Bitmap filtered);
    }
}
