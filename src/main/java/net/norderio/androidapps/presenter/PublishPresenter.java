/*
 * Holds the publishing form's state (title, description, images with their camera flags, an
 * optional video and a category), checks it in publish and passes it to a PostUpload task, whose
 * callbacks report server validation errors or the published post. saveDraft and loadDraft copy
 * that state to and from the "draft" shared preferences, and both return at once when draftEnabled
 * is false. imageUris and imageFromCamera are parallel lists: each method here that changes one
 * changes the other the same way, so index i in both refers to the same image. templateId picks
 * the media rules: 5 takes a video, 3 needs two images, and any other needs at least one image.
 */
package net.norderio.androidapps.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.collection.SimpleArrayMap;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;
import java.util.Iterator;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.data.net.content.PostUpload;
import net.norderio.androidapps.data.net.content.PostUpload.PostUploadListener;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Category;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.fragments.publish.BasePostFragment;
import net.norderio.androidapps.ui.fragments.publish.PublishVideoFragment;
import net.norderio.androidapps.util.MediaFileHelper;
import net.norderio.androidapps.util.ProgressHelper;

/**
 * Presenter class for the post publishing form
 */

public class PublishPresenter implements PostUploadListener {

    protected final BasePostFragment view;
    protected final PostType postType;
    /**
     * Picks the validation and upload rules; 6 and 7 skip categories entirely.
     */
    protected final int templateId;
    protected final ArrayList<Uri> imageUris = new ArrayList<>();
    protected final ArrayList<Boolean> imageFromCamera = new ArrayList<>();
    protected String title;
    protected String description;
    private final ArrayList<Category> categories;
    private boolean categoryHidden;
    private boolean categorySelected;
    /**
     * -1 means no category; publish rejects that unless categories are hidden or one was
     * preselected.
     */
    private int categoryId = -1;
    private Uri videoUri;
    private boolean videoFromCamera;
    private long videoSize;

    /**
     * Subclasses set this to false to make saveDraft and loadDraft do nothing.
     */
    protected boolean draftEnabled = true;

    public PublishPresenter(@NonNull BasePostFragment view, int templateId) {
        this.view = view;
        this.templateId = templateId;

        // Get post type from intent
        postType = view.getActivity().getIntent().getParcelableExtra("postType");

        // Get categories
        categories = AppDatabase.getCategories(view.getContext());

        // No categories, or templates 6 and 7, which don't use categories
        if (categories.isEmpty() || templateId == 6
                || templateId == 7) {
            categoryHidden = true;
            view.hideCategories();
        } else {
            // For each known post type, the loop below drops the category that shares its name
            // unless it is this post's own type; a category named after this post's type is
            // selected and the picker hidden. Example: types A and B, categories A, B and C,
            // posting as A: A is selected, B is removed, and C stays. The break leaves only the
            // inner loop, so the remaining post types still prune.
            categorySelected = false;
            categoryHidden = false;

            // Check whether the post type has a matching category
            for (PostType pt : AppDatabase.getPostTypes(view.getContext())) {
                Iterator<Category> iterator = categories.iterator();
                while (iterator.hasNext()) {
                    Category category = iterator.next();

                    if (pt.getName().equals(category.getName())) {
                        if (pt.getName().equals(postType.getName())) {
                            categorySelected = true;
                            categoryId = category.getId();
                            break;
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }

            // A matching category was found
            if (categorySelected) {
                view.hideCategories();
            }
        }
    }

    @Override
    public void onUploaded(Post2 newPost, Points pointsEarned, ArrayList<Badge> badges, Points
            badgePoints) {
        // Clear media files
        clearDraft();

        // Runs after clearDraft has deleted the media files, so a successful upload leaves no
        // images or video behind.
        ProgressHelper.dismissProgressDialog();

        AppApplication.setPublishedPost(newPost, pointsEarned);

        // The upload can finish after the fragment has left its activity; only when an activity is
        // present are the draft preferences wiped (texts included, unlike clearDraft) and the
        // result shown.
        if (view.getActivity() != null) {
            view.getActivity().getSharedPreferences("draft", Context.MODE_PRIVATE).edit().clear().apply();

            // Save user as post publisher
            view.getActivity().getSharedPreferences("user", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("hasPublishedPost", true)
                    .apply();

            view.showPublishResult(badges, badgePoints);
        }
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<Uri> getImageUris() {
        return imageUris;
    }

    public int getType() {
        return postType.getId();
    }

    public String getTitle() {
        return title;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    /**
     * Clears media files only, but not texts
     */
    public void clearDraft() {

        // Images
        imageUris.clear();
        imageFromCamera.clear();
        MediaFileHelper.deleteMediaFiles(1);

        // Video
        videoUri = null;
        videoFromCamera = false;
        MediaFileHelper.deleteMediaFiles(2);
    }

    /**
     * True only when the form holds nothing: a blank or null title and description, no images and
     * no video.
     */
    public boolean isSaved() {
        return (title == null || title.trim().isEmpty())
                && (description == null || description.trim().isEmpty())
                && (imageUris.isEmpty())
                && (videoUri == null);
    }

    public void loadDraft() {
        if (!draftEnabled) {
            return;
        }
        SharedPreferences sharedPrefs = view.getContext().getSharedPreferences("draft",
                Context.MODE_PRIVATE);

        title = sharedPrefs.getString("title", "");
        description = sharedPrefs.getString("description", "");
        // Falls back to the category already chosen in the constructor when the draft has none
        // stored.
        categoryId = sharedPrefs.getInt("category", categoryId);
        if (sharedPrefs.contains("images")
                && sharedPrefs.getString("images", "").length() > 0) {
            imageUris.clear();
            imageFromCamera.clear();

            // Reverses saveDraft's join: "u1::::null::::u2" gives three slots, and the literal
            // "null" written for an empty slot becomes a null entry with a false flag, so image
            // positions survive the round trip. The flags use the same four-colon separator, so
            // index i in both arrays refers to the same image.
            String[] images = sharedPrefs.getString("images", "").split("::::");
            String[] fromCamera = sharedPrefs.getString("photosFromCamera", "").split(":::"
                    + ":");

            for (int i = 0; i < images.length; i++) {
                if (!images[i].equals("null")) {
                    imageUris.add(Uri.parse(images[i]));
                    imageFromCamera.add(Boolean.parseBoolean(fromCamera[i]));
                } else {
                    imageUris.add(null);
                    imageFromCamera.add(false);
                }
            }
        }
        // A video comes back only if its size was saved with it and the form is a video form; the
        // fragment is then told about it as if it had just been chosen.
        if (sharedPrefs.contains("video") && sharedPrefs.contains("videoSize")) {
            if (view instanceof PublishVideoFragment) {
                videoUri = Uri.parse(sharedPrefs.getString("video", ""));
                videoFromCamera = sharedPrefs.getBoolean("videoFromCamera", false);
                videoSize = sharedPrefs.getLong("videoSize", -1L);

                ((PublishVideoFragment)view).onVideoChosen(videoUri, videoFromCamera, videoSize);
            }
        }
    }

    @Override
    public void onValidationFailed(SimpleArrayMap<String, String> errors) {
        ProgressHelper.dismissProgressDialog();

        // Title or description errors mark their field; any other key puts its message in the
        // activity title, so when several such keys arrive, the last one stays visible.
        for (int i = 0; i < errors.size(); i++) {
            if (errors.keyAt(i).equals("title") || errors.keyAt(i).equals("description")) {
                view.showFieldError(errors.keyAt(i), errors.valueAt(i));
            } else {
                view.setActivityTitle(errors.valueAt(i));
            }
        }
    }

    public void publish() {
        // Media rules by template: 5 needs a video, 3 needs at least two images, and any other
        // needs at least one image (a video is optional there). Checks then move on to title,
        // description and category, stopping at the first failure so only one problem is shown at
        // a time.
        if (templateId == 5 && videoUri == null) {
            view.setActivityTitle(view.getString(R.string.error_video_required));
            return;
        } else if (templateId == 3 && (imageUris == null || imageUris.size() < 2)) {
            view.setActivityTitle(view.getString(R.string.error_min_2_images));
            return;
        } else if ((templateId != 5) && (imageUris == null || imageUris.size() == 0)) {
            // photo is required (video is optional)
            view.setActivityTitle(view.getString(R.string.error_image_required));
            return;
        }
        if (title == null || title.trim().isEmpty()) {
            view.showFieldError("title", view.getString(R.string.error_title_required));
            return;
        } else if (title.length() > 100) {
            view.setActivityTitle(view.getString(R.string.error_title_too_long));
            return;
        }
        if (description == null || description.trim().isEmpty()) {
            view.showFieldError("description", view.getString(R.string.error_description_required));
            return;
        }
        // A category is required only when the picker is visible and nothing was preselected or
        // picked.
        if (!categoryHidden && !categorySelected && categoryId == -1) {
            view.setActivityTitle(view.getString(R.string.error_category_required));
            return;
        }

        AsyncTask<Void, Void, Void> task;

        // Check if type is video
        if (templateId == 5) {
            // Create new PostUpload for video
            task = new PostUpload(this, postType.getId(), templateId, title, description,
                    categoryHidden ? -1 : categoryId, videoFromCamera, videoUri, videoSize,
                    (PublishVideoFragment) view);
        } else {
            // Photos, checking if photo is from camera
            boolean fromCamera = true;
            // The batch counts as taken with the camera only if every image was; one gallery image
            // makes it false, and an empty list leaves it true.
            for (int i = 0; i < imageFromCamera.size(); i++) {
                if (!imageFromCamera.get(i)) {
                    fromCamera = false;
                }
            }
            // Create new PostUpload for photo
            task = new PostUpload(this, postType.getId(), templateId, title,
                    description, categoryHidden ? -1 : categoryId, fromCamera, imageUris);
        }

        // Start the upload task
        task.execute();

        // The video upload gets its own progress display; both listener callbacks in this class
        // dismiss it when the server answers.
        if (templateId == 5) {
            ProgressHelper.showUploadProgress(view.getActivity(), R.string.publish_progress);
        } else {
            ProgressHelper.showProgressDialog(view.getActivity(), R.string.publish_progress);
        }

        AppApplication.trackEvent("Publish", "Publish", Integer.toString(postType.getId()));
    }

    public void saveDraft() {
        if (!draftEnabled) {
            return;
        }
        SharedPreferences.Editor editor = view.getContext().getSharedPreferences("draft",
                Context.MODE_PRIVATE).edit();

        editor.putInt("type", postType.getId());
        editor.putInt("template", templateId);
        editor.putString("title", title);
        editor.putString("description", description);
        editor.putInt("category", categoryId);

        // Joins the parallel lists with "::::" and trims the trailing separator: images [u1, null]
        // become "u1::::null" and the flags "true::::false". String.valueOf turns a null slot into
        // the text "null", which loadDraft recognises.
        StringBuilder imagesString = new StringBuilder();
        StringBuilder fromCameraString = new StringBuilder();
        for (int i = 0; i < imageUris.size(); i++) {
            imagesString.append(String.valueOf(imageUris.get(i))).append("::::");
            fromCameraString.append(imageFromCamera.get(i)).append("::::");
        }
        if (imagesString.length() > 0) {
            imagesString.delete(imagesString.length() - 4, imagesString.length());
        }
        if (fromCameraString.length() > 0) {
            fromCameraString.delete(fromCameraString.length() - 4, fromCameraString.length());
        }
        editor.putString("images", imagesString.toString());
        editor.putString("photosFromCamera", fromCameraString.toString());

        // The video keys are written only when a video is set, so a draft without one has no
        // "videoSize", and loadDraft skips the video.
        if (videoUri != null) {
            editor.putString("video", videoUri.toString());
            editor.putBoolean("videoFromCamera", videoFromCamera);
            editor.putLong("videoSize", videoSize);
        }

        editor.apply();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getImageCount() {
        return imageUris.size();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addImage(Uri uri, boolean fromCamera) {
        imageUris.add(uri);
        imageFromCamera.add(fromCamera);

        AppApplication.trackEvent("Publish", "Add image");
    }

    public void putImage(int index, Uri uri, boolean fromCamera) {
        // An index past the end appends rather than padding: with two images, index 5 adds the
        // third image at position 2. Negative indexes are ignored.
        if (index >= imageUris.size()) {
            imageUris.add(uri);
            imageFromCamera.add(fromCamera);
            AppApplication.trackEvent("Publish", "Add image");
        } else if (index >= 0) {
            imageUris.set(index, uri);
            imageFromCamera.set(index, fromCamera);
        }
    }

    public void setVideo(Uri uri, boolean fromCamera, long fileSize) {
        videoUri = uri;
        videoFromCamera = fromCamera;
        videoSize = fileSize;
    }

    public void setCategoryId(int id) {
        categoryId = id;
    }
}
