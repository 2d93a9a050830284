/*
 * Feeds a RecyclerView with posts, choosing each row's layout from the post's template and
 * building holders through PostFactory. The public items list holds the data. rebuildIndex derives
 * from it the per-position view types and the position-to-item map, which getItemCount, binding
 * and Glide preloading all read, so after changing items a caller must run refresh. Preloading
 * asks Glide for the first image of the post at a position, sized to the screen width. The adapter
 * also keeps the most recently created video holder so playback can be stopped from outside.
 */
package net.norderio.androidapps.adapters;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.util.PostFactory;
import net.norderio.androidapps.viewholders.AbstractListPostHolder;
import net.norderio.androidapps.viewholders.VideoViewHolder;
import net.norderio.androidapps.viewholders.PostHolder.PostActions;

public class FeedAdapter extends RecyclerView.Adapter implements com.bumptech.glide.ListPreloader.PreloadModelProvider {
    protected final ArrayList<Post2> items = new ArrayList<>();
    /**
     * View type per adapter position, taken from each post's template; its size is the item count.
     */
    protected final ArrayList<Integer> itemTypes = new ArrayList<>();
    // Adapter position -> index in items
    protected final SparseIntArray positionIndex = new SparseIntArray();
    protected final FeedItemListener listener;

    /**
     * Most recently created VideoViewHolder, not necessarily the one on screen; only
     * onCreateViewHolder sets it.
     */
    private VideoViewHolder lastHolder;

    public FeedAdapter(FeedItemListener listener) {
        this.listener = listener;
        // With items still empty this leaves both index structures empty, so the count starts at
        // 0.
        rebuildIndex();
    }

    /**
     * Linear scan returning the first post with that id, or null when none matches.
     */
    public Post2 findItemById(long id) {
        for (Post2 item : items) {
            if (item.getId() == id)
                return item;
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AbstractListPostHolder holder = PostFactory.createPostViewHolder(parent, viewType);
        if (holder instanceof VideoViewHolder)
            lastHolder = (VideoViewHolder) holder;
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return itemTypes.get(position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Frees the video holder's player before the view is reused for another row.
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).release();
        }
        super.onViewRecycled(holder);
    }

    /**
     * Rebuilds one entry per post: for items [A, B, C], positions 0, 1 and 2 map to indexes 0, 1
     * and 2, and itemTypes holds the three templates. append fits because the keys are added in
     * ascending order.
     */
    public void rebuildIndex() {
        itemTypes.clear();
        positionIndex.clear();
        if (items.isEmpty()) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            positionIndex.append(itemTypes.size(), i);
            itemTypes.add(items.get(i).getTemplate());
        }
    }

    public void refresh() {
        rebuildIndex();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; changes to it show only after refresh.
     */
    public ArrayList<Post2> getItems() {
        return items;
    }

    /**
     * Stops playback on lastHolder, if any video holder has been created.
     */
    public void resumeHolder() {
        if (lastHolder != null)
            lastHolder.stopPlayback();
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    @Override
    public List getPreloadItems(int position) {
        int index = positionIndex.get(position, -1);
        // Positions with no mapping yield nothing to preload.
        if (index == -1)
            return Collections.emptyList();
        return Collections.singletonList(items.get(index));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AbstractListPostHolder) {
            int index = positionIndex.get(position, -1);
            if (index != -1)
                ((AbstractListPostHolder) holder).bind(items.get(index), listener);
        }
    }

    @Override
    public com.bumptech.glide.RequestBuilder<?> getPreloadRequestBuilder(Object o) {
        Post2 post = (Post2) o;
        // Posts without images get no preload request.
        if (post.getImages().isEmpty())
            return null;
        com.bumptech.glide.RequestManager requestManager = null;
        int screenWidth = 0;
        // Glide is scoped to the holder's activity when there is one, otherwise to its fragment;
        // with neither, no request is built.
        if (listener.getImageHolder().getActivity() != null) {
            requestManager = com.bumptech.glide.Glide.with(listener.getImageHolder().getActivity());
            screenWidth = listener.getImageHolder().getActivity().getResources().getDisplayMetrics().widthPixels;
        } else if (listener.getImageHolder().getFragment() != null) {
            requestManager = com.bumptech.glide.Glide.with(listener.getImageHolder().getFragment());
            screenWidth = listener.getImageHolder().getFragment().getResources().getDisplayMetrics().widthPixels;
        }
        if (requestManager == null)
            return null;
        // Decodes at screen width by three quarters of it, e.g. 1080 wide gives 1080 x 810,
        // center-cropped, with error_img on failure.
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                                                        .override(screenWidth, (int)(screenWidth * 0.75))
                                                        .error(R.drawable.error_img)
                                                        .centerCrop();

        // Full disk caching applies only when the first image's query is empty.
        if (post.getImages().get(0).getQuery().isEmpty())
            options = options.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
        com.bumptech.glide.RequestBuilder<Drawable> itemRequest = requestManager.load(post.getImages().get(0).getFullUrl());
        itemRequest.apply(options);
        return itemRequest;
    }

    /**
     * Callbacks handed to each bound holder; adds row selection to the PostActions.
     */
    public interface FeedItemListener extends PostActions {
        void onItemSelected(int position, boolean enlarge);
    }
}
