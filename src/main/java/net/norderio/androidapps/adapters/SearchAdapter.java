/*
 * Extends FeedAdapter's post feed into a search result list: a users title with up to five user
 * rows, or all of them once expanded, then a posts title and the feed's post rows. rebuildIndex
 * fills itemTypes with one view type per row and records in positionIndex which post each post row
 * shows. View types 20 to 22 get search holders here, and every other type goes to FeedAdapter.
 * setResults loads new users and posts, collapses the user list and calls refresh.
 */
package net.norderio.androidapps.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.viewholders.UserRowHolder;

public class SearchAdapter extends FeedAdapter {

	private final UsersContactsAdapter.ContactActionListener userListener;
	private final ArrayList<User> users = new ArrayList<>();
	/**
	 * False after each setResults; set to true by the see-more tap to show every user.
	 */
	private boolean expanded;

	public SearchAdapter(FeedItemListener listener, UsersContactsAdapter.ContactActionListener userListener) {
		super(listener);
		this.userListener = userListener;
	}

	private int getVisibleUserCount() {
		// For example, 8 users show 5 rows while collapsed and 8 once expanded; 3 users show 3
		// either way.
		return expanded || users.size() <= 5 ? users.size() : 5;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View view;

		if (viewType == 21) {
			view = layoutInflater.inflate(R.layout.adapter_search_title, parent, false);
			return new UsersTitleViewHolder(view);

		} else if (viewType == 22) {
			view = layoutInflater.inflate(R.layout.adapter_search_title, parent, false);
			return new PostsTitleViewHolder(view);

		} else if (viewType == 20) { // User
			view = layoutInflater.inflate(R.layout.adapter_user_contact, parent, false);
			return new UserRowHolder(view);
		}
		return super.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void rebuildIndex() {
		itemTypes.clear();
		positionIndex.clear();

		if (users != null && !users.isEmpty()) {
			itemTypes.add(21); // users title
			// User rows get no positionIndex entry; they are bound by position through
			// toDataIndex.
			for (int i = 0; i < getVisibleUserCount(); i++)
				itemTypes.add(20); // user row
		}

		if (items != null && !items.isEmpty()) {
			itemTypes.add(22); // posts title
			for (int i = 0; i < items.size(); i++) {
				// Maps the row about to be added to post i. With 8 users collapsed, rows 0 to 5
				// are users, row 6 is the posts title and row 7 holds post 0.
				positionIndex.append(itemTypes.size(), i);
				itemTypes.add(items.get(i).getTemplate());
			}
		}
	}

	public ArrayList<User> getUsers() {
		return users;
	}

	public void setResults(ArrayList<User> users, ArrayList<Post2> posts) {
		this.users.clear();
		this.users.addAll(users);
		expanded = false;

		items.clear();
		items.addAll(posts);

		refresh();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);

		if (holder instanceof PostsTitleViewHolder)
			((PostsTitleViewHolder) holder).bindPostsTitle();

		// See more is offered only when there are more than five users.
		if (holder instanceof UsersTitleViewHolder)
			((UsersTitleViewHolder) holder).bindUsersTitle(users.size() > 5);

		if (holder instanceof UserRowHolder)
			((UserRowHolder) holder).bind(users.get(toDataIndex(position)), userListener, 6);
	}

	private int toDataIndex(int position) {
		// Position 0 is the users title whenever users exist, so user row p shows users[p - 1].
		return position - 1;
	}

	public class UsersTitleViewHolder extends RecyclerView.ViewHolder {

		public UsersTitleViewHolder(View itemView) {
			super(itemView);
		}

		public void bindUsersTitle(boolean showMore) {
			((TextView) itemView.findViewById(R.id.results_title)).setText(itemView.getResources().getString(R.string.generic_users));

			// Once expanded, the link is hidden and stays hidden until setResults collapses the
			// list again.
			if (showMore && !expanded) {
				itemView.findViewById(R.id.results_title_see_more).setVisibility(View.VISIBLE);
				itemView.findViewById(R.id.results_title_see_more).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						expanded = true;
						refresh();
					}
				});

			} else {
				itemView.findViewById(R.id.results_title_see_more).setVisibility(View.GONE);
			}
		}
	}

	public class PostsTitleViewHolder extends RecyclerView.ViewHolder {

		public PostsTitleViewHolder(View itemView) {
			super(itemView);
		}

		public void bindPostsTitle() {
			((TextView) itemView.findViewById(R.id.results_title)).setText(itemView.getResources().getString(R.string.generic_posts));
			// The posts title never offers see more.
			itemView.findViewById(R.id.results_title_see_more).setVisibility(View.GONE);
		}
	}
}
