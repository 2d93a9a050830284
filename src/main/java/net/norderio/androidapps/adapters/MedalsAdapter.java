/*
 * Shows a profile's badges as medal rows, each with an image and a name, dimming the unselected
 * ones and showing a trophy on the rest. Taps go to the owning ProfileMedalsFragment by adapter
 * position. Images load through ImageLoader, tied to that fragment.
 */
package net.norderio.androidapps.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.ui.fragments.ProfileMedalsFragment;
import net.norderio.androidapps.util.ImageLoader;

public class MedalsAdapter extends RecyclerView.Adapter {
    private final ProfileMedalsFragment listener;
    /**
     * Replaced whole by setMedals; a null list counts as empty.
     */
    private ArrayList<Badge> medals = new ArrayList<>();

    public MedalsAdapter(ProfileMedalsFragment listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_user_medal, parent, false);
        return new MedalViewHolder(view);
    }

    /**
     * Swaps the list reference without notifying, so the caller must notify the adapter for the
     * rows to update.
     */
    public void setMedals(ArrayList<Badge> medals) {
        this.medals = medals;
    }

    @Override
    public int getItemCount() {
        return medals == null ? 0 : medals.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MedalViewHolder) holder).bind(medals.get(position));
    }

    private class MedalViewHolder extends RecyclerView.ViewHolder {
        public MedalViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be -1 while the row is being removed; that value is
                    // passed on as is.
                    listener.openItem(getAdapterPosition());
                }
            });
        }

        public void bind(Badge medal) {
            ((ImageView) itemView.findViewById(R.id.medal_image)).setImageDrawable(null);
            itemView.findViewById(R.id.medal_image).setAlpha(1f);
            ((TextView) itemView.findViewById(R.id.medal_name)).setText(medal.getName());
            // Medals not yet earned are dimmed and shown without the trophy
            if (medal.isSelected()) {
                itemView.findViewById(R.id.medal_image).setAlpha(1f);
                itemView.findViewById(R.id.medal_trophy).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.medal_image).setAlpha(0.2f);
                itemView.findViewById(R.id.medal_trophy).setVisibility(View.GONE);
            }
            ImageLoader.loadFragmentImage(medal.getImage(), listener, itemView.findViewById(R.id.medal_image));
        }
    }
}
