/*
 * Shows a dialog that hosts the saved-posts list and starts saving a post into it, or shows the
 * login dialog when no user is logged in. showSavedPosts puts the post id in the arguments. In one
 * transaction it removes any earlier dialog under the "save_post" tag and any fragment still
 * registered under the list's id, then shows the new dialog. onCreateDialog inflates a layout
 * containing that list fragment, looks the fragment up by id, and hands it the post id and this
 * dialog through startSave.
 */
package net.norderio.androidapps.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.fragments.SavedPostsFragment;
import net.norderio.androidapps.util.ProgressHelper;

public class SavedPostsDialogFragment extends DialogFragment {

    /**
     * When no user is logged in, only the login dialog is shown and no save starts.
     */
    public static void showSavedPosts(BaseActivity activity, int postId) {

        if (!UserSession.isLoggedIn()) {
            ProgressHelper.showLoginDialog(activity);
        } else {
            SavedPostsDialogFragment dialog = new SavedPostsDialogFragment();
            Bundle args = new Bundle();
            args.putInt("postId", postId);
            dialog.setArguments(args);

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // Looked up by the same tag that show uses below, so at most one saved-posts dialog is
            // kept.
            Fragment prevDialog = activity.getSupportFragmentManager().findFragmentByTag("save_post");

            if (prevDialog != null) {
                ft.remove(prevDialog);
            }

            // The embedded list fragment has to go too before the dialog inflates it again
            Fragment prevListFragment = activity.getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment);

            if (prevListFragment != null) {
                ft.remove(prevListFragment);
            }

            // show commits the transaction, so both removals and the add happen together.
            dialog.show(ft, "save_post");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View nativeView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_saved_posts, null);
        nativeView.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Looked up right after inflating dialog_saved_posts, which is expected to declare the
        // fragment under this id. The removal in showSavedPosts keeps the lookup from finding an
        // instance left by an earlier dialog.
        SavedPostsFragment fragment = (SavedPostsFragment) getFragmentManager().findFragmentById(R.id.saved_posts_fragment);
        fragment.startSave(getArguments().getInt("postId"), this);

        // Unlike the other dialogs in this package, this one may be cancelled by back or by an
        // outside touch.
        setCancelable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(nativeView);

        return builder.create();
    }
}
