/*
 * Shows the about screen: a toolbar with an up arrow and a title, and one text built from the app
 * name, the installed version name and AppApplication's version code. It then records the screen
 * view.
 */
package net.norderio.androidapps.ui.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Points;

/**
 * Drawer entry "about this version": the app name and the installed version.
 */
public class AboutThisActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class's onCreate has set exitRequested, nothing further is built, not even
        // the layout.
        if (exitRequested)
            return;

        setContentView(R.layout.activity_about_this);
        // rootView is inherited from BaseActivity and is set here for its use.
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setToolbarTitle(getString(R.string.more_about_this_version));

        String versionName = "";
        try {
            // If the package manager cannot find this package, the version name stays empty and
            // the text still formats.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.about_this_version_text,
                getString(R.string.app_name), versionName, AppApplication.getVersionCode()));

        AppApplication.trackScreen("About this version");
    }

    /**
     * This screen has nothing to update on a points change.
     */
    @Override
    public void onPointsUpdated(Points points, int streak) {}
}
