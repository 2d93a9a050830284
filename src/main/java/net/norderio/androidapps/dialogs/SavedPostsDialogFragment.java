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

/**
 * Shows the saved-posts list for one post. The layout embeds the list fragment with id
 * saved_posts_fragment.
 */
public class SavedPostsDialogFragment extends DialogFragment {

    public static void showSavedPosts(BaseActivity activity, int postId) {

        // Logged-out users get a login request instead of the dialog.
        if (!UserSession.isLoggedIn()) {
            ProgressHelper.requestLogin(activity);
        } else {
            SavedPostsDialogFragment dialog = new SavedPostsDialogFragment();
            Bundle args = new Bundle();
            args.putInt("postId", postId);
            dialog.m(args);

            FragmentTransaction ft = activity.i().a();
            // The tag must match the one passed to show below.
            Fragment prev = activity.i().findFragmentByTag("save_post");

            if (prev != null) {
                ft.a(prev);
            }

            // The embedded list fragment has to go too before the dialog inflates it again
            Fragment prev2 = activity.i().findFragmentById(R.id.saved_posts_fragment);

            if (prev2 != null) {
                ft.a(prev2);
            }

            // Both removals and the show run in the same transaction.
            dialog.show(ft, "save_post");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        r0().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View nativeView = LayoutInflater.from(j()).inflate(R.layout.dialog_saved_posts, null);
        nativeView.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p0();
            }
        });

        // The layout must contain a SavedPostsFragment with this id, or the cast or init call
        // fails. It receives the post id and this dialog.
        SavedPostsFragment fragment = (SavedPostsFragment) v().findFragmentById(R.id.saved_posts_fragment);
        fragment.init(o().getInt("postId"), this);

        l(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(j());
        builder.b(nativeView);

        return builder.a();
    }
}
