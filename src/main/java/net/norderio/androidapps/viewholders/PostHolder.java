/*
 * Binds a Post2 into the shared parts of a post row (author line with follow button, collapsible
 * post type, date, title and description, like and comment counters) and routes taps to a
 * PostActions callback. bind stores weak references to the post and listener, then fills each
 * section in turn; onClick acts only while both references still resolve. Two statics are shared
 * by every holder: the measured username-row width, and the id of the post whose follow button was
 * last tapped, which drives a one-time "following" fade-out on the next bind. A like tap swaps the
 * heart for a spinner, which updateLikeButton removes.
 */
package net.norderio.androidapps.viewholders;

import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.lang.ref.WeakReference;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.custom_views.CustomVideoView;
import net.norderio.androidapps.util.AnimationUtils2;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.FragmentHolder;
import net.norderio.androidapps.util.HtmlImageGetter;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;

/**
 * Базовый класс для ViewHolder'ов всех постов.
 * Содержит в себе базовые реализации для отображения автора, типа и текста поста,
 * отображения статистики лайков и комментариев и обработчик кнопки "нравится"
 */

public abstract class PostHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	/**
	 * Width of the username row, measured from the first row that is laid out and then reused by
	 * all holders; 0 means it has not been measured yet.
	 */
	static int fullWidth;

	/**
	 * Id of the post whose follow button was last tapped, or -1; set in onClick and consumed by
	 * the next bindUserRow of that post.
	 */
	private static int pendingFollowId = -1;
	/**
	 * Username width that leaves room for the follow button, derived in the same layout pass as
	 * fullWidth.
	 */
	private static int usernameMaxWidth;

	/**
	 * Weak references, so the holder does not keep the listener or post alive; they are null until
	 * the first bind and may be cleared later, which onClick checks.
	 */
	protected WeakReference<PostActions> listener;
	protected WeakReference<Post2> post;
	/**
	 * While true, a like result of 1 in updateLikeButton plays the heart animation.
	 */
	protected boolean animateHeart = true;

	/**
	 * Инициализация постоянных слушателей на View элементы
	 *
	 * @param itemView view айтема в списке
	 */
	PostHolder(View itemView) {
		super(itemView);
		//инициализация слушателей, которые будут работать только на конкретных объектах
		itemView.findViewById(R.id.user_image).setOnClickListener(this);
		// These four views keep this holder as their listener for its whole life; the follow and
		// save buttons get theirs per bind, since whether they respond depends on the post.
		itemView.findViewById(R.id.username).setOnClickListener(this);
		itemView.findViewById(R.id.likes_layout).setOnClickListener(this);
		itemView.findViewById(R.id.share_button).setOnClickListener(this);
	}

	/**
	 * Установка значений полей пользователя для данного {@link Post2}
	 *
	 * @param feedPost       {@link Post2}, автор которого отображается
	 * @param fragmentHolder FragmentHolder, используется при загрузке изображения
	 */
	void bindUserRow(final Post2 feedPost, final FragmentHolder fragmentHolder) {
		((TextView) itemView.findViewById(R.id.username)).setText("@" + feedPost.getUser().getNick());
		ImageLoader.loadImageOrAvatar(feedPost.getUser().getImage(), fragmentHolder, itemView.findViewById(R.id.user_image));
		final TextView followButton = itemView.findViewById(R.id.follow_button);
		final TextView usernameView = itemView.findViewById(R.id.username);
		// Measures only while fullWidth is still 0, and the listener removes itself after its
		// first call, so later rows use the stored widths. For a row 600 px wide and a 150 px
		// button with a 16 px left margin, usernameMaxWidth becomes 600 - (150 + 16) = 434.
		if (fullWidth == 0) {
			itemView.findViewById(R.id.username_layout).addOnLayoutChangeListener(
					new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							fullWidth = itemView.findViewById(R.id.username_layout).getWidth();
							usernameMaxWidth = fullWidth - (followButton.getWidth() +
									((RelativeLayout.LayoutParams) followButton.getLayoutParams()).leftMargin);
							// The follow test is repeated here because this runs after the bind
							// code below has finished, and it must apply the newly measured widths
							// to the same case.
							if (!feedPost.getUser().isFollowing() && !UserSession.isCurrentUser(feedPost.getUser().getNick())) {
								usernameView.setMaxWidth(usernameMaxWidth);
							} else {
								usernameView.setMaxWidth(fullWidth);
							}
							itemView.findViewById(R.id.username_layout).removeOnLayoutChangeListener(this);
						}
					}
			);
		}
		// The follow button shows only for users not yet followed who are not the signed-in user;
		// its click is handled by the follow_button case in onClick.
		if (!feedPost.getUser().isFollowing() && !UserSession.isCurrentUser(feedPost.getUser().getNick())) {
			followButton.setVisibility(View.VISIBLE);
			followButton.setText(R.string.generic_follow);
			followButton.setOnClickListener(this);
			usernameView.setMaxWidth(usernameMaxWidth);
		} else {
			// Already followed, or the user's own post: the click is detached so the button cannot
			// be tapped again.
			followButton.setOnClickListener(null);
			// Matches when this rebind comes after a follow tap on this same post: the button
			// shows the generic_following2 text, fades out after 1000 ms, and pendingFollowId
			// resets to -1 so later binds of the row simply hide it.
			if (pendingFollowId == feedPost.getId()) {
				followButton.setText(R.string.generic_following2);
				new Handler().postDelayed(new FadeOutRunnable(this, followButton, usernameView), 1000);
				pendingFollowId = -1;
			} else {
				followButton.setVisibility(View.GONE);
				usernameView.setMaxWidth(fullWidth);
			}
		}
	}

	/**
	 * Общие элементы привязки данных о посте к вьюхам
	 *
	 * @param feedPost    отображаемый {@link Post2}
	 * @param listener    слушатель кликов на объекты поста
	 * @param contentType способ отображения текста поста
	 */
	protected void bind(Post2 feedPost,
						PostActions listener,
						int contentType) {
		// The weak references are replaced first, so clicks handled from here on act on the new
		// post and listener.
		this.post = new WeakReference<>(feedPost);
		this.listener = new WeakReference<>(listener);
		// Each section loads its images through the listener's FragmentHolder.
		bindUserRow(feedPost, listener.getImageHolder());
		bindPostType(feedPost, listener.getImageHolder());
		bindDate(feedPost);
		bindContent(feedPost, contentType, listener);
		bindCounters(feedPost);
	}

	/**
	 * Pairs with the likes_layout case in onClick, which hid the icon and added a spinner. mLiked
	 * of 1 sets the full heart (animated if animateHeart is set), any other nonzero value sets the
	 * empty one, and 0 leaves the icon as it is; in every case the spinner is removed and the icon
	 * is shown again.
	 */
	public void updateLikeButton(int mLiked) {

		if (animateHeart && mLiked == 1) {
			AnimationUtils2.animateInWithFade(
					(ImageView) itemView.findViewById(R.id.img_heart),
					itemView.findViewById(R.id.img_circle)
			);
		}

		///remove loading view
		((FrameLayout) itemView.findViewById(R.id.like_button)).removeView(
				itemView.findViewById(R.id.like_button).findViewById(R.id.loading));

		if(mLiked != 0) {
			//change icon
			((ImageView) itemView.findViewById(R.id.like_button_image)).
					setImageResource(mLiked == 1 ? R.drawable.icon_like_full : R.drawable.icon_like_empty);
		}

		itemView.findViewById(R.id.like_button_image).setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		// Taps are ignored before the first bind and after the post or listener has been cleared.
		if (listener != null && post != null && listener.get() != null && post.get() != null) {
			switch (v.getId()) {
				case R.id.share_button:
					listener.get().onShareClick(post.get().getId());
					break;
				case R.id.user_image:
				case R.id.username:
					listener.get().onUserIdAction(post.get().getUser().getNick());
					break;
				case R.id.likes_layout:

					//START LOADING
					itemView.findViewById(R.id.like_button_image).setVisibility(View.GONE);
					// Loading state: the icon is hidden and a ProgressBar with id loading is added
					// to the like_button frame, where updateLikeButton later finds it by that id
					// and removes it.
					ProgressBar progressBar = new ProgressBar(itemView.getContext());
					progressBar.setId(R.id.loading);
					progressBar.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					((FrameLayout) itemView.findViewById(R.id.like_button)).addView(progressBar);

					// Passes this holder so the receiver can reach updateLikeButton.
					listener.get().onLikeClick(post.get().getId(), this);
					break;
				case R.id.follow_button:
					listener.get().onFollowClick(post.get().getUser());
					// Stores the post id, not the user id, so only this row plays the follow
					// fade-out when it is rebound.
					pendingFollowId = post.get().getId();
					break;
				// Reached only when bindCounters has attached the listener, which it does only
				// while the saved_posts feature is on.
				case R.id.save_button:
					listener.get().onSaveClick(post.get().getId());
			}
		}
	}

	/**
	 * Each bind resets the row to show the icon with the title hidden, so a recycled row does not
	 * keep the toggle state of a previous post.
	 */
	private void bindPostType(Post2 feedPost, FragmentHolder fragmentHolder) {
		PostType postType = AppDatabase.getPostType(itemView.getContext(), feedPost.getType());
		TextView typeTitle = itemView.findViewById(R.id.post_type_title);
		ImageView typeIcon = itemView.findViewById(R.id.post_type_icon);
		typeTitle.setVisibility(View.GONE);
		typeIcon.setVisibility(View.VISIBLE);
		if (postType != null) {
			typeTitle.setText(postType.getName());
			ImageLoader.loadImage(postType.getImage(), fragmentHolder, typeIcon);
		} else {
			// An unknown type is logged and its icon and title are cleared, so a recycled row shows
			// none. The icon stays visible and the toggle listener is still set.
			typeTitle.setText(null);
			typeIcon.setImageDrawable(null);
			CrashLogger.logException(new Throwable("Post type " + feedPost.getType() + " is null"));
		}
		// A new listener is made on each bind so it holds this row's views; the one instance
		// serves both views, so tapping either one toggles them.
		PostTypeClickListener clickListener = new PostTypeClickListener(this, typeTitle, typeIcon);
		typeTitle.setOnClickListener(clickListener);
		typeIcon.setOnClickListener(clickListener);
	}


	/**
	 * Установка заголовка и текста данного поста
	 * @param feedPost           Пост, содержащий заголовок
	 * @param contentType        способ отображения текста: 1 - HTML, 2 - текст из HTML, иначе - обычный текст
	 * @param formatterCallback  обработчик для форматирования текста
	 */
	private void bindContent(Post2 feedPost, int contentType, ProgressHelper.TextFormatterCallback formatterCallback) {
		// An empty title or description hides its view; both are made visible again explicitly
		// because the row may be recycled from a post where they were hidden.
		if (feedPost.getTitle().isEmpty()) {
			itemView.findViewById(R.id.title).setVisibility(View.GONE);
		} else {
			itemView.findViewById(R.id.title).setVisibility(View.VISIBLE);
			((TextView) itemView.findViewById(R.id.title)).setText(feedPost.getTitle());
		}
		if (feedPost.getDescription().isEmpty()) {
			itemView.findViewById(R.id.content).setVisibility(View.GONE);
		} else if (contentType == 1) {
			TextView descView = itemView.findViewById(R.id.content);
			descView.setVisibility(View.VISIBLE);
			SpannableStringBuilder descBuilder = new SpannableStringBuilder();
			// From API 24 the overload taking FROM_HTML_MODE_LEGACY is used, and the older
			// overload below that; both pass an HtmlImageGetter built with the view's paint for
			// inline images.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				descBuilder.append(Html.fromHtml(HtmlImageGetter.prepareHtml(feedPost.getDescription()),
						Html.FROM_HTML_MODE_LEGACY, null,
						new HtmlImageGetter(descView.getPaint())));
			} else {
				descBuilder.append(Html.fromHtml(HtmlImageGetter.prepareHtml(feedPost.getDescription()),
						null, new HtmlImageGetter(descView.getPaint())));
			}
			//удаляем пустые строки в конце сообщения
			String str = descBuilder.toString();

			// Walks back over trailing newlines left at the end of the parsed HTML. For "abc\n\n"
			// (length 5) i stops at 2 and characters 3 to 5 are deleted, leaving "abc"; for text
			// made only of newlines i ends at -1 and the whole builder is cleared.
			int i = str.length() - 1;
			while (i >= 0 && str.charAt(i) == '\n') {
				i--;
			}
			descBuilder.delete(i + 1, descBuilder.length());
			descView.setText(descBuilder);
			// LinkMovementMethod makes the link spans from the HTML respond to taps.
			descView.setMovementMethod(LinkMovementMethod.getInstance());

		} else if (contentType == 2) {
			//показываем только текст из HTML
			itemView.findViewById(R.id.content).setVisibility(View.VISIBLE);
			((TextView) itemView.findViewById(R.id.content)).setText(
					org.jsoup.Jsoup.parse(feedPost.getDescription()).text());
		} else {
			// Plain text: linkifyText receives the listener as its TextFormatterCallback, so the
			// PostActions defaults handle mention, hashtag and URL clicks.
			itemView.findViewById(R.id.content).setVisibility(View.VISIBLE);
			//настраиваем форматирование текста через ProgressHelper
			ProgressHelper.linkifyText((TextView) itemView.findViewById(R.id.content), formatterCallback);
			((TextView) itemView.findViewById(R.id.content)).setText(feedPost.getDescription());
		}
	}

	/**
	 * Установка значения даты данного {@link Post2}
	 *
	 * @param feedPost {@link Post2}, содержащий дату создания
	 */
	private void bindDate(Post2 feedPost) {
		((TextView) itemView.findViewById(R.id.date_str)).setText(ProgressHelper.formatDate(feedPost.getDateCreation()));
	}

	/**
	 * Установка значения лайков и кнопки "лайкнуть" для данного {@link Post2}
	 *
	 * @param feedPost {@link Post2}, содержащий счётчики лайков и комментариев
	 */
	private void bindCounters(Post2 feedPost) {
		// The icon here shows the post's stored like state; after a like tap, updateLikeButton
		// changes it.
		if (feedPost.isLiking()) {
			((ImageView) itemView.findViewById(R.id.like_button_image)).setImageResource(R.drawable.icon_like_full);
		} else {
			((ImageView) itemView.findViewById(R.id.like_button_image)).setImageResource(R.drawable.icon_like_empty);
		}
		((TextView) itemView.findViewById(R.id.likes)).setText(Integer.toString(feedPost.getLikes()));
		((TextView) itemView.findViewById(R.id.comments)).setText(Integer.toString(feedPost.getComments()));

		// Nothing here hides the save button when the feature is off, so its visibility then comes
		// from the layout or from an earlier bind of the row.
		if (AppApplication.isFeatureEnabled("saved_posts")) {
			itemView.findViewById(R.id.save_button).setVisibility(View.VISIBLE);
			itemView.findViewById(R.id.save_button).setOnClickListener(this);
		}
	} //bindCounters


	/**
	 * Callbacks that a screen implements to handle actions from post rows. The three default
	 * methods map TextFormatterCallback clicks onto this interface: a mention goes to
	 * onUserIdAction, a hashtag to openSearch and a URL to openUrl.
	 */
	public interface PostActions extends ProgressHelper.TextFormatterCallback {

		//источник для загрузки изображений
		FragmentHolder getImageHolder();

		//отобразить список комментариев к посту
		void onCommentClick(int postId);

		void onMediaTap(int postId, int position);

		//открыть профиль пользователя
		void onUserIdAction(String userId);

		void openUrl(String url);

		void openSearch(String tag);

		@Override
		default void onMentionClick(String username) {
			onUserIdAction(username);
		}

		@Override
		default void onHashtagClick(String hashtag) {
			openSearch(hashtag);
		}

		@Override
		default void onUrlClick(String url) {
			openUrl(url);
		}

		//переключить флаг подписки на пользователя
		void onFollowClick(User userId);

		//сделать "поделиться" с определённым постом
		void onShareClick(int postId);

		//лайкнуть этот пост
		void onLikeClick(int postId, PostHolder holder);

		//событие воспроизведения видео
		void onVideoEvent(int postId, int eventId);

		void onVideoReady(int postId, CustomVideoView videoView);

		//сохранить пост в закладки
		void onSaveClick(int postId);
	}


	/**
	 * Анимационный класс для того, чтобы показать, как меняется подписка на постера.
	 * Происходит в {@link PostHolder#bindUserRow(Post2, FragmentHolder)},
	 * если {@link PostHolder#pendingFollowId} совпадает с id поста
	 */
	static class FadeOutRunnable implements Runnable {

		/**
		 * The runnable holds both views directly, since it runs 1000 ms after the bind that posted
		 * it.
		 */
		final TextView followButton;
		final TextView usernameView;

		FadeOutRunnable(PostHolder holder, TextView textView, TextView usernameView) {
			this.followButton = textView;
			this.usernameView = usernameView;
		}

		@Override
		public void run() {
			// Plays type_out on the follow button; when it ends, the button is hidden and the
			// username gets fullWidth back, taking the space the button used.
			Animation animation = AnimationUtils.loadAnimation(AppApplication.getContext(), R.anim.type_out);
			animation.setAnimationListener(new HideAnimationListener(this));
			followButton.startAnimation(animation);
		}

		static class HideAnimationListener implements Animation.AnimationListener {

			final FadeOutRunnable runnable;

			HideAnimationListener(FadeOutRunnable fadeOutRunnable) {
				this.runnable = fadeOutRunnable;
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				runnable.followButton.setVisibility(View.GONE);
				runnable.usernameView.setMaxWidth(fullWidth);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		}
	}


	/**
	 * Swaps the post type icon and title with a pair of animations; each tap picks the direction
	 * from whether the title is hidden at that moment.
	 */
	static class PostTypeClickListener implements View.OnClickListener {

		final TextView typeTitle;
		final ImageView typeIcon;

		PostTypeClickListener(PostHolder postHolder, TextView textView, ImageView imageView) {
			this.typeTitle = textView;
			this.typeIcon = imageView;
		}

		@Override
		public void onClick(View v) {
			// If the title is hidden, it animates in with type_in while the icon plays type_out;
			// otherwise the reverse.
			boolean goIntoTitle = typeTitle.getVisibility() == View.GONE;
			Animation animationIn = AnimationUtils.loadAnimation(typeTitle.getContext(),
					goIntoTitle ? R.anim.type_in : R.anim.type_out);
			// Only the title animation carries the listener, which sets the visibility of both
			// views.
			animationIn.setAnimationListener(new ToggleAnimationListener(this, goIntoTitle));
			Animation animationOut = AnimationUtils.loadAnimation(typeTitle.getContext(),
					goIntoTitle ? R.anim.type_out : R.anim.type_in);
			typeTitle.startAnimation(animationIn);
			typeIcon.startAnimation(animationOut);
		}

		static class ToggleAnimationListener implements Animation.AnimationListener {

			final PostTypeClickListener clickListener;
			final boolean showTitle;

			ToggleAnimationListener(PostTypeClickListener postHolder, boolean goIntoTitle) {
				this.clickListener = postHolder;
				this.showTitle = goIntoTitle;
			}

			/**
			 * The incoming view is made visible as the animation starts, so its entry can be seen.
			 */
			@Override
			public void onAnimationStart(Animation animation) {
				if (showTitle) {
					clickListener.typeTitle.setVisibility(View.VISIBLE);
				} else {
					clickListener.typeIcon.setVisibility(View.VISIBLE);
				}
			}

			/**
			 * The outgoing view is set to GONE only when the animation ends, after it has played
			 * out.
			 */
			@Override
			public void onAnimationEnd(Animation animation) {
				if (showTitle) {
					clickListener.typeIcon.setVisibility(View.GONE);
				} else {
					clickListener.typeTitle.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		}
	}
}
