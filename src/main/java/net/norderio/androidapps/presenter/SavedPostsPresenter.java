/*
 * Drives a saved-posts browser with three modes that share one folder picker: browsing folders,
 * moving a saved post between folders, and saving a new post into a folder. onFolderSelected
 * routes a tap to movePost while a move is pending, to confirmMove while a save is pending, and
 * otherwise loads that folder through SavedGetParser. Each request sets busy, and its success or
 * failure callback clears it. Only folder loads are held in task; create, rename, move, remove and
 * add requests run untracked.
 */
package net.norderio.androidapps.presenter;

import android.content.Intent;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.saved.AddPostToFolderParser;
import net.norderio.androidapps.data.net.saved.ChangeFolderParser;
import net.norderio.androidapps.data.net.saved.CreateFolderParser;
import net.norderio.androidapps.data.net.saved.MovePostParser;
import net.norderio.androidapps.data.net.saved.RemoveFolderParser;
import net.norderio.androidapps.data.net.saved.RemovePostParser;
import net.norderio.androidapps.data.net.saved.SavedGetParser;
import net.norderio.androidapps.definition.IdName;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.fragments.SavedPostsFragment;

/**
 * busy allows one request at a time; each callback clears it. folderId 0 is the root folder, and
 * -1 in movingPostId or savingPostId means no move or save is running.
 */
public class SavedPostsPresenter extends AsyncPresenter implements SavedGetParser.SavedGetListener,
        AddPostToFolderParser.AddPostToFolderListener, CreateFolderParser.CreateFolderListener, ChangeFolderParser.ChangeFolderListener, RemovePostParser.RemovePostListener, RemoveFolderParser.RemoveFolderListener, MovePostParser.MovePostListener {

    private boolean busy = false;
    /**
     * False while a post is being saved, so folder loads list only subfolders.
     */
    private boolean showAll = true;
    /**
     * Folder on screen; renames, post deletes and reloads act on it.
     */
    private int folderId;
    /**
     * Folder the moving post came from, captured by startMove before it jumps to root.
     */
    private int moveSourceFolderId;
    private int movingPostId;
    private int savingPostId;

    private final SavedPostsFragment view;

    public SavedPostsPresenter(SavedPostsFragment view) {
        this.view = view;
        folderId = 0;
        movingPostId = -1;
        savingPostId = -1;
    }

    @Override
    public void onPostMoveFailed(String message) {
        view.setActivityTitle(message);
        busy = false;
    }

    @Override
    public void onFolderRemoveFailed(String message) {
        view.setActivityTitle(message);
        busy = false;

    }

    @Override
    public void onFolderChanged(String newName) {
        // Only the title changes; the folder is not reloaded.
        view.setTitle(newName);
        busy = false;
    }

    @Override
    public void onPostRemoveFailed(String message) {
        view.setActivityTitle(message);
        busy = false;
    }

    public void createFolder(String title) {
        if(busy)
            return;

        new CreateFolderParser(this, title).execute();
        busy = true;
        view.setRefreshing(true);
        AppApplication.trackEvent("Saved Posts", "Create folder");
    }

    public void renameFolder(String title) {
        if(busy)
            return;

        new ChangeFolderParser(this, folderId, title).execute();
        busy = true;
        view.setRefreshing(true);
        AppApplication.trackEvent("Saved Posts", "Change folder");
    }

    @Override
    public void onSavedLoaded(IdName folder, ArrayList<IdName> subfolders, ArrayList<Post2> posts) {
        // After setPostToSave, posts are dropped so only folders are listed.
        if(!showAll)
            posts.clear();
        view.onSavedLoaded(folder, subfolders, posts);
        busy = false;
    }

    @Override
    public void onFolderCreated() {
        busy = false;
        // The view is asked to refresh instead of a direct reload here.
        view.onRefresh();
    }

    @Override
    public void onFolderChangeFailed(String message) {
        view.setActivityTitle(message);
        busy = false;
    }

    @Override
    public void onFolderCreateFailed(String message) {
        view.setActivityTitle(message);
        busy = false;
    }

    public void onFolderSelected(int selectedFolderId) {

        // A pending move wins over a pending save. Both skip the busy check here and leave it to
        // movePost and confirmMove.
        if(movingPostId != -1) {
            movePost(selectedFolderId);
            return;
        }

        if(savingPostId != -1) {
            confirmMove(selectedFolderId);
            return;
        }

        if(busy)
            return;

        // folderId changes only when the load actually starts.
        folderId = selectedFolderId;
        task = new SavedGetParser(this, selectedFolderId);
        task.execute();
        busy = true;
        view.setRefreshing(true);
    }

    public void openPost(int postId) {
        if(view.getContext() != null) {
            Intent i = new Intent(view.getContext(), FullPostActivity.class);
            i.putExtra("postId", postId);
            view.startActivity(i);
            AppApplication.trackEvent("Saved Posts", "Go to post");
        }
    }

    public void movePost(int targetFolder) {
        if(busy)
            return;

        // A move back into its source folder is refused without a request; for example, a post
        // taken from folder 4 cannot target 4.
        if (moveSourceFolderId == targetFolder) {
            view.setActivityTitle(view.getString(R.string.error_move_to_same_folder));
            return;
        }

        new MovePostParser(this, movingPostId, moveSourceFolderId, targetFolder).execute();
        busy = true;
        view.setRefreshing(true);
        AppApplication.trackEvent("Saved Posts", "Move post");
    }

    public void startMove(int movingPostId) {
        // goToRoot then shows the top folder for picking a target; when busy or already at root it
        // reloads nothing.
        moveSourceFolderId = folderId;
        this.movingPostId = movingPostId;
        goToRoot();
    }

    public void setPostToSave(int postId) {
        savingPostId = postId;
        showAll = false;
    }

    public void deleteFolder(int removedFolderId) {
        if(busy)
            return;

        new RemoveFolderParser(this, removedFolderId).execute();
        busy = true;
        view.setRefreshing(true);
        AppApplication.trackEvent("Saved Posts", "Delete folder");
    }

    public void deletePost(int postId) {
        if(busy)
            return;

        // Removes the post from the folder on screen; onPostRemoved drops it from the list without
        // reloading.
        new RemovePostParser(this, postId, folderId).execute();
        busy = true;
        view.setRefreshing(true);
        AppApplication.trackEvent("Saved Posts", "Delete post");
    }

    public void confirmMove(int destFolderId) {
        if(busy)
            return;

        new AddPostToFolderParser(this, savingPostId, destFolderId).execute();
        // Unlike the other requests, this one does not turn on the view's refresh indicator.
        busy = true;
    }

    @Override
    public void onPostAdded() {
        busy = false;
        // Save mode ends and posts are listed again before the current folder reloads.
        savingPostId = -1;
        showAll = true;
        view.showSaveSuccess();
        loadData();
    }

    @Override
    public void onPostAddFailed(String error) {
        view.setActivityTitle(error);
        busy = false;
    }

    @Override
    public void onPostMoved() {
        view.setMoveMode(false);
        busy = false;
        movingPostId = -1;
        // Reloads folderId, which selecting the target during the move left unchanged.
        loadData();
    }

    @Override
    public void onPostRemoved(int postId) {
        // Removals update the view in place rather than reloading.
        view.removePost(postId);
        busy = false;
    }

    @Override
    public void onFolderRemoved(int folderId) {
        view.removeFolder(folderId);
        busy = false;
    }

    @Override
    public void onSavedLoadFailed(String error) {
        view.setActivityTitle(error);
        busy = false;
    }

    @Override
    public void loadData() {
        // Unlike the other actions, this one does not check busy; it calls cancelTask and always
        // starts a load of the current folder.
        cancelTask();
        task = new SavedGetParser(this, folderId);
        task.execute();
        busy = true;
        view.setRefreshing(true);
    }

    public boolean goToRoot() {
        // Returns true only when a root load was started. When busy or already at root, it does
        // nothing and returns false.
        if(!busy && folderId != 0) {
            folderId = 0;
            task = new SavedGetParser(this, 0);
            task.execute();
            busy = true;
            view.setRefreshing(true);
            return true;
        }
        return false;
    }

    public void cancelMove() {
        // Only the moving post is reset; moveSourceFolderId keeps its last value.
        movingPostId = -1;
    }
}
