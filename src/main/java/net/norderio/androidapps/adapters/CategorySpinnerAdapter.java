/*
 * Lists categories in a spinner behind a placeholder row named by the generic_category string. It
 * uses the base class for colors and image binding, and each category's id is its item id.
 */
package net.norderio.androidapps.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Category;
import net.norderio.androidapps.util.FragmentHolder;

public class CategorySpinnerAdapter extends BaseSpinnerAdapter {
    private final ArrayList<Category> categories;

    public CategorySpinnerAdapter(ArrayList<Category> categories, FragmentHolder imageHolder) {
        this.imageHolder = imageHolder;
        // The given list is copied before the placeholder is inserted, so the caller's list is
        // left unchanged; the argument must not be null.
        this.categories = new ArrayList<>(categories);
        Category empty = new Category();
        empty.setName(AppApplication.getInstance().getString(R.string.generic_category));
        empty.setId(-1);
        // Inserting at 0 shifts every category by one: with three categories the count is 4 and
        // position 1 holds the first one.
        this.categories.add(0, empty);
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        bindText(v, categories.get(position).getName(), categories.get(position).getImage());
        return v;
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are category ids, which lets getPositionForId turn a stored category id into a
        // spinner position.
        return categories.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        bindText(v, categories.get(position).getName(), categories.get(position).getImage());
        return v;
    }
}
