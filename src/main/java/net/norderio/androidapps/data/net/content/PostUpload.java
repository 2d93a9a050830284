/*
 * Sends a multipart request to content/upload with a post's type, template, title, description,
 * optional category and a camera flag, plus either pictures or a video, and turns the reply into
 * either a parsed post or a map of field errors. The constructors only queue parameters.
 * doInBackground runs the base request and parses its reply, filling post, share and errors, and
 * onPostExecute reads those fields to pick the listener callback. A reply with a non-null "error"
 * object counts as a failure even when the request itself succeeded.
 */
package net.norderio.androidapps.data.net.content;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import androidx.collection.SimpleArrayMap;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PostUpload
        extends ApiParser {

    private final PostUploadListener listener;
    /**
     * Maps a field name to the server's message for a failed upload. Keys are the six names
     * checked in doInBackground, plus "other" for a general error.
     */
    private final SimpleArrayMap<String, String> errors;
    /**
     * Points parsed from the reply's "share" object. Stays null when the reply has none or has no
     * post.
     */
    private Points share;
    private Post2 post;

    public interface PostUploadListener {
        void onUploaded(Post2 post, Points share, ArrayList<Badge> newBadges,
                        Points totalPoints);
        void onValidationFailed(SimpleArrayMap<String, String> errors);
    }

    /**
     * Upload with pictures. A category of -1 means no category is sent.
     */
    public PostUpload(PostUploadListener listener, int type, int template, String title,
                      String description, int category, boolean sendAll, ArrayList<Uri> pictures) {

        super("content/upload", requestType.MULTIPART, true);

        this.listener = listener;

        addParam("type", type);
        addParam("template", template);
        addParam("title", title);
        addParam("description", description);

        // With -1 the "category" key is left out of the request entirely rather than sent as -1.
        if (category != -1) {
            addParam("category", category);
        }

        // The boolean goes out as an integer, so true is sent as 1 and false as 0.
        addParam("all_with_camera", sendAll ? 1 : 0);
        setPictures(pictures);
        errors = new SimpleArrayMap<>();
    }

    /**
     * Upload with a video. postDate and callback go to setVideo together with the video.
     */
    public PostUpload(PostUploadListener listener, int type, int template, String title,
                      String description, int category, boolean sendAll, Uri video,
                      long postDate, ProgressListener callback) {

        super("content/upload", requestType.MULTIPART, true);

        this.listener = listener;

        addParam("type", type);
        // video uploads always use template 5, the template argument is not sent
        addParam("template", 5);
        addParam("title", title);
        addParam("description", description);

        if (category != -1) {
            addParam("category", category);
        }

        addParam("all_with_camera", sendAll ? 1 : 0);
        setVideo(video, postDate, callback);
        errors = new SimpleArrayMap<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            // Only keys present in the error object are copied, so {"title":"too short"} gives a
            // map holding only "title". success is cleared so that onPostExecute takes the failure
            // path.
            if (response.has("error") && !response.isNull("error")) {
                success = false;
                try {
                    JSONObject errorJson = response.getJSONObject("error");
                    if (errorJson.has("pictures")) {
                        errors.put("pictures", errorJson.getString("pictures"));
                    }
                    if (errorJson.has("type")) {
                        errors.put("type", errorJson.getString("type"));
                    }
                    if (errorJson.has("title")) {
                        errors.put("title", errorJson.getString("title"));
                    }
                    if (errorJson.has("description")) {
                        errors.put("description", errorJson.getString("description"));
                    }
                    if (errorJson.has("user")) {
                        errors.put("user", errorJson.getString("user"));
                    }
                    if (errorJson.has("category")) {
                        errors.put("category", errorJson.getString("category"));
                    }

                } catch (JSONException je) {
                    CrashLogger.logException(je);
                }
            } else {
                if (response.has("post") && !response.isNull("post")) {
                    try {
                        post = Post2.fromJson(response.getJSONObject("post"));
                        // share is read only when a post was present, so a reply with "share" but
                        // no "post" leaves both null.
                        if (response.has("share") && !response.isNull("share")) {
                            share = Points.fromJson(response.getJSONObject("share"));
                        }
                    } catch (JSONException je) {
                    } // ignored
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (success) {
            listener.onUploaded(post, share, getBadges(), getPoints());
        } else {
            // "other" is added only when no field error was parsed, so a field message is never
            // mixed with the general message. For example, a failed request with errorMessage
            // "timeout" gives {"other":"timeout"}. With an empty message the listener gets an
            // empty map.
            if (!TextUtils.isEmpty(errorMessage) && errors.size() == 0) {
                errors.put("other", errorMessage);
            }
            listener.onValidationFailed(errors);
        }
    }
}
