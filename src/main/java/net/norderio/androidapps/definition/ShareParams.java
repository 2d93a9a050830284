/*
 * Holds the subject, title, text and image Uri for a share action, filled through setters and read
 * back through getters; nothing here validates or combines them.
 */
package net.norderio.androidapps.definition;

import android.net.Uri;

public class ShareParams {

    private String subject;
    private String title;
    private String text;
    /**
     * Stays null unless setImageUri is called.
     */
    private Uri imageUri;

    public String getSubject() {

        return this.subject;
    }

    public String getTitle() {

        return this.title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {

        return this.text;
    }

    public void setSubject(String subject) {

        this.subject = subject;
    }

    public void setTitle(String title) {

        this.title = title;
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
