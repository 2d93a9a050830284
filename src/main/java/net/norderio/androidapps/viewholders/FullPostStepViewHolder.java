package net.norderio.androidapps.viewholders;

import android.view.View;

import androidx.fragment.app.Fragment;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.fragments.FullPostFragment;

public class FullPostStepViewHolder extends SinglePhotoHolder {

    private boolean bound;

    public FullPostStepViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(Post2 post, FullPostFragment fragment) {
        super.bind(post, fragment, 1);
        bindImageTouch(post, fragment);
        bindSingleImage(post, (Fragment) fragment);
        bound = true;
    }
}
