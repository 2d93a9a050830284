/*
 * Lets the user pick a profile picture while creating a profile. onActivityCreated takes the
 * ProfilePresenter from the hosting CreateProfileActivity, builds an ImagePresenter for square
 * pictures, and shows either the profile's current image or an add-avatar placeholder. Taps on the
 * photo or the change button start ImagePresenter.onRefresh, activity and permission results are
 * forwarded to that presenter, and a chosen picture arrives through onImageReady, which keeps its
 * Uri in imageUri. onContinue uploads that Uri, moves on when the profile already has an image, or
 * else shows a dialog; onOmit goes straight to the suggested-friends step.
 */
package net.norderio.androidapps.ui.fragments.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.presenter.ImagePresenter;
import net.norderio.androidapps.presenter.ProfilePresenter;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.fragments.BaseFragment;

public class ProfileImageFragment extends BaseFragment implements ImagePresenter.ImageCallback, CreateProfileStep {
    /**
     * Created in onActivityCreated only after the activity and profile checks pass; the result
     * callbacks below forward to it.
     */
    private ImagePresenter imagePresenter;
    private ImageView photoView;
    /**
     * Uri of a newly picked image; it stays null until onImageReady runs, and onContinue reads
     * null as "no new picture chosen".
     */
    private Uri imageUri;
    private ProfilePresenter profilePresenter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_profile_image, container, false);
        return rootView;
    }

    /**
     * Returns early when getActivity(), its profile helper or the profile is null, leaving
     * imagePresenter and photoView unset.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || (((CreateProfileActivity)getActivity()).getProfilePresenter() == null)
                || ((CreateProfileActivity)getActivity()).getProfilePresenter().getProfile() == null) {
            return;
        }

        profilePresenter = ((CreateProfileActivity)getActivity()).getProfilePresenter();

        // rootView.getRootView() climbs to the top of the window's view tree, so R.id.root_view is
        // looked up outside this fragment's own layout.
        imagePresenter = new ImagePresenter(this, (BaseActivity)getActivity(),
                (ViewGroup)rootView.getRootView().findViewById(R.id.root_view),
                R.id.page_controls);
        imagePresenter.setSquarePicture(true);

        photoView = rootView.findViewById(R.id.add_photo);
        ImageInfo image = profilePresenter.getProfile().getImage();
        // An existing image counts only when it has a base URL; it is then loaded from its full
        // URL, cropped to a circle, and the separator and change button are revealed. Otherwise
        // the placeholder and the explanation text are shown.
        if (image != null && image.getBaseUrl() != null) {
            Glide.with(this).load(image.getFullUrl()).apply(new RequestOptions().error(R.drawable.error_img).circleCrop()).into(photoView);
            rootView.findViewById(R.id.separator).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.change_button).setVisibility(View.VISIBLE);
        } else {
            Glide.with(this).load(R.drawable.avatar_add).apply(new RequestOptions().circleCrop()).into(photoView);
            rootView.findViewById(R.id.explanation).setVisibility(View.VISIBLE);
        }

        // The photo and the change button start the same pick flow.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                imagePresenter.onRefresh();
            }
        });
        rootView.findViewById(R.id.change_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                imagePresenter.onRefresh();
            }
        });
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        imagePresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions, int[] grantResults) {
        imagePresenter.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Shows the picked image, stores its Uri so onContinue uploads it, and reveals the change
     * button so another picture can be picked.
     */
    @Override public void onImageReady(Uri target, boolean croppingRequired) {
        Glide.with(this).load(target).apply(new RequestOptions().error(R.drawable.error_img).circleCrop()).into(photoView);
        imageUri = target;
        rootView.findViewById(R.id.separator).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.change_button).setVisibility(View.VISIBLE);
    }

    /**
     * This step can always be skipped.
     */
    @Override public boolean isOmittable() {
        return true;
    }

    /**
     * Records an analytics event before moving to the suggested-friends step.
     */
    @Override public void onOmit() {
        if (getActivity() == null) {
            return;
        }

        AppApplication.trackEvent("Create profile", "Omit", "Image");
        ((CreateProfileActivity)getActivity()).showSuggestedFriendsStep();
    }


    @Override public void onContinue() {
        if (getActivity() == null) {
            return;
        }

        // A new pick takes priority: with imageUri set, it is uploaded even if the profile already
        // has an image; with no new pick but an existing image that has a base URL, the flow just
        // advances.
        if (imageUri != null) {
            profilePresenter.uploadAvatar(imageUri);
        } else if (profilePresenter.getProfile().getImage() != null
                && profilePresenter.getProfile().getImage().getBaseUrl() != null) {
            ((CreateProfileActivity)getActivity()).showSuggestedFriendsStep();
        } else {
            // Neither a new nor an existing image: a non-cancelable dialog with only an OK button
            // keeps the user on this step.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.profile_image_upload_no_selected);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }
}
