/*
 * Shows a chat as a list of message rows, choosing each row's layout by whether the message is the
 * user's own. Each row is handed the whole message list, its position and the owning fragment so
 * that it can bind itself.
 */
package net.norderio.androidapps.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.ChatMessage;
import net.norderio.androidapps.viewholders.FeedItemViewHolder;
import net.norderio.androidapps.ui.fragments.ChatFragment;

public class ChatMessagesAdapter extends RecyclerView.Adapter {
    private final ArrayList<ChatMessage> messages;
    private final ChatFragment currentUser;

    public ChatMessagesAdapter(ChatFragment fragment) {
        super();
        messages = new ArrayList<>();
        this.currentUser = fragment;
    }

    /**
     * Copies the messages into the adapter's own list, so later changes to the argument do not
     * reach the adapter.
     */
    public void setMessages(ArrayList<ChatMessage> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 comes from getItemViewType for own messages and gets row_chat_msg_to; all
        // other messages get row_chat_msg_from.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType == 1 ? R.layout.row_chat_msg_to : R.layout.row_chat_msg_from, parent, false);
        return new FeedItemViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).isOwn() ? 1 : 0;
    }

    /**
     * Appends at the end and redraws the whole list rather than only the new row.
     */
    public void addMessage(ChatMessage msg) {
        messages.add(msg);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FeedItemViewHolder)holder).bind(messages, position, currentUser);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
