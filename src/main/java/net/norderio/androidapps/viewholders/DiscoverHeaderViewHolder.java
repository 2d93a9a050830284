/*
 * Binds the header of the discover list. It shows a post's title and its first image, and a tap on
 * the image opens that post through `DiscoverFragment`.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.fragments.DiscoverFragment;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ImageLoader;

public class DiscoverHeaderViewHolder extends RecyclerView.ViewHolder {

    public DiscoverHeaderViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(final Post2 post, final DiscoverFragment listener) {
        ((TextView)itemView.findViewById(R.id.post_title)).setText(post.getTitle());
        itemView.findViewById(R.id.post_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the listener is null the tap is only logged and no post opens.
                if(listener != null) {
                    listener.openPost(post.getId());
                } else {
                    CrashLogger.logMessage(android.util.Log.ERROR, "DiscoverHeaderViewHolder postClick, listener == null");
                }
            }
        });
        // Only the first image is loaded. `get(0)` throws `IndexOutOfBoundsException` if the post
        // has no images, so every post bound here needs at least one.
        ImageLoader.loadFragmentImage(post.getImages().get(0), listener, itemView.findViewById(R.id.post_img));
    }
}
