/*
 * Renders a ranking of users as inflated rows, each with nick, 1-based position, points, avatar,
 * verified badge and a follow button, plus an invite button. Tapping follow records the user's
 * nick in lastFollowedUser. When the ranking is next bound with that user now followed, that row
 * shows the following label, fades it out after a second and hides it, and the record is cleared.
 * Other followed users and the signed-in user get no button.
 */
package net.norderio.androidapps.viewholders;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.fragments.PostListFragment;
import net.norderio.androidapps.util.ImageLoader;

public class RankingHolder extends RecyclerView.ViewHolder {

    /**
     * Nick of the user whose follow button was last tapped, kept across binds so that only the
     * next bind of that user plays the fade-out.
     */
    private String lastFollowedUser;

    public RankingHolder(View itemView) {
        super(itemView);
    }

    public void bindRanking(ArrayList<User> ranking, final PostListFragment fragment) {
        ((ViewGroup) itemView.findViewById(R.id.ranking)).removeAllViews();
        int i = 1;
        for (User user : ranking) {
            bindRankingItem(user, i, fragment);
            i++;
        }
        itemView.findViewById(R.id.invite_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openInviteFriends();
            }
        });
    }

    private void bindRankingItem(final User user, int position, final PostListFragment fragment) {

        LayoutInflater vi = LayoutInflater.from(itemView.getContext());
        // Inflated against the container to get its layout params, but attached only by the
        // addView below.
        View rankingItem = vi.inflate(R.layout.row_timeline_ranking_item, itemView.findViewById(R.id.ranking), false);
        ((LinearLayout) itemView.findViewById(R.id.ranking)).addView(rankingItem);

        ((TextView) rankingItem.findViewById(R.id.item_ranking_name)).setText(user.getNick());
        ((TextView) rankingItem.findViewById(R.id.item_ranking_position)).setText(position + "");
        ((TextView) rankingItem.findViewById(R.id.item_ranking_points)).setText(user.getScore() + "");

        ImageLoader.loadFragmentImageOrAvatar(user.getImage(), fragment, rankingItem.findViewById(R.id.item_ranking_image));
        final TextView view = rankingItem.findViewById(R.id.item_ranking_unit);
        // The unit label is the shared generic_points string in lower case.
        view.setText(itemView.getResources().getString(R.string.generic_points).toLowerCase());

        rankingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onUserIdAction(user.getNick());
            }
        });

        final TextView followButton = rankingItem.findViewById(R.id.follow_button);
        // The button is offered only for users who are not yet followed and are not the signed-in
        // user.
        if (!user.isFollowing() && !UserSession.isCurrentUser(user.getNick())) {
            followButton.setVisibility(View.VISIBLE);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onUserAction(user, 11);
                    lastFollowedUser = user.getNick();
                }
            });
        } else {
            followButton.setOnClickListener(null);
            // This matches only when the user was followed from this holder since its last bind.
            // For example, after a tap on follow, the rebind with that user followed shows the
            // label for 1000 ms, animates it out and then hides it.
            if (user.getNick().equals(lastFollowedUser)) {
                followButton.setText(R.string.generic_following2);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation anim = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.type_out);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                followButton.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        followButton.startAnimation(anim);
                    }
                }, 1000);

                // Cleared at once, so a further rebind hides the button without replaying the
                // animation.
                lastFollowedUser = null;
            } else {
                followButton.setVisibility(View.GONE);
            }
        }

        View verifiedIcon = rankingItem.findViewById(R.id.verified_icon);
        verifiedIcon.setVisibility(user.isBadged() ?  View.VISIBLE : View.GONE );
    }
}
