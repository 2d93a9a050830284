/*
 * Binds a full post that shows one photo, sizing the image view from the photo's own proportions
 * before loading it through the fragment. bindSingleImage is package-private and is reused by
 * SliderPostHolder for posts with one image.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.custom_views.RatioImageView;
import net.norderio.androidapps.ui.fragments.FullPostFragment;
import net.norderio.androidapps.util.ImageLoader;

public class SinglePhotoHolder extends AbstractFullPostHolder {

    public SinglePhotoHolder(View view) {
        super(view);
    }

    @Override
    public void bind(final Post2 post,
                     FullPostFragment fragment) {
        super.bind(post, fragment, 0);
        bindImageTouch(post, fragment);
        bindSingleImage(post, fragment);
        animateHeart = true;
    }

    void bindSingleImage(Post2 post, Fragment fragment) {
        final RatioImageView imageView = itemView.findViewById(R.id.img_alone);
        itemView.findViewById(R.id.loading).setVisibility(View.VISIBLE);

        // The post needs at least one image, and only the first one's size sets the height.
        int width = post.getImages().get(0).getWidth();
        int height = post.getImages().get(0).getHeight();

        int widthScreen =  itemView.getResources().getDisplayMetrics().widthPixels;
        int heightScreen = itemView.getResources().getDisplayMetrics().heightPixels;

        // Scale to the screen width, capped at 60% of the screen height
        float proportionalHeight = widthScreen * ((float)height/width);
        float maxHeight = heightScreen * 0.6f;
        boolean resize = proportionalHeight > maxHeight;

        // For example, a 1000x1500 photo on a 1080x1920 screen scales to 1620 px, above the 1152
        // px cap, so the view gets 1152. A zero width gives an infinite ratio, which also lands on
        // the cap.
        int iHeight = resize ? (int)maxHeight : (int)proportionalHeight;

        imageView.useMeasuredHeight();
        imageView.getLayoutParams().height = iHeight;

        ImageLoader.loadFragmentImageHidingPlaceholder(post.getImages().get(0), fragment, imageView, itemView.findViewById(R.id.loading));
    }
}
