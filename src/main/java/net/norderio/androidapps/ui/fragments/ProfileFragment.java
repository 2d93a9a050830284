/*
 * Runs a user profile screen: it inflates the layout that holds the profile bar, takes or creates
 * a FollowPresenter, and builds a ProfileNavigator for the shown username once both an attached
 * activity and a username exist. Most other methods pass work on to the tabs the navigator exposes
 * (overview, posts, followers, following), and each checks first that the navigator and the tab
 * are non-null. A full-screen image panel slides in from the right and back out, and isZoomed
 * records whether it is open so that a back press can close it first. Follow changes update both
 * follow lists and then either refresh a list or adjust a counter on the bar, depending on whose
 * profile is shown.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.adapters.ProfileNavigator;
import net.norderio.androidapps.presenter.FollowPresenter;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.ui.activities.ActionResultActivity;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.custom_views.ProfileBar;
import net.norderio.androidapps.util.ImageLoader;

public class ProfileFragment extends BaseFragment
        implements FollowPresenter.FollowStateListener {

    private ProfileBar profileBar;
    private String username;
    /**
     * Set by showZoomedImage and cleared by hideZoomedImage, and read by handleBackPressed to
     * decide whether a back press closes the panel.
     */
    private boolean isZoomed = false;

    private FollowPresenter followPresenter;
    private ProfileNavigator profileNavigator;


    @Override
    public void onDestroy() {
        // The navigator is reset and dropped so that onActivityCreated() can build a new one, since
        // onActivityCreated() only builds a navigator while this field is null.
        if (profileNavigator != null) {
            profileNavigator.reset();
            profileNavigator = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        profileBar = rootView.findViewById(R.id.bar);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The MainActivity's shared presenter is reused when it has one. Any other host activity
        // is cast to ActionResultActivity, so this fragment must be hosted by one of those two
        // types.
        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).getFollowPresenter() != null) {
            followPresenter = ((MainActivity) getActivity()).getFollowPresenter();
        } else {
            followPresenter = new FollowPresenter((ActionResultActivity) getActivity());
        }

        // A username given through setUsername before the activity existed produced no navigator,
        // so it is built here. The null check keeps a navigator that already exists.
        if (profileNavigator == null && username != null) {
            profileNavigator = new ProfileNavigator(this, profileBar, username);
        }
    }

    /**
     * Resets the old navigator and builds a new one only while attached. Before that, only the
     * name is stored, and onActivityCreated builds the navigator later if the field is still null.
     */
    public void setUsername(String username) {
        this.username = username;

        if (profileNavigator != null) {
            profileNavigator.reset();
        }
        if (getActivity() != null) {
            profileNavigator = new ProfileNavigator(this, profileBar, username);
        }
    }

    public FollowPresenter getController() {
        return followPresenter;
    }

    public ProfileBar getProfileBar() {
        return profileBar;
    }

    public void hideZoomedImage() {
        isZoomed = false;

        // The view is looked up on each call rather than cached. The panel slides right by its own
        // width over 500 ms and is set to GONE only when the animation ends, so it stays visible
        // while it moves.
        final View layout = rootView.findViewById(R.id.zoomed_image_layout);
        Animation a = new TranslateAnimation(0, layout.getWidth(), 0, 0);
        a.setDuration(500);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layout.startAnimation(a);

        ((BaseActivity) getActivity()).setToolbarTitle("@" + username);
    }

    /**
     * Returns false when it closed something and true when nothing was open. The image overlay on
     * the overview tab (tab 0) is checked before the zoomed panel, so one press closes only one of
     * them.
     */
    public boolean handleBackPressed() {
        if (profileNavigator != null &&
                profileNavigator.getCurrentTab() == 0 &&
                profileNavigator.getOverviewFragment() != null &&
                profileNavigator.getOverviewFragment().getImagePresenter() != null &&
                profileNavigator.getOverviewFragment().getImagePresenter().isViewShown()) {
            profileNavigator.getOverviewFragment().getImagePresenter().removeOverlay();
            return false;
        }
        if (isZoomed) {
            hideZoomedImage();
            return false;
        }
        return true;
    }

    /**
     * Restarts the posts tab's load through its onRefresh, but only when the navigator and that
     * tab both exist.
     */
    public void cancelLoad() {
        if (profileNavigator != null && profileNavigator.getPostsFragment() != null) {
            profileNavigator.getPostsFragment().onRefresh();
        }
    }

    @Override
    public void onFollowChanged(String accountName, boolean updatedFollow, int tab) {
        // Both follow lists get the new state for the account first, whatever the profile or tab.
        if (profileNavigator == null) return;

        if (profileNavigator.getFollowersFragment() != null) {
            profileNavigator.getFollowersFragment().updateFollowState(accountName, updatedFollow);
        }
        if (profileNavigator.getFollowingFragment() != null) {
            profileNavigator.getFollowingFragment().updateFollowState(accountName, updatedFollow);
        }

        boolean isCurrentUserAccount = UserSession.isCurrentUser(username);
        if (isCurrentUserAccount) {
            // On the user's own profile the tab decides which list or counter is updated
            switch (tab) {
                case 0:
                    if (profileNavigator.getFollowersFragment() != null) {
                        profileNavigator.getFollowersFragment().onRefresh();
                    }
                    break;
                case 1:
                    profileBar.addFollowing(updatedFollow ? 1 : -1);
                    break;
                default:
                    if (profileNavigator.getFollowingFragment() != null) {
                        profileNavigator.getFollowingFragment().onRefresh();
                    }
            }
        } else if (username.equals(accountName)) {
            if (profileNavigator.getOverviewFragment() != null)
                profileNavigator.getOverviewFragment().setFollowing(updatedFollow);
            if (profileNavigator.getFollowersFragment() != null)
                profileNavigator.getFollowersFragment().onRefresh();
            else profileBar.addFollowers(updatedFollow ? 1 : -1);
        }
    }

    public void showZoomedImage(ImageInfo image) {
        isZoomed = true;
        // The screen width in pixels is the animation's starting x offset, so the panel begins
        // fully past the right edge.
        int width = getResources().getDisplayMetrics().widthPixels;
        ImageLoader.loadFragmentImageHidingPlaceholder(image, this,
                (ImageView) rootView.findViewById(R.id.zoomed_image),
                rootView.findViewById(R.id.zoomed_image_loading));

        final View layout = rootView.findViewById(R.id.zoomed_image_layout);
        layout.setVisibility(View.VISIBLE);
        // The loading view is made visible here and is also handed to the image loader together
        // with the target ImageView.
        rootView.findViewById(R.id.zoomed_image_loading).setVisibility(View.VISIBLE);

        Animation a = new TranslateAnimation(width, 0, 0, 0);
        a.setDuration(500);
        layout.startAnimation(a);

        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.profile_photo_of, username));
    }

    /**
     * Results are forwarded only to the overview tab, and only when the navigator and that tab
     * exist.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (profileNavigator != null && profileNavigator.getOverviewFragment() != null)
            profileNavigator.getOverviewFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (profileNavigator != null && profileNavigator.getOverviewFragment() != null)
            profileNavigator.getOverviewFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
