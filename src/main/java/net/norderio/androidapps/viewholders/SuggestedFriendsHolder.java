/*
 * Builds a horizontal strip of suggested users, each row with avatar, nick, bio, follow button and
 * a near marker. It watches the scroll and asks the fragment for more once the end is close. The
 * loadingMore flag lets scrolling trigger at most one request per bind, and binding again with new
 * data rearms it. A location search button appears only while location permission is missing.
 */
package net.norderio.androidapps.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.ui.custom_views.CustomHorizontalScrollView;
import net.norderio.androidapps.ui.custom_views.FollowButton;
import net.norderio.androidapps.ui.fragments.PostListFragment;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.presenter.LocationPresenter;

public class SuggestedFriendsHolder extends RecyclerView.ViewHolder {

    /**
     * Set when a scroll asks for more; reset at the end of each bind.
     */
    private boolean loadingMore = false;

    public SuggestedFriendsHolder(View itemView) {
        super(itemView);
    }

    public void bindSuggestedFriends(final PostListFragment fragment, final ArrayList<UserProfile> suggestedFriends) {
        final LinearLayout suggestedFriendsLayout = itemView.findViewById(R.id.suggested_friends_layout);
        // Rows are rebuilt from scratch on every bind.
        suggestedFriendsLayout.removeAllViews();

        LayoutInflater vi = LayoutInflater.from(itemView.getContext());

        for (final UserProfile suggestedFriend : suggestedFriends) {
            LinearLayout row = (LinearLayout) vi.inflate(R.layout.partial_suggested_friend, suggestedFriendsLayout, false);
            ImageLoader.loadFragmentImageOrAvatar(suggestedFriend.getImage(), fragment, row.findViewById(R.id.image));
            row.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onUserIdAction(suggestedFriend.getNick());
                }
            });
            ((TextView) row.findViewById(R.id.name)).setText(suggestedFriend.getNick());
            ((TextView) row.findViewById(R.id.bio)).setText(suggestedFriend.getBio());

            ((FollowButton) row.findViewById(R.id.follow)).setFollowing(suggestedFriend.isFollowing());
            row.findViewById(R.id.follow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onUserAction(suggestedFriend, 7);
                }
            });

            // INVISIBLE rather than GONE keeps the marker's space in every row.
            row.findViewById(R.id.near).setVisibility(suggestedFriend.isNear() ? View.VISIBLE : View.INVISIBLE);
            suggestedFriendsLayout.addView(row);
        }

        ((CustomHorizontalScrollView) itemView.findViewById(R.id.suggested_friends_scroll)).setListener(new CustomHorizontalScrollView.ScrollListener() {
            @Override
            public void onScroll(int x, int y, int oldX, int oldY) {
                // Ask for more suggestions once the scroll gets close to the end of the list
                int w = itemView.getResources().getDisplayMetrics().widthPixels;
                // Fires when x reaches the content width minus three screen widths. With a
                // 1080-pixel screen and a 10000-pixel strip, that is at x of 6760 or more.
                if (!loadingMore && x >= suggestedFriendsLayout.getMeasuredWidth() - (w * 3)) {
                    fragment.reloadPosts();
                    loadingMore = true;
                }
            }
        });

        // Rearms the scroll trigger for the data just bound.
        loadingMore = false;

        TextView searchButton = itemView.findViewById(R.id.search_button);
        // Without permission, the button starts a location request through LocationClickListener;
        // with it, the button is hidden but keeps its space.
        if (!LocationPresenter.hasLocationPermission(fragment.getActivity())) {
            searchButton.setVisibility(View.VISIBLE);
            searchButton.setOnClickListener(new LocationClickListener(this, fragment));
        } else {
            searchButton.setVisibility(View.INVISIBLE);
        }
    }
}
