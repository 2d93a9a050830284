/*
 * Abstract RecyclerView holder whose subclasses render a post together with the FullPostFragment
 * that receives their actions.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.fragments.FullPostFragment;

public abstract class FullPostViewHolder extends RecyclerView.ViewHolder {
    public FullPostViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(Post2 post, FullPostFragment listener);
}
