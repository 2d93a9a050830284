/*
 * Shows the rewards of RewardsActivity, one cell per Reward in a list that callers fill through
 * getRewards. Each cell shows the logo, name, short description, formatted points and a usage
 * count. An unavailable reward is dimmed and given a not-available status. A tap passes the cell's
 * adapter position to the activity's updateUserPoints.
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

import net.norderio.androidapps.definition.Reward;
import net.norderio.androidapps.ui.activities.RewardsActivity;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;

public class RewardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final RewardsActivity activity;
	private final ArrayList<Reward> rewards = new ArrayList<>();

	public RewardsAdapter(RewardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return new RewardViewHolder(inflater.inflate(R.layout.adapter_reward, parent, false));
	}

	/**
	 * Returns the live list; adding or removing rewards needs a notify call from the caller.
	 */
	public ArrayList<Reward> getRewards() {
		return rewards;
	}

	@Override
	public int getItemCount() {
		return rewards.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		((RewardViewHolder) viewHolder).bind(rewards.get(position));
	}

	@Override
	public long getItemId(int position) {
		return rewards == null ? -1 : rewards.get(position).getId();
	}

	private class RewardViewHolder extends RecyclerView.ViewHolder {
		public RewardViewHolder(View itemView) {
			super(itemView);
		}

		public void bind(Reward reward) {
			// Logo loading is tied to the activity passed to the constructor.
			ImageLoader.loadActivityImage(reward.getLogo(), activity, itemView.findViewById(R.id.reward_logo));
			((TextView) itemView.findViewById(R.id.reward_name)).setText(reward.getName());
			((TextView) itemView.findViewById(R.id.reward_description)).setText(reward.getShortDescription());
			((TextView) itemView.findViewById(R.id.reward_points)).setText(ProgressHelper.formatNumber(reward.getPoints(), 1));

			// A positive max shows used over max, e.g. 2 used of 5 gives "2/5"; otherwise only the
			// used count appears, e.g. "2".
			if (reward.getMaxTimes() > 0)
				((TextView) itemView.findViewById(R.id.reward_times)).setText("" + reward.getUsedTimes() + "/" + reward.getMaxTimes());
			else
				((TextView) itemView.findViewById(R.id.reward_times)).setText("" + reward.getUsedTimes());

			if (!reward.isAvailable()) {
				// Dims the logo side, name and description to 30% opacity. The available branch
				// resets them to full opacity because holders are recycled and would otherwise
				// keep the dimming.
				itemView.findViewById(R.id.left_layout).setAlpha(0.3f);
				itemView.findViewById(R.id.reward_name).setAlpha(0.3f);
				itemView.findViewById(R.id.reward_description).setAlpha(0.3f);

				if (reward.getUsedTimes() == reward.getMaxTimes()) {
					((TextView) itemView.findViewById(R.id.reward_status)).setText(itemView.getResources().getString(R.string.rewards_not_available));
					((ImageView) itemView.findViewById(R.id.reward_status_icon)).setImageResource(R.drawable.icon_no);
				} else {
					((TextView) itemView.findViewById(R.id.reward_status)).setText(itemView.getResources().getString(R.string.rewards_not_available));
					((ImageView) itemView.findViewById(R.id.reward_status_icon)).setImageResource(R.drawable.icon_no);
				}
			} else {
				itemView.findViewById(R.id.left_layout).setAlpha(1);
				itemView.findViewById(R.id.reward_name).setAlpha(1);
				itemView.findViewById(R.id.reward_description).setAlpha(1);

				((TextView) itemView.findViewById(R.id.reward_status)).setText(itemView.getResources().getString(R.string.rewards_available));
				((ImageView) itemView.findViewById(R.id.reward_status_icon)).setImageResource(R.drawable.icon_yes);
			}

			// A new listener is set on each bind; the position is read at click time, so it
			// reflects the cell's current place in the list.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.updateUserPoints(getAdapterPosition());
				}
			});
		}
	}
}
