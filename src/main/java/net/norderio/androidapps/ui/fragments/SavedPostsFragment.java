/*
 * Shows saved folders and posts in a list and turns user actions into calls on a
 * SavedPostsPresenter it owns, while public methods such as onSavedLoaded, removeFolder,
 * removePost, setTitle and showSaveSuccess update the view. Data loads on every resume and on each
 * swipe refresh, and the presenter's task is cancelled on stop. Confirmation and name dialogs
 * collect the user's choice before the presenter acts. Two modes make the adapter read-only:
 * moving a post, which shows a move bar with confirm and cancel buttons, and saving a post from a
 * SavedPostsDialogFragment, which shows a save button. The empty text is hidden whenever the
 * refresh state is set and is shown only by load or removal results.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.adapters.SavedPostsAdapter;
import net.norderio.androidapps.dialogs.SavedPostsDialogFragment;
import net.norderio.androidapps.presenter.SavedPostsPresenter;
import net.norderio.androidapps.definition.IdName;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.SavedPostsActivity;
import net.norderio.androidapps.ui.custom_views.ItemDividerDecoration;
import net.norderio.androidapps.util.ReviewHelper;

public class SavedPostsFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created together with the fragment instance and kept for its whole life, across recreations
     * of the view.
     */
    private final SavedPostsPresenter presenter = new SavedPostsPresenter(this);
    /**
     * Name of the folder from the last load, or null when that load had no current folder. The
     * rename dialog does nothing while this is null.
     */
    private String folderName;
    /**
     * Non-null only after startSave. While it is set, onSavedLoaded leaves the toolbar alone, and
     * showSaveSuccess dismisses it.
     */
    private SavedPostsDialogFragment saveDialog;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume without turning on the spinner, unlike a swipe refresh.
        presenter.loadData();
    }

    @Override
    public void onRefresh() {
        // Turns the spinner on and hides the empty text before the load starts.
        setRefreshing(true);
        presenter.loadData();
    }

    @Override
    public void onStop() {
        presenter.cancelTask();
        super.onStop();
    }

    @Override
    public void setActivityTitle(String title) {
        setRefreshing(false);
        super.setActivityTitle(title);
    }

    /**
     * Writes to the activity's toolbar_text view, not to this fragment's layout. The spinner is
     * stopped even when the fragment is detached.
     */
    public void setTitle(String title) {
        if (getActivity() != null) {
            ((TextView) getActivity().findViewById(R.id.toolbar_text)).setText(title);
        }
        setRefreshing(false);
    }

    /**
     * The dialog cannot be cancelled from outside, so only its two buttons close it. Only OK asks
     * the presenter to delete the folder.
     */
    public void confirmRemoveFolder(final int id) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(rootView.getContext());
        dialogBuilder.setMessage(R.string.saved_posts_remove_folder_confirm);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.deleteFolder(id);
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Same confirmation flow as for folders, but OK deletes the post.
     */
    public void confirmRemovePost(final int id) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(rootView.getContext());
        dialogBuilder.setMessage(R.string.saved_posts_remove_post_confirm);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.deletePost(id);
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    public void selectFolder(int folderId) {
        presenter.onFolderSelected(folderId);
    }

    /**
     * Move mode is entered before the confirm button is wired. That button passes a fixed 0 to
     * movePost, and the post id itself is given to the presenter through startMove.
     */
    public void startMove(int movePostId) {
        setMoveMode(true);
        rootView.findViewById(R.id.confirm_move_button).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.movePost(0);
                    }
                });
        presenter.startMove(movePostId);
    }

    public void openPost(int postId) {
        presenter.openPost(postId);
    }

    public void removeFolder(int id) {
        // The adapter removes the row and reports whether the list is now empty.
        setRefreshing(false);
        setEmptyVisible(((SavedPostsAdapter) recyclerView.getAdapter()).removeFolder(id));
    }

    /**
     * Stops the spinner, then shows the empty text if the adapter reports that removing the post
     * left the list empty.
     */
    public void removePost(int id) {
        setRefreshing(false);
        setEmptyVisible(((SavedPostsAdapter) recyclerView.getAdapter()).removePost(id));
    }

    public SavedPostsPresenter getPresenter() {
        return presenter;
    }

    /**
     * The clear button empties the field. The text is sent to the presenter as typed, with no
     * check here for an empty name.
     */
    public void showCreateFolderDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_change_folder, null, false);
        final EditText input = dialogView.findViewById(R.id.edit);
        dialogView.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setText("");
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(rootView.getContext());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.createFolder(input.getText().toString());
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    public void showRenameFolderDialog() {
        // Without a loaded folder there is nothing to rename, so no dialog opens.
        if (folderName == null) return;

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_change_folder, null, false);
        final EditText input = dialogView.findViewById(R.id.edit);
        // The field starts with the current folder name so it can be edited.
        input.setText(folderName);
        dialogView.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setText("");
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(rootView.getContext());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.renameFolder(input.getText().toString());
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    public void showSaveSuccess() {
        // Returns early when detached or finishing, because the snackbar needs the activity's root
        // view.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Snackbar snackbar = Snackbar.make(((BaseActivity) getActivity()).getRootView(),
                R.string.saved_posts_success, Snackbar.LENGTH_SHORT);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(
                ContextCompat.getColor(rootView.getContext(), R.color.white));
        // The snackbar is anchored to the activity's root view with its text forced to white.
        snackbar.show();


        // dismissAllowingStateLoss lets the save dialog close even after its state has been saved,
        // where a plain dismiss could throw. The review prompt comes after it, keyed "save".
        if (saveDialog != null) saveDialog.dismissAllowingStateLoss();

        ReviewHelper.maybeShowReview(getActivity(), "save");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_saved_posts, container, false);

        refreshLayout = rootView.findViewById(R.id.swipable_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);

        recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter is handed this fragment right after it is set on the list. Later methods
        // cast getAdapter() back to SavedPostsAdapter.
        recyclerView.setAdapter(new SavedPostsAdapter());
        ((SavedPostsAdapter) recyclerView.getAdapter()).setFragment(SavedPostsFragment.this);
        recyclerView.addItemDecoration(new ItemDividerDecoration(getContext()));

        rootView.findViewById(R.id.cancel_move_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter is told to cancel first, and then the move bar is hidden and the
                // adapter made editable again.
                presenter.cancelMove();
                setMoveMode(false);
            }
        });

        return rootView;
    }

    /**
     * Casts the activity to SavedPostsActivity with no type check, so it must be that activity.
     * Toggles the edit control, the move bar and the adapter's read-only flag together.
     */
    public void setMoveMode(boolean isMoveMode) {
        if (isMoveMode) {
            ((SavedPostsActivity) getActivity()).setEditVisible(false);
            rootView.findViewById(R.id.move_layout).setVisibility(View.VISIBLE);
            ((SavedPostsAdapter) recyclerView.getAdapter()).setReadOnly(true);
        } else {
            ((SavedPostsActivity) getActivity()).setEditVisible(true);
            rootView.findViewById(R.id.move_layout).setVisibility(View.GONE);
            ((SavedPostsAdapter) recyclerView.getAdapter()).setReadOnly(false);
        }
    }

    private void setEmptyVisible(boolean isEmptyTextVisible) {
        rootView.findViewById(R.id.empty_text).
                setVisibility(isEmptyTextVisible ? View.VISIBLE : View.GONE);

    }

    /**
     * Always hides the empty text as well. Callers that want it shown, such as onSavedLoaded and
     * the remove methods, call setEmptyVisible after this.
     */
    public void setRefreshing(boolean isRefreshing) {
        refreshLayout.setRefreshing(isRefreshing);
        setEmptyVisible(false);
    }

    public void onSavedLoaded(IdName current, ArrayList<IdName> folders, ArrayList<Post2> posts) {
        ((SavedPostsAdapter) recyclerView.getAdapter()).setData(current == null || current.getId() == 0, folders, posts);
        setRefreshing(false);
        // Empty text appears only when a current entry exists and both the folder and post lists
        // are empty. A load with no current entry never shows it.
        setEmptyVisible(current != null && posts.isEmpty() && folders.isEmpty());

        // Toolbar and edit control are skipped in save mode or when detached. A null current entry
        // shows the general title and hides editing, and only that branch checks the activity
        // type.
        if (saveDialog == null && getActivity() != null) {
            if (current == null) {
                ((TextView) getActivity().findViewById(R.id.toolbar_text)).setText(R.string.saved_posts_title);
                if (getActivity() instanceof SavedPostsActivity)
                    ((SavedPostsActivity) getActivity()).setEditVisible(false);
            } else {
                ((TextView) getActivity().findViewById(R.id.toolbar_text)).setText(current.getName());
                ((SavedPostsActivity) getActivity()).setEditVisible(true);
            }
        }
        // Updated after every load, even when the toolbar was skipped.
        folderName = current == null ? null : current.getName();
    }

    /**
     * Stores the dialog so that onSavedLoaded and showSaveSuccess can see save mode. The post id
     * goes to the presenter, the list becomes read-only, and the save button calls confirmMove
     * with a fixed 0.
     */
    public void startSave(int postId, SavedPostsDialogFragment dialog) {
        this.saveDialog = dialog;
        presenter.setPostToSave(postId);
        ((SavedPostsAdapter) recyclerView.getAdapter()).setReadOnly(true);
        rootView.findViewById(R.id.save_button).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.confirmMove(0);
            }
        });
    }

}
