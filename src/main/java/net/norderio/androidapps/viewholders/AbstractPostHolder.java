/*
 * Abstract RecyclerView holder for rows that render a post from the post alone, with no listener
 * passed to bind.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.norderio.androidapps.definition.Post2;

public abstract class AbstractPostHolder extends RecyclerView.ViewHolder {

    public AbstractPostHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(Post2 post);
}
