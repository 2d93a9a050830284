/*
 * Drives the template-based event form: it uses template 7, so categories are hidden, and it turns
 * drafts off. Template ids come from the launching intent or, when absent, from a
 * TemplateIdsParser request whose onTemplatesLoaded callback fills them in, so getTemplateIds can
 * return null until then. resolveImageUrl uploads the user's image and hands the returned key to
 * the fragment to load templates; downloadImage fetches a chosen template image, makes it the
 * post's first image and moves the form to its third page.
 */
package net.norderio.androidapps.presenter;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.templates.TemplateIdsParser;
import net.norderio.androidapps.data.net.templates.TemplateIdsParser.TemplateIdsCallback;
import net.norderio.androidapps.data.net.templates.TemplateImageDownloader;
import net.norderio.androidapps.data.net.templates.TemplateImageDownloader.TemplateImageCallback;
import net.norderio.androidapps.data.net.templates.TemplateUploader;
import net.norderio.androidapps.data.net.templates.TemplateUploader.TemplateUploadCallback;
import net.norderio.androidapps.ui.fragments.publish.PublishEventFragment;

/**
 * Presenter class for {@link PublishEventFragment} type of {@link PostType}
 */

public class TemplatePublishPresenter extends PublishPresenter implements TemplateIdsCallback {

    private ArrayList<Integer> templateIds = null;
    private Uri imageUri;

    public TemplatePublishPresenter(@NonNull PublishEventFragment view) {
        super(view, 7);
        // The base constructor never reads this flag, so setting it here is enough to make
        // loadDraft and saveDraft return at once for this form.
        draftEnabled = false;
        if (view.getActivity() != null && view.getActivity().getIntent() != null
                && view.getActivity().getIntent().hasExtra("templatingIds")) {
            templateIds = view.getActivity().getIntent().getIntegerArrayListExtra("templatingIds");
        }

        if (templateIds == null) {
            new TemplateIdsParser(this, postType.getId()).execute();
        }
    }

    public void downloadImage(final int index) {
        new TemplateImageDownloader(new TemplateImageCallback() {
            @Override
            public void onImageReady(Uri uri) {
                // putImage at index 0 replaces the first image, or adds it when the list is empty,
                // so repeated downloads keep replacing that one image.
                TemplatePublishPresenter.this.putImage(0, uri, false);
                ((PublishEventFragment) view).showPageThree(uri);
            }

            @Override
            public void onImageFailed() {
                view.setActivityTitle(R.string.error_generic);
            }
        }, index).execute();
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    @Override
    public void onTemplatesLoaded(ArrayList<Integer> result) {
        templateIds = result;
    }

    @Override
    public void onTemplatesEmpty() {

    }

    public ArrayList<Integer> getTemplateIds() {
        return templateIds;
    }

    public void resolveImageUrl() {
        // Does nothing until setImageUri has supplied an image.
        if (imageUri != null) {
            new TemplateUploader(new TemplateUploadCallback() {

                @Override
                public void onUploaded(String key) {
                    ((PublishEventFragment) view).loadTemplates(key);
                }

                @Override
                public void onUploadError(String message) {
                    view.setActivityTitle(message);
                }
            }, imageUri).execute();
        }
    }
}
