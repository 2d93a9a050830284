/*
 * Binds a row that previews who liked a post as a strip of small avatars. At most ten are shown
 * and the later ones fade out. Tapping the strip asks `FullPostFragment` to show the full likers
 * list.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.fragments.FullPostFragment;
import net.norderio.androidapps.util.ImageLoader;

public class LikersViewHolder extends RecyclerView.ViewHolder {
    public LikersViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(ArrayList<User> likers, final FullPostFragment fragment, boolean showBottomSeparator) {
        // A null or empty list returns before anything is drawn, so the separator visibility is
        // not updated in that case.
        if (likers == null || likers.isEmpty()) {
            return;
        }
        LinearLayout layout = itemView.findViewById(R.id.likers);
        // Avatars are rebuilt on every bind, so old ones are removed first.
        layout.removeAllViews();
        // Each avatar is 30dp square with a 2dp gap on its right, converted with the app density.
        // For example, at density 2 that is 60px and 4px.
        int imageSize = (int) (30 * AppApplication.getDensity());
        int margin = (int) (2 * AppApplication.getDensity());
        for (int i = 0; i < likers.size() && i < 10; i++) {
            User user = likers.get(i);
            ImageView imageView = new ImageView(itemView.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
            params.setMargins(0, 0, margin, 0);
            imageView.setLayoutParams(params);
            ImageLoader.loadFragmentImageOrAvatar(user.getImage(), fragment, imageView);
            // the last avatars fade out
            if (i >= 7) {
                // The alpha falls in steps of 1/8 starting from index 7. Index 7 gives 1 - 3/8 =
                // 0.625, index 8 gives 0.5 and index 9 gives 0.375.
                imageView.setAlpha(1 - (float) (i - 4) / 8);
            }
            layout.addView(imageView);
        }
        // The click goes on the avatar strip itself, so a tap anywhere on it opens the full likers
        // list.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    fragment.showLikers(true, null);
                }
            }
        });
        itemView.findViewById(R.id.bottom_separator).setVisibility(showBottomSeparator ? View.VISIBLE : View.GONE);
    }
}
