/*
 * Lays out discover posts as a header row for the first post followed by rows of three posts each.
 * It maps a row number to a post index and chooses the holder type by row. Callers fill the list
 * through getItems.
 */
package net.norderio.androidapps.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.viewholders.DiscoverHeaderViewHolder;
import net.norderio.androidapps.viewholders.DiscoverPostsViewHolder;
import net.norderio.androidapps.ui.fragments.DiscoverFragment;

public class DiscoverAdapter extends RecyclerView.Adapter {

    private final ArrayList<Post2> items;
    private final DiscoverFragment fragment;

    public DiscoverAdapter(DiscoverFragment fragment) {
        super();
        items = new ArrayList<>();
        this.fragment = fragment;
    }

    // Row 0 shows the first item as header, each following row shows three items
    @Override
    public int getItemCount() {
        // Only complete groups of three after the header get a row: 7 items give 6/3+1 = 3 rows
        // covering all of them, while 6 items give 5/3+1 = 2 rows and leave items 4 and 5 out.
        return items == null || items.size() == 0 ? 0 : (items.size()-1) / 3 + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 15 or 16 returns null.
        RecyclerView.ViewHolder h = null;
        LayoutInflater f = LayoutInflater.from(parent.getContext());

        // 15: header row, 16: row of three posts
        switch (viewType) {
            case 15:
                View v = f.inflate(R.layout.adapter_discover_header, parent, false);
                h = new DiscoverHeaderViewHolder(v);
                break;
            case 16:
                v = f.inflate(R.layout.adapter_discover_row, parent, false);
                h = new DiscoverPostsViewHolder(v);
                break;
        }
        return h;
    }

    /**
     * Returns the live list, so changes made through it are what the adapter shows; this call does
     * not notify the adapter.
     */
    public ArrayList<Post2> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DiscoverHeaderViewHolder) {
            ((DiscoverHeaderViewHolder)holder).bind(items.get(0), fragment);
        }
        else if (holder instanceof DiscoverPostsViewHolder) {
            // Row 2 starts at item (2-1)*3+1 = 4 and binds items 4, 5 and 6.
            int fi = rowToFirstItemIndex(position);
            ((DiscoverPostsViewHolder)holder).bind(items.get(fi), items.get(fi+1), items.get(fi+2), fragment);
        }
    }

    private int rowToFirstItemIndex(int row) {
        return (row-1)*3 + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 15 : 16;
    }
}
