/*
 * Binds the header of a full recipe post: its title, its first image, and an info line built from
 * the dificultad, coste and duracion attributes in the order the recipe lists them. A tap on the
 * background asks the fragment to open the best related post. Posts that are not Recipe instances
 * get an empty info line.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;
import android.widget.TextView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.KeyValue;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.Recipe;
import net.norderio.androidapps.ui.fragments.FullPostFragment;
import net.norderio.androidapps.util.ImageLoader;

public class RecipeHeaderHolder extends FullPostViewHolder {

    public RecipeHeaderHolder(View view) {
        super(view);
    }

    @Override
    public void bind(final Post2 post,
                      final FullPostFragment fragment) {
        itemView.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openBestRelatedPost();
            }
        });

        ((TextView)itemView.findViewById(R.id.name)).setText(post.getTitle());
        ImageLoader.loadFragmentImage(post.getImages().get(0), fragment, itemView.findViewById(R.id.img));

        StringBuilder info = new StringBuilder();
        if (post instanceof Recipe) {
            for (KeyValue kv : ((Recipe)post).getAttributes()) {
                if (kv.getKey().equals("dificultad") || kv.getKey().equals("coste") || kv.getKey().equals("duracion")) {
                    info.append(kv.getValueName());
                    info.append(" - ");
                }
            }
            if (info.length() > 0) {
                // Each value is followed by " - ". delete(len - 3, len - 1) removes the space and
                // dash of the last separator and keeps its final space, so "A - B - " becomes "A -
                // B ".
                info.delete(info.length() - 3, info.length() - 1);
            }
        }
        ((TextView)itemView.findViewById(R.id.info)).setText(info.toString());
    }
}
