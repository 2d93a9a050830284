package net.norderio.androidapps.ui.fragments.publish;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.presenter.ImagePresenter;
import net.norderio.androidapps.presenter.PublishPresenter;
import net.norderio.androidapps.ui.activities.BaseActivity;

public class MultiPictureFragment extends BasePostFragment implements ImagePresenter.ImageCallback {

  public MultiPictureFragment() {
    layoutId = R.layout.fragment_new_multipicture;
  }

  /**
   * Refresh all photo views according to their states: uploaded photos show their image, the remaining
   * placeholders show the add photo icon, and only the photos and the next placeholder are fully opaque.
   */
  private void refreshPhotoViews() {
    // Expects at least one more child than there are images; populateFields and onImageReady add
    // placeholders to keep that true.
    LinearLayout photosLayout = rootView.findViewById(R.id.photos_layout);

    // Show all uploaded photos.
    for (int i = 0; i < postData.getImageCount(); i++) {
      ImageView photoView = (ImageView) photosLayout.getChildAt(i);

      photoView.setPadding(5, 5, 5, 5);
      RequestBuilder<Drawable> request = Glide.with(this).load((Uri) postData.getImageUris().get(i));
      request.apply(new RequestOptions().centerCrop());
      request.into(photoView);
    }

    // Show pending photo placeholders with add_photo status.
    float scale = getResources().getDisplayMetrics().density;

    for (int i = postData.getImageCount(); i < photosLayout.getChildCount(); i++) {
      ImageView placeholderView = (ImageView) photosLayout.getChildAt(i);

      placeholderView.setImageResource(R.drawable.icon_add_photo);
      // Padding is in dp. At density 2.0 it is 36 px.
      int padding = (int) (18 * scale);
      placeholderView.setPadding(padding, padding, padding, padding);
    }

    // Fully show the uploaded photos and the next placeholder.
    for (int i = 0; i < postData.getImageCount() + 1; i++)
      photosLayout.getChildAt(i).setAlpha(1);

    // Set a fixed alpha value for the rest of the views.
    for (int i = postData.getImageCount() + 1; i < photosLayout.getChildCount(); i++)
      photosLayout.getChildAt(i).setAlpha((float) 0.6);
  }

  /**
   * Method triggered after a user picks an image: a pending photo waiting to be uploaded was created.
   * @param pickedImage The new image to show.
   */
  @Override
  public void onImageReady(Uri pickedImage, boolean isFixed) {
    LinearLayout photosLayout = rootView.findViewById(R.id.photos_layout);

    // pendingPhotoIndex is 1-based and 0 means no slot was chosen. A slot beyond the current
    // images appends, and any other slot replaces image pendingPhotoIndex - 1.
    if (pendingPhotoIndex == 0 || pendingPhotoIndex > postData.getImageCount())
      postData.addImage(pickedImage, isFixed);
    else
      postData.putImage(pendingPhotoIndex - 1, pickedImage, isFixed);

    rootView.findViewById(R.id.photos_layout).setVisibility(View.VISIBLE);

    // Add a new photo placeholder if there are not enough placeholders for new uploads.
    if (postData.getImageCount() >= photosLayout.getChildCount()) {

      LayoutInflater.from(rootView.getContext()).inflate(R.layout.photo_placeholder, photosLayout);
      photosLayout.getChildAt(photosLayout.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  postData.saveDraft();
                  pendingPhotoIndex = postData.getImageCount() + 1;
                  mediaPicker.onRefresh(); }
              });
    }

    // Scroll to the right when the photo is out of the visible screen.
    if (postData.getImageCount() >= photosLayout.getChildCount() - 1) {

      final HorizontalScrollView scrollView = rootView.findViewById(R.id.photo_layout_scroll);
      // Waits for the next layout pass so fullScroll sees the width that includes the new
      // placeholder. The listener removes itself so it scrolls only once.
      scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          scrollView.fullScroll(View.FOCUS_RIGHT);
        }
      });
    }

    refreshPhotoViews();
    // Reset so the next pick appends unless a slot is chosen again.
    pendingPhotoIndex = 0;
  }

  @Override
  public void onActivityCreated(Bundle savedState) {
    super.onActivityCreated(savedState);
    mediaPicker = new ImagePresenter(this, ((BaseActivity) getActivity()), (ViewGroup) rootView.getRootView()
            .findViewById(R.id.root_view), -1);
    postData = new PublishPresenter(this, 1);

    // Restored before loadDraft so a pick that returns after recreation still targets the slot the
    // user tapped.
    if (savedState != null)
      pendingPhotoIndex = savedState.getInt("photoToUpload");
    postData.loadDraft();
    populateFields();

    if (getActivity().getIntent().hasExtra("attachedPhoto")) {
      // Slot 1 puts the attached photo first, replacing the draft's first image if it has one.
      pendingPhotoIndex = 1;
      ((ImagePresenter) mediaPicker).onImagePicked((Uri) getActivity().getIntent().getParcelableExtra("attachedPhoto"));
    }
  }

  /**
   * Fill the editText fields with data saved in the postData and set up the photo placeholders.
   * The field contents are automatically saved on text changed, and loaded if existent on publish form loading.
   */
  @Override
  public void populateFields() {
    super.populateFields();
    LinearLayout photosLayout = rootView.findViewById(R.id.photos_layout);

    // Guarantees imageCount + 1 children. For example, 2 images need 3 views.
    if (photosLayout.getChildCount() < postData.getImageCount() + 1)
      for (int i = photosLayout.getChildCount(); i < postData.getImageCount() + 1; i++)
        LayoutInflater.from(rootView.getContext()).inflate(R.layout.photo_placeholder, photosLayout, true);

    for (int i = 0; i < photosLayout.getChildCount(); i++) {
      final int photoNumber = i + 1;

      photosLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // With 2 images, children 1 to 3 respond and later placeholders do nothing.
          if (photoNumber - 1 <= postData.getImageCount()) {
            // The draft is saved before the picker opens.
            postData.saveDraft();
            pendingPhotoIndex = photoNumber;
            mediaPicker.onRefresh();
          }
        }
      });
    }

    refreshPhotoViews();
  }

}
