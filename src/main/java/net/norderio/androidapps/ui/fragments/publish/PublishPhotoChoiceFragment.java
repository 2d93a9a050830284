/*
 * Collects the photos of a choice post in a horizontal row of slots, keeping them in a
 * PublishPresenter that the draft is loaded into and saved from. Tapping a slot saves the draft,
 * stores its 1-based position in pendingPhotoIndex and opens the picker; onImageReady then puts
 * the image at that position minus one, may append a new slot, redraws every slot and resets the
 * index to 0. populateFields and onImageReady both add placeholder slots based on the image count,
 * and refreshPhotoSlots assumes the row holds at least one slot per image.
 */
package net.norderio.androidapps.ui.fragments.publish;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.presenter.ImagePresenter;
import net.norderio.androidapps.presenter.PublishPresenter;
import net.norderio.androidapps.ui.activities.BaseActivity;

public class PublishPhotoChoiceFragment extends BasePostFragment implements ImagePresenter.ImageCallback {
    public PublishPhotoChoiceFragment() {
        layoutId = R.layout.fragment_new_choice;
    }

    /**
     * Draws image i into slot i, center-cropped, then numbers every slot from 1, including empty
     * ones: with 2 images and 3 slots the first two show photos and all three get labels 1 to 3.
     */
    private void refreshPhotoSlots() {
        LinearLayout photos_layout = rootView.findViewById(R.id.photos_layout);
        for (int i = 0; i < postData.getImageCount(); i++) {
            ImageView thumbImageView = ((ImageView)photos_layout.getChildAt(i).findViewById(R.id.imageView));
            thumbImageView.setPadding(5, 5, 5, 5);
            RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(postData.getImageUris().get(i));
            requestBuilder.apply(new RequestOptions().centerCrop());
            requestBuilder.into(thumbImageView);
        }
        for (int i = 0; i < photos_layout.getChildCount(); i++) {
            photos_layout.getChildAt(i).findViewById(R.id.textView).setVisibility(View.VISIBLE);
            ((TextView)photos_layout.getChildAt(i).findViewById(R.id.textView)).setText(getString(R.string.choice_option_n, ""+(i+1)));
        }
    }

    @Override
    public void onImageReady(Uri uri, boolean fromCamera) {
        postData.putImage(pendingPhotoIndex - 1, uri, fromCamera);
        final LinearLayout photos_layout = rootView.findViewById(R.id.photos_layout);
        // A slot is appended only when the last slot of a 2- or 3-slot row was just filled: 2
        // images with slot 2 picked and 2 slots gives a third slot, 3 images with slot 3 picked
        // and 3 slots gives a fourth.
        if ((postData.getImageCount() == 2 && pendingPhotoIndex == 2 && photos_layout.getChildCount() == 2) ||
                (postData.getImageCount() == 3 && pendingPhotoIndex == 3 && photos_layout.getChildCount() == 3)) {
            View inflate = LayoutInflater.from(rootView.getContext()).inflate(R.layout.photo_text_placeholder, photos_layout, false);
            inflate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    postData.saveDraft();
                    // The position is read from the view's index at click time rather than
                    // captured, giving the same 1-based numbering as populateFields.
                    pendingPhotoIndex = ((LinearLayout)view.getParent()).indexOfChild(view) + 1;
                    mediaPicker.onRefresh();
                }
            });
            photos_layout.addView(inflate);
            final HorizontalScrollView scrollView = rootView.findViewById(R.id.photo_layout_scroll);
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so the scroll to the right edge runs once,
                    // after the new slot has been laid out.
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            });
        }
        refreshPhotoSlots();
        pendingPhotoIndex = 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mediaPicker = new ImagePresenter(this, (BaseActivity)getActivity(),
                (ViewGroup)rootView.getRootView().findViewById(R.id.root_view), -1);
        ((ImagePresenter)mediaPicker).setSquarePicture(true);
        postData = new PublishPresenter(this, 3);

        if (savedInstanceState != null) {
            // Restoring pendingPhotoIndex from photoToUpload lets a picker result that arrives
            // after recreation go to the slot that was tapped.
            pendingPhotoIndex = savedInstanceState.getInt("photoToUpload");
        }
        postData.loadDraft();
        populateFields();

        if (getActivity().getIntent().hasExtra("attachedPhoto")) {
            // An attached photo from the intent targets slot 1; the index is set first because
            // onImageReady reads it to choose the slot.
            pendingPhotoIndex = 1;
            ((ImagePresenter)mediaPicker).onImagePicked((Uri)getActivity().getIntent().getParcelableExtra("attachedPhoto"));
        }
    }

    @Override
    public void populateFields() {
        super.populateFields();
        LinearLayout photos_layout = ((LinearLayout) rootView.findViewById(R.id.photos_layout));
        // One placeholder is added for 2 images while the row has fewer than 3 slots, and two for
        // 3 or 4 images while it has fewer than 4.
        if (postData.getImageCount() == 2 && photos_layout.getChildCount() < 3) {
            LayoutInflater.from(rootView.getContext()).inflate(R.layout.photo_text_placeholder, photos_layout, true);
        } else if ((postData.getImageCount() == 3 || postData.getImageCount() == 4) && photos_layout.getChildCount() < 4) {
            LayoutInflater.from(rootView.getContext()).inflate(R.layout.photo_text_placeholder, photos_layout, true);
            LayoutInflater.from(rootView.getContext()).inflate(R.layout.photo_text_placeholder, photos_layout, true);
        }

        // Every slot, including ones appended by onImageReady, gets a fresh listener with its
        // fixed 1-based position, replacing any earlier one.
        for (int i = 0; i < photos_layout.getChildCount(); i++) {
            final int position = i + 1;
            photos_layout.getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    postData.saveDraft();
                    pendingPhotoIndex = position;
                    mediaPicker.onRefresh();
                }
            });
        }
        refreshPhotoSlots();
    }
}
