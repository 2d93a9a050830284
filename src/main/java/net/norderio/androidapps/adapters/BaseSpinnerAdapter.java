/*
 * Supplies the shared view logic for spinners whose position 0 is a placeholder row. Subclasses
 * hold the items and insert the placeholder, then call getView or getDropDownView here before
 * binding text and image with bindText. The placeholder and the real items get different colors,
 * both in the closed spinner and in the drop-down list, and every row uses the adapter_spinner
 * layout.
 */
package net.norderio.androidapps.adapters;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.util.FragmentHolder;
import net.norderio.androidapps.util.ImageLoader;

public abstract class BaseSpinnerAdapter implements SpinnerAdapter {

    /**
     * Tints the label and the icon with the same color, so both views must exist in the inflated
     * layout.
     */
    private void applyTextColor(View v, int color) {
        ((TextView) v.findViewById(R.id.text)).setTextColor(color);
        ((ImageView) v.findViewById(R.id.image)).setColorFilter(color);
    }
    /**
     * Set by each subclass constructor and passed to ImageLoader when a row shows an image.
     */
    protected FragmentHolder imageHolder;

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null)
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_spinner, parent, false);

        // In the list, the placeholder row keeps the normal text color, while real rows get a
        // white background and the hint color.
        if (position == 0) {
            applyTextColor(v, ContextCompat.getColor(v.getContext(), R.color.text));
        }
        else {
            v.setBackgroundResource(android.R.color.white);
            applyTextColor(v, ContextCompat.getColor(v.getContext(), R.color.hint));
        }

        return v;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Observers are ignored, so the spinner is never told about data changes; subclasses fix their
     * items in the constructor.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null)
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_spinner, parent, false);
        // In the closed spinner the roles swap: the placeholder appears in the hint color and a
        // chosen item in the input text color.
        if (position != 0) {
            applyTextColor(v, ContextCompat.getColor(v.getContext(), R.color.textInputLayoutText));
        }
        else {
            applyTextColor(v, ContextCompat.getColor(v.getContext(), R.color.hint));
        }
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    protected void bindText(View view, String text, ImageInfo image) {
        ((TextView) view.findViewById(R.id.text)).setText(text);
        // Visibility is set in both branches because the row may be a recycled view that last
        // showed or hid an image.
        if (image != null) {
            view.findViewById(R.id.image).setVisibility(View.VISIBLE);
            ImageLoader.loadImage(image, imageHolder, view.findViewById(R.id.image));
        }
        else
            view.findViewById(R.id.image).setVisibility(View.GONE);
    }

    /**
     * Scans every position and compares each item id with id widened to long, returning -1 when
     * nothing matches. With CategorySpinnerAdapter the placeholder has id -1, so
     * getPositionForId(-1) returns 0.
     */
    public int getPositionForId(int id) {
        for (int i=0; i<getCount(); i++)
            if (getItemId(i) == id)
                return i;
        return -1;
    }
}
