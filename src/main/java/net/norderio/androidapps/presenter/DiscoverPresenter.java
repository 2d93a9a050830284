/*
 * Drives an endlessly scrolling post feed. Scroll events and reloads call loadNextPage, which
 * starts a FetchPosts request for the "discover" feed that leaves out every post id the view
 * already shows; onPostsLoaded or onPostsLoadFailed ends the request. The loading flag keeps one
 * request in flight. endReached stops scroll loading after an empty page. refreshing makes the
 * next result replace the list instead of being appended.
 */
package net.norderio.androidapps.presenter;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.content.FetchPosts;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.fragments.DiscoverFragment;

/**
 * Presenter for the discover view
 */

public class DiscoverPresenter extends AsyncPresenter implements FetchPosts.FetchPostsCallback {

    private boolean loading = false;
    private boolean endReached = false;
    private boolean refreshing = false;

    private final DiscoverFragment view;

    public DiscoverPresenter(DiscoverFragment view) {
        this.view = view;
    }

    private void loadNextPage() {
        loading = true;
        view.setLoading(true);

        // Builds a comma-joined list of shown ids; for example, posts 3 and 7 give "3,7". The
        // trailing comma is deleted only when at least one id was appended, so an empty list
        // yields "".
        StringBuilder exclude = new StringBuilder();
        if(view.getPosts() != null && !view.getPosts().isEmpty()) {
            for(Post2 post : view.getPosts()) {
                exclude.append(post.getId());
                exclude.append(",");
            }
            exclude.deleteCharAt(exclude.length() - 1);
        }

        task = new FetchPosts(this, "discover", exclude.toString(), false);
        task.execute();
    }

    @Override
    public void onPostsLoaded(ArrayList<Post2> posts) {
        if(refreshing) {
            view.clearPosts();
            refreshing = false;
        }
        // An empty page blocks further scroll loads until loadData resets the flag.
        endReached = posts.isEmpty();
        loading = false;
        view.setLoading(false);
        if((view.getPosts() == null || view.getPosts().isEmpty()) && posts.isEmpty())
            view.setActivityTitle("");
        else if(!posts.isEmpty())
            view.addPosts(posts);
        task = null;
    }


    @Override
    public void onPostsLoadFailed(String error) {
        loading = false;
        view.setActivityTitle(error);
        task = null;
    }

    public void onScrolled(int firstVisibleItem, int totalItemCount, int visibleItemCount) {
        // Loads once the last visible row is within five of the end; for example, first 10 plus
        // visible 6 gives 16, which is at least 20 - 5.
        if(!loading && !endReached && firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
            loadNextPage();
        }
    }

    @Override
    public void loadData() {
        if(!loading) {
            view.clearPosts();
            // The list was just cleared, so loadNextPage sends an empty exclude list and the first
            // page is fetched from scratch.
            refreshing = true;
            endReached = false;
            loadNextPage();
        }
    }

    public void loadIfEmpty() {
        if(!loading && (view.getPosts() == null || view.getPosts().isEmpty()))
            loadData();
    }
}
