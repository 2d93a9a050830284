/*
 * Shows the profile of the user whose nick arrives in the "nick" intent extra by setting it on the
 * ProfileFragment in the layout. Follow changes are forwarded to that fragment, the other result
 * callbacks are left empty, and both back press and the toolbar home button ask the fragment
 * first.
 */
package net.norderio.androidapps.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.IntegerList;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.fragments.ProfileFragment;

public class UserActivity extends ActionResultActivity {
    private ProfileFragment profileFragment;

    @Override
    public void onFollowChanged(String nick, boolean follow, int followersCount) {
        profileFragment.onFollowChanged(nick, follow, followersCount);
    }

    @Override
    public void onPointsUpdated(Points points, int pointsGained) {}

    @Override
    public void onLikeChanged(int storyId, boolean isPositive) {}

    @Override
    public void updateComments(int storyId, int commentsCount) {}

    @Override
    public void onCommentUpdated(int postId, int event, IntegerList users) {}

    @Override
    public void onBackPressed() {
        // The activity closes only when the fragment reports that it did not use the back press
        // itself.
        if (profileFragment.handleBackPressed())
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a "nick" extra the activity closes and returns before any layout is set.
        if (getIntent() == null || !getIntent().hasExtra("nick")) {
            finish();
            return;
        }

        String nick = getIntent().getStringExtra("nick");

        setContentView(R.layout.activity_user);
        rootView = findViewById(R.id.root_view);
        Toolbar my_toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(my_toolbar);
        ((TextView) my_toolbar.findViewById(R.id.toolbar_text)).setText(getString(R.string.generic_loading));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set elevation of profile AppBar to 0 (remove shadow)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            findViewById(R.id.app_bar).setElevation(0);

        profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.user_fragment);
        // Retains the fragment across configuration changes before it receives the username.
        profileFragment.setRetainInstance(true);
        profileFragment.setUsername(nick);
        setToolbarTitle("@" + nick);
        AppApplication.trackScreen("Profile/" + nick);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Sends the toolbar Up button through onBackPressed, so it follows the same fragment
            // check as the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
