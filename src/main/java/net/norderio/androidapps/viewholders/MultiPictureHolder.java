/*
 * Binds a feed post's images into a list item: posts with more than one image get a swipeable
 * slider, and others fall back to the single-image path inherited from SingleImageHolder. bind
 * first runs the parent's shared binding with 0 and the touch handling. It then calls bindSlider,
 * which picks between the slider and the lone image view. Each slide sends a single tap to the
 * listener as an item selection and a double tap as a like, but only while the post is not already
 * liking.
 */
package net.norderio.androidapps.viewholders;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.adapters.FeedAdapter;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.util.CrashLogger;

public class MultiPictureHolder extends SingleImageHolder {

    public MultiPictureHolder(View view) {
        super(view);
    }

    /**
     * Resets the slider on every call so a recycled holder never keeps slides from its previous
     * post. The loading view is hidden up front, and only the single-image branch shows it again,
     * through bindFirstImage.
     */
    private void bindSlider(final Post2 post,
                            final FeedAdapter.FeedItemListener listener) {
        itemView.findViewById(R.id.loading).setVisibility(View.GONE);

        SliderLayout slider = itemView.findViewById(R.id.slider);
        slider.removeAllSliders();

        ImageView mImageView = itemView.findViewById(R.id.img_alone);
        itemView.findViewById(R.id.image_frame_layout).setVisibility(View.VISIBLE);

        if (post.getImages().size() > 1) {
            slider.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.GONE);

            double screenWidth =  itemView.getResources().getDisplayMetrics().widthPixels;
            // The slider box is a fixed 4:3 shape taken from the screen width, whatever the
            // images' own sizes: a 1080 px wide screen gives 810 px.
            int iHeight = (int) (screenWidth * 0.75);
            slider.getLayoutParams().height = iHeight;
            // The circle and heart views get the same height so they cover the whole slider area.
            itemView.findViewById(R.id.img_circle).getLayoutParams().height = iHeight;
            itemView.findViewById(R.id.img_heart).getLayoutParams().height = iHeight;

            for (int i = 0; i < post.getImages().size(); i++) {
                DefaultSliderView sliderView = new DoubleTapSliderView(itemView.getContext());
                sliderView.image(post.getImages().get(i).getFullUrl());
                sliderView.error(R.drawable.error_img);
                // A single tap selects the post with the flag false. A double tap sends a like
                // with this holder and is skipped while post.isLiking() is true. With no listener,
                // both only log an error.
                sliderView.setOnSliderClickListener(new DoubleTapSliderView.OnSliderDoubleClickListener() {
                            @Override
                            public void onSliderClick(BaseSliderView slider) {
                                if (listener != null) {
                                    listener.onItemSelected(post.getId(), false);
                                } else {
                                    CrashLogger.logMessage(Log.ERROR, "MultiPictureListPostHolder click, listener == null");
                                }
                            }

                            public void onSliderDoubleClick(BaseSliderView slider) {
                                if (listener != null) {
                                    if (!post.isLiking()) {
                                        listener.onLikeClick(post.getId(), MultiPictureHolder.this);
                                    }
                                } else {
                                    CrashLogger.logMessage(Log.ERROR, "MultiPictureListPostHolder doubleClick, listener == null");

                                }
                            }
                        });
                slider.addSlider(sliderView);
            }

            // A rebound slider starts on its first image.
            slider.setCurrentPosition(0);
        } else {
            slider.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);
            bindFirstImage(post, listener.getImageHolder());
        }
    }

    @Override
    public void bind(final Post2 post, final FeedAdapter.FeedItemListener listener) {
        super.bind(post, listener, 0);
        bindImageTouch(post, listener);
        bindSlider(post, listener);
        animateHeart = true;
    }
}
