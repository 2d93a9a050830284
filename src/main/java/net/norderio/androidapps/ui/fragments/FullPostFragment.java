/*
 * Shows one post with its comments, a reply box, a horizontal strip of mention suggestions, a
 * sliding likers list and a sliding zoomed-image overlay. onCreateView sets up the lists and
 * onActivityCreated builds the presenters, but the comments adapter exists only once onPostLoaded
 * has run. After that, public methods such as onCommentsLoaded, showSuggestions and showLikers
 * take incoming results and update the views. Fields keep the shared state: the comment being
 * replied to, the comment waiting for a report reason, and which overlays are open.
 * handleBackPress reads the overlay flags to decide what a back press closes.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.melvero.recetasdecocina.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.adapters.CommentsAdapter;
import net.norderio.androidapps.adapters.PostDetailAdapter;
import net.norderio.androidapps.adapters.UsersContactsAdapter;
import net.norderio.androidapps.dialogs.DialogHelper;
import net.norderio.androidapps.dialogs.SavedPostsDialogFragment;
import net.norderio.androidapps.presenter.FollowPresenter;
import net.norderio.androidapps.presenter.ImagePresenter;
import net.norderio.androidapps.presenter.LaunchPresenter;
import net.norderio.androidapps.presenter.PostPresenter;
import net.norderio.androidapps.viewholders.CommentViewHolder;
import net.norderio.androidapps.viewholders.PostHolder;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Comment;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.definition.IntegerList;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.activities.ActionResultActivity;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.EditPostActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.SearchActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.custom_views.CustomVideoView;
import net.norderio.androidapps.ui.custom_views.ItemDividerDecoration;
import net.norderio.androidapps.util.FragmentHolder;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;

/**
 * Fragment that implements the post, comment, image, contact, follow and dialog listener
 * interfaces, so the adapters, presenters and dialogs can all report back to this one object.
 */
public class FullPostFragment extends BaseFragment implements PostHolder.PostActions, LaunchPresenter.PostActionsCallback,
		SwipeRefreshLayout.OnRefreshListener, CommentsAdapter.OnCommentClickListener, ImagePresenter.ImageCallback,
		UsersContactsAdapter.ContactActionListener, FollowPresenter.FollowStateListener, DialogHelper.DialogResultListener {
	/**
	 * Main vertical list holding the post and its comment rows; its adapter is set in
	 * onPostLoaded, not in onCreateView.
	 */
	private RecyclerView commentsList;
	private RecyclerView likesList;
	/**
	 * Horizontal strip of nick suggestions shown while the last typed word starts with "@".
	 */
	private RecyclerView suggestionsList;
	/**
	 * Null until onPostLoaded runs, so the methods that use it without a null check need the post
	 * to be loaded first.
	 */
	private PostDetailAdapter commentsAdapter;

	private SwipeRefreshLayout refreshLayout;
	private EditText answerEditText;

	/**
	 * All four presenters are created in onActivityCreated, so nothing may use them before then.
	 */
	private LaunchPresenter postActions;
	private PostPresenter postPresenter;
	private ImagePresenter answerImagePresenter;
	private FollowPresenter userRatingPresenter;
	/**
	 * Null until onCreateOptionsMenu runs; updateMenuVisibility does nothing while it is null.
	 */
	private Menu optionsMenu;
	/**
	 * Id of the comment whose report dialog is open; set in confirmCommentAction and read in
	 * onSpinnerItemSelected.
	 */
	private int pendingCommentId;
	/**
	 * True while the zoomed image overlay is shown; handleBackPress closes it first.
	 */
	private boolean zoomShown = false;
	/**
	 * Id of the top-level comment the next reply goes under; -1 publishes a top-level comment.
	 */
	private int replyToId = -1;
	/**
	 * True while the likers list is slid in over the post.
	 */
	private boolean likesShown = false;

	/**
	 * Runs after onCreateView, so rootView already exists when ImagePresenter is handed it and the
	 * answer layout id.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The post id comes from the host activity's intent and falls back to -1 when the extra is
		// missing.
		postPresenter = new PostPresenter(this, getActivity().getIntent().getIntExtra("postId", -1));
		postActions = new LaunchPresenter((ActionResultActivity) getActivity());
		userRatingPresenter = new FollowPresenter((ActionResultActivity) getActivity());
		answerImagePresenter = new ImagePresenter(this, (BaseActivity) getActivity(), (ViewGroup) rootView, R.id.answer_layout);
		// Restores the comment under report so a reason chosen after recreation still reaches
		// flagComment.
		if (savedInstanceState != null)
			pendingCommentId = savedInstanceState.getInt("pendingCommentId");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The reported comment waits for the reason dialog, which is recreated with the screen.
		outState.putInt("pendingCommentId", pendingCommentId);
	}

	/**
	 * Pull-to-refresh reloads the whole post through the presenter.
	 */
	@Override
	public void onRefresh() {
		postPresenter.loadData();
	}

	/**
	 * Inflates the layout and wires the three lists; presenters do not exist yet, so listeners
	 * here only call them later, on user events.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_full_post, container, false);
		setHasOptionsMenu(true);

		commentsList = rootView.findViewById(R.id.comments_content);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext(),
				LinearLayoutManager.VERTICAL, false);
		commentsList.setLayoutManager(layoutManager);
		refreshLayout = rootView.findViewById(R.id.refreshable_layout);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
		// Forwards downward scrolls so the presenter can decide when to load more comments.
		commentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				// dy > 0 means scrolling down; upward scrolls are not forwarded.
				if (dy > 0)
					postPresenter.onScrolled(layoutManager.findFirstVisibleItemPosition(), layoutManager.getChildCount(), layoutManager.getItemCount());
				// Pull-to-refresh is enabled only while the first row is fully visible, so a
				// downward pull mid-list scrolls instead of reloading.
				refreshLayout.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
			}
		});

		suggestionsList = rootView.findViewById(R.id.comment_suggestions);
		suggestionsList.setLayoutManager(new LinearLayoutManager(rootView.getContext(),
				LinearLayoutManager.HORIZONTAL, false));
		// Suggestion taps come back to onCommentClick(String) through this listener.
		suggestionsList.setAdapter(new CommentsAdapter());
		((CommentsAdapter) suggestionsList.getAdapter()).setOnCommentClickListener(this);

		likesList = rootView.findViewById(R.id.likes_list);
		likesList.addItemDecoration(new ItemDividerDecoration(rootView.getContext()));
		likesList.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
		// An adapter is set only when none exists yet, so an adapter already holding likers is not
		// replaced.
		if (likesList.getAdapter() == null)
			likesList.setAdapter(new UsersContactsAdapter(this, 5));

		answerEditText = rootView.findViewById(R.id.answer_edittext);

		return rootView;
	}

	public void setToolbarEnabled(boolean enabled) {
		// The post menu lives in the host's toolbar.
		setHasOptionsMenu(enabled);
	}

	/**
	 * Hides the comments list while a refresh is running and shows it again when it ends.
	 */
	public void setPostRefreshing(boolean refreshing) {
		refreshLayout.setRefreshing(refreshing);
		if (refreshing)
			commentsList.setVisibility(View.GONE);
		else commentsList.setVisibility(View.VISIBLE);
	}

	/**
	 * Requires commentsAdapter, so only valid after onPostLoaded.
	 */
	public void addComment(Comment comment) {
		commentsAdapter.updateComment(comment);
		commentsAdapter.notifyDataSetChanged();
	}

	public void setCommentsLoading(boolean loading) {
		commentsAdapter.setLoading(loading);
	}

	public void setComments(ArrayList<Comment> comments) {
		commentsAdapter.addComments(comments);
	}

	/**
	 * Replaces the adapter's comments and can scroll to them; the scroll is posted so it runs
	 * after the list has taken the new data.
	 */
	public void onCommentsLoaded(final ArrayList<Comment> comments, boolean scroll, final int parentPosition) {
		commentsList.setVisibility(View.VISIBLE);
		if (refreshLayout.isRefreshing())
			refreshLayout.setRefreshing(false);
		commentsAdapter.setComments(comments);
		if (scroll) {
			// parentPosition == -1 means no parent comment to scroll past.
			commentsList.post(new Runnable() {
				@Override
				public void run() {
					// scroll past the answers of the given comment, or near the top when no comment is given
					if (parentPosition != -1) {
						Comment parent = postPresenter.getComments().get(parentPosition);
						if (parent != null && parent.getAnswers() != null) {
							int answers = parent.getAnswers().size();
							// Skips the parent row and all its answers. For example, if
							// findPositionById gives 10 and the parent has 2 answers, rows 11
							// and 12 are the answers and the target is 13.
							commentsList.scrollToPosition(commentsAdapter.findPositionById(parentPosition) + answers + 1);
						}
					} else if (comments.size() >= 3) {
						// With three or more comments it scrolls to row 3; with one or two it
						// scrolls to row 2; with none it does not scroll.
						commentsList.smoothScrollToPosition(3);
					} else if (comments.size() > 0) {
						commentsList.smoothScrollToPosition(2);
					}
				}
			});
		}
	}

	/**
	 * Builds the reply box for the login state, creates the comments adapter from the post, and
	 * handles the goToComments extra.
	 */
	public void onPostLoaded(Post2 post) {
		((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.post_published_by,
				new Object[]{postPresenter.getPost().getUser().getNick()}));
		// Applies menu visibility now that the post exists; if the menu is not created yet,
		// onCreateOptionsMenu applies it later.
		updateMenuVisibility(false);

		rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);

		// When logged out, every part of the reply box opens the login dialog instead of working.
		if (!UserSession.isLoggedIn()) {
			View.OnClickListener loginClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProgressHelper.showLoginDialog((BaseActivity) getActivity());
				}
			};
			// Turning off touch focus keeps the keyboard from opening, so a tap reaches the click
			// listener.
			answerEditText.setFocusableInTouchMode(false);
			answerEditText.setOnClickListener(loginClick);
			rootView.findViewById(R.id.send_button).setOnClickListener(loginClick);
			rootView.findViewById(R.id.answer_layout).setOnClickListener(loginClick);
			rootView.findViewById(R.id.photo_comments).setOnClickListener(loginClick);
		} else {
			// Clears the login click listener that a logged-out pass may have set on this layout.
			rootView.findViewById(R.id.answer_layout).setOnClickListener(null);
			answerEditText.setFocusableInTouchMode(true);
			answerEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Colours each mention and hashtag in the reply text after every edit.
					int blueColor = ContextCompat.getColor(rootView.getContext(), R.color.clickableText);
					// Mentions match "@" followed by ASCII letters, digits, "-" or "_"; for "hi
					// @ana_b!" the span covers "@ana_b".
					Pattern mentionPattern = Pattern.compile("@([A-Za-z0-9-_]+)");
					Matcher mentionMatcher = mentionPattern.matcher(s.toString());
					// Hashtags use \p{L}, so letters with accents also match, unlike in mentions.
					Pattern hashtagPattern = Pattern.compile("#([\\p{L}0-9-_]+)");
					Matcher hashtagMatcher = hashtagPattern.matcher(s.toString());
					// SPAN_INCLUSIVE_EXCLUSIVE makes text typed at the start of a match take the
					// colour, but not text typed right after its end.
					while (mentionMatcher.find())
						s.setSpan(new ForegroundColorSpan(blueColor),
								mentionMatcher.start(), mentionMatcher.end(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					while (hashtagMatcher.find())
						s.setSpan( new ForegroundColorSpan(blueColor),
								hashtagMatcher.start(), hashtagMatcher.end(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			});
			// The send button hides the keyboard, then publishes the text under replyToId.
			final View sendButton = rootView.findViewById(R.id.send_button);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(v.getWindowToken(), 0);
					postPresenter.publishComment(answerEditText.getText().toString(), replyToId);
				}
			});
			answerEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The keyboard's send action reuses the button's click path, so both publish
					// the same way.
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						sendButton.performClick();
						return true;
					}
					return false;
				}
			});
			// Second watcher that drives mention suggestions from the last word being typed.
			answerEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().endsWith(" "))//si se acaborar una palabra con espacio, entonces no se ponen sugerencias
						return;
					// Example: "hello @jo" splits into ["hello", "@jo"], so submitText gets "jo";
					// a lone "@" is too short and hides the strip.
					String[] words = s.toString().split(" ");
					if (words.length > 0 && words[words.length - 1].startsWith("@") && words[words.length - 1].length() > 1)//si empieza con mencion, buscamos esa mencion
						postPresenter.submitText(words[words.length - 1].substring(1));
					else suggestionsList.setVisibility(View.GONE);
				}
			});
			rootView.findViewById(R.id.photo_comments).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no attachment yet, the image flow starts at once; otherwise the user
					// first confirms replacing or deleting the current one.
					if (postPresenter.getAttachmentCount() == 0) {
						answerImagePresenter.onRefresh();
					} else {
						new AlertDialog.Builder(getActivity())
								.setMessage(getString(R.string.comment_overwrite_photo_confirm))
								.setCancelable(false)
								.setPositiveButton(R.string.publish_new_photo, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Replacing deletes the temp files and resets the button
										// before starting the image flow again.
										postPresenter.deleteTempFiles();
										resetPhotoButton();
										answerImagePresenter.onRefresh();
									}
								})
								.setNegativeButton(R.string.generic_delete, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The delete choice removes the attachment without picking
										// a new one.
										postPresenter.deleteTempFiles();
										resetPhotoButton();
									}
								})
								.show();
					}
				}
			});
			rootView.findViewById(R.id.answer_to_cancel_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling a reply asks first, because confirming also clears the typed
					// text.
					new AlertDialog.Builder(getContext())
							.setMessage(R.string.comment_cancel_confirm)
							.setCancelable(false)
							.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									rootView.findViewById(R.id.answer_to_layout).setVisibility(View.GONE);
									answerEditText.setText("");
									// Resets the target so the next publish is a top-level
									// comment.
									replyToId = -1;
								}
							})
							.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
				}
			});
			// The separator view is shown only below API level 21.
			if (Build.VERSION.SDK_INT < 21)
				rootView.findViewById(R.id.answer_separator).setVisibility(View.VISIBLE);
		}

		// The adapter is built here from the loaded post, which is why earlier code must not touch
		// commentsAdapter.
		commentsAdapter = new PostDetailAdapter(post, this);
		commentsList.setAdapter(commentsAdapter);
		// When opened with goToComments, scrolls past the header rows to the first comment and
		// opens the keyboard.
		if (getActivity().getIntent().getBooleanExtra("goToComments", false)) {
			commentsList.scrollToPosition(commentsAdapter.getHeaderCount());
			showKeyboardForAnswer();
		}
	}

	/**
	 * Like onPause and onStop, pauses video only when the adapter exists.
	 */
	@Override
	public void onDestroy() {
		if (commentsAdapter != null)
			commentsAdapter.pauseVideo();
		super.onDestroy();
	}

	/**
	 * Redraws the rows on return and lets the share presenter finish any share in progress.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (commentsAdapter != null)
			commentsAdapter.notifyDataSetChanged();
		postActions.finishShare();
	}

	@Override
	public void onStop() {
		if (commentsAdapter != null)
			commentsAdapter.pauseVideo();
		// Cancels the presenter's running task when the screen stops.
		postPresenter.cancelTask();
		super.onStop();
	}

	@Override
	public void onPause() {
		if (commentsAdapter != null)
			commentsAdapter.pauseVideo();
		super.onPause();
	}

	/**
	 * The tag passed here is how onSpinnerItemSelected tells a post report from a comment report.
	 */
	private void showReportPostDialog() {
		DialogHelper.show("report_post_spinner", getFragmentManager(), 0, R.string.report_post_confirm,
				R.string.generic_ok, R.array.report_causes, 0, this);
	}

	private void showReportCommentDialog() {
		DialogHelper.show("report_comment_spinner", getFragmentManager(), 0, R.string.comment_report_confirm2,
				R.string.generic_ok, R.array.report_causes, 0, this);
	}

	/**
	 * Both branches show a progress dialog, which onReportPostSuccess or onReportCommentSuccess
	 * dismisses.
	 */
	@Override
	public boolean onSpinnerItemSelected(String tag, int which) {
		if ("report_post_spinner".equals(tag)) {
			ProgressHelper.showProgressDialog(getActivity(), R.string.report_progress);
			// Shifts the chosen index by one, so the first cause in the list is sent as 1.
			postPresenter.reportPost(which + 1);
		}
		if ("report_comment_spinner".equals(tag)) {
			ProgressHelper.showProgressDialog(getActivity(), R.string.report_progress);
			postPresenter.flagComment(pendingCommentId, which + 1);
		}
		// Returns true for every tag, including ones neither branch handles.
		return true;
	}

	/**
	 * Opens another post in a new FullPostActivity; only the tracked event name differs from
	 * openRelatedPost.
	 */
	@Override
	public void onCommentClick(int postId) {
		AppApplication.trackEvent("Post", "Go to related video");
		Intent intent = new Intent(getActivity(), FullPostActivity.class);
		intent.putExtra("postId", postId);
		startActivity(intent);
	}

	public void openRelatedPost(int postId) {
		AppApplication.trackEvent("Post", "Go to related");
		Intent intent = new Intent(getActivity(), FullPostActivity.class);
		intent.putExtra("postId", postId);
		startActivity(intent);
	}

	/**
	 * The id argument is not read; it always reloads the current post behind a loading dialog.
	 */
	public void startLoading(int id) {
		ProgressHelper.showProgressDialog(getActivity(), R.string.generic_loading);
		postPresenter.loadData();
	}

	/**
	 * The same dialog either deletes the comment or starts a report, depending on
	 * canDeleteComment.
	 */
	public void confirmCommentAction(final int commentId) {
		AlertDialog.Builder delete = new AlertDialog.Builder(getActivity());
		delete.setCancelable(false);
		// An empty handler is enough, since AlertDialog buttons dismiss the dialog themselves.
		delete.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		if (postPresenter.canDeleteComment(commentId)) {
			delete.setMessage(R.string.comment_delete_confirm);
			delete.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ProgressHelper.showProgressDialog(getActivity(), R.string.generic_deleting);
					postPresenter.deleteComment(commentId);
				}
			});
		} else {
			delete.setMessage(R.string.comment_report_confirm1);
			delete.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores the id before the reason dialog opens, because that dialog's result
					// carries only the tag and index.
					pendingCommentId = commentId;
					showReportCommentDialog();
				}
			});
		}
		delete.show();
	}

	/**
	 * hide=true hides the four items while an overlay is shown; hide=false sets them from the
	 * post's permissions.
	 */
	private void updateMenuVisibility(boolean hide) {
		if (optionsMenu == null)
			return;
		if (hide) {
			optionsMenu.getItem(0).setVisible(false);
			optionsMenu.getItem(1).setVisible(false);
			optionsMenu.getItem(3).setVisible(false);
			optionsMenu.getItem(2).setVisible(false);
		} else {
			// Before a post is loaded, nothing changes and the items keep their menu-file
			// visibility.
			if (postPresenter != null && postPresenter.getPost() != null) {
				optionsMenu.getItem(0).setVisible(true);
				optionsMenu.getItem(1).setVisible(postPresenter.getPost().isCanEdit());
				optionsMenu.getItem(3).setVisible(postPresenter.getPost().isCanDelete());
				optionsMenu.getItem(2).setVisible(!postPresenter.getPost().isMine());
			}
		}
	}

	/**
	 * The postId argument is ignored; the presenter's current post is shared.
	 */
	@Override
	public void onShareClick(int postId) {
		postActions.showShareMenu(postPresenter.getPost(), 0);
	}

	/**
	 * Dismisses the report progress, confirms with a white-text snackbar, then shows any badges
	 * and points earned.
	 */
	public void onReportPostSuccess(ArrayList<Badge> badges, Points points) {
		ProgressHelper.dismissProgressDialog();

		Snackbar snackbar = Snackbar.make(rootView, R.string.report_post_complete,
				Snackbar.LENGTH_LONG);
		((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.white));
		snackbar.show();

		// Badges and points are shown only while the fragment is still attached.
		if (getActivity() != null) {
			((BaseActivity) getActivity()).getMedalDialogController().showMedals(badges, null);
			ProgressHelper.showPointsSnackbar(points, (BaseActivity) getActivity());
		}
	}

	/**
	 * Same white-text snackbar as the report confirmations, but with any message.
	 */
	public void showSnackbar(String message) {
		Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
		((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.white));
		snackbar.show();
	}

	/**
	 * Uses the loaded post's id, not the postId argument.
	 */
	@Override
	public void onLikeClick(int postId, PostHolder post) {
		postActions.like(postPresenter.getPost().getId(), post, 0);
	}

	/**
	 * Applies a like change only if it concerns the loaded post; events for other posts are
	 * ignored.
	 */
	@Override
	public void onLikeChanged(int postId, boolean liked) {
		if (postPresenter.getPost() == null || postPresenter.getPost().getId() != postId)
			return;
		// toggleLike returns the new count, which is written onto the adapter's post before
		// redrawing.
		int postLikes = postPresenter.toggleLike(liked);
		Post2 post = commentsAdapter.getPost();
		post.setLikes(postLikes);
		post.setLiking(liked);
		commentsAdapter.notifyDataSetChanged();
	}

	@Override
	public void openUrl(String url) {
		getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public void onSaveClick(int postId) {
		SavedPostsDialogFragment.showSavedPosts((BaseActivity) getActivity(), postPresenter.getPost().getId());
		AppApplication.trackEvent("Post", "Save");
	}

	public void onReportCommentSuccess(ArrayList<Badge> badges, Points points) {
		ProgressHelper.dismissProgressDialog();

		Snackbar snackbar = Snackbar.make(rootView, R.string.comment_report_complete,
				Snackbar.LENGTH_LONG);
		((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.white));
		snackbar.show();

		((BaseActivity) getActivity()).getMedalDialogController().showMedals(badges, null);
		ProgressHelper.showPointsSnackbar(points, (BaseActivity) getActivity());
	}

	/**
	 * The current user goes to MainActivity with a tab extra; any other nick opens that user's
	 * profile.
	 */
	@Override
	public void onUserIdAction(String nick) {
		// Returns early when detached, because both branches need the activity.
		if (getActivity() == null)
			return;
		if (UserSession.isCurrentUser(nick)) {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.putExtra("tab", 4);
			getActivity().startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), UserActivity.class);
			intent.putExtra("nick", nick);
			getActivity().startActivityForResult(intent, 7669);
			AppApplication.trackEvent("Post", "Main", "Go to user");
		}
	}

	/**
	 * Taps on the media turn into a vote on the post for the given repost id.
	 */
	@Override
	public void onMediaTap(int position, int repostId) {
		postActions.vote(postPresenter.getPost(), repostId);
	}

	@Override
	public void openSearch(String query) {
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		intent.putExtra("query", query);
		getActivity().startActivityForResult(intent, 7669);
	}

	/**
	 * Ignores updates for other posts; otherwise it stores the user's vote and the vote list and
	 * hands the post back to the adapter.
	 */
	@Override
	public void onCommentUpdated(int id, int userVote, IntegerList votes) {
		Post2 post = postPresenter.getPost();
		if (post == null || post.getId() != id)
			return;
		post.setUserVote(userVote);
		post.setVotes(votes);
		commentsAdapter.setPost(postPresenter.getPost());
	}

	@Override
	public void onVideoEvent(int postId, int position) {
		postActions.performShare(postPresenter.getPost(), position, 0);
	}

	@Override
	public void onVideoReady(int postId, CustomVideoView view) {
		postActions.requestRelatedVideo(postPresenter.getPost().getId(), view);
	}

	/**
	 * Follow requests from the post header and from a likers row (with its row position) both go
	 * through the follow presenter.
	 */
	@Override
	public void onFollowClick(User user) {
		userRatingPresenter.requestFollow(user, 9);
	}

	@Override
	public void onUserAction(User user, int position) {
		userRatingPresenter.requestFollow(user, position);
	}

	/**
	 * Updates the follow flag on the first matching liker, then on the post author, then redraws
	 * the comments.
	 */
	@Override
	public void onFollowChanged(String nick, boolean follow, int position) {
		//refrescar followings del post y del comentario
		for (User user : ((UsersContactsAdapter) likesList.getAdapter()).getUsers()) {
			if (user.getNick().equals(nick)) {
				user.setFollowing(follow);
				likesList.getAdapter().notifyDataSetChanged();
				break;
			}
		}
		if (postPresenter.getPost().getUser().getNick().equals(nick))
			postPresenter.getPost().getUser().setFollowing(follow);
		commentsAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces the last word of the reply with the chosen nick and adds a space after each word,
	 * so the text ends in a space.
	 */
	@Override
	public void onCommentClick(String nick) {
		// An empty nick is ignored.
		if (!nick.isEmpty()) {
			suggestionsList.setVisibility(View.GONE);
			String[] split = answerEditText.getText().toString().split(" ");
			// Example: "hi @jo" with nick "joan" becomes "hi joan "; the trailing space makes the
			// suggestion watcher stop at once.
			split[split.length - 1] = nick;
			StringBuilder builder = new StringBuilder();
			for (String s : split)
				builder.append(s).append(" ");
			answerEditText.setText(builder.toString());
			// The cursor move is posted so it runs after setText has applied the new text.
			answerEditText.post(new Runnable() {
				@Override
				public void run() {
					answerEditText.setSelection(answerEditText.getText().length());
				}
			});
		}
	}

	/**
	 * Stores the picked image as the comment attachment and shows it center-cropped on the photo
	 * button.
	 */
	@Override
	public void onImageReady(Uri uri, boolean isFile) {
		postPresenter.setAttachment(uri);
		ImageView view = rootView.findViewById(R.id.photo_comments);
		RequestBuilder<Drawable> request = Glide.with(this).load(uri);
		request.apply(new RequestOptions().centerCrop());
		request.into(view);
	}

	/**
	 * Results can arrive after the user has moved on, so the strip is shown only if the last word
	 * still starts with "@".
	 */
	public void showSuggestions(String query, ArrayList<String> filtered) {
		//si hay textos antiguos que ya son suggestions, pero ya terminaron de escribir una palabra
		String textWhole = answerEditText.getText().toString();
		String[] textCut = textWhole.split(" ");
		// Hides on trailing whitespace, on a last word without "@", or on no matches; empty text
		// splits to [""] and also hides.
		if ((!textWhole.isEmpty() && textWhole.substring(textWhole.length() - 1).trim().isEmpty()) || !textCut[textCut.length - 1].startsWith("@") || filtered.size() == 0) {
			suggestionsList.setVisibility(View.GONE);
			return;
		}
		CommentsAdapter adapter = (CommentsAdapter) suggestionsList.getAdapter();
		adapter.setComments(filtered);
		adapter.notifyDataSetChanged();
		suggestionsList.setVisibility(View.VISIBLE);
		// The adapter is filtered with the query plus its "@" prefix.
		adapter.getFilter().filter("@" + query);
	}

	/**
	 * Forwards a comment like, with its row holder, to the presenter.
	 */
	public void handleCommentAction(int commentId, CommentViewHolder holder) {
		postPresenter.likeComment(commentId, holder);
	}

	public void openLikers(int commentId) {
		// showLikers dismisses this dialog when the comment's likers arrive.
		ProgressHelper.showProgressDialog(getActivity(), R.string.generic_loading);
		postPresenter.loadReplies(commentId);
	}

	/**
	 * Only the request code and results are passed on; the permission names are dropped.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		answerImagePresenter.onRequestPermissionsResult(requestCode, grantResults);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 543 is the request code used when opening EditPostActivity
		if (requestCode == 543) {
			// Edit results reload the post and stop here. If the presenter is missing, the result
			// falls through to answerImagePresenter.
			if (postPresenter != null) {
				postPresenter.loadData();
				return;
			}
		}
		if (answerImagePresenter != null)
			answerImagePresenter.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Logged-out users get the login dialog; otherwise the reply banner shows the comment's author
	 * and the keyboard opens.
	 */
	public void replyToComment(Comment comment) {
		if (UserSession.isLoggedIn()) {
			rootView.findViewById(R.id.answer_to_layout).setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.answer_to_user)).setText(comment.getUser().getNick());
			// Replying to an answer targets its parent, so replyToId always holds the id of a
			// comment that is not an answer.
			if (!comment.isAnswer())
				replyToId = comment.getId();
			else replyToId = comment.getParentId();
			showKeyboardForAnswer();
		} else ProgressHelper.showLoginDialog((BaseActivity) getActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share_link_action:
				if (getActivity() != null && postPresenter != null && postPresenter.getPost() != null) {
					((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
							ClipData.newPlainText(postPresenter.getPost().getTitle(), postPresenter.getPost().getUrl()));
					AppApplication.trackEvent("Post", "Copy to clipboard");
				}
				// Breaks instead of returning, so the event still reaches super.onOptionsItemSelected; the other
				// handled items return true.
				break;
			case R.id.report_post_action:
				if (!UserSession.isLoggedIn()) {
					ProgressHelper.showLoginDialog((BaseActivity) getActivity());
				} else {
					showReportPostDialog();
				}
				return true;
			case R.id.edit_post_action:
				// Sends the post id, title and description to the editor; its result is handled
				// under request code 543.
				Intent editPost = new Intent(getActivity(), EditPostActivity.class);
				editPost.putExtra("id", postPresenter.getPost().getId());
				editPost.putExtra("title", postPresenter.getPost().getTitle());
				editPost.putExtra("description", postPresenter.getPost().getDescription());
				getActivity().startActivityForResult(editPost, 543);
				return true;
			case R.id.delete_post_action:
				// Deletion goes through the presenter's confirmation instead of deleting here.
				postPresenter.confirmDeletePost();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inflates the post menu and keeps a reference so updateMenuVisibility can change it later.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.post_menu, menu);
		// Must be stored before updateMenuVisibility, which returns early while optionsMenu is
		// null.
		optionsMenu = menu;
		updateMenuVisibility(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Puts the add-photo icon back after an attachment is dropped.
	 */
	public void resetPhotoButton() {
		ImageView photo = rootView.findViewById(R.id.photo_comments);
		photo.setImageResource(R.drawable.icon_add_photo);
	}

	/**
	 * Resets the reply box after a publish: text, focus, reply banner and target.
	 */
	public void clearAnswerField() {
		answerEditText.setText("");
		answerEditText.clearFocus();
		rootView.findViewById(R.id.answer_to_layout).setVisibility(View.GONE);
		replyToId = -1;
	}

	/**
	 * Focuses the reply field first, since showSoftInput acts on the focused view.
	 */
	public void showKeyboardForAnswer() {
		answerEditText.requestFocus();
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(answerEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Opens MainActivity on a category and finishes this screen; it does nothing when detached.
	 */
	public void openMainCategory(int categoria) {
		if (getActivity() != null) {
			Intent i = new Intent(getActivity(), MainActivity.class);
			i.putExtra("category", categoria);
			getActivity().startActivity(i);
			getActivity().finish();
		}
	}

	public void refreshComments() {
		commentsAdapter.refresh();
	}

	/**
	 * Opens the post returned by getOriginalPost in a new FullPostActivity.
	 */
	public void openBestRelatedPost() {
		AppApplication.trackEvent("Post", "Go to best related");
		Intent intent = new Intent(getActivity(), FullPostActivity.class);
		intent.putExtra("postId", postPresenter.getPost().getOriginalPost().getId());
		startActivity(intent);
	}

	/**
	 * Returns true when the back press was used here and false to let the host handle it.
	 */
	public boolean handleBackPress() {
		// The zoomed image closes first; if the likers list is also open, the next back press
		// closes it.
		if (zoomShown) {
			hideZoomedImage();
			return true;
		}
		if (likesShown) {
			showLikers(false, null);
			return true;
		}
		// A draft with text or an attachment needs confirmation; leaving deletes temp files and
		// finishes the activity.
		if (answerEditText.getText().length() > 0 || postPresenter.getAttachmentCount() > 0) {
			new AlertDialog.Builder(getContext())
					.setMessage(R.string.comment_exit_confirm)
					.setCancelable(false)
					.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							postPresenter.deleteTempFiles();
							getActivity().finish();
						}
					})
					.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			return true;
		}
		// Nothing to close and no draft, so the host handles back normally.
		return false;
	}

	/**
	 * Asks the presenter to download the post.
	 */
	public void reloadPost() {
		postPresenter.requestDownload();
	}

	/**
	 * Records the result on the host activity before finishing it.
	 */
	public void closeHostAndFinish() {
		((ActionResultActivity) getActivity()).recordDelete(false);
		getActivity().finish();
	}

	/**
	 * Wraps this fragment so image loading can be tied to it.
	 */
	@Override
	public FragmentHolder getImageHolder() {
		return new FragmentHolder(this);
	}

	public void showDownloadStarted() {
		Toast.makeText(getContext(), getString(R.string.download_begin), Toast.LENGTH_LONG).show();
	}

	/**
	 * Slides the likers list in or out and swaps the toolbar title and menu to match.
	 */
	public void showLikers(boolean show, ArrayList<User> users) {
		// The progress dialog from openLikers is dismissed before the detached check, so it closes
		// even if the screen is gone.
		ProgressHelper.dismissProgressDialog();
		if (getActivity() == null)
			return;
		// A null users list falls back to the post's own likers.
		if (show) {
			((UsersContactsAdapter) likesList.getAdapter()).setUsers(users == null ? postPresenter.getPost().getLikers() : users);
			likesList.setVisibility(View.VISIBLE);
			// Slides in from a full screen width to the right over 500 ms.
			TranslateAnimation anim = new TranslateAnimation(getResources().getDisplayMetrics().widthPixels, 0, 0, 0);
			anim.setDuration(500);
			likesList.startAnimation(anim);
			((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.post_likers));
			updateMenuVisibility(true);
		} else {
			// Slides out by its own width; the list is made GONE only when the animation ends, so
			// it stays visible while it moves.
			TranslateAnimation animation = new TranslateAnimation(0, likesList.getWidth(), 0, 0);
			animation.setDuration(500);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					likesList.setVisibility(View.GONE);
				}
			});
			likesList.startAnimation(animation);
			((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.post_published_by,
					new Object[]{postPresenter.getPost().getUser().getNick()}));
			updateMenuVisibility(false);
		}
		// Stored last, so handleBackPress sees the new state.
		likesShown = show;
	}

	/**
	 * Marks the overlay as open, shows a loader until the image arrives, slides the layout in and
	 * hides the menu.
	 */
	public void showZoomedImage(ImageInfo image, String author) {
		zoomShown = true;
		rootView.findViewById(R.id.zoomed_image_loading).setVisibility(View.VISIBLE);
		int width = getResources().getDisplayMetrics().widthPixels;

		ImageLoader.loadFragmentImageHidingPlaceholder(image, this,
				(ImageView) rootView.findViewById(R.id.zoomed_image), rootView.findViewById(R.id.zoomed_image_loading));
		final View layout = rootView.findViewById(R.id.zoomed_image_layout);
		layout.setVisibility(View.VISIBLE);
		// Same 500 ms slide in from the right edge as the likers list.
		TranslateAnimation anim = new TranslateAnimation(width, 0, 0, 0);
		anim.setDuration(500);
		layout.startAnimation(anim);
		((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.comment_photo_of, new Object[]{author}));
		updateMenuVisibility(true);
	}

	/**
	 * Reverses showZoomedImage: clears the flag, slides the layout out, and restores the post
	 * title and menu.
	 */
	private void hideZoomedImage() {
		zoomShown = false;
		final View layout = rootView.findViewById(R.id.zoomed_image_layout);
		TranslateAnimation animation = new TranslateAnimation(0, layout.getWidth(), 0, 0);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The layout is hidden only after the slide ends, so the slide stays visible.
				layout.setVisibility(View.GONE);
			}
		});
		layout.startAnimation(animation);
		((BaseActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.post_published_by, postPresenter.getPost().getUser().getNick()));
		updateMenuVisibility(false);
	}
}
