/*
 * Drives the post detail screen as one RecyclerView whose rows are described by rowTypes, a list
 * of view-type codes that buildRows builds from the post, the login state and the loaded comments.
 * A code's index in that list is its adapter position. At bind time, the recorded offsets
 * headerCount, stepsStart and relatedStart turn positions back into comment, step or related-post
 * indexes. Any change to how many rows a section has must go through buildRows before notifying,
 * as refresh, addComments and setComments do. The adapter keeps the video post holder and the
 * empty-space holder so the fragment can pause video and toggle a loading indicator.
 */
package net.norderio.androidapps.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.Comment;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.Step;
import net.norderio.androidapps.viewholders.AbstractFullPostHolder;
import net.norderio.androidapps.viewholders.AbstractPostHolder;
import net.norderio.androidapps.viewholders.CommentViewHolder;
import net.norderio.androidapps.viewholders.FullPostViewHolder;
import net.norderio.androidapps.viewholders.LikersViewHolder;
import net.norderio.androidapps.viewholders.PostRowHolder;
import net.norderio.androidapps.viewholders.StepViewHolder;
import net.norderio.androidapps.viewholders.VideoPostHolder;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.InviteFriendsActivity;
import net.norderio.androidapps.ui.fragments.FullPostFragment;
import net.norderio.androidapps.util.PostFactory;
import net.norderio.androidapps.util.ProgressHelper;

public class PostDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final FullPostFragment fragment;
    /**
     * True only for the viewer's own post with between 3 and 9 likes inclusive; it is fixed at
     * construction.
     */
    private final boolean showInvite;
    /**
     * Computed once in the constructor, so likers added later do not add the likers row.
     */
    private final boolean hasLikers;
    private Post2 post;
    private ArrayList<Comment> comments;
    /**
     * The empty-space holder created most recently, which setLoading targets.
     */
    private EmptySpaceHolder emptySpaceHolder;

    /**
     * One view-type code per adapter position, rebuilt by buildRows.
     */
    private ArrayList<Integer> rowTypes;

    /**
     * Number of rows before the comments section; comment i lives at position headerCount + i.
     */
    private int headerCount;
    /**
     * Position of the first step row. It is set only for a Post when the user is logged in and
     * otherwise keeps its previous value.
     */
    private int stepsStart;
    /**
     * Position of the first related-posts row; each such row shows up to three posts.
     */
    private int relatedStart;
    private boolean hasRelatedPosts = false;
    /**
     * The video holder created most recently, kept so pauseVideo can release its player.
     */
    private VideoPostHolder postHolder;

    public PostDetailAdapter(Post2 post, FullPostFragment fragment) {
        this.post = post;
        this.fragment = fragment;
        if (!post.getRelated().isEmpty()) {
            hasRelatedPosts = true;
        }
        showInvite = post.isMine() && post.getLikes() >= 3 && post.getLikes() <= 9;
        hasLikers = !post.getLikers().isEmpty();
        buildRows();
    }

    /**
     * Fixed sections come first, then comments, related posts and a trailing empty row. Example:
     * template 6 with likers, no original post, a logged-in Post with two steps and no invite
     * gives [24, 6, 27, 28, 23, 23, 25]. That makes headerCount 7 and stepsStart 4, and with no
     * comments loaded a single 21 follows.
     */
    private void buildRows() {
        rowTypes = new ArrayList<>();
        rowTypes.add(24);                       // separator
        // The post's template number doubles as the view type of the main post row and is handled
        // by the default branch of onCreateViewHolder.
        rowTypes.add(post.getTemplate());
        if (post.getOriginalPost() != null) {
            rowTypes.add(29);                   // original post
        }
        if (hasLikers) {
            rowTypes.add(27);                   // likers
        }
        if (post.getTemplate() == 6) {
            rowTypes.add(28);                   // template extra
        }
        if (post instanceof Post) {
            if (UserSession.isLoggedIn()) {
                stepsStart = rowTypes.size();
                int stepsLength = ((Post) post).getSteps().size();
                for (int i = 1; i <= stepsLength; i++) {
                    rowTypes.add(23);           // step
                }
                rowTypes.add(25);               // final buttons
            } else {
                rowTypes.add(19);               // unlock
            }
        }
        if (showInvite) {
            rowTypes.add(18);                   // invite friends
        }
        headerCount = rowTypes.size();
        // comments is null until setComments runs, so a newly built adapter shows the no-comments
        // row.
        if (comments != null && !comments.isEmpty()) {
            for (int i = 0; i < comments.size(); i++) {
                rowTypes.add(20);               // comment
            }
        } else {
            rowTypes.add(21);                   // no comments
        }
        if (hasRelatedPosts) {
            relatedStart = rowTypes.size();
            // This adds one row per three related posts: 1–3 posts give one row, 4–6 give two.
            for (int i = 0; i < post.getRelated().size(); i = i + 3) {
                rowTypes.add(26);               // related posts
            }
        }
        rowTypes.add(22);                       // empty space
    }

    @Override
    public long getItemId(int position) {
        // Only comment rows get an id, which is the comment's own. Every other row returns -1, as
        // do all rows before comments are set.
        return position < headerCount || comments == null || position >= (headerCount + comments.size()) ? -1 : comments.get(position - headerCount).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return rowTypes.get(position);
    }

    /**
     * Needed after changes to the login state or section sizes, since every position depends on
     * the rebuilt list.
     */
    public void refresh() {
        buildRows();
        notifyDataSetChanged();
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public Post2 getPost() {
        return post;
    }

    /**
     * Does nothing if no video holder has been created yet.
     */
    public void pauseVideo() {
        if (postHolder != null) {
            postHolder.releaseVideo();
        }
    }

    @Override
    public int getItemCount() {
        return post == null ? 0 : rowTypes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v;
        switch (viewType) {
            case 24:
                v = inflater.inflate(R.layout.separator_list, viewGroup, false);
                return new SeparatorHolder(v);
            case 20:
                v = inflater.inflate(R.layout.adapter_comment, viewGroup, false);
                return new CommentViewHolder(v);
            case 21:
                v = inflater.inflate(R.layout.row_no_comments, viewGroup, false);
                return new NoCommentsHolder(v);
            case 23:
                v = inflater.inflate(R.layout.row_step, viewGroup, false);
                return new StepViewHolder(v);
            case 18:
                v = inflater.inflate(R.layout.row_invite, viewGroup, false);
                return new InviteHolder(v);
            case 19:
                v = inflater.inflate(R.layout.row_unlock, viewGroup, false);
                return new LoginHolder(v);
            case 25:
                v = inflater.inflate(R.layout.row_final_buttons, viewGroup, false);
                return new FinalButtonsHolder(v);
            case 27:
                v = inflater.inflate(R.layout.row_likers, viewGroup, false);
                return new LikersViewHolder(v);
            case 28:
                // Template-specific extra row, created from the post's template number.
                return PostFactory.createReceiptExtraViewHolder(inflater, viewGroup, post.getTemplate());
            case 26:
                v = inflater.inflate(R.layout.row_related_posts, viewGroup, false);
                return new PostRowHolder(v);
            case 29:
                return PostFactory.createBestRelatedViewHolder(inflater, viewGroup);
            case 22:
                v = inflater.inflate(R.layout.row_empty_space, viewGroup, false);
                // Kept so setLoading can reach it; a later creation replaces the reference.
                emptySpaceHolder = new EmptySpaceHolder(v);
                return emptySpaceHolder;
            default:
                // Any code not listed above is treated as a template number.
                AbstractFullPostHolder postHolder = PostFactory.createViewHolder(inflater, viewGroup, viewType);
                // No holder for this template: close the screen
                if (postHolder == null) {
                    if (fragment.getActivity() != null) {
                        fragment.getActivity().finish();
                    }
                    // A holder must still be returned, so an empty-space row is created here;
                    // unlike case 22, it is not kept in emptySpaceHolder.
                    return new EmptySpaceHolder(inflater.inflate(R.layout.row_empty_space, viewGroup, false));
                }
                if (postHolder instanceof VideoPostHolder) {
                    this.postHolder = (VideoPostHolder) postHolder;
                }
                return postHolder;
        }
    }


    /**
     * Scans every row through getItemId and returns the first position whose id equals commentId,
     * or 0 (the separator row) when none matches.
     */
    public int findPositionById(int commentId) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == commentId) {
                return i;
            }
        }
        return 0;
    }

    public void addComments(ArrayList<Comment> commentList) {
        // comments must already be non-null, which setComments ensures. The rows are rebuilt
        // because each added comment shifts the related-posts and empty-space rows down.
        comments.addAll(commentList);
        buildRows();
        notifyDataSetChanged();
    }

    public void updateComment(Comment selectedComment) {
        // Only the first comment with a matching id is updated, and only its row is redrawn, at
        // headerCount plus its index in the list.
        for (Comment comment : comments) {
            if (comment.getId() == selectedComment.getId()) {
                comment.setLiked(selectedComment.isLiked());
                comment.setLikes(selectedComment.getLikes());
                notifyItemChanged(headerCount + comments.indexOf(comment));
                break;
            }
        }
    }

    public void setPost(Post2 post) {
        this.post = post;
        // Only row 1, the main post row, is redrawn. rowTypes is not rebuilt, so changes to steps,
        // likers or related posts need refresh to show.
        notifyItemChanged(1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof AbstractFullPostHolder) {
            ((AbstractFullPostHolder) viewHolder).bind(post, fragment);
        } else if (viewHolder instanceof CommentViewHolder) {
            ((CommentViewHolder) viewHolder).bind(comments.get(position - headerCount), fragment);
        } else if (viewHolder instanceof InviteHolder) {
            ((InviteHolder) viewHolder).bindInvite();
        } else if (viewHolder instanceof StepViewHolder) {
            int translatedPosition = position - stepsStart; // index within the steps
            Step step = ((Post) post).getSteps().get(translatedPosition);
            ((StepViewHolder) viewHolder).bind(step, ((Post) post).getSteps().size() == translatedPosition + 1, fragment);
        } else if (viewHolder instanceof FinalButtonsHolder) {
            ((FinalButtonsHolder) viewHolder).bindButtons(post);
        } else if (viewHolder instanceof FullPostViewHolder) {
            ((FullPostViewHolder) viewHolder).bind(post.getOriginalPost(), fragment);
        } else if (viewHolder instanceof PostRowHolder) {
            // Example: with relatedStart 10, position 11 gives firstIndex 3, which binds related
            // posts 3, 4 and 5, and any slot past the end of the list is passed as null. Only the
            // first row (firstIndex 0) gets the heading string; the others get -1.
            int firstIndex = (position - relatedStart)*3;
            ((PostRowHolder) viewHolder).bind(
                    post.getRelated().get(firstIndex),
                    firstIndex + 1 < post.getRelated().size() ? post.getRelated().get(firstIndex + 1) : null,
                    firstIndex + 2 < post.getRelated().size() ? post.getRelated().get(firstIndex + 2) : null,
                    firstIndex == 0 ? R.string.post_relateds_also : -1, fragment);
        } else if (viewHolder instanceof LikersViewHolder) {
            ((LikersViewHolder) viewHolder).bind(post.getLikers(), fragment, post.getTemplate() == 6 || post.getTemplate() == 4);
        } else if (viewHolder instanceof AbstractPostHolder) {
            ((AbstractPostHolder) viewHolder).bind(post);
        }
    }

    private class NoCommentsHolder extends RecyclerView.ViewHolder {

        private NoCommentsHolder(View itemView) {
            super(itemView);
        }
    }


    private class SeparatorHolder extends RecyclerView.ViewHolder {

        private SeparatorHolder(View itemView) {
            super(itemView);
        }
    }

    private class EmptySpaceHolder extends RecyclerView.ViewHolder {

        private EmptySpaceHolder(View itemView) {
            super(itemView);
        }

        private void setLoading(boolean loading) {
                if (loading) {
                    itemView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.loading).setVisibility(View.GONE);
                }
        }
    }

    /**
     * Buttons shown after the steps. Save and share pass -1 as the post position to the fragment,
     * and download calls reloadPost.
     */
    private class FinalButtonsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private FinalButtonsHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onClick(View view) {
            int postPosition = -1;
            switch (view.getId()) {
                case R.id.save_final_button:
                    fragment.onSaveClick(postPosition);
                    break;
                case R.id.download_final_button:
                    fragment.reloadPost();
                    break;
                case R.id.share_final_button:
                    fragment.onShareClick(postPosition);
                    break;
                default:
                    break;
            }
        }

        /**
         * Listeners are reattached on each bind, and the download button shows only when the post
         * allows downloading.
         */
        private void bindButtons(Post2 post) {
            itemView.findViewById(R.id.save_final_button).setOnClickListener(this);
            itemView.findViewById(R.id.download_final_button).setOnClickListener(this);
            itemView.findViewById(R.id.share_final_button).setOnClickListener(this);
            itemView.findViewById(R.id.download_final_button).setVisibility(post.isCanDownload() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shown instead of the steps when the user is not logged in. The listener is set once in the
     * constructor, since the row has no data to bind.
     */
    private class LoginHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LoginHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.login_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.login_button && fragment.getActivity() != null) {
                // The activity is cast to BaseActivity, so the fragment must be hosted by one.
                ProgressHelper.showLoginDialog((BaseActivity) fragment.getActivity());
            }
        }
    }

    private class InviteHolder extends RecyclerView.ViewHolder {

        private InviteHolder(View itemView) {
            super(itemView);
        }

        /**
         * A click logs an analytics event, then opens InviteFriendsActivity from the row's
         * context.
         */
        private void bindInvite() {
            itemView.findViewById(R.id.invite_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppApplication.trackEvent("Post", "Go to Invite");
                    Intent inviteIntent = new Intent(itemView.getContext(), InviteFriendsActivity.class);
                    itemView.getContext().startActivity(inviteIntent);
                }
            });
        }
    }

    /**
     * Starts from a fresh list, so earlier comments are dropped and later addComments calls append
     * to this list rather than to the caller's.
     */
    public void setComments(ArrayList<Comment> comments) {
        this.comments = new ArrayList<>();
        addComments(comments);
    }

    public void setLoading( boolean loading) {
        // Does nothing until the empty-space row has been created, so a loading state set before
        // then is not applied.
        if (emptySpaceHolder != null) {
            emptySpaceHolder.setLoading(loading);
        }
    }
}
