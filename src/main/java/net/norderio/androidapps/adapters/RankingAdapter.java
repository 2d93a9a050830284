/*
 * Lists ranking rows, each either a User or a RankingEntry, followed by one fixed invite row at
 * the end. View type 0 is a ranking row and type 1 the invite row, chosen only by whether the
 * position lies past the last item. Ranking rows show a 1-based rank, a name, a score with its
 * unit and an image, and a tap reports the row position to the fragment. The invite row's button
 * calls the fragment's openInviteFriends.
 */
package net.norderio.androidapps.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.RankingEntry;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.fragments.RankingFragment;
import net.norderio.androidapps.util.ImageLoader;

public class RankingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RankingFragment fragment;
    /**
     * Elements are read as User or RankingEntry; an element of any other type gets only its rank
     * number set.
     */
    private ArrayList<?> items = new ArrayList<>();

    public RankingAdapter(RankingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                view = layoutInflater.inflate(R.layout.adapter_ranking, parent, false);
                return new RankingViewHolder(view);
            case 1:
                LayoutInflater layoutInflater2 = LayoutInflater.from(parent.getContext());
                view = layoutInflater2.inflate(R.layout.adapter_ranking_final, parent, false);
                return new InviteViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 items, positions 0 to 2 are ranking rows and position 3, equal to items.size(),
        // is the invite row.
        if (position < items.size())
            return 0;
        else
            return 1;
    }

    /**
     * Replaces the list reference without notifying, so the caller has to trigger a refresh. The
     * adapter keeps the caller's list itself, so later changes to it show up on the next bind.
     */
    public void setItems(ArrayList<?> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // The extra one is the invite row, so even an empty list shows it.
        return items.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are told apart by class; ranking rows get position + 1 as their shown rank, so
        // position 0 displays 1.
        if (holder instanceof InviteViewHolder)
            ((InviteViewHolder) holder).bind(fragment);

        else if (holder instanceof RankingViewHolder)
            ((RankingViewHolder) holder).bind(items.get(position), position + 1);
    }

    private class RankingViewHolder extends RecyclerView.ViewHolder {

        public RankingViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at tap time rather than at bind time, so it stays right
                    // after rows move; NO_POSITION means the row is being removed and the tap is
                    // dropped. Ranking rows come first, so pos is also the index into items.
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION)
                        fragment.onItemSelected(pos);
                }
            });
        }

        public void bind(Object object, int position) {
            ((TextView) itemView.findViewById(R.id.item_ranking_position)).setText("" + position);

            // User rows use the avatar fallback, a circular border, and a verified badge shown
            // only for badged users. Entry rows load no placeholder, use a rectangular border and
            // hide the badge.
            if (object instanceof User) {
                User user = (User) object;
                ((TextView) itemView.findViewById(R.id.item_ranking_name)).setText(user.getNick());
                ((TextView) itemView.findViewById(R.id.item_ranking_points)).setText("" + user.getScore());
                ImageLoader.loadFragmentImageOrAvatar(user.getImage(), fragment, itemView.findViewById(R.id.item_ranking_image));
                ((TextView) itemView.findViewById(R.id.item_ranking_unit)).setText(itemView.getResources().getString(R.string.generic_points).toLowerCase());
                itemView.findViewById(R.id.item_ranking_image).setBackgroundResource(R.drawable.circle_border);
                itemView.findViewById(R.id.verified_icon).setVisibility(user.isBadged() ? View.VISIBLE : View.GONE);
			} else if (object instanceof RankingEntry) {
                RankingEntry entry = (RankingEntry) object;
				((TextView) itemView.findViewById(R.id.item_ranking_name)).setText(entry.getName());
				((TextView) itemView.findViewById(R.id.item_ranking_points)).setText("" + entry.getScore());
				ImageLoader.loadFragmentImageNoPlaceholder(entry.getImage(), fragment, itemView.findViewById(R.id.item_ranking_image));
                ((TextView) itemView.findViewById(R.id.item_ranking_unit)).setText(itemView.getResources().getString(R.string.ranking_unit_likes));
                itemView.findViewById(R.id.item_ranking_image).setBackgroundResource(R.drawable.rectangle_border);
                itemView.findViewById(R.id.verified_icon).setVisibility(View.GONE);
			}
        }
    }

    private class InviteViewHolder extends RecyclerView.ViewHolder {
        public InviteViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(final RankingFragment fragment) {
            // The listener is set again on every bind; the fragment passed in is the adapter's
            // own.
            itemView.findViewById(R.id.invite_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.openInviteFriends();
                }
            });

        }
    }
}
