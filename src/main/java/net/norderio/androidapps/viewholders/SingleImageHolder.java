/*
 * Binds a feed post that shows one image. After the parent's shared binding with 0 and the touch
 * handling, it loads the post's first image into the lone image view. bindFirstImage is
 * package-private so MultiPictureHolder can reuse it for posts with a single image.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;
import android.widget.ImageView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.adapters.FeedAdapter;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.util.FragmentHolder;
import net.norderio.androidapps.util.ImageLoader;

public class SingleImageHolder extends AbstractListPostHolder {

    public SingleImageHolder(View view) {
        super(view);
    }

    @Override
    public void bind(final Post2 post, final FeedAdapter.FeedItemListener listener) {
        super.bind(post, listener, 0);
        bindImageTouch(post, listener);
        bindFirstImage(post, listener.getImageHolder());
        animateHeart = true;
    }

    void bindFirstImage(Post2 post, FragmentHolder fragmentHolder) {
        final ImageView mImageView = itemView.findViewById(R.id.img_alone);
        // The loading view is shown before each load and handed to the loader together with the
        // image view.
        itemView.findViewById(R.id.loading).setVisibility(View.VISIBLE);

        ImageLoader.loadImageHidingPlaceholder(post.getImages().get(0), fragmentHolder, mImageView, itemView.findViewById(R.id.loading));
    }
}
