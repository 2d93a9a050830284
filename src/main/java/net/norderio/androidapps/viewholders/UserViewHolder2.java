/*
 * Binds one contact row: it shows the user's nick with an "@" prefix and their picture or an
 * avatar, and reports a row tap to the contacts callback with the user's id.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.adapters.UsersContactsAdapter;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.util.ImageLoader;

public class UserViewHolder2 extends RecyclerView.ViewHolder{
  public UserViewHolder2(View itemView) {
    super(itemView);
  }

  public void bind(final User user, final UsersContactsAdapter.ContactsCallback callback) {
    // The click listener is replaced on each bind, so a recycled row always reports the user it
    // currently shows.
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        callback.onContactSelected(user.getId());
      }
    });
    ((TextView)itemView.findViewById(R.id.username)).setText("@" + user.getNick());
    ImageLoader.loadImageOrAvatar(user.getImage(), callback.getImageHolder(), itemView.findViewById(R.id.user_image));
  }
}
