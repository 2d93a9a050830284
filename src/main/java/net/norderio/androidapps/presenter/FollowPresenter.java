/*
 * Sends follow or unfollow requests for a user on behalf of an ActionResultActivity and applies
 * the server's answer to the user, the view and the app-wide following count. requestFollow checks
 * login, records the request under the user's nick together with its origin screen code, starts a
 * FollowUserParser with this presenter as callback and logs an analytics event. onFollowed or
 * onFollowError later clears that entry. The pendingActions map is the shared state: it blocks a
 * second request for the same nick while one is in flight and carries the origin code through to
 * the view.
 */
package net.norderio.androidapps.presenter;

import androidx.collection.SimpleArrayMap;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.user.FollowUserParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.activities.ActionResultActivity;
import net.norderio.androidapps.util.ProgressHelper;

public class FollowPresenter implements FollowUserParser.FollowUserCallback {

    private final ActionResultActivity view;
    /**
     * Maps a nick to the fromView code of its in-flight request; an entry exists only between
     * requestFollow and one of the two callbacks.
     */
    private final SimpleArrayMap<String, Integer> pendingActions = new SimpleArrayMap<>();


    public FollowPresenter(ActionResultActivity view) {
        this.view = view;
    }

    public void requestFollow(User user, int fromView) {
        if (!UserSession.isLoggedIn()) {
            ProgressHelper.showLoginDialog(view);
        } else if (!pendingActions.containsKey(user.getNick())) {
            ProgressHelper.showProgressDialog(view, R.string.generic_sending);
            pendingActions.put(user.getNick(),fromView);
            (new FollowUserParser(this, user)).execute();

            // fromView identifies the screen the follow came from, for analytics
            switch (fromView){
                // A fromView code with no case here, such as 12, still sends the request but logs
                // no event.
                case 1:
                    AppApplication.trackEvent("Profile", "Following", "Follow-Unfollow");
                    break;
                case 0:
                    AppApplication.trackEvent("Profile", "Followers", "Follow-Unfollow");
                    break;
                case 2:
                    AppApplication.trackEvent("User", "Main", "Follow-Unfollow");
                    break;
                case 3:
                    AppApplication.trackEvent("User", "Followers", "Follow-Unfollow");
                    break;
                case 4:
                    AppApplication.trackEvent("User", "Following", "Follow-Unfollow");
                    break;
                case 5:
                    AppApplication.trackEvent("Post", "Likers", "Follow-Unfollow");
                    break;
                case 6:
                    AppApplication.trackEvent("List", "Follow-Unfollow");
                    break;
                case 7:
                    AppApplication.trackEvent("List", "Follow-Unfollow", "Suggested");
                    break;
                case 8:
                    AppApplication.trackEvent("Create profile", "Follow-Unfollow");
                    break;
                case 9:
                    AppApplication.trackEvent("Post", "Main", "Follow-Unfollow");
                    break;
                case 10:
                    AppApplication.trackEvent("List", "Follow-Unfollow", "Post");
                    break;
                case 11:
                    AppApplication.trackEvent("List", "Follow-Unfollow", "Ranking");
                    break;
            }
        }
    }

    @Override
    public void onFollowed(User followedUser, boolean newFollowStatus, ArrayList<Badge> newBadgesArray, Points newUserPoints) {

        // The user object and the count change only on a real transition; for example, not
        // following with newFollowStatus true moves a count of 10 to 11.
        if (followedUser.isFollowing() != newFollowStatus) {
            followedUser.setFollowing(newFollowStatus);
            // The origin code is read here, before the remove below; reading it afterwards would
            // give null.
            view.recordFollow(followedUser.getNick(), newFollowStatus , pendingActions.get(followedUser.getNick()));
            AppApplication.setFollowingCount(AppApplication.getFollowingCount() + (newFollowStatus ? 1 : -1));
        }

        pendingActions.remove(followedUser.getNick());
        ProgressHelper.dismissProgressDialog();

        view.getMedalDialogController().showMedals(newBadgesArray, null, 0);
        ProgressHelper.showPointsSnackbar(newUserPoints, view);

    }

    @Override
    public void onFollowError(User followedUser, String errorMessage) {
        // Clearing the entry lets the user retry the same nick right away.
        pendingActions.remove(followedUser.getNick());
        view.showErrorText(errorMessage);
    }
    /**
     * Callback carrying a nick, its new follow state and the fromView code of the screen that
     * asked.
     */
    public interface FollowStateListener{
        void onFollowChanged(String nick, boolean follow,int fromView);
    }

}
