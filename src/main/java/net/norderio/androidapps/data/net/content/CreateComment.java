/*
 * Posts a comment on a post as a multipart request with the text, the post id, any images and, for
 * a reply, the id of the comment being answered. When it finishes, the callback gets either the
 * base parser's badges and points or its error message.
 */
package net.norderio.androidapps.data.net.content;

import android.net.Uri;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;

public class CreateComment
        extends ApiParser {

    private final CreateCommentCallback callback;

    public interface CreateCommentCallback {
        void onReplyPosted(ArrayList<Badge> badges, Points points);
        void onCommentFailed(String error);
    }

    public CreateComment(CreateCommentCallback callback,
                         String text,
                         int postId,
                         ArrayList<Uri> images,
                         int answeringId) {
        super("content/comment", requestType.MULTIPART, true);
        this.callback = callback;

        addParam("post_id", postId);
        addParam("comment", text);
        // An answeringId of -1 marks a top-level comment and leaves out the answering parameter;
        // any other value, including 0, is sent.
        if (answeringId != -1) {
            addParam("answering", answeringId);
        }

        setPictures(images);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            callback.onReplyPosted(getBadges(), getPoints());
        } else {
            callback.onCommentFailed(errorMessage);
        }
    }

}
