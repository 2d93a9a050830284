/*
 * Shows a user's medals as a four-column grid inside a profile page. setProfile creates a
 * MedalsPresenter for the username once, the presenter delivers the list through showMedals, and
 * onResume replays a list it already holds so a recreated view is filled without waiting for a new
 * load. Taps go through openItem to the presenter. showMedalDialog displays one medal's name,
 * description and image, faded when it has not been earned.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.adapters.MedalsAdapter;
import net.norderio.androidapps.presenter.MedalsPresenter;
import net.norderio.androidapps.util.ImageLoader;

public class ProfileMedalsFragment extends BaseProfileListFragment {

    private RecyclerView medalsList;

    @Override
    public void setProfile(ProfileFragment profileFragment, String username) {
        super.setProfile(profileFragment, username);
        // The first presenter is kept, so a later setProfile with another username does not
        // replace it.
        if (presenter == null) {
            presenter = new MedalsPresenter(this, username);
        }
    }

    public void showMedals(ArrayList<Badge> medals) {
        // The list is made visible and any spinner stopped before the adapter's medals are
        // replaced.
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
        ((MedalsAdapter) medalsList.getAdapter()).setMedals(medals);
        medalsList.getAdapter().notifyDataSetChanged();
        // Refresh is turned off after the medals load. The scroll listener turns it back on
        // whenever findFirstCompletelyVisibleItemPosition() is 0.
        refreshLayout.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getItems is null until the presenter has data; setProfile must have run before the
        // fragment resumes, because presenter is read here.
        if (((MedalsPresenter) presenter).getItems() != null) {
            showMedals(((MedalsPresenter) presenter).getItems());
        }
    }

    public void openItem(int position) {
        ((MedalsPresenter) presenter).onItemClick(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_medals, container, false);
        refreshLayout = (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) rootView.findViewById(R.id.swipable_refresh);
        medalsList = rootView.findViewById(R.id.medals_list);
        // Four columns. GridLayoutManager extends LinearLayoutManager, which is why the cast in
        // the scroll listener holds.
        medalsList.setLayoutManager(new GridLayoutManager(medalsList.getContext(), 4));
        medalsList.setAdapter(new MedalsAdapter(this));
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        medalsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                refreshLayout
                        .setEnabled(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0);
            }
        });
        return rootView;
    }

    public void showMedalDialog(Badge medal) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View dialogView = inflater.inflate(R.layout.dialog_medal, null);
        ((TextView) dialogView.findViewById(R.id.medal_title)).setText(medal.getName());
        ((TextView) dialogView.findViewById(R.id.medal_content)).setText(medal.getDescription());
        ImageLoader.loadFragmentImage(medal.getImage(), this, dialogView.findViewById(R.id.medal_image));
        // An earned medal (isSelected) shows at full opacity with the trophy; any other is faded
        // to 0.2 alpha and its trophy is hidden.
        if (medal.isSelected()) {
            dialogView.findViewById(R.id.medal_image).setAlpha(1f);
            dialogView.findViewById(R.id.medal_trophy).setVisibility(View.VISIBLE);
        } else {
            dialogView.findViewById(R.id.medal_image).setAlpha(0.2f);
            dialogView.findViewById(R.id.medal_trophy).setVisibility(View.GONE);
        }
        dialogBuilder.setView(dialogView);

        Dialog dialog = dialogBuilder.create();
        // The dialog's window exists only after create(), so the animation is set between create
        // and show.
        dialog.getWindow().setWindowAnimations(R.style.MedalDialogAnimation);
        dialog.show();
    }
}
