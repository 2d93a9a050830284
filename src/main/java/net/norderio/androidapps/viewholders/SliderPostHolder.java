/*
 * Binds a full post's images: more than one becomes a slider sized for the tallest image, and a
 * single image falls back to SinglePhotoHolder's bindSingleImage. bind calls the three-argument
 * parent bind with 0 rather than SinglePhotoHolder's two-argument bind, so any single image is
 * loaded once, by bindSlider. A double tap on a slide asks the fragment to like, and single taps
 * do nothing.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.fragments.FullPostFragment;

public class SliderPostHolder extends SinglePhotoHolder {

    public SliderPostHolder(View view) {
        super(view);
    }

    private void bindSlider(final Post2 post,
                                 final FullPostFragment fragment) {
        // The loading view is hidden for the slider; the single-image branch turns it back on
        // inside bindSingleImage.
        itemView.findViewById(R.id.loading).setVisibility(View.GONE);

        SliderLayout slider = itemView.findViewById(R.id.slider);
        // Clearing old slides keeps a rebound holder from adding to the previous post's set.
        slider.removeAllSliders();

        ImageView mImageView = itemView.findViewById(R.id.img_alone);
        itemView.findViewById(R.id.image_frame_layout).setVisibility(View.VISIBLE);

        if (post.getImages().size() > 1) {
            slider.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.GONE);

            int screenWidth =  itemView.getResources().getDisplayMetrics().widthPixels;
            int maxScreenHeight = (int)(itemView.getResources().getDisplayMetrics().heightPixels * 0.6f);
            float[] heightWidthRatios = new float[post.getImages().size()];
            float maxHeightWidthRatio = 0f;

            // Size the slider for the tallest image, capped at 60% of the screen height
            for (int x = 0; x < post.getImages().size(); x++) {
                heightWidthRatios[x] = (float)post.getImages().get(x).getHeight()/post.getImages().get(x).getWidth();
                if (heightWidthRatios[x] > maxHeightWidthRatio) {
                    maxHeightWidthRatio = heightWidthRatios[x];
                }
            }

            // For example, images of 800x600 (ratio 0.75) and 600x900 (ratio 1.5) on a 1080x1920
            // screen give 1620 px, above the 1152 px cap, so every slide shares a 1152 px box.
            float proportionalHeight = screenWidth * maxHeightWidthRatio;
            int iHeight = proportionalHeight > maxScreenHeight ?
                    maxScreenHeight:
                    (int)proportionalHeight;

            slider.getLayoutParams().height = iHeight;
            // The circle and heart overlays are matched to the slider height.
            itemView.findViewById(R.id.img_circle).getLayoutParams().height = iHeight;
            itemView.findViewById(R.id.img_heart).getLayoutParams().height = iHeight;

            for (int x = 0; x < post.getImages().size(); x++) {
                DefaultSliderView sliderView = new DoubleTapSliderView(itemView.getContext());
                // CenterInside fits each image whole inside the shared box, so shorter images are
                // not cropped to the tallest one's height.
                sliderView.setScaleType(BaseSliderView.ScaleType.CenterInside);
                sliderView.image(post.getImages().get(x).getBaseUrl());
                sliderView.setOnSliderClickListener(new DoubleTapSliderView.OnSliderDoubleClickListener() {
                            public void onSliderDoubleClick(BaseSliderView slider) {
                                // The like is sent with 0 and this holder, and is skipped when
                                // there is no fragment or while post.isLiking() is true.
                                if (fragment != null && !post.isLiking()) {
                                    fragment.onLikeClick(0, SliderPostHolder.this);
                                }
                            }
                            @Override
                            public void onSliderClick(BaseSliderView slider) {
                            }
                        });
                slider.addSlider(sliderView);
            }

            // Rebinding always starts on the first slide.
            slider.setCurrentPosition(0);
        } else {
            slider.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);
            bindSingleImage(post, fragment);
        }
    }

    @Override
    public void bind(final Post2 post,
                     FullPostFragment fragment) {
        super.bind(post, fragment, 0);
        bindImageTouch(post, fragment);
        bindSlider(post, fragment);
        animateHeart = true;
    }
}
