/*
 * Loads one page of posts written by a user, identified by nick, along with that user's profile.
 * doInBackground builds each post from JSON, keeps only those whose template PostFactory accepts,
 * then parses the profile. onPostExecute passes the filtered list and the profile on, or reports
 * the error message.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.PostFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class PostsParser extends ApiParser {

    // Listener and objects
    private final PostsCallback listener;
    private final ArrayList<Post2> posts;
    private UserProfile profile;


    // Construct -----------------------------------------------------------------------------------

    public PostsParser(PostsCallback listener, String userNick, int page) {
        super("user/posts", requestType.GET, true);

        // Init data
        this.listener = listener;
        posts = new ArrayList<>();

        addParam("nick", userNick);
        addParam("page", page);
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);

        if (success) {
            try {
                JSONArray postArray = response.getJSONArray("posts");
                for (int x = 0; x < postArray.length(); x++) {
                    Post2 post = Post2.fromJson(postArray.getJSONObject(x));
                    // Posts whose template PostFactory rejects are dropped, so a page can hold
                    // fewer posts than the server sent, or none at all.
                    if (PostFactory.isValidPostType(post.getTemplate())) {
                        posts.add(post);
                    }
                }

                // The profile is parsed after the posts, so a missing profile fails the call even
                // when the posts were read.
                profile = UserProfile.fromJson(response.getJSONObject("profile"));

            } catch (JSONException e) {
                success = false;
                CrashLogger.logException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (success) {
            listener.onPosts(posts, profile);
        } else {
            listener.onPostsError(errorMessage);
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface PostsCallback {
        void onPosts(ArrayList<Post2> posts, UserProfile profile);
        void onPostsError(String errorMessage);
    }
}
