/*
 * Binds the invite card in the post list. It has share buttons for a few messaging apps and, for
 * logged-in users, a contacts section. Each share button is shown and wired only if its app's
 * package is installed. The contacts section has two states, switched by the `showingContacts`
 * flag that this holder keeps across binds. A tap on `show_contacts_button` sets the flag. It then
 * either asks `PostListFragment` to load data when there are no contacts yet, or rebinds right
 * away with the contacts it has.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.ShareParams;
import net.norderio.androidapps.ui.custom_views.ContactView;
import net.norderio.androidapps.ui.fragments.PostListFragment;
import net.norderio.androidapps.util.AppInstallChecker;
import net.norderio.androidapps.util.ShareHelper;

public class InviteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Last list passed to `bind`. It is null until contacts have been loaded.
     */
    private ArrayList<ShareParams> contacts;
    private PostListFragment listener;
    /**
     * Kept on the holder rather than on the data, so the choice to show contacts survives rebinds
     * of this same holder.
     */
    private boolean showingContacts = false;

    public InviteViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(final ArrayList<ShareParams> contacts, final PostListFragment listener) {
        this.contacts = contacts;
        this.listener = listener;

        // This code only sets these buttons to `VISIBLE`. A button stays hidden unless its package
        // is found.
        if (AppInstallChecker.isAppInstalled("com.facebook.orca")) {
            itemView.findViewById(R.id.invite_messenger).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.invite_messenger).setOnClickListener(this);
        }
        if (AppInstallChecker.isAppInstalled("com.twitter.android")) {
            itemView.findViewById(R.id.invite_twitter).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.invite_twitter).setOnClickListener(this);
        }
        if (AppInstallChecker.isAppInstalled("com.whatsapp")) {
            itemView.findViewById(R.id.invite_whatsapp).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.invite_whatsapp).setOnClickListener(this);
        }

        // Logged-out users get only the share buttons, and the contacts section is left untouched.
        if (!UserSession.isLoggedIn()) {
            return;
        }

        // Contacts are listed only after the user has asked to see them and a list exists. Until
        // then the show button is displayed.
        if (showingContacts && contacts != null) {
            itemView.findViewById(R.id.show_contacts_button).setVisibility(View.GONE);
            if (!contacts.isEmpty()) {
                itemView.findViewById(R.id.contacts_scroll).setVisibility(View.VISIBLE);
                LinearLayout layout = itemView.findViewById(R.id.contacts_layout);
                // Old `ContactView`s are cleared first, so rebinding does not duplicate entries.
                layout.removeAllViews();
                for (ShareParams contact : contacts) {
                    ContactView contactView = new ContactView(itemView.getContext());
                    contactView.bind(contact, listener);
                    layout.addView(contactView);
                }
            } else {
                itemView.findViewById(R.id.no_contacts).setVisibility(View.VISIBLE);
            }
        } else {
            itemView.findViewById(R.id.contacts_scroll).setVisibility(View.GONE);
            itemView.findViewById(R.id.no_contacts).setVisibility(View.GONE);

            itemView.findViewById(R.id.show_contacts_button).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.show_contacts_button).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_messenger: {
                // Each share action uses the fragment's activity and is followed by an analytics
                // event.
                ShareHelper.shareMessenger(listener.getActivity());
                AppApplication.trackEvent("List", "Invite", "Invite Messenger");
                break;
            }
            case R.id.invite_twitter: {
                ShareHelper.shareTwitter(listener.getActivity(), null);
                AppApplication.trackEvent("List", "Invite", "Invite Twitter");
                break;
            }
            case R.id.invite_whatsapp: {
                ShareHelper.shareWhatsApp(listener.getActivity(), null, null);
                AppApplication.trackEvent("List", "Invite", "Invite Whatsapp");
                break;
            }
            case R.id.show_contacts_button: {
                showingContacts = true;
                // With no list yet, the fragment is asked to load data, and a later `bind` with
                // contacts then takes the showing branch. With a list already present, rebinding
                // shows it at once.
                if (contacts == null) {
                    listener.requestPosts();
                } else {
                    bind(contacts, listener);
                }
                AppApplication.trackEvent("List", "Invite Contact", "Show contacts");
                break;
            }
        }
    }
}
