/*
 * Shows conversations newest first. setConversations rebuilds the list from a map by inserting
 * each conversation in timestamp order, and each row binds itself with its conversation and the
 * owning fragment.
 */
package net.norderio.androidapps.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SimpleArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Conversation;
import net.norderio.androidapps.viewholders.ChatViewHolder;
import net.norderio.androidapps.ui.fragments.ChatListFragment;

public class ConversationsAdapter extends RecyclerView.Adapter {
    private final ArrayList<Conversation> conversations;
    private final ChatListFragment fragment;

    public ConversationsAdapter(ChatListFragment fragment) {
        super();
        conversations = new ArrayList<>();
        this.fragment = fragment;
    }

    /**
     * Map keys are only used to reach the values; the order comes from the timestamps alone.
     */
    public void setConversations(SimpleArrayMap<String, Conversation> conversations) {
        this.conversations.clear();

        // Insert sorted by timestamp, newest first
        for (int i=0; i<conversations.size(); i++) {
            Conversation conv = conversations.get(conversations.keyAt(i));

            int j = 0;
            // Advances past every entry at least as new, so a conversation with an equal timestamp
            // lands after the existing ones. With timestamps 5, 9, 7 in map order: 5 gives [5], 9
            // goes to index 0 giving [9, 5], and 7 passes 9 and stops before 5, giving [9, 7, 5].
            while (j < this.conversations.size() && conv.getTimestamp() <= this.conversations.get(j).getTimestamp() )
                j++;
            // When j reaches the end, the conversation is the oldest so far and is appended.
            if (j == this.conversations.size())
                this.conversations.add(conv);
            else
                this.conversations.add(j, conv);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_conversation, parent, false);
        return new ChatViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ChatViewHolder)holder).bind(fragment, conversations.get(position));
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }
}
