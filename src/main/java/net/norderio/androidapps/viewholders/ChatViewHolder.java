/*
 * Binds one conversation row in the chat list: name, a preview of the last message, its time, an
 * avatar and an unread badge. Taps on the row are passed to the `ChatListFragment` given to
 * `bind`, with the conversation id. A tap opens the conversation and a long press asks for its
 * options.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.ChatMessage;
import net.norderio.androidapps.definition.Conversation;
import net.norderio.androidapps.ui.fragments.ChatListFragment;
import net.norderio.androidapps.util.ImageLoader;

public class ChatViewHolder extends RecyclerView.ViewHolder {
    public ChatViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(final ChatListFragment listener, final Conversation conversation) {
        ((TextView) itemView.findViewById(R.id.name)).setText(conversation.getName());
        // A non-null result from `parseImage` means the last message is an image. In that case the
        // row shows the `chat_image` string instead of the raw message text.
        if (ChatMessage.parseImage(conversation.getLastMessage()) != null) {
            ((TextView) itemView.findViewById(R.id.last_msg)).setText(itemView.getContext().getString(R.string.chat_image));
        } else {
            ((TextView) itemView.findViewById(R.id.last_msg)).setText(conversation.getLastMessage());
        }
        ((TextView) itemView.findViewById(R.id.timestamp)).setText(conversation.formatTime());
        // The fragment is passed to the loader together with the target view. An avatar is the
        // fallback when the conversation has no image.
        ImageLoader.loadFragmentImageOrAvatar(conversation.getImage(), listener, itemView.findViewById(R.id.image));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openConversation(conversation.getId());
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.showConversationOptions(conversation.getId());
                // Returning true consumes the long click, so the row does not also open the chat.
                return true;
            }
        });
        // The badge shows only for a positive count. It is set to `GONE` otherwise, so a recycled
        // row never keeps an old number.
        if (conversation.getUnreadCount() > 0) {
            itemView.findViewById(R.id.count).setVisibility(View.VISIBLE);
            ((TextView) itemView.findViewById(R.id.count)).setText(Integer.toString(conversation.getUnreadCount()));
        } else {
            itemView.findViewById(R.id.count).setVisibility(View.GONE);
        }
    }
}
