/*
 * Hosts a FullPostFragment declared in the layout and forwards like, follow, comment,
 * activity-result and permission-result callbacks to it. onCreate requires a "postId" extra and
 * finishes without it. The toolbar shows the loading text until something else changes it. Back
 * presses, including the toolbar home button, go to the fragment first.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.IntegerList;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.fragments.FullPostFragment;

public class FullPostActivity extends ActionResultActivity {
    /**
     * Class attributes
     */
    private FullPostFragment postFragment;

    @Override
    public void onLikeChanged(int postId, boolean liked){
        postFragment.onLikeChanged(postId, liked);
    }

    @Override
    public void onFollowChanged(String userId, boolean followed, int postId){
        postFragment.onFollowChanged(userId, followed, postId);
    }

    @Override
    public void onCommentUpdated(int commentId, int postId, IntegerList vote){
        postFragment.onCommentUpdated(commentId, postId, vote);
    }

    @Override
    public void updateComments(int postId, int numComments){

    }

    @Override
    public void onPointsUpdated(Points points, int daysActive) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result first, then the fragment.
        super.onActivityResult(requestCode, resultCode, data);

        postFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; the activity finishes only when the fragment returns
        // false.
        if (!postFragment.handleBackPress())
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a "postId" extra, the activity closes before any layout or fragment is set up.
        if (getIntent() == null || !getIntent().hasExtra("postId")) {
            finish();
            return;
        }

        setContentView(R.layout.activity_full_post);

        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView titleTextView = toolbar.findViewById(R.id.toolbar_text);
        titleTextView.setText(getString(R.string.generic_loading));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The fragment is declared in the layout rather than added by a transaction, so it exists
        // once setContentView has returned.
        postFragment = (FullPostFragment) getSupportFragmentManager().findFragmentById(R.id.full_post_fragment);

        postFragment.setToolbarEnabled(true);

        AppApplication.trackScreen("Post/" + getIntent().getIntExtra("postId", -1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button runs the same back handling, so the fragment can intercept it
        // too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        postFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
