/*
 * Shows a list of comment strings that can be narrowed by a case-insensitive prefix, and reports a
 * tapped comment's text to a listener. setComments sets both the full list and the shown list. The
 * Filter builds a new shown list from the full one and publishes it, after which the adapter
 * redraws.
 */
package net.norderio.androidapps.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;
import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * The full list is the filter's source; filteredComments is what is displayed.
     */
    private List<String> allComments;
    private List<String> filteredComments;
    private final CommentFilter filter = new CommentFilter();

    @Override
    public Filter getFilter() {
        return filter;
    }

    public interface OnCommentClickListener {
        void onCommentClick(String comment);
    }

    private OnCommentClickListener listener;

    public CommentsAdapter() {
        super();
    }

    /**
     * Ids are simply positions, so they change whenever the filter changes the shown list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    private class CommentViewHolder extends RecyclerView.ViewHolder {
        public CommentViewHolder(View itemView) {
            super(itemView);
            // The listener is read at click time, so a listener set after the rows are created
            // still receives clicks.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The comment is read back from the row's text view rather than from the
                        // list, so it is the text as currently displayed.
                        String comment = ((TextView) v.findViewById(R.id.text)).getText().toString();
                        listener.onCommentClick(comment);
                    }
                }
            });
        }
        public void bind(String comment) {
            ((TextView) itemView.findViewById(R.id.text)).setText(comment);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_comments_user, parent, false);
        return new CommentViewHolder(v);
    }

    public void setOnCommentClickListener(OnCommentClickListener listener) {
        this.listener = listener;
    }

    /**
     * The caller's list is kept by reference, not copied, and the adapter is not notified here.
     * This must be called before the adapter is attached, since getItemCount reads
     * filteredComments.
     */
    public void setComments(List<String> comments) {
        this.allComments = comments;
        this.filteredComments = comments;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CommentViewHolder) holder).bind(filteredComments.get(position));
    }

    @Override
    public int getItemCount() {
        return this.filteredComments.size();
    }

    private class CommentFilter extends Filter {

        protected FilterResults performFiltering(CharSequence charSequence) {
            // Matching is a lowercase startsWith: with "Gr", the comments "great" and "Grill"
            // match but "a great one" does not. An empty string matches every comment.
            String filterString = charSequence.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final int count = allComments.size();
            final List<String> newFilteredList = new ArrayList<>(count);

            for (String cmt : allComments)
                if (cmt.toLowerCase().startsWith(filterString))
                    newFilteredList.add(cmt);

            results.values = newFilteredList;
            results.count = newFilteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Replaces the shown list with the filter result and redraws every row.
            filteredComments = (ArrayList<String>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
