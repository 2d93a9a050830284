package net.norderio.androidapps.viewholders;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.adapters.FeedAdapter.FeedItemListener;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.util.CrashLogger;

/**
 * Базовый класс для постов, которые показываются в списке (или ленте)
 * Содержит обработку кликов по посту и комментариям, а также касаний изображения
 */

public abstract class AbstractListPostHolder extends PostHolder {

	public abstract void bind(Post2 feedPost, FeedItemListener listener);

	/**
	 * List posts open on a click on the whole item or on the comments area, and their content is
	 * cut to 4 lines.
	 */
	AbstractListPostHolder(View itemView) {
		super(itemView);
		itemView.setOnClickListener(this);
		itemView.findViewById(R.id.comments_layout).setOnClickListener(this);
		((TextView) itemView.findViewById(R.id.content)).setMaxLines(4);
		itemView.findViewById(R.id.bottom_separator).setVisibility(View.VISIBLE);
	}

	/**
	 * A new touch listener is set on every bind because it holds the post and listener directly,
	 * not through the weak references.
	 */
	protected void bindImageTouch(Post2 feedPost, FeedItemListener listener) {
		itemView.findViewById(R.id.image_frame_layout).setOnTouchListener(new PostTouchListener(this, feedPost, listener));
	}

	@Override
	public void onClick(View v) {
		// If either weak reference has been cleared, the click does nothing.
		if (listener != null && post != null && listener.get() != null && post.get() != null) {
			if (v == itemView) {
				//Если кликнули на сам пост, переходим к полному посту
				((FeedItemListener) listener.get()).onItemSelected(post.get().getId(), false);
			} else if (v.getId() == R.id.comments_layout) {
				//Если нажали на "комментировать", переходим во вкладку "комментарии" текущего поста
				((FeedItemListener) listener.get()).onItemSelected(post.get().getId(), true);
			} else {
				// Other views (user, likes, share, follow, save) are handled by PostHolder.
				super.onClick(v);
			}
		}
	}

	static class PostTouchListener implements View.OnTouchListener {

		final AbstractListPostHolder holder;
		final Post2 post;
		final FeedItemListener listener;
		private final GestureDetector detector;

		PostTouchListener(AbstractListPostHolder holder, Post2 post, FeedItemListener listener) {
			this.holder = holder;
			this.post = post;
			this.listener = listener;
			this.detector = new GestureDetector(holder.itemView.getContext(), new PostGestureListener(this));
		}

		@Override
		public boolean onTouch(View v, MotionEvent e) {
			detector.onTouchEvent(e);
			// Consumes every touch on the image so the detector gets the whole gesture, starting
			// with ACTION_DOWN. Touches on the image therefore never reach the item click.
			return true;
		}

		//Обработчик единичного и двойного касаний посредством {@link GestureDetector}
		static class PostGestureListener extends GestureDetector.SimpleOnGestureListener {

			final PostTouchListener touchListener;

			PostGestureListener(PostTouchListener postTouchListener) {
				this.touchListener = postTouchListener;
			}

			//обработчик единичного касания
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A confirmed single tap fires only after the double-tap timeout, so a double tap
				// does not also open the post.
				if (touchListener.listener != null) {
					//переходим к полному посту
					touchListener.listener.onItemSelected(
							touchListener.post.getId(), false);
				} else {
					CrashLogger.logMessage(Log.ERROR,
							"AbstractListPostHolder singleTap, listener == null");
				}

				return true;
			}

			//обработчик двойного касания
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap only likes and never unlikes. The holder is passed so the result
				// can update this row's like button.
				if (!touchListener.post.isLiking()) {
					//если пост не лайкнут, то по двойному тапу лайкаем
					PostActions listener = touchListener.listener;

					if (listener != null) {
						listener.onLikeClick(touchListener.post.getId(),
								touchListener.holder);
					} else {
						CrashLogger.logMessage(Log.ERROR,
								"AbstractListPostHolder doubleTap, listener == null");
					}
				} //если лайкнут, двойной тап ничего не делает.
				return true;
			}
		}
	}

}
