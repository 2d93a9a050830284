/*
 * Binds the contacts card shown in the post list, which has two modes chosen by whether the
 * contacts list is null. When it is null, a larger title and a button are shown; the button asks
 * `PostListFragment` to `requestPosts` and logs an event. Once a list is passed in, the button is
 * hidden and the card shows either one `ContactView` per contact in a scroll row or a "no
 * contacts" view.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.ShareParams;
import net.norderio.androidapps.ui.custom_views.ContactView;
import net.norderio.androidapps.ui.fragments.PostListFragment;

public class ContactsViewHolder extends RecyclerView.ViewHolder {
    public ContactsViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(ArrayList<ShareParams> contacts, final PostListFragment listener) {
        // Null means contacts have not been loaded yet. An empty list means they were loaded and
        // none exist.
        if (contacts == null) {
            TextView title = itemView.findViewById(R.id.title);
            title.setText(R.string.contacts_title);
            title.setTextSize(22);
            ((ConstraintLayout.LayoutParams) title.getLayoutParams()).bottomMargin = (int) (24 * AppApplication.getDensity());
            ((ConstraintLayout.LayoutParams) title.getLayoutParams()).topMargin = (int) (22 * AppApplication.getDensity());
            itemView.findViewById(R.id.button).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.contacts_scroll).setVisibility(View.GONE);
            itemView.findViewById(R.id.no_contacts).setVisibility(View.GONE);
            itemView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.requestPosts();
                    AppApplication.trackEvent("List", "Invite Contact", "Show contacts");
                }
            });
        } else {
            TextView title = itemView.findViewById(R.id.title);
            title.setText(R.string.contacts_title2);
            title.setTextSize(18);
            ((ConstraintLayout.LayoutParams) title.getLayoutParams()).bottomMargin = (int) (10 * AppApplication.getDensity());
            ((ConstraintLayout.LayoutParams) title.getLayoutParams()).topMargin = (int) (12 * AppApplication.getDensity());
            itemView.findViewById(R.id.button).setVisibility(View.GONE);
            // Each view is set explicitly in both branches, since a recycled card may have been in
            // the other state.
            if (!contacts.isEmpty()) {
                itemView.findViewById(R.id.contacts_scroll).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.no_contacts).setVisibility(View.GONE);
                LinearLayout layout = itemView.findViewById(R.id.contacts_layout);
                // Old `ContactView`s are cleared before adding new ones, so rebinding does not
                // duplicate contacts.
                layout.removeAllViews();
                for (ShareParams contact : contacts) {
                    ContactView contactView = new ContactView(itemView.getContext());
                    contactView.bind(contact, listener);
                    layout.addView(contactView);
                }
            } else {
                itemView.findViewById(R.id.no_contacts).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.contacts_scroll).setVisibility(View.GONE);
            }
        }
    }
}
