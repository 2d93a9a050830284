/*
 * Base holder for a post shown on its own FullPostFragment screen, layered on PostHolder's shared
 * binding. bind runs the PostHolder binding with the comment count, then shows or hides the
 * category row and the verified badge. Subclasses supply the two-argument bind and can call
 * bindImageTouch to enable double-tap liking on the image frame. Clicks on the comments area open
 * the reply keyboard, and other clicks go to PostHolder.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;
import android.widget.ImageView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.definition.Category;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.custom_views.TextViewTTF;
import net.norderio.androidapps.ui.fragments.FullPostFragment;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ImageLoader;

public abstract class AbstractFullPostHolder extends PostHolder {
    AbstractFullPostHolder(View itemView) {
        // The holder handles comments_layout clicks itself in onClick, and the bottom separator is
        // hidden in this layout.
        super(itemView);
        itemView.findViewById(R.id.comments_layout).setOnClickListener(this);
        itemView.findViewById(R.id.bottom_separator).setVisibility(View.GONE);
    }

    /**
     * The category row shows only when the post has a category other than -1 and that category's
     * name differs from its post type's name. When the category and type share a name, the three
     * views are hidden. When either lookup returns null, the method logs it and returns without
     * touching the views' visibility.
     */
    private void renderCategory(final Post2 post, final FullPostFragment fragment) {
        if (post.getCategory() != -1) {
            final Category category = AppDatabase.getCategory(itemView.getContext(), post.getCategory());
            final PostType postType = AppDatabase.getPostType(itemView.getContext(), post.getType());
            if (category == null) {
                CrashLogger.logException(new Throwable("AbstractFullPostHolder renderCategory(): category == null"));
                return;
            }
            if (postType == null) {
                CrashLogger.logException(new Throwable("AbstractFullPostHolder renderCategory(): postType == null"));
                return;
            }
            if (!category.getName().equals(postType.getName())) {
                itemView.findViewById(R.id.category_label).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.category).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.category_image).setVisibility(View.VISIBLE);

                ((TextViewTTF) itemView.findViewById(R.id.category)).setText(category.getName());
                ImageLoader.loadImage(category.getImage(),
                        fragment.getImageHolder(),
                        (ImageView) itemView.findViewById(R.id.category_image));

                // Tapping the category name opens that main category in the fragment.
                itemView.findViewById(R.id.category).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.openMainCategory(post.getCategory());
                    }
                });
            } else {
                itemView.findViewById(R.id.category_label).setVisibility(View.GONE);
                itemView.findViewById(R.id.category).setVisibility(View.GONE);
                itemView.findViewById(R.id.category_image).setVisibility(View.GONE);
            }
        } else {
            itemView.findViewById(R.id.category_label).setVisibility(View.GONE);
            itemView.findViewById(R.id.category).setVisibility(View.GONE);
            itemView.findViewById(R.id.category_image).setVisibility(View.GONE);
        }
    }

    public void bind(Post2 post, FullPostFragment fragment, int commentsCount) {
        super.bind(post, fragment, commentsCount);
        renderCategory(post, fragment);
        itemView.findViewById(R.id.verified_icon).setVisibility(post.getUser().isBadged() ?  View.VISIBLE : View.GONE );
    }


    /**
     * The touch listener consumes every touch on the image frame and turns a double tap into a
     * like.
     */
    protected void bindImageTouch(Post2 post, FullPostFragment fragment) {
        itemView.findViewById(R.id.image_frame_layout).setOnTouchListener(new ImageTouchListener(this, fragment, post));
    }

    @Override
    public void onClick(View v) {
        // Both references and their targets must still exist; otherwise the click is ignored.
        if (listener == null || post == null || listener.get() == null || post.get() == null)
            return;

        if (v.getId() == R.id.comments_layout) {
            // Only signed-in users get the reply keyboard, and the cast requires the listener to
            // be a FullPostFragment.
            if (UserSession.isLoggedIn()) {
                ((FullPostFragment) listener.get()).showKeyboardForAnswer();
            }
        } else {
            super.onClick(v);
        }
    }

    public abstract void bind(Post2 post, FullPostFragment fragment);
}
