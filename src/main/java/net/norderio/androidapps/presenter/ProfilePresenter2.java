/*
 * Drives the profile screen of ProfileMainFragment: ProfileTask loads the profile named by
 * username, and separate tasks block or unblock, report the user, and upload a new profile photo.
 * One presenter listens to all four tasks, so each task's interface calls its own onSuccess or
 * onError overload. The loading flag keeps loadData from starting a second ProfileTask while one
 * is pending, and the profile callbacks and cancelTask clear it. The loaded profile is kept for
 * reportUser and for the photo update to modify.
 */
package net.norderio.androidapps.presenter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.user.BlockUserTask;
import net.norderio.androidapps.data.net.user.ProfileTask;
import net.norderio.androidapps.data.net.user.ReportUserTask;
import net.norderio.androidapps.data.net.user.UpdateImageTask;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.ui.fragments.ProfileMainFragment;
import net.norderio.androidapps.util.ProgressHelper;

public class ProfilePresenter2 extends AsyncPresenter implements ReportUserTask.ReportUserListener, ProfileTask.ProfileListener,
        UpdateImageTask.UpdateImageListener, BlockUserTask.BlockUserListener  {

    private final ProfileMainFragment fragment;
    private String username;
    private UserProfile profile;
    /**
     * True from loadData until a profile callback, block result or cancelTask resets it; blockUser
     * and unblockUser also set it.
     */
    private boolean loading = false;

    public ProfilePresenter2(ProfileMainFragment fragment, String user) {
        this.fragment = fragment;
        this.username = user;
    }

    @Override
    public void onError(String error) {
        loading = false;
        fragment.setRefreshing(false);
        fragment.setActivityTitle(error);
        task = null;
    }

    /**
     * Block and unblock start the same BlockUserTask with the same nick and differ only in the
     * tracked event. The resulting state arrives in onSuccess(boolean).
     */
    public void blockUser(String user) {
        loading = true;
        new BlockUserTask(this, user).execute();
        AppApplication.trackEvent("User", "Main", "Block");
    }

    public void unblockUser(String user) {
        loading = true;
        new BlockUserTask(this, user).execute();
        AppApplication.trackEvent("User", "Main", "Unblock");
    }

    @Override
    public void onSuccess(boolean blocked) {
        loading = false;
        fragment.onBlockResult(blocked);
    }

    public void reportUser(int reason) {
        // Needs a loaded profile, since profile stays null until onSuccess(UserProfile).
        new ReportUserTask(this, profile.getNick(), reason).execute();
        AppApplication.trackEvent("User", "Main", "Report");
    }

    public void onReportError(String error) {
        loading = false;
        fragment.setActivityTitle(error);
    }

    @Override
    public void onSuccess() {
        fragment.showReportSnackbar();
    }

    /**
     * Handles a failed photo upload. isAdded guards getString, which needs the fragment attached
     * to its activity.
     */
    @Override
    public void onError() {
        ProgressHelper.dismissProgressDialog();
        if (fragment.isAdded()) {
            fragment.setActivityTitle(fragment.getString(R.string.error_image_profile_not_changed));
        }
    }


    /**
     * Also clears loading, so a cancelled request does not block a later loadData.
     */
    @Override
    public void cancelTask() {
        super.cancelTask();
        loading = false;
    }

    @Override
    public void loadData() {
        // Skips while a load is pending or when no username is set.
        if (!loading && !TextUtils.isEmpty(username)) {
            fragment.setRefreshing(true);
            task = new ProfileTask(username, this);
            task.execute();
            loading = true;
        }
    }

    @Override
    public void onBlocked(String error) {
        loading = false;
        fragment.setRefreshing(false);
        // Emptying username makes every later loadData a no-op for this presenter.
        username = "";
        fragment.showErrorAndFinish(error);
        task = null;
    }

    @Override
    public void onBlockedCanUnblock(String error) {
        loading = false;
        fragment.setRefreshing(false);
        fragment.showConfirmation(error);
        task = null;
    }

    public void showError(String error) {
        fragment.setActivityTitle(error);
    }

    public void changeProfilePhoto(Uri imageUri) {
        ProgressHelper.showProgressDialog(fragment.getActivity(), R.string.generic_sending);
        new UpdateImageTask(this, imageUri).execute();
        AppApplication.trackEvent("Profile", "Main", "Change profile photo");
    }

    @Override
    public void onNotFound() {
        loading = false;
        fragment.setRefreshing(false);
        fragment.showProfileNotFound();
        task = null;
    }

    /**
     * The session's avatar URL is updated even when no profile is loaded yet, and the fragment
     * redraws the image only while attached.
     */
    @Override
    public void onSuccess(ImageInfo newImage) {
        ProgressHelper.dismissProgressDialog();
        if (profile != null) {
            profile.setImage(newImage);
            if (fragment.isAdded()) {
                fragment.loadUserImage();
            }
        }
        UserSession.setAvatarUrl(newImage.getFullUrl());
    }

    @Override
    public void onSuccess(UserProfile profile) {
        loading = false;
        fragment.setRefreshing(false);
        // A null profile closes the whole screen instead of showing an empty one.
        if (profile == null) {
            fragment.getActivity().finish();
            return;
        }

        this.profile = profile;
        fragment.showUser(profile);

        fragment.getProfileBar().setVisibility(View.VISIBLE);
        fragment.getProfileBar().setNumPosts(profile.getPostsCount());
        fragment.getProfileBar().setNumFollowers(profile.getFollowersCount());
        fragment.getProfileBar().setNumFollowing(profile.getFollowingCount());
        fragment.getProfileBar().setNumMedals(profile.getMedalsCount());
        task = null;

        // Only the signed-in user's own profile updates the app-wide following count.
        if (UserSession.isCurrentUser(profile.getNick())) {
            AppApplication.setFollowingCount(profile.getFollowingCount());
        }
    }

}
