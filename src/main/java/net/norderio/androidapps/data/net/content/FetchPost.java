/*
 * Loads one post with its comments, its best related post and its related posts in a single GET
 * request. doInBackground builds a Post2 through PostFactory, then attaches the flattened comments
 * with setTags, a valid best related post with setOriginalPost and the valid relateds with
 * setRelated. onPostExecute then picks one of three callbacks: the loaded post on success,
 * onPostDeleted when responseCode is 404, and openUrl with the error message for any other
 * failure.
 */
package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Comment;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.PostFactory;

import org.json.JSONArray;

public class FetchPost
        extends ApiParser {

    private final FetchPostCallback callback;

    private Post2 post;

    public interface FetchPostCallback {
        void openUrl(String error);
        void onPostLoaded(Post2 post);
        void onPostDeleted();
    }

    public FetchPost(FetchPostCallback callback, int postId) {
        super("content/item", requestType.GET, true);
        this.callback = callback;
        addParam("post_id", postId);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);
        if (success) {
            try {
                if (!response.getJSONObject("post").has("id")) {
                    // post not found
                    success = false;
                    // The 404 is set by hand so onPostExecute routes a missing post to onPostDeleted
                    // instead of openUrl.
                    responseCode = 404;
                    // Returning early skips all later parsing, so post stays null; it is not
                    // delivered because success is false.
                    return null;
                }

                post = PostFactory.parsePostDefinition(response.getJSONObject("post"));
                // Unlike the missing-id case, responseCode is not set to 404 here, so
                // onPostExecute sends this case to openUrl unless the base request had already
                // left 404.
                if (post.getImages().isEmpty()) {
                    // posts without images are rejected
                    success = false;
                    return null;
                }

                // The comments, each followed by its answers, end up on the post through setTags;
                // a missing or null comments field gives an empty list.
                ArrayList<Comment> tags = new ArrayList<>();
                if (response.has("comments") && !response.isNull("comments")) {
                    JSONArray commentsJson = response.getJSONArray("comments");
                    for (int q = 0; q < commentsJson.length(); q++) {
                        Comment c = Comment.fromJson(commentsJson.getJSONObject(q));
                        tags.add(c);
                        tags.addAll(c.getAnswers()); // answers as well
                    }
                }
                post.setTags(tags);

                // Also parse the best related post
                if (response.has("best_related") && !response.isNull("best_related")) {
                    Post2 br = PostFactory.parsePostDefinition(response.getJSONObject("best_related"));
                    // The best related post is attached only when its template passes
                    // isValidPostType; otherwise it is dropped without failing the load.
                    if (PostFactory.isValidPostType(br.getTemplate())) {
                        post.setOriginalPost(br);
                    }
                }

                // And read the relateds
                ArrayList<Post2> relateds = new ArrayList<>();
                if (response.has("relateds") &&
                        !response.isNull("relateds")) {
                    JSONArray postArray = response.getJSONArray("relateds");
                    for (int q = 0; q < postArray.length(); q++) {
                        // Relateds are parsed with Post2.fromJson rather than PostFactory, and
                        // those with an invalid template are skipped.
                        Post2 p = Post2.fromJson(postArray.getJSONObject(q));
                        if (PostFactory.isValidPostType(p.getTemplate())) {
                            relateds.add(p);
                        }
                    }
                }
                // setRelated runs even when the relateds field is absent, so a loaded post carries
                // a list, possibly empty.
                post.setRelated(relateds);
            } catch (Exception e) {
                // Any exception after post was assigned leaves it partly filled, but success is
                // false so it is never handed to onPostLoaded.
                success = false;
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            callback.onPostLoaded(post);
        } else if (responseCode == 404) {
            callback.onPostDeleted();
        } else {
            callback.openUrl(errorMessage);
        }
    }
}
