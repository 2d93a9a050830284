/*
 * Fills a row of up to three related-post cells shown inside a full post, each with its title, its
 * first image and a click that opens that post through the fragment. The first post must be
 * present; a null second or third post leaves that cell invisible with no click handler. Posts
 * whose template is 5 get a play icon overlaid on their image. The three fields remember each
 * overlay, so rebinding adds at most one per cell and removes it when the new post's template
 * differs.
 */
package net.norderio.androidapps.viewholders;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.fragments.FullPostFragment;
import net.norderio.androidapps.util.ImageLoader;

public class PostRowHolder extends RecyclerView.ViewHolder {

    /**
     * Each field holds the overlay view this holder added to its cell, or null when none is shown;
     * the null check before creating one is what keeps icons from stacking on rebind.
     */
    private ImageView playIconPost1;
    private ImageView playIconPost2;
    private ImageView playIconPost3;

    public PostRowHolder(View view) {
        super(view);
    }

    /**
     * title is a string resource id, and any value of 0 or less hides the title view instead. Each
     * shown post needs at least one image, since get(0) is read for it.
     */
    public void bind(final Post2 post1, final Post2 post2, final Post2 post3, int title, final FullPostFragment fragment) {
        if (title > 0) {
            itemView.findViewById(R.id.title).setVisibility(View.VISIBLE);
            ((TextView) itemView.findViewById(R.id.title)).setText(title);
        } else {
            itemView.findViewById(R.id.title).setVisibility(View.GONE);
        }

        ((TextView)itemView.findViewById(R.id.post1_title)).setText(post1.getTitle());
        ImageLoader.loadFragmentImage(post1.getImages().get(0), fragment, itemView.findViewById(R.id.post1_img));

        itemView.findViewById(R.id.post1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post is captured at bind time, so the click opens whichever post was bound
                // last.
                fragment.openRelatedPost(post1.getId());
            }
        });
        // The icon is 32 dp square with 8 dp top and right margins, pinned top-right: at density
        // 2.0 that is 64 px with 16 px margins.
        if (post1.getTemplate() == 5) {
            if (playIconPost1 == null) {
                playIconPost1 = new ImageView(itemView.getContext());
                playIconPost1.setImageResource(R.drawable.icon_play);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(32 * AppApplication.getDensity()), (int)(32 * AppApplication.getDensity()));
                params.setMargins(0, (int) (8 * AppApplication.getDensity()),  (int) (8 * AppApplication.getDensity()), 0);
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                playIconPost1.setLayoutParams(params);
                    ((FrameLayout) itemView.findViewById(R.id.post1_layout)).addView(playIconPost1);
            }
        } else {
            ((FrameLayout) itemView.findViewById(R.id.post1_layout)).removeView(playIconPost1);
            // Cleared after removal so a later template-5 post creates and adds a fresh icon.
            playIconPost1 = null;
        }

        if (post2 != null) {

            ((TextView)itemView.findViewById(R.id.post2_title)).setText(post2.getTitle());
            ImageLoader.loadFragmentImage(post2.getImages().get(0), fragment, itemView.findViewById(R.id.post2_img));
            itemView.findViewById(R.id.post2).setVisibility(View.VISIBLE);

            itemView.findViewById(R.id.post2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.openRelatedPost(post2.getId());
                }
            });

            // Same overlay rule as the first cell, tracked in playIconPost2.
            if (post2.getTemplate() == 5) {
                if (playIconPost2 == null) {
                    playIconPost2 = new ImageView(itemView.getContext());
                    playIconPost2.setImageResource(R.drawable.icon_play);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(32 * AppApplication.getDensity()), (int)(32 * AppApplication.getDensity()));
                    params.setMargins(0, (int) (8 * AppApplication.getDensity()),  (int) (8 * AppApplication.getDensity()), 0);
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                    playIconPost2.setLayoutParams(params);
                    ((FrameLayout) itemView.findViewById(R.id.post2_layout)).addView(playIconPost2);
                }
            } else {
                ((FrameLayout) itemView.findViewById(R.id.post2_layout)).removeView(playIconPost2);
                playIconPost2 = null;
            }
        } else {
            // INVISIBLE rather than GONE keeps the empty cell's space. Dropping the listener stops
            // a tap on it from opening the previously bound post.
            itemView.findViewById(R.id.post2).setVisibility(View.INVISIBLE);
            itemView.findViewById(R.id.post2).setOnClickListener(null);
        }

        if (post3 != null) {

            ((TextView)itemView.findViewById(R.id.post3_title)).setText(post3.getTitle());
            ImageLoader.loadFragmentImage(post3.getImages().get(0), fragment, itemView.findViewById(R.id.post3_img));
            itemView.findViewById(R.id.post3).setVisibility(View.VISIBLE);

            itemView.findViewById(R.id.post3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.openRelatedPost(post3.getId());
                }
            });

            // Same overlay rule again, tracked in playIconPost3.
            if (post3.getTemplate() == 5) {
                if (playIconPost3 == null) {
                    playIconPost3 = new ImageView(itemView.getContext());
                    playIconPost3.setImageResource(R.drawable.icon_play);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(32 * AppApplication.getDensity()), (int)(32 * AppApplication.getDensity()));
                    params.setMargins(0, (int) (8 * AppApplication.getDensity()),  (int) (8 * AppApplication.getDensity()), 0);
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                    playIconPost3.setLayoutParams(params);
                    ((FrameLayout) itemView.findViewById(R.id.post3_layout)).addView(playIconPost3);
                }
            } else {
                ((FrameLayout) itemView.findViewById(R.id.post3_layout)).removeView(playIconPost3);
                playIconPost3 = null;
            }
        } else {
            itemView.findViewById(R.id.post3).setVisibility(View.INVISIBLE);
            itemView.findViewById(R.id.post3).setOnClickListener(null);
        }
    }
}
