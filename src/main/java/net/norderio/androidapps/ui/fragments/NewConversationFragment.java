/*
 * Lists the users you can open a new chat with, in a RecyclerView fed by FollowingListPresenter.
 * onStart clears the list and asks the presenter to load data, addUsers appends each page, and
 * scrolling down reports positions so further pages can be requested. Picking a contact hands its
 * id to the host ChatActivity. The adapter is created in onCreateView, so onStart and addUsers
 * depend on the view existing.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.adapters.UsersContactsAdapter;
import net.norderio.androidapps.presenter.FollowingListPresenter;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.activities.ChatActivity;
import net.norderio.androidapps.ui.custom_views.ItemDividerDecoration;
import net.norderio.androidapps.util.FragmentHolder;

public class NewConversationFragment extends BaseFragment implements UsersContactsAdapter.ContactsCallback {

    /**
     * Created in the field initializer, so the presenter exists before any lifecycle callback can
     * reach it.
     */
    private final FollowingListPresenter usersPresenter = new FollowingListPresenter(this);
    private UsersContactsAdapter usersAdapter;

    public void addUsers(ArrayList<User> users) {
        // Appends to the existing users, so pages add up until the next onStart clears them.
        usersAdapter.getUsers().addAll(users);
        usersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each onStart clears the list and reloads from the start, so users from an earlier load are
        // not appended twice.
        usersAdapter.getUsers().clear();
        usersAdapter.notifyDataSetChanged();
        usersPresenter.loadData();
    }

    @Override
    public void onContactSelected(int selectedId) {
        if (getActivity() != null) {
            // -1 means no usable contact, and the error string is routed through BaseFragment to
            // BaseActivity.showError; any other id requires the host to be a ChatActivity.
            if (selectedId == -1) {
                setActivityTitle(R.string.error_500);
            } else
                ((ChatActivity) getActivity()).openConversation(selectedId);
        }
    }

    public void hideLoading(boolean error) {
        rootView.findViewById(R.id.loading).setVisibility(View.GONE);
    }

    public void showNoUsers() {
        rootView.findViewById(R.id.no_users).setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_conversation, container, false);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false);

        usersAdapter = new UsersContactsAdapter(this);

        RecyclerView list = rootView.findViewById(R.id.list_users);
        list.setAdapter(usersAdapter);
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new ItemDividerDecoration(getContext()));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Unlike ExplorerFragment, the arguments are passed as visible count, total count
                // and first visible position.
                if (dy > 0) {
                    int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                    int totalItems = recyclerView.getLayoutManager().getItemCount();
                    int pastVisibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    usersPresenter.onScrolled(visibleItemCount, totalItems, pastVisibleItems);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This screen adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public FragmentHolder getImageHolder() {
        return new FragmentHolder(this);
    }
}
