/*
 * Lists a poll's options in a spinner behind a placeholder row that shows the poll's name. It uses
 * the base class for colors and image binding, and each option's value is its item id.
 */
package net.norderio.androidapps.adapters;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Poll;
import net.norderio.androidapps.definition.PollOption;
import net.norderio.androidapps.util.FragmentHolder;

public class ItemSpinnerAdapter extends BaseSpinnerAdapter {

    private final ArrayList<PollOption> items;

    public ItemSpinnerAdapter(Poll poll, FragmentHolder imageHolder) {
        this.imageHolder = imageHolder;
        // The options are copied, so the poll's own list is untouched when the placeholder is
        // added at 0.
        items = new ArrayList<>(poll.getOptions());
        PollOption empty = new PollOption();
        empty.setDescription(poll.getName());
        // The placeholder's value -1 is also its item id, so getPositionForId(-1) returns 0.
        empty.setValue(-1);
        items.add(0, empty);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        bindText(v, items.get(position).getDescription(), items.get(position).getImage());
        return v;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Option values serve as ids, so selecting an option by its value goes through
        // getPositionForId.
        return items.get(position).getValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        bindText(v, items.get(position).getDescription(), items.get(position).getImage());
        return v;
    }
}
