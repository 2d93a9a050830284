/*
 * Displays one user's profile and handles every action on it, with one layout for the user's own
 * profile (isCanEdit) and another for other users. setProfile creates the ProfilePresenter2 for a
 * username, onCreateView inflates rootView, and onActivityCreated builds the ImagePresenter, so
 * later calls need that order. showUser stores the loaded UserProfile in the user field and
 * redraws every section from it; the click handlers, the dialogs and onResume then read that same
 * field. Taps from all sections go to one onClick switch on the view id; block, unblock, report
 * and photo changes are passed to the presenter, and a reload goes through presenter.loadData.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.dialogs.DialogHelper;
import net.norderio.androidapps.presenter.ImagePresenter;
import net.norderio.androidapps.presenter.ProfilePresenter2;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Choice;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.ChangeProfileActivity;
import net.norderio.androidapps.ui.activities.ChatActivity;
import net.norderio.androidapps.ui.activities.InviteFriendsActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.custom_views.FollowButton;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;

/**
 * One listener object for the whole screen: this fragment receives image results from
 * ImagePresenter, spinner choices from DialogHelper, and taps from every button that registers it
 * with setOnClickListener(this).
 */
public class ProfileMainFragment extends BaseProfileListFragment implements ImagePresenter.ImageCallback, DialogHelper.DialogResultListener, View.OnClickListener {

  /**
   * Stays null until the first showUser call; the update helpers, the click handlers and the image
   * methods all dereference it, so they only work after a profile has been shown.
   */
  private UserProfile user;
  /**
   * Created in onActivityCreated, so it is null before that; onActivityResult checks for null
   * before using it.
   */
  private ImagePresenter imagePresenter = null;

  /**
   * On the own profile the report and block row is hidden; on anyone else's profile it is shown
   * and both buttons are routed to onClick.
   */
  private void updateReportButtons() {

    if (user.isCanEdit()) {
      rootView.findViewById(R.id.report_layout).setVisibility(View.GONE);
    } else {
      rootView.findViewById(R.id.report_layout).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.report_button).setOnClickListener(this);
      rootView.findViewById(R.id.block_button).setOnClickListener(this);
    }
  }

  /**
   * Works the opposite way to the report buttons: only the own profile shows the invite row.
   */
  private void updateInviteButton() {
    if (user.isCanEdit()) {
      rootView.findViewById(R.id.invite_layout).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.invite_button).setOnClickListener(this);
    } else {
      rootView.findViewById(R.id.invite_layout).setVisibility(View.GONE);
    }
  }

  /**
   * Medal icons appear only on other users' profiles; the title shows the full medal count even
   * though at most six icons are drawn.
   */
  private void updateMedals() {

    LinearLayout layout = rootView.findViewById(R.id.last_medals_layout);
    // Cleared on every call so repeated showUser calls, from refresh or onResume, don't stack medal
    // icons.
    layout.removeAllViews();

    if (user.isCanEdit()) {
      layout.setVisibility(View.GONE);
      rootView.findViewById(R.id.last_medals_title).setVisibility(View.GONE);
    } else {
      layout.setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.last_medals_title).setVisibility(View.VISIBLE);
      ((TextView)rootView.findViewById(R.id.last_medals_title)).setText(getString(R.string.profile_last_medals, user.getMedalsCount()));

      // Bounded by both the list size and six. For example, ten medals give icons for indices 0 to
      // 5; an id that getMedal cannot resolve is skipped without taking a later one, so fewer than
      // six icons can appear.
      for (int i=0; i<user.getMedals().size() && i<6; i++ ) {
        final Badge b = AppDatabase.getMedal(getContext(), (Integer) user.getMedals().get(i));
        if (b == null) continue;

        ImageView medal = new ImageView(getContext());
        float density = AppApplication.getDensity();
        // Sizes are in dp scaled by the screen density: at density 2.0 each icon is a 100 px
        // square, with 12 px horizontal and 8 px vertical padding.
        int iconSize = (int)(50*density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
        medal.setLayoutParams(params);
        int horizontalPadding = (int)(6*density);
        int verticalPadding = (int)(4*density);
        medal.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        layout.addView(medal);

        ImageLoader.loadFragmentImage(b.getImage(), ProfileMainFragment.this, medal);
        // The listener captures the final Badge b, so each icon opens a dialog for its own medal.
        medal.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View medalView = getActivity().getLayoutInflater().inflate(R.layout.dialog_medal, null);
            ((TextView)medalView.findViewById(R.id.medal_title)).setText(b.getName());
            ((TextView)medalView.findViewById(R.id.medal_content)).setText(b.getDescription());
            ImageLoader.loadFragmentImage(b.getImage(), ProfileMainFragment.this, medalView.findViewById(R.id.medal_image));
            // In this dialog the medal image is set fully opaque and the trophy view is made
            // visible, whatever the inflated layout defaults to.
            medalView.findViewById(R.id.medal_image).setAlpha(1.0f);
            medalView.findViewById(R.id.medal_trophy).setVisibility(View.VISIBLE);
            builder.setView(medalView);
            final Dialog dialog = builder.create();
            // The window animation is set after create() and before show(), so it applies to this
            // dialog when it opens.
            dialog.getWindow().setWindowAnimations(R.style.MedalDialogAnimation);
            dialog.show();
          }
        });
      }
    }
  }

  /**
   * Points appear only when the "points" feature is enabled. Otherwise the layout is made
   * INVISIBLE rather than GONE, so it keeps its space. Referrals are always written.
   */
  private void updateStats() {
    if (AppApplication.isFeatureEnabled("points")) {
      ((TextView) rootView.findViewById(R.id.user_points)).setText(ProgressHelper.formatNumber(user.getPoints(), 2));
    } else {
      rootView.findViewById(R.id.points_layout).setVisibility(View.INVISIBLE);
    }
    ((TextView) rootView.findViewById(R.id.user_referrals)).setText(ProgressHelper.formatNumber(user.getReferals(), 0));
  }

  /**
   * Each of the six links is shown only when its handle is non-null and non-empty, and only then
   * gets the click listener; onClick builds the target address from the same getter.
   */
  private void updateSocialLinks() {
    if (user.getFacebook() != null && !user.getFacebook().isEmpty()) {
      rootView.findViewById(R.id.facebook_profile).setOnClickListener(this);
      rootView.findViewById(R.id.facebook_profile).setVisibility(View.VISIBLE);
    } else {
      rootView.findViewById(R.id.facebook_profile).setVisibility(View.GONE);
    }

    if (user.getTwitter() != null && !user.getTwitter().isEmpty()) {
      rootView.findViewById(R.id.twitter_profile).setOnClickListener(this);
      rootView.findViewById(R.id.twitter_profile).setVisibility(View.VISIBLE);
    } else {
      rootView.findViewById(R.id.twitter_profile).setVisibility(View.GONE);
    }

    if (user.getGooglePlus() != null && !user.getGooglePlus().isEmpty()) {
      rootView.findViewById(R.id.gplus_profile).setOnClickListener(this);
      rootView.findViewById(R.id.gplus_profile).setVisibility(View.VISIBLE);
    } else {
      rootView.findViewById(R.id.gplus_profile).setVisibility(View.GONE);
    }

    if (user.getInstagram() != null && !user.getInstagram().isEmpty()) {
      rootView.findViewById(R.id.instagram_profile).setOnClickListener(this);
      rootView.findViewById(R.id.instagram_profile).setVisibility(View.VISIBLE);
    } else {
      rootView.findViewById(R.id.instagram_profile).setVisibility(View.GONE);
    }

    if (user.getSnapchat() != null && !user.getSnapchat().isEmpty()) {
      rootView.findViewById(R.id.snapchat_profile).setOnClickListener(this);
      rootView.findViewById(R.id.snapchat_profile).setVisibility(View.VISIBLE);
    } else {
      rootView.findViewById(R.id.snapchat_profile).setVisibility(View.GONE);
    }

    if (user.getYoutube() != null && !user.getYoutube().isEmpty()) {
      rootView.findViewById(R.id.youtube_profile).setOnClickListener(this);
      rootView.findViewById(R.id.youtube_profile).setVisibility(View.VISIBLE);
    } else {
      rootView.findViewById(R.id.youtube_profile).setVisibility(View.GONE);
    }
  }

  /**
   * Shows the loaded user again, if there is one.
   */
  @Override
  public void onResume() {
    super.onResume();
    // The user field is null before the first showUser call and whenever showUser returned early,
    // so nothing is redrawn in those cases.
    if (user != null) {
      showUser(user);
    }
  }

  /**
   * Muestra el mensaje y cierra la actividad al aceptar
   *
   * @param errorMsg
   */
  public void showErrorAndFinish(String errorMsg) {
    // The profile is hidden behind the non-cancelable dialog; OK finishes the host only while
    // getActivity() is not null.
    rootView.setVisibility(View.GONE);
    new AlertDialog.Builder(getContext())
        .setMessage(errorMsg).setCancelable(false)
        .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (getActivity() != null) getActivity().finish();
          }
        })
        .show();
  }

  /**
   * Pide confirmación de que quiere desbloquear el usuario
   */
  public void showConfirmation(String errorMsg) {
    // Hides the profile behind a non-cancelable prompt. OK asks the presenter to unblock the
    // inherited username, and rootView stays hidden until a later showUser makes it visible.
    // Cancel finishes the host activity when there is one.
    rootView.setVisibility(View.GONE);
    new AlertDialog.Builder(getContext())
        .setMessage(errorMsg).setCancelable(false)
        .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            ((ProfilePresenter2) ProfileMainFragment.this.presenter).unblockUser(username);
          }
        })
        .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (getActivity() != null) getActivity().finish();
          }
        })
        .show();
  }

  @Override
  public void setRefreshing(final boolean refreshing) {
    // While refreshing, the whole profile layout is hidden, so old content is not shown under the
    // spinner; it reappears when refreshing is set to false.
    super.setRefreshing(refreshing);
    if (refreshing) {
      rootView.findViewById(R.id.profile_layout).setVisibility(View.GONE);
    } else {
      rootView.findViewById(R.id.profile_layout).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Updates only the follow button's state, without reloading the profile.
   */
  public void setFollowing(boolean followState) {
    ((FollowButton) rootView.findViewById(R.id.follow_button)).setFollowing(followState);
  }

  /**
   * A true result shows a non-cancelable notice whose OK closes the host. A false result shows the
   * spinner and reloads the profile through the presenter, which brings back the layout that was
   * hidden when blocking started.
   */
  public void onBlockResult(boolean ret) {

    if (ret) {
      // No dialog is built when getContext() is null, so the host then stays open.
      if (getContext() != null) {
        new AlertDialog.Builder(getContext())
            .setMessage(R.string.block_complete)
            .setCancelable(false)
            .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null) getActivity().finish();
              }
            })
            .show();
      }
    } else {
      setRefreshing(true);
      presenter.loadData();
    }
  }

  @Override
  public void onClick(View view) {


    // For the six social links the tracked category is "Profile" when the username belongs to the
    // current session and "User" otherwise. Each link opens a web address made of the service's
    // base path plus the stored handle.
    switch (view.getId()) {
      case R.id.facebook_profile:
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + user.getFacebook())));
        AppApplication.trackEvent(UserSession.isCurrentUser(username) ? "Profile" : "User", "Main", "Go to Facebook");
        break;
      case R.id.twitter_profile:
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/" + user.getTwitter())));
        AppApplication.trackEvent(UserSession.isCurrentUser(username) ? "Profile" : "User", "Main", "Go to Twitter");
        break;
      case R.id.gplus_profile:
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + user.getGooglePlus())));
        AppApplication.trackEvent(UserSession.isCurrentUser(username) ? "Profile" : "User", "Main", "Go to Google+");
        break;
      case R.id.instagram_profile:
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/" + user.getInstagram())));
        AppApplication.trackEvent(UserSession.isCurrentUser(username) ? "Profile" : "User", "Main", "Go to Instagram");
        break;
      case R.id.snapchat_profile:
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.snapchat.com/add/" + user.getSnapchat())));
        AppApplication.trackEvent(UserSession.isCurrentUser(username) ? "Profile" : "User", "Main", "Go to Snapchat");
        break;
      case R.id.youtube_profile:
        Uri ytUrl;
        // A handle starting with "UC" is opened under the channel path; any other value is
        // appended straight to the site root. For example, "UCabc" opens channel/UCabc and
        // "mychef" opens the root plus mychef.
        if (user.getYoutube().startsWith("UC")) {
          ytUrl = Uri.parse("https://www.youtube.com/channel/" + user.getYoutube());
        } else {
          ytUrl = Uri.parse("https://www.youtube.com/" + user.getYoutube());
        }
        startActivity(new Intent(Intent.ACTION_VIEW, ytUrl));
        AppApplication.trackEvent(UserSession.isCurrentUser(username) ? "Profile" : "User", "Main", "Go to Youtube");
        break;
      case R.id.report_button:
        if (UserSession.isLoggedIn()) {
          // Spinner result comes back through onSpinnerItemSelected under the tag
          // "report_user_spinner".
          DialogHelper.show("report_user_spinner", getFragmentManager(), 0, R.string.report_user_confirm, R.string.report_user, R.array.report_causes, 0, this);
        } else ProgressHelper.showLoginDialog((BaseActivity) getActivity());
        break;
      case R.id.block_button:
        // Blocking needs a login. OK shows the refresh spinner, which hides the profile, and then
        // asks the presenter to block the inherited username. Cancel only dismisses the dialog.
        if (UserSession.isLoggedIn()) {
          new AlertDialog.Builder(getActivity())
              .setMessage(getString(R.string.block_confirmation, username)).setCancelable(false)
              .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  ProfileMainFragment.this.setRefreshing(true);
                  ((ProfilePresenter2) ProfileMainFragment.this.presenter).blockUser(username);
                }
              })
              .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              })
              .show();
        } else ProgressHelper.showLoginDialog((BaseActivity) getActivity());
        break;
      case R.id.chat_button:
        // The chat screen gets the profile's user id under the "conversationWithUser" extra, and
        // only when someone is logged in.
        if (UserSession.isLoggedIn()) {
          Intent chat = new Intent(getActivity(), ChatActivity.class);
          chat.putExtra("conversationWithUser", user.getId());
          startActivity(chat);
          AppApplication.trackEvent("Profile", "Open chat");
        } else ProgressHelper.showLoginDialog((BaseActivity) getActivity());
        break;
      case R.id.follow_button:
        // Following is handed to the parent profile fragment's controller together with the
        // current user object.
        profileFragment.getController().requestFollow(user, 2);
        break;
      case R.id.edit_button:
        // Request code 763 is the value that onActivityResult checks for before reloading the
        // profile.
        startActivityForResult(new Intent(getActivity(), ChangeProfileActivity.class), 763);
        break;
      case R.id.invite_button:
        startActivity(new Intent(getActivity(), InviteFriendsActivity.class));
        break;
      case R.id.extra_url:
        String url = Uri.decode(((TextView) rootView.findViewById(R.id.extra_url)).getText().toString());
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) uri = Uri.parse("http://" + url);
        uri = uri.normalizeScheme();
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) break;
        // When no installed app can handle the intent, the ActivityNotFoundException is logged and
        // the tap does nothing, so the fragment does not crash.
        try {
          getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
          CrashLogger.logException(e);
        }
        break;
    }
  }


  /**
   * Returns null until onActivityCreated has run.
   */
  public ImagePresenter getImagePresenter() {
    return imagePresenter;
  }

  /**
   * Loads the user's picture; on the own profile tapping it changes it, otherwise it is shown zoomed
   */
  public void loadUserImage() {
    // On the own profile a tap goes to imagePresenter to pick a new picture; on others it zooms,
    // preferring the HD image.
    ImageLoader.loadFragmentImageOrAvatar(user.getImage(), this, rootView.findViewById(R.id.user_image));

    if (user.isCanEdit()) {
      rootView.findViewById(R.id.user_image).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ProfileMainFragment.this.imagePresenter.onRefresh();
        }
      });
    } else {
      rootView.findViewById(R.id.user_image).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (ProfileMainFragment.this.user.hasHdImage()) {
            ProfileMainFragment.this.profileFragment.showZoomedImage(user.getHdImage());
          } else {
            ProfileMainFragment.this.profileFragment.showZoomedImage(user.getImage());
          }
        }
      });
    }
  }

  public void showProfileNotFound() {
    // Non-cancelable; its only button closes the host activity when it is still attached.
    new AlertDialog.Builder(getActivity())
        .setMessage(getString(R.string.profile_no_exists)).setCancelable(false)
        .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (getActivity() != null) getActivity().finish();
          }
        })
        .show();
  }

  /**
   * Shows the default avatar; on the own profile tapping it lets the user set a picture
   */
  public void loadDefaultAvatar() {
    // The own profile gets the add-avatar drawable and everyone else the plain one; both are
    // loaded with Glide and shown circle-cropped.
    com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(this)
        .load(user.isCanEdit() ? R.drawable.avatar_add : R.drawable.avatar);
    request.apply(new com.bumptech.glide.request.RequestOptions().circleCrop());
    request.into(((ImageView) rootView.findViewById(R.id.user_image)));

    // Only the own profile gets a tap action here, and that tap starts picking a new picture
    // through imagePresenter.
    if (user.isCanEdit()) {
      rootView.findViewById(R.id.user_image).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ProfileMainFragment.this.imagePresenter.onRefresh();
        }
      });
    }
  }

  public void showReportSnackbar() {
    // Shown only while the fragment is visible. Snackbar.make throws IllegalArgumentException when
    // it finds no suitable parent view; that exception is logged and swallowed. The message text
    // is forced to white.
    if (isVisible()) {
      try {
        Snackbar snack = Snackbar.make(rootView, R.string.report_user_complete, Snackbar.LENGTH_LONG);
        ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.white));
        snack.show();
      } catch (IllegalArgumentException e) {
        CrashLogger.logException(e);
      }
    }
  }

  @Override
  public void setProfile(ProfileFragment profile, String username) {
    // Each call replaces the presenter with a new ProfilePresenter2 for this username, so it must
    // run before anything calls presenter.
    super.setProfile(profile, username);
    presenter = new ProfilePresenter2(this, username);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The picture flow is attached to the parent of the view with id root_view, found from the top
    // of the window's view tree; square pictures are requested.
    imagePresenter = new ImagePresenter(this, (BaseActivity) getActivity(), (ViewGroup) rootView.getRootView().findViewById(R.id.root_view).getParent(), -1);
    imagePresenter.setSquarePicture(true);

    // Inside MainActivity the extra data block gets a 74 dp bottom margin, for example 222 px at
    // density 3.0.
    if (getActivity() instanceof MainActivity) {
      LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) rootView.findViewById(R.id.profile_additional_data_layout).getLayoutParams();
      param.bottomMargin = (int) (AppApplication.getDensity() * 74);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Sets the inherited rootView and refreshLayout that every other method uses; a swipe calls
    // this fragment's onRefresh.
    rootView = inflater.inflate(R.layout.fragment_profile_main, container, false);
    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipable_refresh);
    refreshLayout.setOnRefreshListener(this);
    refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
    return rootView;
  }

  /**
   * Reads the user passed in rather than the field. The own profile gets only the edit button;
   * other profiles get follow and chat, each shown only when its feature flag is enabled.
   */
  public void updateActionButtons(UserProfile user) {
    if (user.isCanEdit()) {
      rootView.findViewById(R.id.chat_button).setVisibility(View.GONE);
      rootView.findViewById(R.id.follow_button).setVisibility(View.GONE);
      rootView.findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.edit_button).setOnClickListener(this);
    } else {
      rootView.findViewById(R.id.edit_button).setVisibility(View.GONE);
      if (AppApplication.isFeatureEnabled("follow")) {
        rootView.findViewById(R.id.follow_button).setVisibility(View.VISIBLE);
        ((FollowButton) rootView.findViewById(R.id.follow_button)).setFollowing(user.isFollowing());
        rootView.findViewById(R.id.follow_button).setOnClickListener(this);
      } else rootView.findViewById(R.id.follow_button).setVisibility(View.GONE);

      if (AppApplication.isFeatureEnabled("chat")) {
        rootView.findViewById(R.id.chat_button).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.chat_button).setOnClickListener(this);
      } else rootView.findViewById(R.id.chat_button).setVisibility(View.GONE);
    }
  }

  /**
   * Redraws every section from one profile and can be called again on refresh or resume. Each
   * section sets both the visible and the hidden state, so old content does not carry over.
   */
  public void showUser(UserProfile user) {

    // Returns before storing the user, so a later onResume() won't redraw this profile either.
    if (getActivity() == null) return;

    // Stored before the helpers run, because they all read the field instead of the parameter.
    this.user = user;

    // Undoes the hiding done by showErrorAndFinish and showConfirmation.
    rootView.setVisibility(View.VISIBLE);

    // Force menu invalidation
    getActivity().invalidateOptionsMenu();

    // Display user info
    ((TextView) rootView.findViewById(R.id.user_name)).setText("@" + user.getNick());
    rootView.findViewById(R.id.verified_icon).setVisibility(user.isBadged() ?
        View.VISIBLE : View.GONE);

    updateStats();
    updateActionButtons(user);
    updateSocialLinks();
    updateReportButtons();
    updateInviteButton();
    updateMedals();

    // Display user image or default image
    if (user.hasImage()) {
      loadUserImage();
    } else {
      loadDefaultAvatar();
    }

    TextView bio = rootView.findViewById(R.id.extra_bio);
    // There are three cases: a non-empty bio is shown as normal text; an empty bio on the current
    // session's own nick shows the centred hint; any other empty bio hides the view.
    if (user.getBio() != null && !user.getBio().isEmpty()) {
      bio.setText(user.getBio());
      bio.setTextColor(ContextCompat.getColor(getContext(), R.color.text));
      // A real bio is left-aligned; the hint shown only on the own profile is centred.
      bio.setGravity(Gravity.LEFT);
      bio.setVisibility(View.VISIBLE);
    } else if (UserSession.isCurrentUser(user.getNick())) {
      bio.setText(getString(R.string.profile_complete_info));
      bio.setTextColor(ContextCompat.getColor(getContext(), R.color.hint));
      bio.setGravity(Gravity.CENTER);
      bio.setVisibility(View.VISIBLE);
    } else {
      bio.setVisibility(View.GONE);
    }

    // The raw website text goes into the view, and onClick reads it back from there when it is
    // tapped.
    if (user.getWebsite() != null && !user.getWebsite().isEmpty()) {
      rootView.findViewById(R.id.extra_url).setVisibility(View.VISIBLE);
      ((TextView) rootView.findViewById(R.id.extra_url)).setText(user.getWebsite());
      rootView.findViewById(R.id.extra_url).setOnClickListener(this);
    } else {
      rootView.findViewById(R.id.extra_url).setVisibility(View.GONE);
    }

    if (user.getCity() != null && !user.getCity().isEmpty()) {
      rootView.findViewById(R.id.user_city_layout).setVisibility(View.VISIBLE);
      ((TextView) rootView.findViewById(R.id.user_city)).setText(user.getCity());
    } else {
      rootView.findViewById(R.id.user_city_layout).setVisibility(View.GONE);
    }

    // Construimos los atributos adicionales en la parte inferior
    if (user.getAttributes() != null && user.getAttributes().size() > 0) {
      // Rows are cleared before rebuilding, but only when the attribute list is non-empty.
      ViewGroup layout = rootView.findViewById(R.id.profile_additional_data_layout);
      layout.removeAllViews();
      boolean brown = false;
      for (Choice choice : user.getAttributes()) {
        // Attributes with an empty value are skipped and do not flip the colour, so the stripes
        // alternate over added rows only. For example, values a, empty, b, c give a plain, b
        // tinted, c plain.
        if (TextUtils.isEmpty(choice.getValue())) continue;
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.row_profile_additional_data, layout, false);
        ((TextView) view.findViewById(R.id.profile_additional_data_label)).setText(choice.getLabel());
        ((TextView) view.findViewById(R.id.profile_additional_data_value)).setText(choice.getValue());
        if (brown) view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.extraAttributeBackground));
        brown ^= true;
        layout.addView(view);
      }
    }
  }

  @Override
  public boolean onSpinnerItemSelected(String tag, int value) {
    // The spinner position starts at zero, so the first cause is reported as 1. True is returned
    // for any tag.
    if ("report_user_spinner".equals(tag)) {
      ((ProfilePresenter2) presenter).reportUser(value + 1);
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the request code and the grant results are forwarded; the permission names are dropped.
    imagePresenter.onRequestPermissionsResult(requestCode, grantResults);
  }

  @Override
  public void onImageReady(Uri uri, boolean cropped) {
    ((ProfilePresenter2) presenter).changeProfilePhoto(uri);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an edit result of 675 reloads; any other result, including 763 with another result
    // code, goes to imagePresenter when it exists.
    if (requestCode == 763 && resultCode == 675) {
      // Reloads the profile through the presenter after the edit screen returns result 675.
      presenter.loadData();
    } else if (imagePresenter != null)
      imagePresenter.onActivityResult(requestCode, resultCode, data);
  }
}
