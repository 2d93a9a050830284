/*
 * Binds one discover row holding three posts side by side. `bind` stores the three posts and the
 * fragment in fields, sets this holder as the click listener of each post layout, and loads each
 * post's first image. A post whose template is 5 gets a play icon laid over its image. The icon is
 * created once per slot and kept across rebinds, and removed when the slot's post has another
 * template. `onClick` maps the tapped layout to the matching stored post and opens it.
 */
package net.norderio.androidapps.viewholders;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.fragments.DiscoverFragment;
import net.norderio.androidapps.util.ImageLoader;

public class DiscoverPostsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Play icon currently added to each slot's `FrameLayout`, or null if that slot shows none. A
     * non-null value is what stops `bind` from adding a second icon.
     */
    private ImageView post1PlayIcon;
    private ImageView post2PlayIcon;
    private ImageView post3PlayIcon;
    /**
     * Set by `bind`. `onClick` reads them, so a click opens whatever was bound last.
     */
    private DiscoverFragment listener;
    private Post2 post1;
    private Post2 post2;
    private Post2 post3;

    public DiscoverPostsViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(Post2 post1, Post2 post2, Post2 post3, DiscoverFragment listener) {
        this.post1 = post1;
        this.post2 = post2;
        this.post3 = post3;
        this.listener = listener;

        itemView.findViewById(R.id.post1_layout).setOnClickListener(this);
        ImageLoader.loadFragmentImage(post1.getImages().get(0), listener, itemView.findViewById(R.id.post1_image));
        // For template 5 the icon is added only when the slot has none yet. Rebinding another
        // template-5 post reuses the existing icon.
        if (post1.getTemplate() == 5) {
            if (post1PlayIcon == null) {
                post1PlayIcon = new ImageView(itemView.getContext());
                post1PlayIcon.setImageResource(R.drawable.icon_play);
                // The 8dp margin and 32dp size are turned into pixels with the app density. For
                // example, at density 2 that is 16px and 64px. The icon sits at the top-right of
                // the image.
                int margin = (int) (8 * AppApplication.getDensity());
                int size = (int) (32 * AppApplication.getDensity());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                params.setMargins(0, margin, margin, 0);
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                post1PlayIcon.setLayoutParams(params);
                ((FrameLayout) itemView.findViewById(R.id.post1_layout)).addView(post1PlayIcon);
            }
        } else {
            ((FrameLayout) itemView.findViewById(R.id.post1_layout)).removeView(post1PlayIcon);
            // Clearing the field lets a later template-5 bind create and add a fresh icon.
            post1PlayIcon = null;
        }

        // Slots 2 and 3 repeat the slot 1 steps with their own layout, image view and icon field.
        itemView.findViewById(R.id.post2_layout).setOnClickListener(this);
        ImageLoader.loadFragmentImage(post2.getImages().get(0), listener, itemView.findViewById(R.id.post2_image));
        if (post2.getTemplate() == 5) {
            if (post2PlayIcon == null) {
                post2PlayIcon = new ImageView(itemView.getContext());
                post2PlayIcon.setImageResource(R.drawable.icon_play);
                int margin = (int) (8 * AppApplication.getDensity());
                int size = (int) (32 * AppApplication.getDensity());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                params.setMargins(0, margin, margin, 0);
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                post2PlayIcon.setLayoutParams(params);
                ((FrameLayout) itemView.findViewById(R.id.post2_layout)).addView(post2PlayIcon);
            }
        } else {
            ((FrameLayout) itemView.findViewById(R.id.post2_layout)).removeView(post2PlayIcon);
            post2PlayIcon = null;
        }

        itemView.findViewById(R.id.post3_layout).setOnClickListener(this);
        ImageLoader.loadFragmentImage(post3.getImages().get(0), listener, itemView.findViewById(R.id.post3_image));
        if (post3.getTemplate() == 5) {
            if (post3PlayIcon == null) {
                post3PlayIcon = new ImageView(itemView.getContext());
                post3PlayIcon.setImageResource(R.drawable.icon_play);
                int margin = (int) (8 * AppApplication.getDensity());
                int size = (int) (32 * AppApplication.getDensity());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                params.setMargins(0, margin, margin, 0);
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                post3PlayIcon.setLayoutParams(params);
                ((FrameLayout) itemView.findViewById(R.id.post3_layout)).addView(post3PlayIcon);
            }
        } else {
            ((FrameLayout) itemView.findViewById(R.id.post3_layout)).removeView(post3PlayIcon);
            post3PlayIcon = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Each layout id maps to the post stored for that slot by the last `bind`.
        switch (v.getId()) {
            case R.id.post1_layout: {
                listener.openPost(post1.getId());
                break;
            }
            case R.id.post2_layout: {
                listener.openPost(post2.getId());
                break;
            }
            case R.id.post3_layout: {
                listener.openPost(post3.getId());
                break;
            }
        }
    }
}
