/*
 * Handles a post's share, like, vote and related-video actions for an ActionResultActivity,
 * starting background tasks and receiving their results through the callback interfaces it
 * implements. Sharing runs through the post and source fields: showShareMenu or performShare sets
 * them, and the chosen share method reads them. The Facebook, Messenger, email and clipboard paths
 * clear post after use, while the others leave it set for finishShare to report. Requests in
 * flight are keyed by post id in pendingLikes, votedIds and videoViews, which block duplicates
 * until a result removes the entry. Facebook dialog results reach their callbacks only when the
 * host forwards onActivityResult.
 */
package net.norderio.androidapps.presenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.snackbar.Snackbar;
import com.kennyc.bottomsheet.BottomSheet;
import com.melvero.recetasdecocina.R;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.content.FetchSharedPosts;
import net.norderio.androidapps.data.net.content.FetchVideoRelated;
import net.norderio.androidapps.data.net.content.LikePost;
import net.norderio.androidapps.data.net.content.PostVote;
import net.norderio.androidapps.data.net.InstagramImageTask;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.IntegerList;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.viewholders.PostHolder;
import net.norderio.androidapps.ui.activities.ActionResultActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.custom_views.CustomVideoView;
import net.norderio.androidapps.util.AppInstallChecker;
import net.norderio.androidapps.util.ProgressHelper;
import net.norderio.androidapps.util.ReviewHelper;

public class LaunchPresenter implements LikePost.LikePostCallback, PostVote.PostVoteListener,
		FetchSharedPosts.SharedPostsCallback, FetchVideoRelated.VideoRelatedCallback {
	/**
	 * Holders waiting for a like result, keyed by post id. An entry blocks a second like request
	 * for that post and is removed by onLiked or onLikeError.
	 */
	private final SparseArray<PostHolder> pendingLikes = new SparseArray<>();
	/**
	 * Ids of posts with a vote request in flight, searched linearly with contains.
	 */
	private final ArrayList<Integer> votedIds = new ArrayList<>();
	/**
	 * Video views waiting for their related post, keyed by post id.
	 */
	private final SparseArray<CustomVideoView> videoViews = new SparseArray<>();
	private final ActionResultActivity activity;
	/**
	 * Shared by every Facebook and Messenger dialog; their callbacks fire only when results are
	 * passed through onActivityResult.
	 */
	private final CallbackManager callbackManager;
	/**
	 * The post being shared. It becomes null once a clearing share path has used it, and the
	 * menu's click handlers then ignore further taps.
	 */
	private Post2 post;
	// 0 when sharing from the full post screen, otherwise from a list
	private int source;
	/**
	 * The open share menu, set to null on the first handled tap so each menu triggers at most one
	 * share.
	 */
	private BottomSheet bottomSheet;

	public LaunchPresenter(ActionResultActivity activity) {
		this.activity = activity;
		callbackManager = CallbackManager.Factory.create();
	}

	/**
	 * Shares the post URL through the Facebook share dialog when it can show link content;
	 * otherwise nothing happens and post stays set.
	 */
	private void shareFacebook() {
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			// The post is copied into a local before the field is cleared, because the success
			// callback runs later and still needs the id and URL.
			final Post2 sharedPost = post;
			post = null;
			ShareDialog shareDialog = new ShareDialog(activity);
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					// Shares of posts with an id of zero or below are not reported, and only
					// logged-in users report them; the server's reply arrives in onShared.
					if (sharedPost.getId() > 0) {
						if (UserSession.isLoggedIn()) {
							new FetchSharedPosts(LaunchPresenter.this, sharedPost.getId()).execute();
						}
					}
				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onError(FacebookException error) {

				}
			});
			ShareContent.Builder<ShareLinkContent, ShareLinkContent.Builder> builder = new ShareLinkContent.Builder();
			builder.setContentUrl(Uri.parse(sharedPost.getUrl()));
			ShareLinkContent content = builder.build();
			shareDialog.show(content);
			AppApplication.trackEvent(source == 0 ? "Post" : "List", "Share Facebook");
		}
	}

	/**
	 * Follows the same flow as shareFacebook, but uses the Messenger dialog.
	 */
	private void shareMessenger() {
		if (MessageDialog.canShow(ShareLinkContent.class)) {
			final Post2 sharedPost = post;
			post = null;
			MessageDialog shareDialog = new MessageDialog(activity);
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					if (sharedPost.getId() > 0) {
						if (UserSession.isLoggedIn()) {
							new FetchSharedPosts(LaunchPresenter.this, sharedPost.getId()).execute();
						}
					}
				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onError(FacebookException error) {

				}
			});
			ShareContent.Builder<ShareLinkContent, ShareLinkContent.Builder> builder = new ShareLinkContent.Builder();
			builder.setContentUrl(Uri.parse(sharedPost.getUrl()));
			ShareLinkContent content = builder.build();
			shareDialog.show(content);
			AppApplication.trackEvent(source == 0 ? "Post" : "List", "Share Messenger");
		}
	}

	private void copyLink() {
		ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The post title becomes the clip's label and the URL its text.
		ClipData clipData = ClipData.newPlainText(post.getTitle(), post.getUrl());
		clipboardManager.setPrimaryClip(clipData);
		post = null;
		Snackbar snack = Snackbar.make(activity.getRootView(), activity.getString(R.string.copied_to_clipboard), Snackbar.LENGTH_SHORT);
		View v = snack.getView();
		// The snackbar's own text view is looked up so its text can be coloured white.
		TextView tv = v.findViewById(R.id.snackbar_text);
		tv.setTextColor(ContextCompat.getColor(activity, R.color.white));
		snack.show();
		AppApplication.trackEvent(source == 0 ? "Post" : "List", "Copy to clipboard");
	}

	private void shareEmail() {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps.
		intent.setData(Uri.parse("mailto:"));
		String txt = "";
		// The text prefers the title, skipping a literal "null" string, and then the description.
		// For a post titled "Pasta" the body is the share text + ": Pasta - " + the URL, and the
		// subject is "Pasta". With neither field set, the subject is the share text and the body
		// is the share text + " - " + the URL.
		if (post.getTitle() != null && !post.getTitle().isEmpty() && !post.getTitle().equals("null")) {
			txt = post.getTitle();
		} else if (post.getDescription() != null && !post.getDescription().isEmpty()) {
			txt = post.getDescription();
		}
		String subj = txt.isEmpty() ? activity.getString(R.string.share_text, activity.getString(R.string.app_name)) : txt;
		intent.putExtra(Intent.EXTRA_SUBJECT, subj);
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, activity.getString(R.string.app_name)) + (!txt.isEmpty() ? ": " : "") + txt + " - " + post.getUrl());

		post = null;
		AppApplication.trackEvent(source == 0 ? "Post" : "List", "Share mail");
		// Below API 23 the library's share bottom sheet is tried first; if it returns null, the
		// system chooser below is used instead.
		if (Build.VERSION.SDK_INT < 23) {
			Dialog d = BottomSheet.createShareBottomSheet(activity, intent, activity.getString(R.string.share_email), true);
			if (d != null) {
				d.show();
				return;
			}
		}
		Intent chooserIntent = Intent.createChooser(intent, activity.getString(R.string.share_email));
		activity.startActivity(chooserIntent);
	}

	private void sharePinterest() {
		try {
			// Builds Pinterest's pin-creation URL from the encoded post URL, an image URL from
			// InstagramImageTask.buildUrl and the encoded title (empty when null), and restricts
			// the intent to the Pinterest package.
			String url = "https://www.pinterest.com/pin/create/button/?url=%s&media=%s&description=%s";
			String encodedUrl = String.format(url, URLEncoder.encode(post.getUrl(), "UTF-8"),
					InstagramImageTask.buildUrl(post.getId()),
					URLEncoder.encode(post.getTitle() != null ? post.getTitle() : "", "UTF-8"));
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(encodedUrl));
			intent.setPackage("com.pinterest");
			activity.startActivity(Intent.createChooser(intent, "Share with"));
			AppApplication.trackEvent(source == 0 ? "Post" : "List", "Share Pinterest");
		} catch (UnsupportedEncodingException ignored) {
		}
	}

	private void shareTwitter() {
		URL url = null;
		try {
			// A malformed URL leaves url null, and the tweet is then composed without a link.
			url = new URL(post.getUrl());
		} catch (MalformedURLException ignored) {
		}
		String txt = "";
		if (post.getTitle() != null && !post.getTitle().isEmpty() && !post.getTitle().equals("null")) {
			txt = post.getTitle();
		} else if (post.getDescription() != null && !post.getDescription().isEmpty()) {
			txt = post.getDescription();
		}
		String subj = txt;
		if (!subj.isEmpty()) {
			// Text longer than 80 characters is cut to its first 80 plus "...". A 100-character
			// title therefore becomes 83 characters before the handle is added.
			if (subj.length() > 80) {
				subj = subj.substring(0, 80) + "...";
			}
		} else {
			subj = activity.getString(R.string.share_text, activity.getString(R.string.app_name));
		}
		String twHandler = AppApplication.getInstance().getString(R.string.twitter_handler);
		// The configured handle is always appended after a space, even to the generic share text.
		subj += " " + twHandler;
		TweetComposer.Builder builder = new TweetComposer.Builder(activity);
		builder.text(subj);
		if (url != null) {
			builder.url(url);
		}
		activity.startActivity(builder.createIntent());
		AppApplication.trackEvent(source == 0 ? "Post" : "List", "Share Twitter");
	}

	private void shareWhatsapp() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// The message is the share text, a space and the post URL, sent as plain text to the
		// WhatsApp package through a chooser.
		sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, activity.getString(R.string.app_name)) + " " + post.getUrl());
		sendIntent.setType("text/plain");
		sendIntent.setPackage("com.whatsapp");
		activity.startActivity(Intent.createChooser(sendIntent, "Share with"));
		AppApplication.trackEvent(source == 0 ? "Post" : "List", "Share Whatsapp");
	}

	/**
	 * Inflates the share menu and wires each option. Instagram, Messenger, Pinterest, Twitter and
	 * WhatsApp are greyed out and get no listener when their app is not installed, while Facebook,
	 * email and copy link always respond. Each listener acts only if both the sheet and post are
	 * still set; it then dismisses the sheet and clears the field before sharing.
	 */
	private void buildShareMenu() {
		View parentView = activity.getLayoutInflater().inflate(R.layout.share_menu, null);
		if (!AppInstallChecker.isAppInstalled("com.instagram.android")) {
			TextView tv = parentView.findViewById(R.id.share_instagram_text);
			tv.setTextColor(ContextCompat.getColor(parentView.getContext(), R.color.colorDarkDisabled));
			View iv = parentView.findViewById(R.id.share_instagram_image);
			iv.setAlpha(0.2f);
		} else {
			parentView.findViewById(R.id.share_instagram).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (bottomSheet != null && post != null) {
						bottomSheet.dismiss();
						bottomSheet = null;
						shareInstagram();
					}
				}
			});
		}
		parentView.findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (bottomSheet != null && post != null) {
					bottomSheet.dismiss();
					bottomSheet = null;
					shareFacebook();
				}
			}
		});
		if (!AppInstallChecker.isAppInstalled("com.facebook.orca")) {
			TextView tv = parentView.findViewById(R.id.share_messenger_text);
			tv.setTextColor(ContextCompat.getColor(parentView.getContext(), R.color.colorDarkDisabled));
			View iv = parentView.findViewById(R.id.share_messenger_image);
			iv.setAlpha(0.2f);
		} else {
			parentView.findViewById(R.id.share_messenger).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (bottomSheet != null && post != null) {
						bottomSheet.dismiss();
						bottomSheet = null;
						shareMessenger();
					}
				}
			});
		}
		if (!AppInstallChecker.isAppInstalled("com.pinterest")) {
			TextView tv = parentView.findViewById(R.id.share_pinterest_text);
			tv.setTextColor(ContextCompat.getColor(parentView.getContext(), R.color.colorDarkDisabled));
			View iv = parentView.findViewById(R.id.share_pinterest_image);
			iv.setAlpha(0.2f);
		} else {
			parentView.findViewById(R.id.share_pinterest).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (bottomSheet != null && post != null) {
						bottomSheet.dismiss();
						bottomSheet = null;
						sharePinterest();
					}
				}
			});
		}
		if (!AppInstallChecker.isAppInstalled("com.twitter.android")) {
			TextView tv = parentView.findViewById(R.id.share_twitter_text);
			tv.setTextColor(ContextCompat.getColor(parentView.getContext(), R.color.colorDarkDisabled));
			View iv = parentView.findViewById(R.id.share_twitter_image);
			iv.setAlpha(0.2f);
		} else {
			parentView.findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (bottomSheet != null && post != null) {
						bottomSheet.dismiss();
						bottomSheet = null;
						shareTwitter();
					}
				}
			});
		}
		if (!AppInstallChecker.isAppInstalled("com.whatsapp")) {
			TextView tv = parentView.findViewById(R.id.share_whatsapp_text);
			tv.setTextColor(ContextCompat.getColor(parentView.getContext(), R.color.colorDarkDisabled));
			View iv = parentView.findViewById(R.id.share_whatsapp_image);
			iv.setAlpha(0.2f);
		} else {
			parentView.findViewById(R.id.share_whatsapp).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (bottomSheet != null && post != null) {
						bottomSheet.dismiss();
						bottomSheet = null;
						shareWhatsapp();
					}
				}
			});
		}
		parentView.findViewById(R.id.share_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (bottomSheet != null && post != null) {
					bottomSheet.dismiss();
					bottomSheet = null;
					shareEmail();
				}
			}
		});
		parentView.findViewById(R.id.share_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (bottomSheet != null && post != null) {
					bottomSheet.dismiss();
					bottomSheet = null;
					copyLink();
				}
			}
		});

		BottomSheet.Builder builder = new BottomSheet.Builder(activity);
		builder.setView(parentView);
		// The sheet is stored so that the click handlers can dismiss it.
		bottomSheet = builder.create();
		bottomSheet.show();
	}

	@Override
	public void onLikeError(int postId, String message) {
		if (pendingLikes.get(postId) != null) {
			// Passes state 0 to the waiting holder's button, the same state used for logged-out
			// users in like.
			pendingLikes.get(postId).updateLikeButton(0);
		}
		activity.showErrorText(message);
		// Removing the entry lets the user try the like again.
		pendingLikes.remove(postId);
	}

	/**
	 * Users who are not logged in get state 0 on the button and the login dialog. A like already
	 * in flight for the same id is ignored, so repeated taps send one request. The source
	 * argument, not the field, picks the tracking category.
	 */
	public void like(int postId, PostHolder caller, int source) {
		if (!UserSession.isLoggedIn()) {
			caller.updateLikeButton(0);
			ProgressHelper.showLoginDialog(activity);
			return;
		}
		if (pendingLikes.get(postId) == null) {
			pendingLikes.put(postId, caller);
			new LikePost(LaunchPresenter.this, postId).execute();
			AppApplication.trackEvent(source == 0 ? "Post" : "List", "Like");
		}
	}

	/**
	 * A vote is sent at once when the post has no vote yet (getUserVote() is -1). Repeating the
	 * current vote does nothing, and a different vote is sent only after the user confirms. The
	 * tracking category comes from whether the activity is a FullPostActivity, not from source.
	 */
	public void vote(final Post2 votedPost, final int vote) {
		if (!UserSession.isLoggedIn()) {
			ProgressHelper.showLoginDialog(activity);
			return;
		}
		// A null post, or one whose vote is still in flight, is ignored.
		if (votedPost != null && !votedIds.contains(votedPost.getId())) {
			if (votedPost.getUserVote() == -1) {
				votedIds.add(votedPost.getId());
				new PostVote(LaunchPresenter.this, votedPost.getId(), vote).execute();
				ProgressHelper.showProgressDialog(activity, R.string.generic_sending);
				AppApplication.trackEvent(activity instanceof FullPostActivity ? "Post" : "List","Vote");
			} else if (votedPost.getUserVote() != vote) {
				new AlertDialog.Builder(activity)
						.setMessage(R.string.choice_change_vote)
						.setCancelable(false)
						.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								votedIds.add(votedPost.getId());
								new PostVote(LaunchPresenter.this, votedPost.getId(), vote).execute();
								ProgressHelper.showProgressDialog(activity, R.string.generic_sending);
								AppApplication.trackEvent(activity instanceof FullPostActivity ? "Post" : "List","Vote");
							}
						})
						.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.show();
			}
		}
	}

	/**
	 * The result maps to button state 1 when liked and 2 when not. The like is then recorded on
	 * the activity and any badges and points are shown. Only a new like may trigger the review
	 * prompt.
	 */
	@Override
	public void onLiked(int id, boolean isLiked, ArrayList<Badge> badges, Points points) {
		if (pendingLikes.get(id) != null) {
			pendingLikes.get(id).updateLikeButton(isLiked ? 1 : 2);
		}
		pendingLikes.remove(id);
		activity.recordLike(id, isLiked);
		activity.getMedalDialogController().showMedals(badges, null);
		ProgressHelper.showPointsSnackbar(points, activity);
		if (isLiked) {
			ReviewHelper.maybeShowReview(activity, "likes");
		}
	}

	@Override
	public void onVoted(int postId, int vote, IntegerList votes, ArrayList<Badge> badges, Points points) {
		// Closes the progress dialog opened by vote.
		ProgressHelper.dismissProgressDialog();
		activity.recordVote(postId, vote, votes);
		// Integer.valueOf selects remove(Object), which removes the id rather than the element at
		// index postId.
		votedIds.remove(Integer.valueOf(postId));
		activity.getMedalDialogController().showMedals(badges, null);
		ProgressHelper.showPointsSnackbar(points, activity);
	}

	/**
	 * Downloads the post's image in the background under a progress dialog. On success it sends
	 * the returned URI as an image stream to the Instagram package. The dialog is dismissed on
	 * both outcomes, and post is left set.
	 */
	private void shareInstagram() {
		ProgressHelper.showProgressDialog(activity, R.string.generic_loading);
		new InstagramImageTask(new InstagramImageTask.DownloadListener() {
			@Override
			public void onSuccess(Uri uri) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/*");
				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.setPackage("com.instagram.android");
				activity.startActivity(Intent.createChooser(share, "Share with"));
				AppApplication.trackEvent(source == 0 ? "Post" : "List", "Share Instagram");
				ProgressHelper.dismissProgressDialog();
			}

			@Override
			public void onFailure() {
				ProgressHelper.dismissProgressDialog();
			}
		}, post.getId()).execute();
	}

	@Override
	public void onVoteFailed(int postId, String message) {
		activity.showErrorText(message);
		// Freeing the id lets the user vote on this post again.
		votedIds.remove(Integer.valueOf(postId));
	}

	@Override
	public void onNotFound(int postId) {
		// A missing post is handled as a failed vote with the deleted-post message.
		onVoteFailed(postId, activity.getString(R.string.error_post_deleted));
	}

	/**
	 * A null post is ignored; otherwise post and source are kept for the option the user picks
	 * from the menu.
	 */
	public void showShareMenu(Post2 post, int source) {
		if (post != null) {
			this.post = post;
			this.source = source;
			buildShareMenu();
		}
	}

	/**
	 * Shares directly, with option 0 for Facebook, 1 Twitter, 2 WhatsApp, 3 email, 4 copy link, 5
	 * Instagram, 6 Pinterest and 7 Messenger. No installed-app check is made here. Any other value
	 * only stores post and source.
	 */
	public void performShare(Post2 post, int option, int source) {
		if (post != null) {
			this.post = post;
			this.source = source;
			switch (option) {
				case 0:
					shareFacebook();
					break;
				case 1:
					shareTwitter();
					break;
				case 2:
					shareWhatsapp();
					break;
				case 3:
					shareEmail();
					break;
				case 4:
					copyLink();
					break;
				case 5:
					shareInstagram();
					break;
				case 6:
					sharePinterest();
					break;
				case 7:
					shareMessenger();
					break;
			}
		}
	}

	@Override
	public void onShared(ArrayList<Badge> badges, Points points) {
		// Handles the server's reply to a reported share: any new badges and points are shown, and
		// the review prompt may follow.
		activity.getMedalDialogController().showMedals(badges, null);
		ProgressHelper.showPointsSnackbar(points, activity);
		ReviewHelper.maybeShowReview(activity, "share");
	}

	/**
	 * Reports the share for a logged-in user when post is still set, which is the case after the
	 * Twitter, WhatsApp, Pinterest and Instagram paths, and then clears it. After Facebook,
	 * Messenger, email or copy link the field is already null, so nothing is reported here.
	 */
	public void finishShare() {
		if (post != null) {
			if (UserSession.isLoggedIn()) {
				new FetchSharedPosts(this, post.getId()).execute();
			}
		}
		post = null;
	}

	/**
	 * Hands the host's activity results to the Facebook share callbacks.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Allows one request per post id at a time; the view waits in videoViews until onRelatedLoaded
	 * delivers the post.
	 */
	public void requestRelatedVideo(int id, CustomVideoView video) {
		if (videoViews.get(id) == null) {
			videoViews.append(id, video);
			new FetchVideoRelated(LaunchPresenter.this, id).execute();
		}
	}

	@Override
	public void onRelatedLoaded(int id, Post2 post) {
		// Results for ids that are no longer waiting are dropped.
		if (videoViews.get(id) != null) {
			videoViews.get(id).setRelatedVideo(post);
			videoViews.remove(id);
		}
	}

	public interface PostActionsCallback {
		void onCommentUpdated(int postId, int vote, IntegerList votes);

		void onLikeChanged(int postId, boolean liked);
	}

}
