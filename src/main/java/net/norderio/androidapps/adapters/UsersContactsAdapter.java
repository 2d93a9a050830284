/*
 * Shows one list of people followed by an empty spacer row: either suggested contacts in the
 * extended row, or plain users. The constructor chosen fixes the mode. The action-listener
 * constructor stores a display mode for the rows, and the callback constructor switches user rows
 * to the chat-style holder. setUsers and setSuggestedContacts each clear both lists before filling
 * one, so at most one list holds items. Where suggested contacts are present they take precedence
 * in getItemViewType and getItemCount.
 */
package net.norderio.androidapps.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.util.FragmentHolder;
import net.norderio.androidapps.viewholders.UserRowHolder;
import net.norderio.androidapps.viewholders.UserViewHolder;
import net.norderio.androidapps.viewholders.UserViewHolder2;

public class UsersContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * True only for the ContactsCallback constructor; user rows then use type 3 and are bound with
     * contactsCallback.
     */
    private final boolean inviteMode;
    private final ArrayList<User> users = new ArrayList<>();
    private final ArrayList<UserProfile> suggestedContacts = new ArrayList<>();
    /**
     * Only one of the two listeners is set, matching the constructor used; the other stays null.
     */
    private ContactActionListener actionListener;
    private ContactsCallback contactsCallback;
    /**
     * Takes fromSearch in the listener constructor and stays -1 in invite mode.
     */
    private int displayMode = -1;

    public UsersContactsAdapter(ContactActionListener listener, int fromSearch) {
        this.actionListener = listener;
        this.inviteMode = false;
        this.displayMode = fromSearch;
    }

    public UsersContactsAdapter(ContactsCallback listener) {
        this.contactsCallback = listener;
        this.inviteMode = true;
    }

    public void setUsers(ArrayList<User> list) {
        suggestedContacts.clear();
        users.clear();
        users.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // Codes come from getItemViewType: 0 suggested contact, 1 user, 3 user in invite mode, 2
        // spacer; it produces no other code.
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.adapter_user_contact_extended, parent, false);
                return new UserViewHolder(view);
            case 1:
                view = inflater.inflate(R.layout.adapter_user_contact, parent, false);
                return new UserRowHolder(view);
            case 3:
                view = inflater.inflate(R.layout.adapter_user_contact_chat, parent, false);
                return new UserViewHolder2(view);
            case 2:
                view = inflater.inflate(R.layout.row_empty_space, parent, false);
                return new EmptySpaceViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 3 users in invite mode give type 3 for positions 0 to 2 and type 2 for position
        // 3.
        if (!suggestedContacts.isEmpty() && position < suggestedContacts.size()) return 0;
        if (inviteMode && !users.isEmpty() && position < users.size()) return 3;
        if (!users.isEmpty() && position < users.size()) return 1;
        return 2;
    }

    /**
     * Both getters return the live lists, not copies.
     */
    public ArrayList<User> getUsers() {
        return users;
    }

    public ArrayList<UserProfile> getSuggestedContacts() {
        return suggestedContacts;
    }

    @Override
    public int getItemCount() {
        // Adds one for the trailing spacer, so an adapter with both lists empty still has one
        // item.
        int size = (!suggestedContacts.isEmpty() ? suggestedContacts.size() : users.size()) + 1;
        return size;
    }

    public void setSuggestedContacts(ArrayList<UserProfile> list) {
        suggestedContacts.clear();
        users.clear();
        suggestedContacts.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The spacer holder is never bound, so position only indexes the list rows that lie inside
        // its range.
        if (holder instanceof UserViewHolder) {
            ((UserViewHolder) holder).bindUser(suggestedContacts.get(position), actionListener, displayMode);
        } else if (holder instanceof UserRowHolder) {
            ((UserRowHolder) holder).bind(users.get(position), actionListener, displayMode);
        } else if (holder instanceof UserViewHolder2) {
            ((UserViewHolder2) holder).bind(users.get(position), contactsCallback);
        }
    }

    private class EmptySpaceViewHolder extends RecyclerView.ViewHolder {

        private EmptySpaceViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Callbacks for the non-invite mode, passed to the user holders together with displayMode.
     */
    public interface ContactActionListener {
        void onUserIdAction(String userId);

        void onUserAction(User u, int position);

        FragmentHolder getImageHolder();
    }

    /**
     * Callbacks for invite mode; rows report a selection by position.
     */
    public interface ContactsCallback {
        void onContactSelected(int position);

        FragmentHolder getImageHolder();
    }
}
