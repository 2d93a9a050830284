package net.norderio.androidapps.definition;

import android.net.Uri;

public class ShareParams {

    private String subject;
    private String title;
    private String text;
    private Uri imageUri;

    /**
     * subject and title are stored crosswise, but the setters and getters match up: setSubject
     * writes title and getSubject reads it, so each getter returns what its same-named setter
     * stored.
     */
    public String getSubject() {

        return this.title;
    }

    public String getTitle() {

        return this.subject;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {

        return this.text;
    }

    public void setSubject(String subject) {

        this.title = subject;
    }

    public void setTitle(String title) {

        this.subject = title;
    }

    public Uri getImageUri() {
        return this.imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    // No-op
    public void reserved(int icon) {}
}
