/*
 * Drives a three-page template post: part1 picks a photo, part2 shows a grid of generated template
 * thumbnails, and part3 previews the chosen generated image. Clicks on part1_next_button and on a
 * thumbnail show a progress dialog and ask the TemplatePublishPresenter for work, and the public
 * loadTemplates and showPageThree each start by dismissing such a dialog before switching pages.
 * Post type 10 is the profile-creation variant: it opens straight on the grid, adds an own-picture
 * tile, hides the prev buttons and drives the activity's next, omit and page-indicator views
 * instead of the submit button. onPageThree and pendingPhotoIndex carry state between the page
 * methods, onOmit and onImageReady.
 */
package net.norderio.androidapps.ui.fragments.publish;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.presenter.ImagePresenter;
import net.norderio.androidapps.presenter.TemplatePublishPresenter;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.custom_views.TextViewTTF;
import net.norderio.androidapps.ui.fragments.profile.CreateProfileStep;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;

public class PublishEventFragment extends BasePostFragment implements ImagePresenter.ImageCallback, CreateProfileStep {
    public PublishEventFragment() {
        layoutId = R.layout.fragment_new_event;
    }

    /**
     * Undoes showPageThree: shows the grid again, scrolls the activity-level scroll view to the
     * top and clears onPageThree so a later omit leaves the step instead of stepping back.
     */
    private void goToPageTwo() {
        rootView.findViewById(R.id.part3).setVisibility(View.GONE);
        rootView.findViewById(R.id.part2).setVisibility(View.VISIBLE);
        rootView.getRootView().findViewById(R.id.scroll_view).scrollTo(0, 0);
        // Outside type 10 the submit button belongs only to page three; for type 10 the sixth
        // indicator dot (child 5) returns to its not-shown drawable, next is hidden again and the
        // omit button gets its omit label back in place of generic_prev.
        if (postData.getType() != 10) {
            rootView.getRootView().findViewById(R.id.submit_button).setVisibility(View.GONE);
        } else {
            ((LinearLayout)rootView.getRootView().findViewById(R.id.page_indicator)).getChildAt(5).setBackgroundResource(R.drawable.indicator_page);
            rootView.getRootView().findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
            ((TextView)rootView.getRootView().findViewById(R.id.omit_button)).setText(R.string.generic_omit);
        }
        onPageThree = false;
        AppApplication.trackEvent("Publish", "Go to Page 2", Integer.toString(postData.getType()));
    }

    @Override
    public boolean isOmittable() {
        return true;
    }

    /**
     * True only between showPageThree and goToPageTwo; onOmit reads it because on page three of
     * type 10 the omit button is labelled as a previous button.
     */
    private boolean onPageThree = false;

    @Override
    public void onOmit() {
        if (onPageThree) {
            goToPageTwo();
        } else {
            if (getActivity() != null) {
                AppApplication.trackEvent("Create profile", "Omit", "Publish Welcome Post");
                // The next button lives in the activity's layout and type 10 leaves it invisible
                // on the grid, so it is shown again before the welcome splash takes over.
                rootView.getRootView().findViewById(R.id.next_button).setVisibility(View.VISIBLE);
                ((CreateProfileActivity)getActivity()).showWelcomeSplash();
            }
        }
    }

    @Override
    public void onContinue() {
        submit();
    }

    public void loadTemplates(String content) {
        ProgressHelper.dismissProgressDialog();
        rootView.findViewById(R.id.part1).setVisibility(View.GONE);
        rootView.findViewById(R.id.part2).setVisibility(View.VISIBLE);
        rootView.getRootView().findViewById(R.id.scroll_view).scrollTo(0, 0);

        // Earlier thumbnails are cleared first, so calling this again rebuilds the grid instead of
        // appending to it.
        final TableLayout tableLayout = rootView.findViewById(R.id.templates_table);
        tableLayout.removeAllViews();
        // The cast relies on onActivityCreated having assigned a TemplatePublishPresenter to
        // postData.
        final ArrayList<Integer> template_ids = ((TemplatePublishPresenter)postData).getTemplateIds();
        // With no template ids the grid stays empty behind the already visible part2. The error
        // dialog is shown only while getContext() is non-null.
        if (template_ids == null) {
            if (getContext() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.error_generic);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            return;
        }

        // count is the number of grid cells and row_count is its half rounded up: with 3
        // templates, type 10 gives count 4 and 2 rows, any other type gives count 3 and also 2
        // rows.
        int count = template_ids.size() + (postData.getType() == 10 ? 1 : 0);
        int row_count = (count / 2) + (count % 2 == 1 ? 1 : 0);
        float density = AppApplication.getDensity();
        int margin = (int)(4 * density);
        // All rows are created before any cell so that cell i can be put into row i / 2.
        for (int i = 0; i < row_count; i++) {
            TableRow row = new TableRow(getContext());
            TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            rowParams.leftMargin = margin;
            rowParams.rightMargin = margin;
            tableLayout.addView(row, rowParams);
        }
        int padding = (int)(1 * density); //1dp
        // Each thumbnail takes half the screen width minus the row margin and 8dp, at a 4:3 ratio;
        // at 1080 px and density 2 this is 540 - 8 - 16 = 516 px wide and 387 px high.
        int templateThumbWidth = (int)(getResources().getDisplayMetrics().widthPixels / 2) - margin - (int)(8 * density);
        // For type 10 the first cell of row 0 is a tile that lets the user supply their own
        // picture instead of a template.
        if (postData.getType() == 10) {
            TextViewTTF addOwnPictureText = new TextViewTTF(getContext());
            addOwnPictureText.setText(R.string.publish_event_welcome_own_picture);
            addOwnPictureText.setTextColor(ContextCompat.getColor(getContext(), R.color.clickableText));
            addOwnPictureText.setTextSize(16);
            addOwnPictureText.setBold(getContext());
            addOwnPictureText.setBackgroundResource(R.drawable.rectangle_border);
            addOwnPictureText.setGravity(Gravity.CENTER);
            addOwnPictureText.setPadding(padding, padding, padding, padding);
            TableRow.LayoutParams imgParams = new TableRow.LayoutParams(templateThumbWidth, (int)(templateThumbWidth * 0.75));
            imgParams.setMargins(margin, margin, margin, margin);
            ((TableRow)tableLayout.getChildAt(0)).addView(addOwnPictureText, imgParams);
            addOwnPictureText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -5 tells onImageReady that the picked image replaces the templates: it is
                    // stored as image 0 and shown directly on page three, and unlike the part1
                    // photo it is not cropped square.
                    pendingPhotoIndex = -5;
                    ((ImagePresenter)mediaPicker).setSquarePicture(false);
                    mediaPicker.onRefresh();
                }
            });
        }

        // Template cells start at 1 when the own-picture tile takes cell 0, so template i - 1 is
        // read; with 3 templates, cells 1 to 3 land in rows 0, 1 and 1.
        for (int i = postData.getType() == 10 ? 1 : 0; i < count; i++) {
            final int template_id = template_ids.get(i - (postData.getType() == 10 ? 1 : 0));
            ImageView thumbImageView = new ImageView(getContext());
            thumbImageView.setBackgroundResource(R.drawable.rectangle_border);
            thumbImageView.setPadding(padding, padding, padding, padding);
            TableRow.LayoutParams imgParams = new TableRow.LayoutParams(templateThumbWidth, (int)(templateThumbWidth * 0.75));
            imgParams.setMargins(margin, margin, margin, margin);
            ((TableRow)tableLayout.getChildAt(i / 2)).addView(thumbImageView, imgParams);

            // Each thumbnail is rendered by the API host's templating endpoint from the session
            // token and template id; the key parameter is added only when content is non-null, and
            // type 10 passes null.
            StringBuilder queryBuilder = new StringBuilder("https://");
            queryBuilder.append(getString(R.string.app_api_host));
            queryBuilder.append("/templating/generate?token=");
            queryBuilder.append(UserSession.getToken());
            queryBuilder.append("&template=");
            queryBuilder.append(template_id);
            if (content != null) {
                queryBuilder.append("&key=");
                queryBuilder.append(content);
            }
            ImageLoader.loadUriImageHidingPlaceholder(Uri.parse(queryBuilder.toString()), this, thumbImageView, null);

            thumbImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog stays up while the presenter downloads the chosen template image;
                    // showPageThree begins by dismissing it.
                    ProgressHelper.showProgressDialog(getActivity(), R.string.generic_loading);
                    ((TemplatePublishPresenter) postData).downloadImage(template_id);
                }
            });
        }

        // Type 10 opens directly on this grid, so only other types log the page-two event here;
        // goToPageTwo logs it when coming back from page three.
        if (postData.getType() != 10)
            AppApplication.trackEvent("Publish", "Go to Page 2", Integer.toString(postData.getType()));
    }

    @Override
    public boolean isActive() {
        // Type 10 always reports inactive; other types defer to BasePostFragment.
        if (postData.getType() == 10) {
            return false;
        } else {
            return super.isActive();
        }
    }

    public void showPageThree(Uri uri) {
        ProgressHelper.dismissProgressDialog();
        rootView.findViewById(R.id.part2).setVisibility(View.GONE);
        rootView.findViewById(R.id.part3).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.generated_loading).setVisibility(View.VISIBLE);
        rootView.getRootView().findViewById(R.id.scroll_view).scrollTo(0, 0);
        // Page three is where a non-welcome post is submitted; for type 10 the sixth indicator dot
        // is marked shown, next (labelled publish_action in onActivityCreated) appears and the
        // omit button is relabelled as previous.
        if (postData.getType() != 10) {
            rootView.getRootView().findViewById(R.id.submit_button).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout)rootView.getRootView().findViewById(R.id.page_indicator)).getChildAt(5).setBackgroundResource(R.drawable.indicator_page_shown);
            rootView.getRootView().findViewById(R.id.next_button).setVisibility(View.VISIBLE);
            ((TextView)rootView.getRootView().findViewById(R.id.omit_button)).setText(R.string.generic_prev);
        }

        if (rootView.findViewById(R.id.generated_image) != null) {
            ImageLoader.loadUriImageHidingPlaceholder(uri, this, rootView.findViewById(R.id.generated_image), rootView.findViewById(R.id.generated_loading));
        }
        // From now on onOmit steps back to the grid.
        onPageThree = true;
        AppApplication.trackEvent("Publish", "Go to Page 3", Integer.toString(postData.getType()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mediaPicker = new ImagePresenter(this, (BaseActivity)getActivity(),
                (ViewGroup)rootView.getRootView().findViewById(R.id.root_view), -1);
        // postData is created before the getType checks below, which choose between the normal
        // three-page wiring and the type 10 welcome setup.
        postData = new TemplatePublishPresenter(this);

        if (postData.getType() != 10) {
            rootView.getRootView().findViewById(R.id.submit_button).setVisibility(View.GONE);
            // Normal flow: part1 next resolves the chosen photo through the presenter, the prev
            // buttons walk back one page, and add_photo opens the picker for a square photo with
            // pendingPhotoIndex 0.
            rootView.findViewById(R.id.part1_next_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProgressHelper.showProgressDialog(getActivity(), R.string.generic_loading);
                    ((TemplatePublishPresenter)postData).resolveImageUrl();
                }
            });
            rootView.findViewById(R.id.part2_prev_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    rootView.findViewById(R.id.part2).setVisibility(View.GONE);
                    rootView.findViewById(R.id.part1).setVisibility(View.VISIBLE);
                    AppApplication.trackEvent("Publish", "Go to Page 1", Integer.toString(postData.getType()));
                }
            });
            rootView.findViewById(R.id.part3_prev_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToPageTwo();
                }
            });
            rootView.findViewById(R.id.add_photo).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pendingPhotoIndex = 0;
                    ((ImagePresenter)mediaPicker).setSquarePicture(true);
                    mediaPicker.onRefresh();
                }
            });
        } else {
            // For type 10 next stays invisible until showPageThree, while keeping its space, and
            // already carries the publish action label it will show there.
            rootView.getRootView().findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
            ((TextView)rootView.getRootView().findViewById(R.id.next_button)).setText(R.string.publish_action);
            rootView.findViewById(R.id.part2_prev_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.part3_prev_button).setVisibility(View.GONE);

            ((TextView)rootView.findViewById(R.id.explanation2)).setText(R.string.publish_event_welcome_explanation);
            rootView.findViewById(R.id.explanation3).setVisibility(View.VISIBLE);

            // The welcome title and description are prefilled from the app name and the user's
            // nickname, then the grid is loaded at once with no key, which also hides part1.
            titleField.setText(getString(R.string.publish_event_welcome_title, getString(R.string.app_name)));
            descriptionField.setText(getString(R.string.publish_event_welcome_desc, UserSession.getNickname(), getString(R.string.app_name)));
            loadTemplates(null);
        }
        populateFields();
    }

    @Override
    public void onImageReady(Uri uri, boolean fromCamera) {
        // -5 comes from the own-picture tile: the image becomes image 0 and page three opens at
        // once, skipping the part1 preview below.
        if (pendingPhotoIndex == -5) {
            postData.putImage(0, uri, false);
            showPageThree(uri);
            return;
        }

        ((TemplatePublishPresenter)postData).setImageUri(uri);
        // On the part1 path, after the presenter has kept the uri, add_photo shows the image with
        // 4dp padding and part1_next_button becomes visible.
        ImageView imgView = rootView.findViewById(R.id.add_photo);
        float density = AppApplication.getDensity();
        rootView.findViewById(R.id.add_photo).setPadding((int)(density * 4), (int)(density * 4), (int)(density * 4), (int)(density * 4));
        Glide.with(this).load(uri).into(imgView);
        rootView.findViewById(R.id.part1_next_button).setVisibility(View.VISIBLE);
    }
}
