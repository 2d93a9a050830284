/*
 * Fills a user row (name, avatar, follow button, bio, counters, verified badge) from a UserProfile
 * and forwards taps to a ContactActionListener. bindUser sets every view and listener on each
 * call, so a recycled row shows only the current user. The signed-in user gets the
 * generic_yourself suffix after the name and no follow button.
 */
package net.norderio.androidapps.viewholders;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.adapters.UsersContactsAdapter;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.ui.custom_views.FollowButton;
import net.norderio.androidapps.util.ImageLoader;

public class UserViewHolder extends RecyclerView.ViewHolder {

	public UserViewHolder(View itemView) {
		super(itemView);
	}

	public void bindUser(final UserProfile user,
						 final UsersContactsAdapter.ContactActionListener listener,
						 final int position) {
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onUserIdAction(user.getNick());
				}
			}
		});
		boolean isCurrentUser = UserSession.isCurrentUser(user.getNick());
		((TextView) itemView.findViewById(R.id.username)).setText("@" + user.getNick() +
				(isCurrentUser ? " " + itemView.getResources().getString(R.string.generic_yourself) : ""));
		ImageLoader.loadImageOrAvatar(user.getImage(), listener.getImageHolder(), itemView.findViewById(R.id.user_image));
		FollowButton followButton = itemView.findViewById(R.id.follow_button);
		// A follow tap reports the user and the row position captured when bindUser ran.
		if (!isCurrentUser) {
			followButton.setVisibility(View.VISIBLE);
			followButton.setFollowing(user.isFollowing());
			followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onUserAction(user, position);
				}
			});
		} else {
			followButton.setVisibility(View.GONE);
		}
		// A null bio is replaced with empty text, so a recycled row does not keep the previous
		// user's bio.
		if (user.getBio() != null) {
			((TextView) itemView.findViewById(R.id.bio)).setText(user.getBio());
		} else {
			((TextView) itemView.findViewById(R.id.bio)).setText("");
		}
		String str = itemView.getResources().getString(R.string.placeholder_counters, user.getPostsCount(), user.getFollowersCount());
		SpannableString spannable = new SpannableString(str);
		// Bolds the two numbers in the counters string: the first span runs from the start to the
		// first space, and the second from two characters after the first comma up to the next
		// space. For a string such as "12 posts, 5 followers" that bolds "12" and "5".
		spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, str.indexOf(" "), 0);
		spannable.setSpan(new StyleSpan(Typeface.BOLD),
				str.indexOf(",") + 2, str.indexOf(" ", str.indexOf(",") + 2), 0);
		((TextView) itemView.findViewById(R.id.counters)).setText(spannable);
		// The badge is set in both directions on each bind, since rows are recycled.
		itemView.findViewById(R.id.verified_icon).setVisibility(user.isBadged() ? View.VISIBLE : View.GONE);
	}
}
