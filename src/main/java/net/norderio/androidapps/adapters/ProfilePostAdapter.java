/*
 * Shows a user's posts as cells, one per Post2 in the posts list, which callers fill through
 * getPosts. Each bind loads the post's first image and the type icon looked up in AppDatabase. For
 * template 5 the holder also creates a play icon once and keeps it until a later bind with another
 * template removes it. A tap on a cell passes the post id to the fragment's openItem.
 */
package net.norderio.androidapps.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.fragments.ProfilePostsFragment;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ImageLoader;

public class ProfilePostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final ProfilePostsFragment fragment;
	private final ArrayList<Post2> posts = new ArrayList<>();

	public ProfilePostAdapter(ProfilePostsFragment fragment) {
		this.fragment = fragment;
		// Stable ids come from getItemId, so each post in the list needs a distinct id or
		// RecyclerView will mix up rows.
		setHasStableIds(true);
	}

	@Override
	public long getItemId(int position) {
		return posts.get(position).getId();
	}

	/**
	 * Returns the live list, not a copy; callers that change it must notify the adapter
	 * themselves.
	 */
	public ArrayList<Post2> getPosts() {
		return posts;
	}

	@Override
	public int getItemCount() {
		return posts == null ? 0 : posts.size();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View view = layoutInflater.inflate(R.layout.adapter_profile_post, parent, false);
		return new PostViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		((PostViewHolder) holder).bind(posts.get(position));
	}

	protected class PostViewHolder extends RecyclerView.ViewHolder {
		private ImageView videoIcon;

		public PostViewHolder(View itemView) {
			super(itemView);
		}

		public void bind(final Post2 post) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.openItem(post.getId());
				}
			});
			// Takes the first image, so each post needs at least one; an empty image list throws
			// here.
			ImageLoader.loadFragmentImage(post.getImages().get(0), fragment, itemView.findViewById(R.id.post_image));
			PostType postType = AppDatabase.getPostType(itemView.getContext(), post.getType());
			if (postType != null) {
				ImageLoader.loadFragmentImage(postType.getImage(), fragment, itemView.findViewById(R.id.post_type_image));
			} else {
				// An unknown type is only logged. The type image is cleared so a recycled cell
				// shows no icon.
				((ImageView) itemView.findViewById(R.id.post_type_image)).setImageDrawable(null);
				CrashLogger.logException(new Throwable("Post type " + post.getType() + " is null"));
			}

			// template 5 shows a play icon over the image
			if (post.getTemplate() == 5) {
				// videoIcon belongs to one holder: it is added once and reused while the holder
				// keeps showing template 5 posts, so rebinding does not stack icons.
				if (videoIcon == null) {
					videoIcon = new ImageView(itemView.getContext());
					videoIcon.setImageResource(R.drawable.icon_play);
					// Sizes are in dp scaled by density; at density 2.0 the icon is 64 px square
					// with a 16 px top and right margin.
					int size = (int) (32 * AppApplication.getDensity());
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
					int margin = (int) (8 * AppApplication.getDensity());
					layoutParams.setMargins(0, margin, margin, 0);
					// -1 is RelativeLayout.TRUE, pinning the icon to the top right corner.
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
					videoIcon.setLayoutParams(layoutParams);
					((RelativeLayout) itemView.findViewById(R.id.post_layout)).addView(videoIcon);
				}
			} else {
				((RelativeLayout) itemView.findViewById(R.id.post_layout)).removeView(videoIcon);
				// Clearing the field lets a later template 5 bind build and add a fresh icon.
				videoIcon = null;
			}
		}
	}
}
