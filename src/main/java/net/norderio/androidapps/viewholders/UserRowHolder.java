/*
 * Binds one user in a contacts list. A tap on the row reports the user's nick to the listener. The
 * follow button is hidden on the current user's own row; elsewhere it reports the user and the
 * adapter position given at bind time.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.adapters.UsersContactsAdapter;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.custom_views.FollowButton;
import net.norderio.androidapps.util.ImageLoader;

public class UserRowHolder extends RecyclerView.ViewHolder {

    public UserRowHolder(View view) {
        super(view);
    }

    public void bind(final User user,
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

        // The current user's row shows "@nick" followed by a space and the generic_yourself
        // string, and gets no follow button.
        boolean isCurrentUser = UserSession.isCurrentUser(user.getNick());

        ((TextView)itemView.findViewById(R.id.username)).setText("@" +
                user.getNick() + (isCurrentUser ?
                        " " +
                        itemView.getResources().getString(R.string.generic_yourself):
                        "")
        );
        ImageLoader.loadImageOrAvatar(user.getImage(), listener.getImageHolder(), itemView.findViewById(R.id.user_image));

        FollowButton followButton = itemView.findViewById(R.id.follow_button);

        if (!isCurrentUser) {
            followButton.setVisibility(View.VISIBLE);
            // The button state comes from user.isFollowing() at bind time, and the click reports
            // the position value passed to this bind.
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
    }
}
