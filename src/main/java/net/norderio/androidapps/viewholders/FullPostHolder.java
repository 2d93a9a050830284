/*
 * Single-image holder for a full post in a feed: binds the shared post fields, the user row and
 * the first image, then sets animateHeart to true.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.adapters.FeedAdapter.FeedItemListener;

public class FullPostHolder extends SingleImageHolder {

    public FullPostHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(Post2 post, FeedItemListener listener) {
        super.bind(post, listener, 2);
        bindUserRow(post, listener.getImageHolder());

        bindFirstImage(post, listener.getImageHolder());

        animateHeart = true;
    }
}
