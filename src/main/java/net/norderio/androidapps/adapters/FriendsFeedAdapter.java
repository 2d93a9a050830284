/*
 * Extends the shared feed adapter so that friends' posts are interleaved with extra rows: an
 * only-friends toggle header, a ranking row, suggested users, contacts and invite buttons.
 * rebuildIndex flattens the post list into itemTypes, one view-type code per row, and records in
 * positionIndex which post each row shows. onCreateViewHolder and onBindViewHolder turn the extra
 * codes 12, 14, 15, 16 and 17 into their holders and leave every other row to the superclass. Each
 * setter replaces or extends a backing list and then calls refresh, and setContacts also rebuilds
 * the index afterwards. setFollowState matches on nick to keep the follow flag in step across
 * posts, suggestions and rankings.
 */
package net.norderio.androidapps.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.ShareParams;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.ui.fragments.PostListFragment;
import net.norderio.androidapps.viewholders.ContactsViewHolder;
import net.norderio.androidapps.viewholders.InviteViewHolder;
import net.norderio.androidapps.viewholders.RankingHolder;
import net.norderio.androidapps.viewholders.SuggestedFriendsHolder;

public class FriendsFeedAdapter extends FeedAdapter {
    /**
     * True on API level 10 (Gingerbread MR1) and above, and only then does rebuildIndex put the
     * only-friends header row at position 0.
     */
    private final boolean modernApi;
    /**
     * Null until addSuggestedUsers runs; rebuildIndex treats null and empty alike and adds no
     * suggestions row for either.
     */
    private ArrayList<UserProfile> suggestedUsers;
    /**
     * Null until setRankings gets a non-null list; a ranking row needs this to be non-null, even
     * if it is empty.
     */
    private ArrayList<User> rankings;
    /**
     * Null until setContacts runs; while the user is logged in and this is still null,
     * rebuildIndex counts contacts as not yet shown and may insert a contacts row.
     */
    private ArrayList<ShareParams> contacts;
    /**
     * True only for the first adapter built in the process with the rankings feature on;
     * hideRankingHeader clears it.
     */
    private boolean showRankingHeader;

    /**
     * Counts every adapter constructed in the process and is only ever incremented, so it stays
     * above 1 after the first.
     */
    private static int instanceCount;

    public FriendsFeedAdapter(PostListFragment fragment) {
        super(fragment);
        this.modernApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
        instanceCount++;
        this.showRankingHeader = AppApplication.isFeatureEnabled("rankings") && instanceCount == 1;
        // suggestedUsers and rankings are still null here, so this first layout can hold no
        // suggestions or ranking row.
        rebuildIndex();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // These codes match the ones rebuildIndex adds: 12 only-friends header, 14 suggestions, 15
        // ranking, 16 invite, 17 contacts.
        switch (viewType) {
            case 12:
                view = inflater.inflate(R.layout.row_only_friends, parent, false);
                return new OnlyFriendsViewHolder(view);
            case 14:
                view = inflater.inflate(R.layout.row_suggest_friends, parent, false);
                return new SuggestedFriendsHolder(view);
            case 15:
                view = inflater.inflate(R.layout.ranking_view, parent, false);
                return new RankingHolder(view);
            case 16:
                view = inflater.inflate(R.layout.row_invite_buttons, parent, false);
                return new InviteViewHolder(view);
            case 17:
                view = inflater.inflate(R.layout.row_contacts, parent, false);
                return new ContactsViewHolder(view);
        }
        // Any other type is a post template, and the superclass builds that row.
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Replaces the superclass post list in place, so the rows hold the same post objects as the
     * caller's list.
     */
    public void setFriends(ArrayList<Post2> list) {
        items.clear();
        items.addAll(list);
        refresh();
    }

    /**
     * A null list is ignored and leaves earlier rankings and the layout as they were; any other
     * list replaces the contents and triggers refresh.
     */
    public void setRankings(ArrayList<User> list) {
        if (list != null) {
            if (this.rankings == null) this.rankings = new ArrayList<>();
            else this.rankings.clear();
            this.rankings.addAll(list);
            refresh();
        }
    }

    /**
     * Rebuilds both indexes from scratch. Worked example with the header on: the header is row 0
     * and posts 0 to 5 fill rows 1 to 6. After post 5 the size reaches 7, so at most one extra row
     * becomes row 7, and post 6 then lands on row 8. The next check falls at size 14.
     */
    @Override
    public void rebuildIndex() {
        itemTypes.clear();
        positionIndex.clear();
        // With no posts nothing is typed, not even the header row.
        if (items.isEmpty()) return;
        SharedPreferences installShared = AppApplication.getContext().getSharedPreferences("install", Context.MODE_PRIVATE);
        // Launch count from the install preferences, 0 if never stored; it decides below whether
        // suggestions or contacts take the extra slot.
        int launchesCount = installShared.getInt("launchesCount", 0);
        // Contacts count as already shown when the user is logged out or when a loaded contacts
        // list is empty, so no contacts row is offered then.
        boolean contactsShown = !UserSession.isLoggedIn() || (contacts != null && contacts.isEmpty());
        // Each kind of extra row is added at most once per rebuild.
        boolean friendsShown = false;
        boolean rankingShown = false;
        if (modernApi) {
            itemTypes.add(12);
        }
        for (int i = 0; i < items.size(); i++) {
            // The mapping is written before the row is added, so its key equals the position of
            // the post's row.
            positionIndex.append(itemTypes.size(), i);
            itemTypes.add(items.get(i).getTemplate());
            // every 7th row may get one extra row: ranking first, then suggestions or contacts by launch count
            if (itemTypes.size() % 7 == 0) {
                // Ranking takes the first eligible slot, and only once.
                if (showRankingHeader && rankings != null && !rankingShown) {
                    itemTypes.add(15); //time for rankings row
                    rankingShown = true;
                } else if (launchesCount > 2 && launchesCount <= 10) {
                    if (suggestedUsers != null && !suggestedUsers.isEmpty() && !friendsShown) {
                        itemTypes.add(14);
                        friendsShown = true;
                    } else if (!contactsShown) {
                        itemTypes.add(17);
                        contactsShown = true;
                    }
                } else if (launchesCount > 10) {
                    if (!contactsShown) {
                        itemTypes.add(17);
                        contactsShown = true;
                    }
                    else if (suggestedUsers != null && !suggestedUsers.isEmpty() && !friendsShown) {
                        itemTypes.add(14);
                        friendsShown = true;
                    }
                } else if (suggestedUsers != null && !suggestedUsers.isEmpty() && !friendsShown) {
                    itemTypes.add(14);
                    friendsShown = true;
                }
            } else if (itemTypes.size() % 17 == 0) {
                itemTypes.add(16); // invite row
            }
        }
    }

    /**
     * Returns the live list, not a copy; it is null until addSuggestedUsers runs.
     */
    public ArrayList<UserProfile> getSuggestedUsers() {
        return suggestedUsers;
    }

    /**
     * Only clears the flag, so an existing ranking row stays until rebuildIndex runs again.
     */
    public void hideRankingHeader() {
        showRankingHeader = false;
    }

    /**
     * Appends to any earlier suggestions and keeps duplicates; a null list makes addAll throw.
     */
    public void addSuggestedUsers(ArrayList<UserProfile> list) {
        if (suggestedUsers == null) suggestedUsers = new ArrayList<>();
        suggestedUsers.addAll(list);
        refresh();
    }

    /**
     * Sets the flag on every post author, suggested user and ranked user whose nick equals the
     * given one, then refreshes once.
     */
    public void setFollowState(String nick, boolean follow) {
        for (Post2 p : items) {
            if (p.getUser().getNick().equals(nick))
                p.getUser().setFollowing(follow);
        }
        if (suggestedUsers != null) {
            for (User u : suggestedUsers) {
                if (u.getNick().equals(nick)) u.setFollowing(follow);
            }
        }
        if (rankings != null) {
            for (User u : rankings) {
                if (u.getNick().equals(nick)) u.setFollowing(follow);
            }
        }
        refresh();
    }

    /**
     * The superclass binds first, then each extra holder gets its list and the fragment; the cast
     * expects the superclass listener to be a PostListFragment.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof SuggestedFriendsHolder) {
            ((SuggestedFriendsHolder) holder).bindSuggestedFriends(
                    (PostListFragment) listener, suggestedUsers);
        } else if (holder instanceof OnlyFriendsViewHolder) {
            ((OnlyFriendsViewHolder) holder).bind((PostListFragment) listener);
        } else if (holder instanceof RankingHolder) {
            ((RankingHolder) holder).bindRanking(rankings, (PostListFragment) listener);
        } else if (holder instanceof ContactsViewHolder) {
            ((ContactsViewHolder) holder).bind(contacts, (PostListFragment) listener);
        } else if (holder instanceof InviteViewHolder) {
            ((InviteViewHolder) holder).bind(contacts, (PostListFragment) listener);
        }
    }

    /**
     * Replaces the contacts and, unlike the other setters, also calls rebuildIndex after refresh,
     * because the contacts list decides whether a contacts row may appear.
     */
    public void setContacts(ArrayList<ShareParams> list) {
        if (contacts == null) contacts = new ArrayList<>();
        else contacts.clear();
        contacts.addAll(list);
        refresh();
        rebuildIndex();
    }

    /**
     * Removes the first entry equal to contact; if contacts is still null, only refresh runs.
     */
    public void removeContact(ShareParams contact) {
        if (contacts != null) contacts.remove(contact);
        refresh();
    }

    /**
     * Header row holding the only-friends checkbox icon.
     */
    private class OnlyFriendsViewHolder extends RecyclerView.ViewHolder {

        public OnlyFriendsViewHolder(View v) {
            super(v);
        }

        /**
         * Shows the setting stored in the user preferences, false if unset. A tap sets the icon
         * from the value toggleOnlyFriends returns, so the fragment owns the setting itself.
         */
        public void bind(final PostListFragment fragment) {
            SharedPreferences userShared = itemView.getContext()
                    .getSharedPreferences("user", Context.MODE_PRIVATE);
            boolean onlyFriends = userShared.getBoolean("timeline_only_friends", false);
            ((ImageView) itemView.findViewById(R.id.only_friends_checkbox)).setImageResource(
                    onlyFriends ? R.drawable.icon_checkbox_checked : R.drawable.icon_checkbox_unchecked);
            itemView.findViewById(R.id.only_friends_checkbox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ImageView) itemView.findViewById(R.id.only_friends_checkbox)).setImageResource(fragment.toggleOnlyFriends() ?
                            R.drawable.icon_checkbox_checked : R.drawable.icon_checkbox_unchecked);
                }
            });
        }
    }
}
