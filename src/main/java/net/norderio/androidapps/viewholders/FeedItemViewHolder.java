/*
 * Fills one chat row from a message list, showing either an image attachment or linkified text.
 * Rows are grouped by sender: it looks ahead at the next message to decide whether this row keeps
 * its timestamp and sender picture. Taps on an attachment open it through the chat fragment.
 */
package net.norderio.androidapps.viewholders;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.ChatMessage;
import net.norderio.androidapps.ui.fragments.ChatFragment;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;

public class FeedItemViewHolder extends RecyclerView.ViewHolder {

  public FeedItemViewHolder(View view) {
    super(view);
  }

  public void bind(ArrayList<ChatMessage> messages, int position, final ChatFragment fragment) {
    final ChatMessage chatMessage = messages.get(position);

    ImageView itemImage = itemView.findViewById(R.id.image);
    // Both branches set the visibility of the image and the text, so a recycled row never keeps
    // the layout of its previous message.
    if (chatMessage.getAttachment() != null) {
      itemImage.setVisibility(View.VISIBLE);
      itemView.findViewById(R.id.msg).setVisibility(View.GONE);
      itemView.findViewById(R.id.content).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
      DisplayMetrics displayMetrics = itemView.getContext().getResources().getDisplayMetrics();
      // The available width is the screen width minus 76dp for own messages or 110dp for others.
      // For example, 1080px at density 3 for an own message gives 1080 - 228 = 852px.
      int screenWidth = displayMetrics.widthPixels - (int) ((chatMessage.isOwn()?76:110)*displayMetrics.density);
      // The height keeps the attachment's aspect ratio at that width: an 800x600 attachment at
      // 852px width gives 852 * 600 / 800 = 639px.
      itemImage.getLayoutParams().height = (int) ((float) (screenWidth * chatMessage.getAttachment().getHeight()) / (float) chatMessage.getAttachment().getWidth());
      ImageLoader.loadFragmentImage(chatMessage.getAttachment(), fragment, itemImage);
      itemImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          fragment.openImage(chatMessage.getAttachment());
        }
      });

    } else {
      itemView.findViewById(R.id.msg).setVisibility(View.VISIBLE);
      itemImage.setVisibility(View.GONE);
      itemView.findViewById(R.id.content).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
      // The link handling is configured on the TextView before its text is set.
      ProgressHelper.linkifyText((TextView) itemView.findViewById(R.id.msg), fragment, R.color.blue_link);
      ((TextView) itemView.findViewById(R.id.msg)).setText(chatMessage.getText());
    }

    // Timestamp and sender image are hidden depending on the next message of the same sender
    if (messages.size() > position + 1 && chatMessage.getUserId() == messages.get(position + 1).getUserId() && (chatMessage.getTimestamp() + 5 * 60 * 1000) > messages.get(position + 1).getTimestamp()) {

      // Hidden only when a next message exists, has the same user id and is less than 5 minutes
      // later (timestamps in milliseconds).
      itemView.findViewById(R.id.timestamp).setVisibility(View.GONE);
      // The null check lets layouts without a user_image view take this path.
      if (itemView.findViewById(R.id.user_image)!=null){
        itemView.findViewById(R.id.user_image).setVisibility(View.INVISIBLE);
      }
    } else {
      itemView.findViewById(R.id.timestamp).setVisibility(View.VISIBLE);
      ((TextView) itemView.findViewById(R.id.timestamp)).setText(chatMessage.formatTime());
      // The sender picture is shown and loaded only for messages that are not the user's own; own
      // rows leave user_image untouched.
      if (!chatMessage.isOwn()){
        itemView.findViewById(R.id.user_image).setVisibility(View.VISIBLE);
        ImageLoader.loadFragmentImageOrAvatar(chatMessage.getSenderImage(), fragment, itemView.findViewById(R.id.user_image));
      }
    }
  }
}
