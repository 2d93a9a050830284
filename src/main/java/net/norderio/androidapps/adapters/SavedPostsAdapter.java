/*
 * Lists saved items in three bands: an optional add-folder row, then folders, then posts. Folder
 * rows and the add row share view type 0 and one holder, while posts use type 1. Each position
 * becomes a list index by subtracting the rows before its band. setData replaces both lists and
 * the add-row flag together, the remove methods drop one entry by id, and readOnly hides the edit
 * buttons. Taps go to the SavedPostsFragment set through setFragment.
 */
package net.norderio.androidapps.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.IdName;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.fragments.SavedPostsFragment;
import net.norderio.androidapps.util.ImageLoader;

public class SavedPostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final ArrayList<IdName> folders = new ArrayList<>();
	private final ArrayList<Post2> posts = new ArrayList<>();

	/**
	 * When true, position 0 is the add-folder row and every other index shifts down by one.
	 */
	private boolean showAddFolder = true;
	private boolean readOnly = false;

	/**
	 * Null until setFragment is called; folder taps are ignored while it is null.
	 */
	private SavedPostsFragment fragment;

	@Override
	public int getItemViewType(int position) {
		// With the add row, 2 folders and 3 posts, positions 0 to 2 are type 0 and 3 to 5 are type
		// 1.
		return position < folders.size() + (showAddFolder ? 1 : 0) ? 0 : 1;
	}

	public boolean removeFolder(int folderId) {
		// Only the first folder with a matching id is removed. The break ends the loop right after
		// removal, since going on with a for-each over a changed ArrayList throws
		// ConcurrentModificationException.
		for (IdName folder : folders) {
			if (folder.getId() == folderId) {
				folders.remove(folder);
				notifyDataSetChanged();
				break;
			}
		}

		// True when no folders and no posts remain, whether or not anything was removed; the add
		// row does not count.
		return (posts.isEmpty() && folders.isEmpty());
	}

	public boolean removePost(int postId) {
		for (Post2 post : posts) {
			if (post.getId() == postId) {
				posts.remove(post);
				notifyDataSetChanged();
				break;
			}
		}

		return (posts.isEmpty() && folders.isEmpty());
	}

	public void setFragment(SavedPostsFragment fragment) {
		this.fragment = fragment;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

		if (viewType == 0) {
			View view = layoutInflater.inflate(R.layout.row_folder, parent, false);
			return new FolderViewHolder(view);

		} else if (viewType == 1) {
			View view = layoutInflater.inflate(R.layout.row_saved_post, parent, false);
			return new SavedPostViewHolder(view);
		}

		return null;
	}

	@Override
	public int getItemCount() {
		return (showAddFolder ? 1 : 0) + folders.size() + posts.size();
	}

	/**
	 * The given lists are copied into the adapter's own lists, so later changes by the caller are
	 * not seen.
	 */
	public void setData(boolean showAddRow, ArrayList<IdName> folders, ArrayList<Post2> posts) {
		showAddFolder = showAddRow;

		this.folders.clear();
		this.posts.clear();

		this.folders.addAll(folders);
		this.posts.addAll(posts);

		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Folder rows subtract the add row, so position 1 with the add row shows folders[0]. Post
		// rows also subtract all folder rows: with the add row and 2 folders, position 3 shows
		// posts[0].
		if (holder instanceof FolderViewHolder) {
			if (showAddFolder && position == 0)
				((FolderViewHolder) holder).showAddRow();
			else
				((FolderViewHolder) holder).bind(folders.get(position - (showAddFolder ? 1 : 0)));

		} else if (holder instanceof SavedPostViewHolder) {
			((SavedPostViewHolder) holder).bind(posts.get(position - (folders.size() + (showAddFolder ? 1 : 0))), fragment);
		}
	}

	/**
	 * Rebinds all rows so the buttons are shown or hidden at once.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		notifyDataSetChanged();
	}

	private class SavedPostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private Post2 post;
		/**
		 * Holds the fragment passed at bind, which is the adapter's field at that moment.
		 */
		private SavedPostsFragment fragment;

		@Override
		public void onClick(View view) {
			switch (view.getId()) {

				case R.id.image:
				case R.id.name:
					fragment.openPost(post.getId());
					break;

				case R.id.del_button:
					fragment.confirmRemovePost(post.getId());
					break;

				case R.id.move_button:
					fragment.startMove(post.getId());
					break;
			}
		}

		public void bind(Post2 post, SavedPostsFragment fragment) {
			this.post = post;
			this.fragment = fragment;

			((TextView) itemView.findViewById(R.id.name)).setText(post.getTitle());
			ImageLoader.loadFragmentImage(post.getImages().get(0), fragment, itemView.findViewById(R.id.image));
			// Listeners are set on every bind; the holder itself is the listener and reads post at
			// click time.
			itemView.findViewById(R.id.image).setOnClickListener(this);
			itemView.findViewById(R.id.name).setOnClickListener(this);
			if (!readOnly) {
				itemView.findViewById(R.id.del_button).setVisibility(View.VISIBLE);
				itemView.findViewById(R.id.del_button).setOnClickListener(this);
				itemView.findViewById(R.id.move_button).setVisibility(View.VISIBLE);
				itemView.findViewById(R.id.move_button).setOnClickListener(this);
			} else {
				// INVISIBLE keeps the buttons' layout space, unlike the GONE used for folder rows.
				itemView.findViewById(R.id.del_button).setVisibility(View.INVISIBLE);
				itemView.findViewById(R.id.move_button).setVisibility(View.INVISIBLE);
			}
		}

		private SavedPostViewHolder(View itemView) {
			super(itemView);
		}
	}

	private class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private IdName folder;
		/**
		 * showAddRow and bind switch this flag, and taps on the image or name use it to choose
		 * between create-folder and select-folder.
		 */
		private boolean addRow = true;
		private final Drawable folderIcon;

		@Override
		public void onClick(View view) {
			if (fragment == null)
				return;

			switch (view.getId()) {
				case R.id.image:
				case R.id.name:
					if (addRow)
						fragment.showCreateFolderDialog();

					else if (folder != null)
						fragment.selectFolder(folder.getId());
					break;

				case R.id.del_button:
					if (folder != null)
						fragment.confirmRemoveFolder(folder.getId());
					break;
			}
		}

		private FolderViewHolder(View itemView) {
			super(itemView);
			// Keeps the layout's default folder image so bind can restore it after showAddRow has
			// put the new-folder icon on this recycled holder.
			folderIcon = ((ImageView) itemView.findViewById(R.id.image)).getDrawable();

			itemView.findViewById(R.id.image).setOnClickListener(this);
			itemView.findViewById(R.id.name).setOnClickListener(this);
			itemView.findViewById(R.id.del_button).setOnClickListener(this);
		}

		private void showAddRow() {
			addRow = true;
			((TextView) itemView.findViewById(R.id.name)).setText(itemView.getResources().getString(R.string.saved_posts_add_folder));
			((ImageView) itemView.findViewById(R.id.image)).setImageResource(R.drawable.icon_folder_new);
			// The add row has no folder to delete.
			itemView.findViewById(R.id.del_button).setVisibility(View.GONE);
		}

		public void bind(IdName folder) {
			this.folder = folder;
			addRow = false;
			((TextView) itemView.findViewById(R.id.name)).setText(folder.getName());
			((ImageView) itemView.findViewById(R.id.image)).setImageDrawable(folderIcon);
			itemView.findViewById(R.id.del_button).setVisibility(readOnly ? View.GONE : View.VISIBLE);
		}
	}
}
