/*
 * Shows suggested users to follow while creating a profile. onCreateView sets up a vertical
 * RecyclerView with a UsersContactsAdapter, and onActivityCreated fills it with the
 * ProfilePresenter's friends and creates a FollowPresenter. A user action reaches requestFollow
 * through onUserAction, and onFollowChanged marks the matching user as followed or not and
 * refreshes the list. Continue and omit both lead to the welcome-post step; omit also records an
 * analytics event.
 */
package net.norderio.androidapps.ui.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.adapters.UsersContactsAdapter;
import net.norderio.androidapps.presenter.FollowPresenter;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.custom_views.ItemDividerDecoration;
import net.norderio.androidapps.ui.fragments.BaseFragment;
import net.norderio.androidapps.util.FragmentHolder;

public class ProfileSuggestedFragment extends BaseFragment
        implements FollowPresenter.FollowStateListener, UsersContactsAdapter.ContactActionListener, CreateProfileStep {
    private UsersContactsAdapter suggestedAdapter;
    private FollowPresenter suggestedPresenter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_profile_suggesteds, container, false);
        RecyclerView suggestedList = rootView.findViewById(R.id.suggested_list);
        suggestedList.addItemDecoration(new ItemDividerDecoration(getContext()));
        suggestedList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The adapter is created here, before onActivityCreated() runs, because onActivityCreated()
        // fills it with the helper's friends.
        suggestedAdapter = new UsersContactsAdapter(this, 8);
        suggestedList.setAdapter(suggestedAdapter);
        return rootView;
    }

    @Override public boolean isOmittable() {
        return true;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CreateProfileActivity activity = (CreateProfileActivity)getActivity();
        // A FollowPresenter is created here for the hosting activity and then used by
        // onUserAction.
        suggestedPresenter = new FollowPresenter(activity);
        suggestedAdapter.setSuggestedContacts(activity.getProfilePresenter().getFriends());
    }

    @Override public void onOmit() {
        if (getActivity() == null) {
            return;
        }

        AppApplication.trackEvent("Create profile", "Omit", "Suggested Friends");
        ((CreateProfileActivity)getActivity()).showWelcomePostStep();
    }

    /**
     * Unlike onOmit, continuing records no event.
     */
    @Override public void onContinue() {
        if (getActivity() == null) {
            return;
        }

        ((CreateProfileActivity)getActivity()).showWelcomePostStep();
    }

    @Override public void onFollowChanged(String nick, boolean follow, int followers) {
        if (suggestedAdapter == null) {
            return;
        }

        // Users are matched by nick and only the first match is updated: for example,
        // onFollowChanged("ana", true, 10) sets following on the first contact with nick "ana" and
        // redraws the whole list. The followers count is not used.
        for (User contact : suggestedAdapter.getSuggestedContacts()) {
            if (contact.getNick().equals(nick)) {
                contact.setFollowing(follow);
                suggestedAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Left empty, so user-id actions have no effect on this screen.
     */
    @Override public void onUserIdAction(String userId) {
    }

    @Override public void onUserAction(User user, int targetAction) {
        // Follow requests go to the presenter; the list updates only when onFollowChanged reports
        // the result.
        suggestedPresenter.requestFollow(user, targetAction);
    }

    /**
     * Returns a new FragmentHolder wrapping this fragment on each call.
     */
    @Override public FragmentHolder getImageHolder() {
        return new FragmentHolder(this);
    }
}
