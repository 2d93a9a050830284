/*
 * Drives the full-post screen. It fetches a post through FetchPost, fills a comment map from the
 * post's own comment list, then loads more comment pages and finally related posts as the user
 * scrolls near the end of the list. Each network task reports back through one of the callback
 * interfaces implemented here, and those callbacks update the fragment, the shared comment map and
 * the paging flags. User actions start their own tasks: commenting, liking a comment, reporting,
 * deleting and downloading. A posted or deleted comment reloads the whole post through loadData.
 * The post and the comment map stay null until the first onPostLoaded, so several actions assume
 * that load has finished.
 */
package net.norderio.androidapps.presenter;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.melvero.recetasdecocina.R;

import java.io.File;
import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.SearchParser;
import net.norderio.androidapps.data.net.content.CreateComment;
import net.norderio.androidapps.data.net.content.DeleteComment;
import net.norderio.androidapps.data.net.content.DeletePost;
import net.norderio.androidapps.data.net.content.FetchCommentLikers;
import net.norderio.androidapps.data.net.content.FetchComments;
import net.norderio.androidapps.data.net.content.FetchDownloadUrl;
import net.norderio.androidapps.data.net.content.FetchPost;
import net.norderio.androidapps.data.net.content.FetchRelateds;
import net.norderio.androidapps.data.net.content.LikeComment;
import net.norderio.androidapps.data.net.content.ReportComment;
import net.norderio.androidapps.data.net.content.ReportPost;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Comment;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.viewholders.CommentViewHolder;
import net.norderio.androidapps.ui.activities.ActionResultActivity;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.fragments.FullPostFragment;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ProgressHelper;

public class PostPresenter extends AsyncPresenter implements FetchPost.FetchPostCallback,
        FetchComments.FetchCommentsCallback, FetchRelateds.FetchRelatedsCallback, CreateComment
                .CreateCommentCallback, LikeComment.LikeCommentCallback, ReportComment.
        ReportCommentCallback, SearchParser.Listener, DeleteComment.DeleteCommentCallback,
        DeletePost.DeletePostCallback, ReportPost.ReportPostCallback, FetchDownloadUrl
                .DownloadUrlCallback, FetchCommentLikers.FetchCommentLikersCallback{

    private final FullPostFragment fragment;
    private final int postId;
    private Post2 post;
    /**
     * Comments page number. Page 1 arrives inside the post itself. onScrolled increments it before
     * each fetch, and onCommentsLoadFailed decrements it so the same page is asked for again on
     * the next scroll.
     */
    private int page = 1;
    /**
     * Allows one comments-page or related-posts fetch at a time. loadComments and loadRelatedPosts
     * set, onCommentsLoaded and onRelatedLoaded and their error callbacks clear it, and loadData does
     * nothing while it is set.
     */
    private boolean loading = false;
    /**
     * Set when a comments page comes back empty; onScrolled then stops paging comments and moves
     * on to related posts.
     */
    private boolean noComments = false;
    /**
     * The pending flag and reply id are handed to the fragment on the next page-1 comment load,
     * then reset. A reply id of -1 means a top-level comment.
     */
    private boolean commentPending = false;
    private int replyToId = -1;
    /**
     * setAttachment, the only method that adds to this list, keeps it at one entry at most.
     */
    private final ArrayList<Uri> attachments = new ArrayList<>();
    private FetchPost loadPostTask;
    private FetchComments commentsPageTask;
    private FetchRelateds relatedTask;
    /**
     * Holders of comments whose like request is in flight, keyed by comment id. An entry blocks a
     * second like for that id until onLikeResult or onLikeError removes it.
     */
    private final SparseArray<CommentViewHolder> likeViews = new SparseArray<>();
    /**
     * Every loaded comment and each of its answers, keyed by id. It is recreated on each
     * onPostLoaded.
     */
    private SparseArray<Comment> comments;
    /**
     * Set after a reply posts, so the next onPostLoaded reports the new comment count to the host
     * activity.
     */
    private boolean pendingPostRefresh = false;
    private boolean noRelatedPosts = false;
    /**
     * Non-null while a download URL fetch is running; requestDownload starts nothing new until a
     * callback clears it.
     */
    private FetchDownloadUrl pdfTask = null;
    private String pendingText;

    /**
     * The post fetch starts at once, so the fragment must already be able to take callbacks.
     */
    public PostPresenter(FullPostFragment fragment, int postId) {
        this.fragment = fragment;
        this.postId = postId;
        loadData();
    }

    /**
     * Requests the current page for the loaded post; post must be non-null here.
     */
    private void loadComments() {
        if (!loading){
            loading = true;
            commentsPageTask = new FetchComments(this, post.getId(), page);
            commentsPageTask.execute();
            fragment.setCommentsLoading(true);
        }
    }

    /**
     * Shares the loading flag and the comments spinner with comment paging, so related posts never
     * load alongside a comments page.
     */
    private void loadRelatedPosts() {
        if (!loading){
            loading = true;
            relatedTask = new FetchRelateds(this, post.getId(), post.getJoinRelatedIds());
            relatedTask.execute();
            fragment.setCommentsLoading(true);
        }
    }

    /**
     * Receives the download URL. It enqueues a request that saves "<title> - <app name>.pdf" in
     * the public Downloads folder and notifies on completion. pdfTask is cleared first, so a new
     * download can be requested even if enqueueing fails.
     */
    @Override
    public void downloadPdf(String result) {
        pdfTask = null;
        try {
            Context ctx = AppApplication.getContext();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(result));
            request.setTitle(post.getTitle());
            request.setDescription(ctx.getString(R.string.app_name));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, post
                    .getTitle() + " - " + ctx.getString(R.string.app_name) + ".pdf");
            request.setNotificationVisibility(DownloadManager.Request
                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            DownloadManager manager = (DownloadManager) ctx.getSystemService(Context
                    .DOWNLOAD_SERVICE);
            manager.enqueue(request);

        } catch (Exception ignored) {
            // Falls back to opening the link when the download manager cannot be used
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
            fragment.startActivity(i);
        }

    }

    /**
     * Passes the text to fragment.showToolbar with true; onPostDeleted uses this to show the
     * deleted-post message.
     */
    @Override
    public void openUrl(String url) {
        fragment.showToolbar(url, true);
    }

    @Override
    public void onError(String msg) {
        fragment.setActivityTitle(msg);
    }

    public void submitText(String query) {
        pendingText = query;
        // The query is kept so onLoaded can pair the suggestions with the text they
        // belong to.
        new SearchParser(this, query, "", 2).execute();
    }

    /**
     * The id must belong to a loaded comment or answer; otherwise get returns null and the call
     * throws.
     */
    public boolean canDeleteComment(int commentId) {
        return comments.get(commentId).isCanDelete();
    }

    /**
     * The result arrives in onCommentDeleted, which reloads the whole post.
     */
    public void deleteComment(int commentId) {
        new DeleteComment(this, commentId).execute();
        AppApplication.trackEvent("Post", "Comment", "Delete");
    }

    @Override
    public void showPointsEarned(ArrayList<Badge> badges, Points points) {
        fragment.onReportCommentSuccess(badges, points);
    }

    public void reportPost(int reason) {
        new ReportPost(this, postId, reason).execute();
        AppApplication.trackEvent("Post", "Main", "Report");
    }

    /**
     * Clears the pending state so the next comment load does not pass the failed comment to the
     * fragment as new.
     */
    @Override
    public void onCommentFailed(String msg) {
        commentPending = false;
        replyToId = -1;
        fragment.setActivityTitle(msg);
    }

    @Override
    public void onCommentDeleted() {
        ProgressHelper.dismissProgressDialog();
        fragment.showSnackbar(AppApplication.getInstance().getString(R.string.comment_delete_complete));
        loadData();
    }

    @Override
    public void onPostDeleted() {
        openUrl(fragment.getString(R.string.error_post_deleted));
    }

    /**
     * Runs after the post is deleted. It dismisses the progress dialog, closes the host, then asks
     * Firebase App Indexing to remove the post URL, logging success or failure. The post is still
     * held, so its URL is available after closing.
     */
    @Override
    public void removeFromAppIndex() {
        ProgressHelper.dismissProgressDialog();
        fragment.closeHostAndFinish();

        Task<Void> task = FirebaseAppIndex.getInstance()
                .remove(post.getUrl());
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                CrashLogger.logMessage(Log.INFO, "App Indexing API: " +
                            "Successfully removed post");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CrashLogger.logMessage(Log.ERROR, "App Indexing API: Failed to remove post, " + e
                        .getMessage());
            }
        });
    }

    /**
     * Undoes the page increment from onScrolled and clears the flag, so the next scroll retries
     * the same page.
     */
    @Override
    public void onCommentsLoadFailed(String error) {
        fragment.setPostRefreshing(false);
        fragment.setCommentsLoading(false);
        fragment.setActivityTitle(error);
        page--;
        loading = false;
        commentsPageTask = null;
    }

    /**
     * Cancels the post, comments-page and related fetches if they are still running, and drops
     * their references. Downloads, likes, reports and comment posts are left running.
     */
    @Override
    public void cancelTask() {
        if (commentsPageTask != null && commentsPageTask.getStatus() != AsyncTask.Status.FINISHED) {
            commentsPageTask.cancel(true);
            commentsPageTask = null;
        }

        if (loadPostTask != null && loadPostTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadPostTask.cancel(true);
            loadPostTask = null;
        }

        if (relatedTask != null && relatedTask.getStatus() != AsyncTask.Status.FINISHED) {
            relatedTask.cancel(true);
            relatedTask = null;
        }
    }

    /**
     * The result arrives in onPostLoaded, which rebuilds the comment map and restarts paging at
     * page 1.
     */
    @Override
    public void loadData() {
        if (!loading) {
            loadPostTask = new FetchPost(this, postId);
            loadPostTask.execute();
        }
    }

    public void deleteTempFiles() {
        // Only files stored in the app's own folder are removed
        for (Uri u : attachments)
            if (u.getPath().contains("norderio"))
                new File(u.getPath()).delete();
        // The list is cleared even for entries whose files were kept.
        attachments.clear();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. "Yes" shows a progress dialog and
     * starts DeletePost; "No" only closes the dialog.
     */
    public void confirmDeletePost() {
        new AlertDialog.Builder(fragment.getContext())
                .setMessage(R.string.post_delete_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ProgressHelper.showProgressDialog(fragment.getActivity(),R.string.generic_deleting);
                        new DeletePost(PostPresenter.this, postId).execute();
                        AppApplication.trackEvent("Post", "Main", "Delete");
                    }
                })
                .setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }

    public void requestDownload() {
        if (pdfTask == null){
            pdfTask = new FetchDownloadUrl(this, post.getId());
            pdfTask.execute();
            AppApplication.trackEvent("Post", "Download");
            fragment.showDownloadStarted();
        }
    }

    public SparseArray<Comment> getComments() { return comments; }

    public int getAttachmentCount() {
        return attachments.size();
    }

    public Post2 getPost() { return post; }

    /**
     * Blank or whitespace-only text is ignored. The attachment list itself goes to CreateComment
     * and is emptied by onReplyPosted after success. Tracking picks one of four labels; for
     * example, replyId 12 with an image tracks "Post", "Comment", "Comment with image".
     */
    public void publishComment(String comment, int replyId) {
        if (!comment.trim().isEmpty()) {
            ProgressHelper.showProgressDialog(fragment.getActivity(), R.string.publish_progress);

            new CreateComment(this, comment, post.getId(), attachments, replyId).execute();
            commentPending = true;
            replyToId = replyId;

            if (replyId == -1 && attachments.isEmpty()) AppApplication.trackEvent("Post", "Main",
                    "Comment");
            else if (replyId == -1 && !attachments.isEmpty()) AppApplication.trackEvent("Post", "Main",
                    "Comment with image");
            else if (attachments.isEmpty()) AppApplication.trackEvent("Post", "Comment", "Comment");
            else AppApplication.trackEvent("Post", "Comment", "Comment with image");

        }
    }

    /**
     * Updates only the local post, with no network call. For example, 10 likes with liking true
     * gives 11; with liking false it gives 9.
     */
    public int toggleLike(boolean liking) {
        int likes = liking ? 1 : -1;
        post.setLikes(post.getLikes() + likes);
        post.setLiking(liking);
        return post.getLikes();
    }

    @Override
    public void showLoadError(String msg) {
        fragment.setActivityTitle(msg);
    }

    /**
     * Also called by onPostLoaded with the comment list embedded in the post, as page 1. Answers
     * are flattened into the same map, so likes and deletes can find them by id. An empty result
     * sets noComments, which sends later scrolls to related posts.
     */
    @Override
    public void onCommentsLoaded(ArrayList<Comment> result) {
        noComments = result.isEmpty();
        for (Comment c: result){
            comments.put(c.getId(), c);
            for (Comment a: c.getAnswers()) comments.put(a.getId(), a);
        }
        if (result != post.getCommentList()) post.setTags(result);

        ProgressHelper.dismissProgressDialog();
        fragment.setPostRefreshing(false);
        fragment.setCommentsLoading(false);
        // Page 1 passes the pending-comment state along with the list; later pages go to
        // setComments.
        if (page == 1) fragment.onCommentsLoaded(result, commentPending, replyToId);
        else fragment.setComments(result);

        // Reset only after the fragment has received the pending state.
        commentPending = false;
        replyToId = -1;
        loading = false;
        commentsPageTask = null;
    }

    /**
     * Attachments are kept, so the same image stays attached for a retry.
     */
    @Override
    public void onReplyError(String error) {
        ProgressHelper.dismissProgressDialog();
        fragment.showSnackbar(error);
    }

    @Override
    public void onFetchError(String msg) {
        fragment.setActivityTitle(msg);
    }

    @Override
    public void showLikeRewards(ArrayList<Badge> badges, Points pinPoints) {
        fragment.onReportPostSuccess(badges, pinPoints);
    }

    /**
     * Adds the results to the post's related list and redraws the list through refreshComments. An
     * empty result stops any further related loads.
     */
    @Override
    public void onRelatedLoaded(ArrayList<Post2> result) {
        noRelatedPosts = result.isEmpty();
        post.getRelated().addAll(result);

        ProgressHelper.dismissProgressDialog();
        fragment.setPostRefreshing(false);
        fragment.setCommentsLoading(false);
        fragment.refreshComments();

        loading = false;
        relatedTask = null;
    }

    /**
     * Clears pdfTask so the user can request the download again.
     */
    @Override
    public void onDownloadError(String error) {
        pdfTask = null;
        fragment.setActivityTitle(error);
    }

    @Override
    public void onRelatedError(String error) {
        fragment.setPostRefreshing(false);
        fragment.setCommentsLoading(false);
        fragment.setActivityTitle(error);
        loading = false;
        relatedTask = null;
    }

    /**
     * Receives the user list requested by loadReplies and shows it through showLikers.
     */
    @Override
    public void showMentions(ArrayList<User> mentions) {
        fragment.showLikers(true, mentions);
    }

    /**
     * Temp image files are deleted and the input is reset. Medals and points are shown only while
     * the fragment has an activity. The post then reloads with pendingPostRefresh set.
     */
    @Override
    public void onReplyPosted(ArrayList<Badge> badges, Points pinPoints) {
        deleteTempFiles();
        fragment.resetPhotoButton();
        fragment.clearAnswerField();

        if(fragment.getActivity() != null) {
            ((BaseActivity) fragment.getActivity()).getMedalDialogController().showMedals(badges, null);
            ProgressHelper.showPointsSnackbar(pinPoints, (BaseActivity) fragment.getActivity());
        }

        pendingPostRefresh = true;
        loadData();
    }

    /**
     * Fetches users for the given id through FetchCommentLikers; the result arrives in
     * showMentions.
     */
    public void loadReplies(int id) {
        new FetchCommentLikers(this, id).execute();
    }

    /**
     * A like is sent only for a loaded comment with no request already in flight. A logged-out
     * user gets holder state 0 and a login dialog.
     */
    public void likeComment(int id, CommentViewHolder holder) {
        if (UserSession.isLoggedIn()) {
            if (likeViews.get(id) == null && comments.get(id) != null) {
                likeViews.put(id, holder);
                new LikeComment(this, id).execute();
                AppApplication.trackEvent("Post", "Comment", "Like");
            }
        } else {
            holder.setLikeState(0);
            ProgressHelper.showLoginDialog((BaseActivity) fragment.getActivity());
        }
    }

    public void flagComment(int id, int reason) {
        new ReportComment(this, id, reason).execute();
        AppApplication.trackEvent("Post", "Comment", "Report");
    }

    /**
     * Flips the liked flag and moves the count by one, then passes the comment back to the
     * fragment. Ids missing from the map are ignored.
     */
    private void updateCommentLike(boolean liking, int id) {
        Comment c = comments.get(id);
        if (c != null) {
            c.setLiked(liking);
            if (liking) c.setLikes(c.getLikes() + 1);
            else c.setLikes(c.getLikes() - 1);
            fragment.addComment(c);
        }
    }

    // Near the end of the list, loads the next comments page, then the related posts
    public void onScrolled (int firstVisibleItem, int visibleItemCount, int totalItemCount){
        // Triggers within five items of the end. For example, first 20, visible 10 and total 35
        // give 30 >= 30, so the next load starts.
        if (!loading && (firstVisibleItem + visibleItemCount >= totalItemCount - 5)){
            if (!noComments){
                page++;
                loadComments();
            }else if (!noRelatedPosts) loadRelatedPosts();
        }
    }

    /**
     * Replaces the single attachment rather than adding a second.
     */
    public void setAttachment(Uri data){
        if (attachments.size() == 0) attachments.add(data);
        else attachments.set(0, data);
    }

    /**
     * The holder is set to state 2 after a like and 1 after an unlike; the error path sets it to
     * 0. Removing the entry allows later likes on this comment.
     */
    @Override
    public void onLikeResult(int id, boolean liking, ArrayList<Badge> badges, Points pinPoints) {
        if (likeViews.get(id) != null) likeViews.get(id)
                .setLikeState(liking ? 2 : 1);
        likeViews.remove(id);
        updateCommentLike(liking, id);

        if(fragment.getActivity() != null) {
            ((BaseActivity) fragment.getActivity()).getMedalDialogController().showMedals(badges, null);
            ProgressHelper.showPointsSnackbar(pinPoints, (BaseActivity) fragment.getActivity());
        }
    }

    @Override
    public void onLikeError(int id, String error) {
        if (likeViews.get(id) != null) likeViews.get(id).setLikeState(0);
        likeViews.remove(id);
        fragment.setActivityTitle(error);
    }

    /**
     * The comment map and page are reset before the embedded comments are fed to onCommentsLoaded,
     * because that method writes into the map and branches on page 1.
     */
    @Override
    public void onPostLoaded(Post2 result) {
        // Returns without acting when the fragment is not added.
        if (!fragment.isAdded()) return;
        if (result == null){
            // A null result calls finish on the fragment's activity.
            fragment.getActivity().finish();
        }else {
            post = result;
            fragment.onPostLoaded(post);
            comments = new SparseArray<>();
            page = 1;
            onCommentsLoaded(result.getCommentList());
            noRelatedPosts = result.getRelated().isEmpty();
            if (pendingPostRefresh){
                ((ActionResultActivity) fragment.getActivity()).recordComments(result.getId(), result.getComments());
                pendingPostRefresh = false;
            }
            loadPostTask = null;
        }
    }

    @Override
    public void onLoaded(ArrayList<Post2> posts, ArrayList<User> users) {
        ArrayList<String> nicks = new ArrayList<>();

        for (User u: users) nicks.add("@" + u.getNick());

        fragment.showSuggestions(pendingText, nicks);
        pendingText = "";
    }
}
