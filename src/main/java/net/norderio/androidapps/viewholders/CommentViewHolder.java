/*
 * Binds one comment, or one answer to a comment, in a post's comment list. The constructor wires
 * the click listeners once. `bind` stores the current `Comment` and `FullPostFragment` in fields,
 * so `onClick` and the gesture callbacks always act on the item bound last. A like works in two
 * steps. `likeComment` swaps the heart icon for a spinner and hands this holder to
 * `handleCommentAction`, and the fragment later calls `setLikeState` to remove the spinner and set
 * the final icon. Layout margins and helper views change depending on whether the item is an
 * answer, the last answer, or a top-level comment with answers.
 */
package net.norderio.androidapps.viewholders;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Comment;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.ui.custom_views.RatioImageView;
import net.norderio.androidapps.ui.fragments.FullPostFragment;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;

/**
 * The holder is its own click listener for the avatar, the username, the likes count, the like
 * button and the answer button. `onClick` tells them apart by view id.
 */
public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Set by `bind`. Both fields stay null until the first bind, and `onClick` checks for that.
     */
    private FullPostFragment fragment;
    private Comment comment;

    public CommentViewHolder(View itemView) {
        super(itemView);
        // Listeners are attached here rather than in `bind`, so rebinding does not re-register
        // them. The bound data is read from the fields at click time.
        itemView.findViewById(R.id.user_image).setOnClickListener(this);
        itemView.findViewById(R.id.username).setOnClickListener(this);
        itemView.findViewById(R.id.likes).setOnClickListener(this);
        itemView.findViewById(R.id.like_button).setOnClickListener(this);
        itemView.findViewById(R.id.answer_button).setOnClickListener(this);
    }

    // state 0 keeps the current icon, 2 shows it as liked, anything else as not liked
    public void setLikeState(int state) {
        ((FrameLayout) itemView.findViewById(R.id.like_button)).removeView(itemView.findViewById(R.id.loading));
        if (state != 0) {
            ((ImageView) itemView.findViewById(R.id.like_button_image)).setImageResource(state == 2 ? R.drawable.icon_like_full : R.drawable.icon_like_empty);
        }
        itemView.findViewById(R.id.like_button_image).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // A click before the first `bind` is ignored.
        if (fragment == null || comment == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.user_image:
            case R.id.username: {
                fragment.onUserIdAction(comment.getUser().getNick());
                break;
            }
            case R.id.like_button: {
                likeComment(comment, fragment);
                break;
            }
            case R.id.likes: {
                // With zero likes there is no likers list to open, so the tap does nothing.
                if (comment.getLikes() > 0) {
                    fragment.openLikers(comment.getId());
                }
                break;
            }
            case R.id.answer_button: {
                fragment.replyToComment(comment);
                break;
            }
        }
    }

    /**
     * Hides the like icon and puts a full-size `ProgressBar` in the `like_button` `FrameLayout`.
     * The bar gets the `loading` id so `setLikeState` can find and remove it. The holder itself
     * goes to the fragment so it can report the result back.
     */
    private void likeComment(Comment comment, FullPostFragment fragment) {
        itemView.findViewById(R.id.like_button_image).setVisibility(View.GONE);
        ProgressBar progressBar = new ProgressBar(itemView.getContext());
        progressBar.setId(R.id.loading);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) itemView.findViewById(R.id.like_button)).addView(progressBar);
        if (fragment != null) {
            fragment.handleCommentAction(comment.getId(), CommentViewHolder.this);
        } else {
            // Without a fragment nothing will call `setLikeState`, so the spinner stays on screen.
            // The case is only logged.
            CrashLogger.logMessage(Log.ERROR, "CommentViewHolder like, mListener == null");
        }
    }

    public void bind(Comment comment, FullPostFragment fragment) {
        this.comment = comment;
        this.fragment = fragment;
        ImageLoader.loadFragmentImageOrAvatar(this.comment.getUser().getImage(), this.fragment, itemView.findViewById(R.id.user_image));
        ((TextView) itemView.findViewById(R.id.username)).setText("@" + this.comment.getUser().getNick());
        ((TextView) itemView.findViewById(R.id.date)).setText(ProgressHelper.formatDate(this.comment.getDate()));
        ((TextView) itemView.findViewById(R.id.likes)).setText(itemView.getResources().getString(R.string.comment_likes, this.comment.getLikes()));
        ((ImageView) itemView.findViewById(R.id.like_button_image)).setImageResource(this.comment.isLiked() ? R.drawable.icon_like_full : R.drawable.icon_like_empty);

        // One density unit (1dp) less than the answer indent dimension. For example, with density
        // 2 and a 48px dimension this gives 46px. It is used both to indent the separator and as
        // the left margin of the answer spacer.
        final int LEFT_SPACE_PX = (int) (itemView.getResources().getDimension(R.dimen.answer_left_space_width) - AppApplication.getDensity() * 1.0F);
        RelativeLayout.LayoutParams bottomSeparatorParams = (RelativeLayout.LayoutParams) itemView.findViewById(R.id.bottom_separator).getLayoutParams();
        RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams) itemView.findViewById(R.id.main_layout).getLayoutParams();
        // Answers hide the "answers" rectangle and show a left spacer that indents them under
        // their parent comment.
        if (this.comment.isAnswer()) {
            itemView.findViewById(R.id.rectangle_answers_parent).setVisibility(View.GONE);

            itemView.findViewById(R.id.answer_left_space).setVisibility(View.VISIBLE);
            mainLayoutParams.setMargins(0, 0, 0, 0);
            LinearLayout.LayoutParams leftSpaceParams = (LinearLayout.LayoutParams) itemView.findViewById(R.id.answer_left_space).getLayoutParams();

            // Only the last answer of a thread shows the bottom space, and it adds that dimension
            // as the spacer's bottom margin. Its separator runs full width to close the thread.
            // Earlier answers get an indented separator instead.
            if (this.comment.isLastAnswer()) {
                itemView.findViewById(R.id.answer_bottom_space).setVisibility(View.VISIBLE);
                bottomSeparatorParams.setMargins(0, 0, 0, 0);
                float bottomSpaceDim = itemView.getResources().getDimension(R.dimen.last_answer_bottom_space);
                leftSpaceParams.setMargins(LEFT_SPACE_PX, 0, 0, (int) bottomSpaceDim);
            } else {
                itemView.findViewById(R.id.answer_bottom_space).setVisibility(View.GONE);
                bottomSeparatorParams.setMargins(LEFT_SPACE_PX, 0, 0, 0);
                leftSpaceParams.setMargins(LEFT_SPACE_PX, 0, 0, 0);
            }
            itemView.findViewById(R.id.answer_left_space).setLayoutParams(leftSpaceParams);
        } else {
            itemView.findViewById(R.id.answer_left_space).setVisibility(View.GONE);
            itemView.findViewById(R.id.answer_bottom_space).setVisibility(View.GONE);

            // A top-level comment with at least one answer reserves room below its main layout,
            // equal to the rectangle's height. It also indents its separator to line up with the
            // answers below.
            if (this.comment.getAnswers().size() != 0) {
                bottomSeparatorParams.setMargins(LEFT_SPACE_PX, 0, 0, 0);
                float rectangleHeightDimen = itemView.getResources().getDimension(R.dimen.rectangle_answers_parent_height);
                mainLayoutParams.setMargins(0, 0, 0, (int) rectangleHeightDimen);
                itemView.findViewById(R.id.rectangle_answers_parent).setVisibility(View.VISIBLE);
            } else {
                bottomSeparatorParams.setMargins(0, 0, 0, 0);
                mainLayoutParams.setMargins(0, 0, 0, 0);
                itemView.findViewById(R.id.rectangle_answers_parent).setVisibility(View.GONE);
            }
            itemView.findViewById(R.id.main_layout).setLayoutParams(mainLayoutParams);
            itemView.findViewById(R.id.bottom_separator).setLayoutParams(bottomSeparatorParams);
        }

        // A new touch listener is set on every bind. It reads the comment and fragment through
        // `CommentViewHolder.this`, so it follows the current binding. Because `onTouch` returns
        // true for every event, all touches on the row go to this detector.
        itemView.setOnTouchListener(new View.OnTouchListener() {
            private final GestureDetector gestureDetector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Double tap only likes and never unlikes, so a second double tap on a liked
                    // comment does nothing.
                    if (!CommentViewHolder.this.comment.isLiked()) {
                        likeComment(CommentViewHolder.this.comment, CommentViewHolder.this.fragment);
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    // A long press hands the comment id to the fragment, which confirms what
                    // action to take on it.
                    CommentViewHolder.this.fragment.confirmCommentAction(CommentViewHolder.this.comment.getId());
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Link handling is set up on the content view before the text is assigned.
        ProgressHelper.linkifyText((TextView) itemView.findViewById(R.id.content), this.fragment);
        ((TextView) itemView.findViewById(R.id.content)).setText(this.comment.getText());
        if (this.comment.getImage() != null) {
            itemView.findViewById(R.id.comment_photo).setVisibility(View.VISIBLE);
            ImageInfo image = this.comment.getImage();
            // The height-to-width ratio is capped at 1, so tall images show square. For example,
            // 800 wide by 600 high gives 0.75, while 800 by 1200 gives 1.5, which is set as 1.
            // Integer sizes are cast to float first so the division is not truncated to 0.
            float ratio = (float) image.getHeight() / image.getWidth();
            if (ratio < 1) {
                ((RatioImageView) itemView.findViewById(R.id.comment_photo)).setRatio(ratio);
            } else {
                ((RatioImageView) itemView.findViewById(R.id.comment_photo)).setRatio(1);
            }
            ImageLoader.loadFragmentImage(image, this.fragment, itemView.findViewById(R.id.comment_photo));
            itemView.findViewById(R.id.comment_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentViewHolder.this.fragment.showZoomedImage(CommentViewHolder.this.comment.getImage(), CommentViewHolder.this.comment.getUser().getNick());
                }
            });
        } else {
            // Hidden when there is no image, so a recycled row does not show the previous
            // comment's photo.
            itemView.findViewById(R.id.comment_photo).setVisibility(View.GONE);
        }
    }
}
