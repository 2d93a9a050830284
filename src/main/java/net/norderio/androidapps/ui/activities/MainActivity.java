/*
 * The app's home screen. It hosts the tabbed content through MainNavigator, a side drawer of
 * secondary screens, a search field in the toolbar and a floating menu with one publish button per
 * post type. Incoming intents from launches, notifications, deep links and shares go through
 * handleIntent. handleIntent parks an intent in pendingIntent until onStart sets started, and it
 * removes each extra it acts on, so the same intent can be passed again safely. Results,
 * permission answers and change callbacks are routed to whichever timeline, profile or menu
 * fragment the navigator currently holds. The publish tooltip, fabState and animationHandler
 * together track the floating button's visibility across tab changes.
 */
package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.melvero.recetasdecocina.R;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.AppInitializer;
import net.norderio.androidapps.LocaleHelper;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.data.net.Marker;
import net.norderio.androidapps.data.net.register.UnregisterDeviceParser;
import net.norderio.androidapps.data.net.login.Logout;
import net.norderio.androidapps.definition.IntegerList;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.adapters.MainNavigator;
import net.norderio.androidapps.dialogs.DialogHelper;
import net.norderio.androidapps.dialogs.ShareDialogHelper;
import net.norderio.androidapps.presenter.FollowPresenter;
import net.norderio.androidapps.presenter.LaunchPresenter;
import net.norderio.androidapps.presenter.LoginPresenter;
import net.norderio.androidapps.receivers.OpenPushNotificationReceiver;
import net.norderio.androidapps.ui.custom_views.ChatIcon;
import net.norderio.androidapps.ui.custom_views.MainBar;
import net.norderio.androidapps.util.AutoStartHelper;
import net.norderio.androidapps.util.ChatNotifications;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.DeepLinkUtils;
import net.norderio.androidapps.util.PostFactory;
import net.norderio.androidapps.util.ProgressHelper;

/**
 * Implements the dialog, marker, delete and logout listener interfaces so that child screens and
 * background tasks report back here. Most callbacks only forward the event to fragments that exist
 * at that moment.
 */
public class MainActivity extends ActionResultActivity implements DialogHelper.DialogResultListener, Marker, ActionResultActivity.OnDeletedListener, Logout.LogoutListener {

	/**
	 * Set in onCreate and cleared in onDestroy, which is why the fragment-forwarding callbacks
	 * check it for null before use.
	 */
	private MainNavigator navigator;
	private ChatIcon chatIcon;
	private MainBar mainBar;
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private LaunchPresenter launchPresenter;
	private FollowPresenter followPresenter;
	/**
	 * Created once in onCreate, but registered only between onStart and onStop, so broadcasts
	 * reach it only while the activity is started.
	 */
	private NotificationReceiver receiver;
	/**
	 * True between onStart and onStop. handleIntent defers work while it is false, and
	 * returnToHome relaunches the activity instead of switching tabs.
	 */
	private boolean started = false;
	/**
	 * Holds the intent that arrived while the activity was stopped. A later arrival overwrites an
	 * earlier one, so only the most recent is handled in onStart.
	 */
	private Intent pendingIntent;
	private FloatingActionMenu fabMenu;
	/**
	 * First-publish hint on the floating menu. It is non-null only until the user opens the menu
	 * or a publish returns a success result. Drawer, tab and animation code show or hide it while
	 * it exists.
	 */
	private Tooltip.TooltipView tooltip;
	private SearchView searchView;
	/**
	 * Holds the delayed show animation of the floating menu so that a hide or an instant switch
	 * can cancel it before it runs.
	 */
	private Handler animationHandler;
	/**
	 * The animated paths move state 0 to 2 and state 1 to 3 only when their animation ends and the
	 * state has not changed in the meantime.
	 */
	private int fabState = 2; // 0 - appearing, 1 - disappearing, 2 - shown, 3 - hidden
	/**
	 * Photo received through a share intent. It waits for the user to pick a post type, and it is
	 * written to the saved state so it survives recreation.
	 */
	private Uri pendingPhotoUri;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		CrashLogger.logMessage(Log.DEBUG, "MainActivity onActivityResult " + requestCode + " " + resultCode);
		// Request 659 is the one publishPost and onSpinnerItemSelected use to launch
		// NewPostActivity.
		switch (requestCode) {
			case 659:
				// Both result codes 345 and 346 go back to the home tab and retire the tooltip.
				// Only 346 opens invite friends afterwards.
				if (resultCode == 345 || resultCode == 346) {
					returnToHome();
					// Once a post has gone out, the tooltip is removed for good. The menu button
					// gets a plain toggle listener so it no longer tries to clear a tooltip.
					if (tooltip != null) {
						tooltip.hide();
						tooltip.remove();
						tooltip = null;
						fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								fabMenu.toggle(true);
							}
						});
						fabMenu.setOnMenuToggleListener(null);
					}
					// Points earned by the publish come back in the result extras and are shown
					// right away.
					if (data != null && data.hasExtra("pendingPoints")) {
						ProgressHelper.showPointsSnackbar((Points)data.getParcelableExtra("pendingPoints"), this);
					}
				}
				// Any result other than 346, including a cancel, can offer the share dialog. It
				// needs a published post held by AppApplication and no "shareDialogNoMore" flag in
				// the "user" preferences.
				if (resultCode == 346) {
					PostFactory.openInviteFriends(this);
				} else {
					if (AppApplication.getPublishedPost() != null && !getSharedPreferences("user", MODE_PRIVATE).getBoolean("shareDialogNoMore", false)) {
						ShareDialogHelper.show(getSupportFragmentManager(), launchPresenter, AppApplication.getPublishedPost(), AppApplication.getPublishedPoints());
					}
				}
				// Cleared after every result for this request, so a later result cannot show the
				// share dialog for the same post again.
				AppApplication.setPublishedPost((Post2)null, (Points)null);
				break;

			// These three request codes belong to the profile fragment. They are dropped when that
			// fragment has not been created.
			case 125:
			case 200:
			case 201:
				if (navigator != null && navigator.getProfileFragment() != null) {
					navigator.getProfileFragment().onActivityResult(requestCode, resultCode, data);
				}
				break;

			// Everything else goes first to the launch presenter and then to the base class. This
			// includes 7669 from the FullPostActivity and UserActivity launches in handleIntent.
			default:
				launchPresenter.onActivityResult(requestCode, resultCode, data);
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// An open drawer takes the press before any tab logic runs.
		if (drawerLayout.isDrawerOpen(navigationView)) {
			drawerLayout.closeDrawers();
			return;
		}

		// On tab 4 the profile fragment keeps the press when handleBackPressed returns false. On
		// tab 5 the menu fragment keeps it when handleBack returns true.
		if (navigator.getCurrentTab() == 4 && navigator.getProfileFragment() != null && !navigator.getProfileFragment().handleBackPressed()) {
			return;
		}
		if (navigator.getCurrentTab() == 5 && navigator.getMenuFragment() != null && navigator.getMenuFragment().handleBack()) {
			return;
		}
		// Any other tab goes back to the default tab. The exit question is asked only when that
		// tab is already showing.
		if (navigator.getCurrentTab() != PostFactory.getDefaultTab()) {
			navigator.selectTab(PostFactory.getDefaultTab(), true);
		} else {
			// The dialog cannot be cancelled by tapping outside, so only its buttons close it. OK
			// ends the app through AppApplication.exitApp.
			AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
			String appName = getString(R.string.app_name);
			alert.setMessage(getString(R.string.app_exit_sure, appName))
				.setCancelable(false)
				.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						AppApplication.exitApp(MainActivity.this);
					}
				}).setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// cancelled
				}
			}).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CrashLogger.logMessage(Log.DEBUG, "MainActivity onCreate");
		super.onCreate(savedInstanceState);
		// exitRequested comes from the base class. When it is set, all setup below is skipped, and
		// onResume checks the same flag before touching any views.
		if (exitRequested) {
			return;
		}
		backEnabled = false;
		// Restores the shared photo so the recreated post-type dialog can still attach it.
		if (savedInstanceState != null)
			pendingPhotoUri = savedInstanceState.getParcelable("pendingPhotoUri");

		// Constructed only for its side effects; the instance is not kept.
		new AppInitializer(this);

		// inflate from layout
		setContentView(R.layout.activity_main);
		rootView = findViewById(R.id.root_view);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The home button shows the drawer icon. onOptionsItemSelected turns presses on
		// android.R.id.home into drawer open and close.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_drawler);

		// instantiate presenter
		launchPresenter = new LaunchPresenter(this);
		followPresenter = new FollowPresenter(this);

		mainBar = findViewById(R.id.mainBar);
		// The badge starts from the launching intent. handleIntent and NotificationReceiver update
		// it later.
		mainBar.setBadgeVisible(getIntent().getBooleanExtra("hasNotifications", false));
		navigator = new MainNavigator(this, mainBar);
		// A leftover Facebook token without an app session is logged out of the SDK. onResume
		// repeats this check on every resume.
		if (AccessToken.getCurrentAccessToken() != null ? true : false) {
			if (!UserSession.isLoggedIn()) {
				LoginManager.getInstance().logOut();
			}
		}

		// receiver for notification and close broadcasts
		receiver = new NotificationReceiver();

		fabMenu = rootView.findViewById(R.id.new_post_menu);
		// Only when the package name matches this value does the menu use a static icon and turn
		// off its icon animation.
		boolean recetas = AppApplication.getContext().getPackageName().equals("com.melvero.recetasdecocina");
		if (recetas) {
			fabMenu.getMenuIconView().setImageResource(R.drawable.fab);
			fabMenu.setIconAnimated(false);
		}
		// Builds one mini button per post type, in the order AppDatabase returns them. fabSize is
		// 20dp in pixels; for example, a density of 3.0 gives 60 px for the Glide target.
		ArrayList<PostType> postTypes = AppDatabase.getPostTypes(this);
		final int fabSize = (int)(20 * AppApplication.getDensity());
		for (final PostType postType : postTypes) {
			final FloatingActionButton item = new FloatingActionButton(this);
			item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			item.setButtonSize(FloatingActionButton.SIZE_MINI);
			item.setColorNormalResId(R.color.icon);
			item.setColorPressedResId(R.color.icon);
			item.setColorRippleResId(R.color.icon);
			item.setLabelText(postType.getName());
			if (postType.getImage() != null) {
				// The image loads asynchronously and is set on the button when ready. Types
				// without an image get no loaded icon.
				Glide.with(this).load(postType.getImage().getFullUrl()).into(new SimpleTarget<Drawable>(fabSize, fabSize) {
					@Override
					public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
						item.setImageDrawable(resource);
					}
				});
			}
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes the menu without animation before starting the publish flow.
					fabMenu.close(false);
					publishPost(postType);
				}
			});
			fabMenu.addMenuButton(item);
		}

		// The tooltip is built only while the "user" preferences lack "hasPublishedPost".
		if (!getSharedPreferences("user", MODE_PRIVATE).getBoolean("hasPublishedPost", false)) {
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			float scale = getResources().getDisplayMetrics().density;
			// The point sits 82dp from the right edge and 100dp from the bottom of the display.
			// For example, a 1080x1920 display at density 3 gives the point (834, 1620).
			Point anchorPoint = new Point(size.x - (int)(82 * scale), size.y - (int)(100 * scale));
			Tooltip.Builder builder = new Tooltip.Builder();
			builder.anchor(fabMenu.getMenuIconView(), Tooltip.Gravity.LEFT);
			builder.anchor(anchorPoint, Tooltip.Gravity.LEFT);
			builder.text(getString(R.string.publish_action));
			builder.maxWidth(500);
			builder.withArrow(true);
			builder.typeface(Typeface.createFromAsset(getAssets(), getString(R.string.ttf_font_regular)));
			builder.withStyleId(R.style.tooltip);
			builder.build();
			tooltip = Tooltip.make(this, builder);
			// The tooltip is shown immediately only when the default tab is 0. Otherwise it
			// appears when animateFab shows the menu or the drawer closes.
			if (PostFactory.getDefaultTab() == 0) {
				tooltip.show();
			}
			// The first press removes the tooltip permanently, then opens the menu as usual.
			fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tooltip != null) {
						tooltip.remove();
						tooltip = null;
					}
					fabMenu.toggle(true);
				}
			});
		}

		if (AppApplication.isFeatureEnabled("chat")) {
			// Chat badge counts are pulled from the server only when the chat feature is enabled.
			ChatNotifications.syncFromServer();
		}

		// Makes the base class call onDeleted here when a post is deleted.
		setDeleteListener(this);

		drawerLayout = findViewById(R.id.drawer_layout);
		// The tooltip is hidden while the drawer is open. It comes back on close unless tab 5 is
		// showing.
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			public void onDrawerStateChanged(int newState) {
			}

			public void onDrawerOpened(View drawerView) {
				if (tooltip != null) tooltip.hide();
			}

			public void onDrawerClosed(View drawerView) {
				if (tooltip != null && navigator.getCurrentTab() != 5) tooltip.show();
			}
		});
		navigationView = findViewById(R.id.nav_view);
		// A null tint list keeps each drawer icon in its own colours instead of a single tint.
		navigationView.setItemIconTintList(null);
		// Every item closes the drawer afterwards, and the listener returns true so the item
		// counts as handled.
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.nav_legal_conditions:
						Intent legal = new Intent(MainActivity.this, WebViewActivity.class);
						// Legal conditions, privacy and about-us all open WebViewActivity, passing
						// 0, 1 and 2 in the "section" extra to choose its content.
						legal.putExtra("section", 0);
						startActivity(legal);
						break;

					case R.id.nav_privacy:
						Intent privacy = new Intent(MainActivity.this, WebViewActivity.class);
						privacy.putExtra("section", 1);
						startActivity(privacy);
						break;

					case R.id.nav_about_us:
						Intent aboutUs = new Intent(MainActivity.this, WebViewActivity.class);
						aboutUs.putExtra("section", 2);
						startActivity(aboutUs);
						break;

					case R.id.nav_about_this_version:
						startActivity(new Intent(MainActivity.this, AboutThisActivity.class));
						break;

					case R.id.nav_change_lang:
						// Finds the current locale's index in R.array.locales and falls back to 0
						// when nothing matches. onSpinnerItemSelected reads R.array.locales at the
						// chosen position, so R.array.languages must list the same languages in
						// the same order.
						String currentLang = LocaleHelper.getLocale(MainActivity.this).toString();
						String[] currentLangs = getResources().getStringArray(R.array.locales);
						int index = 0;
						for (int i = 0; i < currentLangs.length; i++) {
							if (currentLang.equals(currentLangs[i])) {
								index = i;
								break;
							}
						}
						DialogHelper.show("lang_spinner", getSupportFragmentManager(), R.string.more_change_lang, R.string.more_change_lang_explanation, R.string.generic_restart, R.array.languages, index, MainActivity.this);
						break;

					case R.id.nav_draw:
						startActivity(new Intent(MainActivity.this, DrawActivity.class));
						break;

					case R.id.nav_ranking:
						startActivity(new Intent(MainActivity.this, RankingActivity.class));
						break;

					case R.id.nav_prizes:
						startActivity(new Intent(MainActivity.this, RewardsActivity.class));
						break;

					case R.id.nav_account:
						startActivity(new Intent(MainActivity.this, AccountActivity.class));
						break;

						case R.id.nav_saved_posts:
							startActivity(new Intent(MainActivity.this, SavedPostsActivity.class));
							break;

					case R.id.nav_points:
						startActivity(new Intent(MainActivity.this, PointsActivity.class));
						break;

					case R.id.nav_contact:
						ProgressHelper.sendContactEmail(MainActivity.this);
						break;

					case R.id.nav_invite:
						startActivity(new Intent(MainActivity.this, InviteFriendsActivity.class));
						break;

					case R.id.nav_logout:
						// Logout needs confirmation. OK shows a progress dialog and runs the
						// Logout task, which replies through onLoggedOut or onLogoutFailed.
						AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
						alert.setMessage(R.string.session_logout_confirm)
							.setCancelable(false)
							.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									ProgressHelper.showProgressDialog(MainActivity.this, R.string.session_logout_progress);
									new Logout(MainActivity.this).execute();
								}
							}).setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// cancelled
							}
						}).show();
						// The event is tracked when the confirmation opens, whether or not the
						// user confirms.
						AppApplication.trackEvent("More", "Menu", "Logout");
						break;
				}
				drawerLayout.closeDrawers();
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_menu, menu);

		SearchManager searchManager = (SearchManager)getSystemService(SEARCH_SERVICE);
		MenuItem menuSearch = menu.findItem(R.id.search_action);
		searchView = (SearchView)menuSearch.getActionView();
		// Submitting a search hands the query to SearchActivity through its searchable
		// configuration.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getApplicationContext(), SearchActivity.class)));
		searchView.setMaxWidth(Integer.MAX_VALUE);
		// set up text colors
		int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		int searchButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
		int searchCloseId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
		((EditText)searchView.findViewById(searchTextId)).setHint(R.string.search_action);
		((EditText)searchView.findViewById(searchTextId)).setHintTextColor(ContextCompat.getColor(this, R.color.actionBarText));
		((EditText)searchView.findViewById(searchTextId)).setTextColor(ContextCompat.getColor(this, R.color.actionBarText));
		((ImageView)searchView.findViewById(searchButtonId)).setImageResource(R.drawable.icon_search);
		((ImageView)searchView.findViewById(searchCloseId)).setImageResource(R.drawable.icon_search_close);
		// Sets the cursor through a hidden TextView field. Any failure is ignored and leaves the
		// default cursor in place.
		try {
			// set the cursor drawable through reflection
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(searchView.findViewById(searchTextId), R.drawable.cursor);
		} catch (Exception e) {
			// ignore
		}

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			// Copies column 1 of the clicked suggestion row into the query without submitting it;
			// returning true stops the default handling.
			public boolean onSuggestionClick(int position) {
				Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
				cursor.moveToPosition(position);
				String clickedWord = cursor.getString(1);
				searchView.setQuery(clickedWord, false);
				return true;
			}

			// Returning false keeps the default behaviour when a suggestion is only highlighted.
			public boolean onSuggestionSelect(int arg0) {
				return false;
			}
		});
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar logo is hidden while the search field is expanded and restored by
				// the close listener.
				findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				findViewById(R.id.toolbar_logo).setVisibility(View.VISIBLE);
				// Returning false lets the SearchView collapse normally after the logo is
				// restored.
				return false;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Collapses the search field on submit. Returning false lets the SearchView still
				// launch the search intent.
				searchView.setIconified(true);
				searchView.setIconified(true);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		// show chat option only if the feature is enabled and the user is logged in
		menu.getItem(1).setVisible(AppApplication.isFeatureEnabled("chat") && UserSession.isLoggedIn());
		if (AppApplication.isFeatureEnabled("chat")) {
			// chatIcon stays null when chat is disabled, which makes updateChatBadge do nothing.
			chatIcon = (ChatIcon)menu.findItem(R.id.chat_action).getActionView();
			updateChatBadge();
		}

		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The shared photo waits for the post type dialog, which is recreated with the activity.
		outState.putParcelable("pendingPhotoUri", pendingPhotoUri);
	}

	@Override
	protected void onDestroy() {
		CrashLogger.logMessage(Log.DEBUG, "MainActivity onDestroy");
		super.onDestroy();
		// Clears these references. Callbacks that arrive after destruction see a null navigator
		// and skip their fragment updates.
		navigator = null;
		followPresenter = null;
		launchPresenter = null;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent is not called, so getIntent in onResume still returns the launch intent. The
		// new intent is handled here, or deferred until onStart.
		handleIntent(intent);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId ()) {

			case android.R.id.home:
				// The tooltip is hidden before the drawer moves. onDrawerClosed brings it back.
				if (tooltip != null) tooltip.hide();
				if (drawerLayout.isDrawerOpen(navigationView)) {
					drawerLayout.closeDrawers();

				} else {
					drawerLayout.openDrawer(Gravity.LEFT);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 749 and 754 go to the timeline when it exists. Every other code goes to the
		// profile fragment, and so do these two when there is no timeline.
		if ((requestCode == 749 || requestCode == 754) && navigator.getTimelineFragment() != null) {
			navigator.getTimelineFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			if (navigator.getProfileFragment() != null) {
				navigator.getProfileFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume() {
		CrashLogger.logMessage(Log.DEBUG, "MainActivity onResume");
		super.onResume();
		if (exitRequested) {
			return;
		}

		// log out from the Facebook SDK when there is no session
		if (!UserSession.isLoggedIn() && AccessToken.getCurrentAccessToken() != null) {
			LoginManager.getInstance().logOut();
		}
		// update chat badge in case we have received notifications
		if (AppApplication.isFeatureEnabled("chat")) {
			updateChatBadge();
		}

		// update menu items
		boolean logged = UserSession.isLoggedIn();
		navigationView.getMenu().findItem(R.id.nav_account).setVisible(logged);
		navigationView.getMenu().findItem(R.id.nav_logout).setVisible(logged);
		navigationView.getMenu().findItem(R.id.nav_points).setVisible(logged && AppApplication.isFeatureEnabled("points"));
		navigationView.getMenu().findItem(R.id.nav_saved_posts).setVisible(logged && AppApplication.isFeatureEnabled("saved_posts"));
		navigationView.getMenu().findItem(R.id.nav_ranking).setVisible(AppApplication.isFeatureEnabled("rankings"));
		navigationView.getMenu().findItem(R.id.nav_prizes).setVisible(AppApplication.isFeatureEnabled("rewards"));
		navigationView.getMenu().findItem(R.id.nav_draw).setVisible(AppApplication.isFeatureEnabled("draws"));
		if (AppApplication.getContext().getPackageName().equals("com.melvero.recetasdecocina")) {
			navigationView.getMenu().findItem(R.id.nav_change_lang).setVisible(true);
		}

		// ask for a profile if the user has not created one
		if (needsProfileSetup()) {
			startActivity(new Intent(this, CreateProfileActivity.class));
		} else {
			medalDialogController.showMedals(AppApplication.getPendingChanges(), null);
			ProgressHelper.showPointsSnackbar(AppApplication.getPendingPoints(), this);
			handleIntent(getIntent());
		}

		// Runs on every resume, whether or not profile setup was started.
		launchPresenter.finishShare();
	}

	@Override
	public void onStart() {
		CrashLogger.logMessage(Log.DEBUG, "MainActivity onStart");
		super.onStart();
		// register receiver for notification and close broadcasts
		if (receiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("markNotifiactions");
			filter.addAction("markChatNotifications");
			filter.addAction("closeApp");
			// From API 33 on, a dynamic receiver must declare whether it is exported.
			// RECEIVER_NOT_EXPORTED accepts broadcasts only from this app.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(receiver, filter);
			}
		}

		if (!needsProfileSetup()) {
			// The saved tab is not restored when the pending intent will pick a tab itself,
			// through a "tab" or "login" extra or a true "refreshFragments". It is also not
			// restored while profile setup is still needed.
			if (pendingIntent != null && (pendingIntent.hasExtra("tab") || pendingIntent.hasExtra("login") || (pendingIntent.hasExtra("refreshFragments") && pendingIntent.getBooleanExtra("refreshFragments", false)))) {
			} else {
				navigator.restoreTab();
			}
		}

		// Set before the pending intent is handled, so handleIntent does not defer it a second
		// time.
		started = true;
		// handle the intent that arrived before the activity was started
		if (pendingIntent != null) {
			handleIntent(pendingIntent);
			pendingIntent = null;
		}
	}

	@Override
	public void onStop() {
		CrashLogger.logMessage(Log.DEBUG, "MainActivity onStop");
		super.onStop();
		// unregister broadcast receiver
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// Cleared after unregistering, so intents arriving while stopped are parked in
		// pendingIntent.
		started = false;
	}

	public void closeFabMenu() {
		// Closes the menu without animation.
		fabMenu.close(false);
	}

	/**
	 * Called by MainNavigator on every tab change: the publish button shows only on tabs that
	 * offer it.
	 */
	public void updateToolbar(boolean showFab, boolean animate) {
		// The animate flag becomes animateFab's firstTime argument. True takes the animated path;
		// false switches the button at once.
		animateFab(showFab, animate);
	}

	public LaunchPresenter getLaunchPresenter() {
		return launchPresenter;
	}

	public FollowPresenter getFollowPresenter() {
		return followPresenter;
	}

	private void handleIntent(Intent intent) {
		// defer handling until the activity is started
		if (!started) {
			pendingIntent = intent;
			return;
		}
		// A "deeplink" extra is forwarded with all of the intent's extras as an
		// "openPushNotification" broadcast to OpenPushNotificationReceiver.
		if (intent.hasExtra("deeplink")) {
			Intent pushIntent = new Intent(this, OpenPushNotificationReceiver.class);
			pushIntent.setAction("openPushNotification");
			pushIntent.putExtras(intent);
			sendBroadcast(pushIntent);
			intent.removeExtra("deeplink");
		}
		if (intent.hasExtra("pendingPoints")) {
			ProgressHelper.showPointsSnackbar((Points)intent.getParcelableExtra("pendingPoints"), this);
			intent.removeExtra("pendingPoints");
		}
		// Login state has changed. The bar's logged state is refreshed, the navigator rebuilds its
		// tabs, and any login dialog is closed.
		if (intent.hasExtra("refreshFragments") && intent.getBooleanExtra("refreshFragments", false)) {
			mainBar.setUserLogged(UserSession.isLoggedIn());
			navigator.reset();
			ProgressHelper.dismissLoginDialog(this);
			intent.removeExtra("refreshFragments");
		}
		if (intent.hasExtra("hasNotifications")) {
			mainBar.setBadgeVisible(intent.getBooleanExtra("hasNotifications", false));
			intent.removeExtra("hasNotifications");
		}

		// Only tabs 0, 2, 3 and 4 are acted on, but the extra is removed for any value. Tab 0 also
		// clears featured items and resets the timeline, and tab 2 clears the notification badge.
		if (intent.hasExtra("tab")) {
			switch (intent.getIntExtra("tab", -1)) {
				case 0:
					AppApplication.getFeaturedItems().clear();
					if (navigator.getTimelineFragment() != null) {
						navigator.getTimelineFragment().reset();
					}
					navigator.selectTab(0, true);
					break;

				case 2:
					navigator.selectTab(2, true);
					setBadgeVisible(false);
					break;

				case 3:
					navigator.selectTab(3, true);
					break;

				case 4:
					navigator.selectTab(4, false);
					break;
			}
			intent.removeExtra("tab");
		}

		// From here on only the first matching case runs: splash, view deep link, share, post id,
		// nick, login or category. Any later ones stay on the intent for a future pass.
		if (intent.hasExtra("splash")) {
			showSplash((Splash)intent.getParcelableExtra("splash"));
			intent.removeExtra("splash");
		} else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			// handle deeplink
			Intent deeplink = DeepLinkUtils.getIntent(this, intent.getDataString());
			if (deeplink != null) {
				startActivity(deeplink);
			}
			// clean to avoid to open deeplink again
			intent.setAction("");
			intent.setData(null);
		} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
			// show dialog for selecting post type
			if (UserSession.isLoggedIn()) {
				// A share without a photo stream does nothing, but the action is still cleared
				// below. Logged-out users get the login dialog instead.
				Uri photo = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (photo != null) {
					pendingPhotoUri = photo;
					ArrayList<PostType> postTypes = AppDatabase.getPostTypes(this);
					// Titles follow AppDatabase order. onSpinnerItemSelected indexes a fresh
					// getPostTypes list with the chosen position, so both lists must keep the same
					// order.
					String[] titles = new String[postTypes.size()];
					for (int i = 0; i < postTypes.size(); i++) {
						titles[i] = postTypes.get(i).getName();
					}
					DialogHelper.show("post_photo", getSupportFragmentManager(), R.string.publish_attached_photo, R.string.publish_select_post_type,
						R.string.generic_ok, titles, 0, this);
				}
			} else {
				ProgressHelper.showLoginDialog(this);
			}
			intent.setAction("");
			intent.removeExtra(Intent.EXTRA_STREAM);
		} else if (intent.hasExtra("postId")) {
			// A non-int or missing id becomes -1. Request 7669 is handled in the default branch of
			// onActivityResult.
			Intent mIntent = new Intent(this, FullPostActivity.class);
			mIntent.putExtra("postId", intent.getIntExtra("postId", -1));
			startActivityForResult(mIntent, 7669);
			intent.removeExtra("postId");
		} else if (intent.hasExtra("nick")) {
			// opening the logged user shows the own profile tab
			if (UserSession.isCurrentUser(intent.getStringExtra("nick"))) {
				navigator.selectTab(4, false);
			} else {
				Intent mIntent = new Intent(this, UserActivity.class);
				mIntent.putExtra("nick", intent.getStringExtra("nick"));
				startActivityForResult(mIntent, 7669);
			}
			// remove so it won't be open again
			intent.removeExtra("nick");
		} else if (intent.hasExtra("login")) {
			// Switches to tab 3 first. A "google" or "facebook" value then starts that provider's
			// login on the logged-out fragment, and other values only switch the tab.
			navigator.selectTab(3, false);
			if (navigator.getLoggedOutFragment() != null) {
				if ("google".equals(intent.getStringExtra("login"))) {
					navigator.getLoggedOutFragment().loginWithGoogle(); // google login
				} else if ("facebook".equals(intent.getStringExtra("login"))) {
					navigator.getLoggedOutFragment().loginWithFacebook(); // facebook login
				}
			}
			// remove so it won't be open again
			intent.removeExtra("login");
		} else if (intent.hasExtra("category")) {
			// Opens tab 5 and passes the category, or -1 when the extra is not an int.
			navigator.selectTab(5, false);
			if (navigator.getMenuFragment() != null) {
				navigator.getMenuFragment().setCategory(intent.getIntExtra("category", -1));
			}
			// remove so it won't be open again
			intent.removeExtra("category");
		}
	}

	@Override
	public void onLikeChanged(int id, boolean status) {
		if (navigator != null && navigator.getTimelineFragment() != null) {
			navigator.getTimelineFragment().updateLikeState(id, status);
		}
		if (navigator != null && navigator.getMenuFragment() != null) {
			navigator.getMenuFragment().onLikeChanged(id, status);
		}
	}

	@Override
	public void updateComments(int id, int comments) {
		if (navigator != null && navigator.getTimelineFragment() != null) {
			navigator.getTimelineFragment().updateComments(id, comments);
		}
		if (navigator != null && navigator.getMenuFragment() != null) {
			navigator.getMenuFragment().updateCommentCount(id, comments);
		}
	}

	@Override
	public void onDeleted() {
		// On tab 0 a deletion resets the timeline through returnToHome. On tab 4 it cancels the
		// profile load. Other tabs are left alone.
		if (navigator.getCurrentTab() == 0) {
			returnToHome();
		} else if (navigator.getCurrentTab() == 4 && navigator.getProfileFragment() != null) {
			navigator.getProfileFragment().cancelLoad();
		}
	}

	private void showSplash(final Splash splash) {
		if (splash == null) {
			return;
		}
		SharedPreferences prefs = getSharedPreferences("install", MODE_PRIVATE);
		// Each splash shows at most once. Ids at or below the stored "lastSplashId" are skipped;
		// for example, with 4 stored, splash 5 shows and stores 5, after which 5 or 3 are skipped.
		if (splash.getId() <= prefs.getInt("lastSplashId", 0)) {
			return;
		}
		final View splashView = getLayoutInflater().inflate(R.layout.splash, null, false);
		((WebView)splashView.findViewById(R.id.webview)).setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The WebView stays hidden behind the loading view until the page has finished
				// rendering.
				splashView.findViewById(R.id.webview).setVisibility(View.VISIBLE);
				splashView.findViewById(R.id.loading).setVisibility(View.GONE);
			}
		});
		((WebView)splashView.findViewById(R.id.webview)).loadData(splash.getContent(), "text/html; charset=utf-8", "UTF-8");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(splashView);
		builder.setCancelable(false);
		// The call-to-action button exists only when the splash carries an app URL. A URL that
		// DeepLinkUtils cannot resolve does nothing.
		if (splash.getAppUrl() != null) {
			builder.setPositiveButton(splash.getCallToAction(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = DeepLinkUtils.getIntent(MainActivity.this, splash.getAppUrl());
					if (intent != null) {
						startActivity(intent);
					}
				}
			});
		}
		builder.setNegativeButton(R.string.generic_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Makes the same medal and points calls that onResume makes, once the splash is
				// closed.
				medalDialogController.showMedals(AppApplication.getPendingChanges(), null);
				ProgressHelper.showPointsSnackbar(AppApplication.getPendingPoints(), MainActivity.this);
			}
		});
		builder.show();
		// The id is stored as soon as the dialog is shown, so the splash counts as seen even if
		// the app is killed before the user closes it.
		prefs.edit().putInt("lastSplashId", splash.getId()).apply();
		AppApplication.trackScreen("Splash/" + splash.getId());
	}

	@Override
	public boolean onSpinnerItemSelected(String tag, int which) {
		// "post_photo" starts NewPostActivity with the chosen type and the shared photo under
		// request 659, then drops the photo reference.
		if ("post_photo".equals(tag)) {
			Intent intent = new Intent(this, NewPostActivity.class);
			intent.putExtra("postType", AppDatabase.getPostTypes(this).get(which));
			intent.putExtra("attachedPhoto", pendingPhotoUri);
			startActivityForResult(intent, 659);
			pendingPhotoUri = null;
		} else if ("lang_spinner".equals(tag)) {
			// Stores the new locale, then wipes six preference files. commit writes them
			// synchronously so the cleared state is on disk before the restart.
			LocaleHelper.setLocale(this, getResources().getStringArray(R.array.locales)[which]);
			getSharedPreferences("versions", MODE_PRIVATE).edit().clear().commit();
			getSharedPreferences("install", MODE_PRIVATE).edit().clear().commit();
			getSharedPreferences("user", MODE_PRIVATE).edit().clear().commit();
			getSharedPreferences("login", MODE_PRIVATE).edit().clear().commit();
			getSharedPreferences("notifications", MODE_PRIVATE).edit().clear().commit();
			getSharedPreferences("draft", MODE_PRIVATE).edit().clear().commit();
			// unregister the device, then restart the app
			new UnregisterDeviceParser(new UnregisterDeviceParser.UnregisterDeviceListener() {
				@Override
				public void onUnregistered() {
					AppApplication.restartApp(MainActivity.this);
				}
			}).execute();
		}
		return true;
	}



// Logout.LogoutListener

	@Override
	public void onLoggedOut() {
		// Clears the login state, closes the progress dialog and relaunches this activity with
		// "refreshFragments". handleIntent then rebuilds the tabs for a logged-out user.
		LoginPresenter.logout();
		ProgressHelper.dismissProgressDialog();
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("refreshFragments", true);
		startActivity(intent);
	}

	@Override
	public void onLogoutFailed(String error) {
		// The error is shown through the base class's error display.
		showErrorText(error);
	}



	@Override
	public void onCommentUpdated(int userId, int chatId, IntegerList posts) {
		if (navigator != null && navigator.getTimelineFragment() != null) {
			navigator.getTimelineFragment().updatePost(userId, chatId, posts);
		}
		if (navigator != null && navigator.getMenuFragment() != null) {
			navigator.getMenuFragment().onCommentUpdated(userId, chatId, posts);
		}
	}

	@Override
	public void onFollowChanged(String user, boolean isFollowing, int followers) {
		if (navigator != null && navigator.getProfileFragment() != null) {
			navigator.getProfileFragment().onFollowChanged(user, isFollowing, followers);
		}
		if (navigator != null && navigator.getTimelineFragment() != null) {
			navigator.getTimelineFragment().onFollowChanged(user, isFollowing, followers);
		}
		if (navigator != null && navigator.getMenuFragment() != null) {
			navigator.getMenuFragment().onFollowChanged(user, isFollowing, followers);
		}
	}

	public void setBadgeVisible(boolean visible) {
		mainBar.setBadgeVisible(visible);
	}

	@Override
	public void onPointsUpdated(Points points, int notificationId) {
		// Points updates only lead to a boot-permission check, and only when chat is enabled and
		// the user is logged in.
		if (AppApplication.isFeatureEnabled("chat") && UserSession.isLoggedIn()) {
			AutoStartHelper.checkBootPermissions(this);
		}
	}

	public void animateFab(boolean show, boolean firstTime) {
		// The instant path cancels any pending delayed show and any running animation, then sets
		// the button, the tooltip and fabState directly to the final state.
		if (!firstTime) {
			if (animationHandler != null) {
				animationHandler.removeCallbacksAndMessages(null);
				animationHandler = null;
			}
			if (fabMenu.getAnimation() != null) {
				fabMenu.getAnimation().cancel();
			}
			if (show) {
				fabMenu.showMenuButton(false);
				if (tooltip != null) tooltip.show();
				fabState = 2;
			} else {
				fabMenu.hideMenuButton(false);
				if (tooltip != null) tooltip.hide();
				fabState = 3;
			}
			return;
		}

		// nothing to do if the fab is already in or moving to the requested state
		if ((show && fabState == 0) || (fabState == 1 && !show)
			|| (show && fabState == 2) || (!show && fabState == 3)) {
			return;
		}

		if (show) {
			// A show waits 1500 ms before animating. The button appears when the animation starts
			// and the tooltip when it ends.
			fabState = 0;
			animationHandler = new Handler();
			animationHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fab_left);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							fabMenu.showMenuButton(false);
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (tooltip != null) tooltip.show();
							animationHandler = null;
							// The state moves to shown only if nothing changed it during the
							// animation, so a hide that started meanwhile is not overwritten.
							if (fabState == 0) {
								fabState = 2;
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					fabMenu.startAnimation(anim);
				}
			}, 1500);
		} else {
			fabState = 1;
			// Cancels a show that is still waiting. For example, show then hide within 1500 ms
			// leaves the show animation unstarted and ends with fabState 3.
			if (animationHandler != null) {
				animationHandler.removeCallbacksAndMessages(null);
				animationHandler = null;
			}
			// hide
			Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fab_right);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (tooltip != null) tooltip.hide();
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The button is hidden only after the slide-out animation ends; the tooltip
					// was already hidden when it started.
					fabMenu.hideMenuButton(false);
					if (fabState == 1) {
						fabState = 3;
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			fabMenu.startAnimation(anim);
		}
	}

	private void publishPost(final PostType postType) {
		// Logged-out users get the login dialog instead of the editor. A draft counts only when
		// the "draft" preferences hold both "type" and "template", and its type must still exist
		// in the database.
		if (UserSession.isLoggedIn()) {
			final Intent intent = new Intent(AppApplication.getContext(), NewPostActivity.class);
			intent.putExtra("postType", postType);
			if (getSharedPreferences("draft", MODE_PRIVATE).contains("type")
				&& getSharedPreferences("draft", MODE_PRIVATE).contains("template")) {
				final PostType draftPostType = AppDatabase.getPostType(this, getSharedPreferences("draft", MODE_PRIVATE).getInt("type", -1));
				if (draftPostType != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					// When the draft has the same type, Cancel does nothing, No discards the draft
					// and starts fresh, and Yes reopens it with the stored template.
					if (draftPostType.getId() == postType.getId()) {
						builder.setMessage(R.string.publish_draft_exists_same);
						builder.setNeutralButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getSharedPreferences("draft", MODE_PRIVATE).edit().clear().apply();
								startActivityForResult(intent, 659);
								AppApplication.trackEvent("Draft", "Discard on load");
							}
						});
						builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Falls back to the draft type's first template, so that type must
								// have at least one template.
								int defaultId = (Integer) draftPostType.getTemplates().get(0);
								intent.putExtra("draftTemplate", getSharedPreferences("draft", MODE_PRIVATE).getInt("template", defaultId));
								startActivityForResult(intent, 659);
								AppApplication.trackEvent("Draft", "Load");
							}
						});
					} else {
						// When the draft has a different type, No keeps the draft and publishes
						// nothing, while Yes discards it and starts the selected type.
						builder.setMessage(getString(R.string.publish_draft_exists_other, draftPostType.getName()));
						builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getSharedPreferences("draft", MODE_PRIVATE).edit().clear().apply();
								startActivityForResult(intent, 659);
								AppApplication.trackEvent("Draft", "Discard on load");
							}
						});
					}
					builder.show();
				} else {
					startActivityForResult(intent, 659);
				}
			} else {
				startActivityForResult(intent, 659);
			}
		} else {
			ProgressHelper.showLoginDialog(this);
		}
	}

	private boolean needsProfileSetup() {
		// Profile setup is needed only when there is no session and the install preferences lack
		// "omitCreateProfile".
		if (UserSession.isLoggedIn() || getSharedPreferences("install", MODE_PRIVATE).getBoolean("omitCreateProfile", false)) {
			return false;
		}
		return true;
	}

	private void returnToHome() {
		// While started, the timeline is reset and tab 0 is selected here. Otherwise the activity
		// relaunches itself with tab 0, which handleIntent applies once started and where it also
		// clears featured items.
		if (started) {
			if (navigator.getTimelineFragment() != null) {
				navigator.getTimelineFragment().reset();
			}
			navigator.selectTab(0, true);
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("tab", 0);
			startActivity(intent);
		}
	}

	private void updateChatBadge() {
		if (chatIcon != null) {
			// The badge shows the "global" count from the "chat_notifications" preferences, or 0
			// when none is stored.
			chatIcon.setCount(getSharedPreferences("chat_notifications", MODE_PRIVATE).getInt("global", 0));
		}
	}

	/**
	 * An inner class, so it can update the bar and badges of the activity that registered it. Its
	 * action strings must match the filter built in onStart.
	 */
	public class NotificationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "markNotifiactions":
					if (mainBar != null) {
						mainBar.setBadgeVisible(true);
					}
					break;

				case "markChatNotifications":
					updateChatBadge();
					break;

				case "closeApp":
					AppApplication.exitApp(MainActivity.this);
					break;
			}
		}
	}

}
