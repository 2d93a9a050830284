/*
 * Hosts the saved-posts fragment and adds a toolbar edit action whose visibility the fragment sets
 * through setEditVisible. Back and up presses go first to the fragment's presenter, which can
 * handle them by returning to the root before the screen closes. On resume a "folderId" Intent
 * extra, if present, opens that folder once.
 */
package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.fragments.SavedPostsFragment;

/**
 * Actividad que muestra los posts guardados
 */
public class SavedPostsActivity extends BaseActivity {

    /**
     * Null until onCreateOptionsMenu runs; it is set there so setEditVisible can reach the menu
     * later.
     */
    private Menu menu;

    /**
     * Keeps the requested edit visibility while the menu does not exist yet, so
     * onCreateOptionsMenu can apply it.
     */
    private boolean editVisible = false;

    /**
     * Always stores the flag; the first menu item is only toggled once the menu has been created.
     */
    public void setEditVisible(boolean value) {
        this.editVisible = value;
        if (menu != null)
            menu.getItem(0).setVisible(editVisible);
    }

    @Override
    public void onPointsUpdated(Points newPoints, int amount) {
        // Nada
    }

    @Override
    public void onBackPressed() {

        // goToRoot() returning true means the presenter handled the press, so the activity stays;
        // false falls back to the default back behaviour.
        if (!((SavedPostsFragment) getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment)).getPresenter().goToRoot()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Super
        super.onCreate(savedInstanceState);

        // Comprobamos las funcionalidades de la app
        if (!AppApplication.isFeatureEnabled("saved_posts")) {
            finish();
            return;
        }

        // Verificamos si el usuario sigue logeado
        if (finishIfSessionInvalid())
            return;

        // Vista
        setContentView(R.layout.activity_saved_posts);

        // Obtenemos la vista raiz
        rootView = findViewById(R.id.root_view);

        // Toolbar como action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarText = toolbar.findViewById(R.id.toolbar_text);
        toolbarText.setText(R.string.saved_posts_title);

        // Configuramos la action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Configuramos el fragmento
        getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment).setRetainInstance(true);

        // Trackeamos la pantalla
        AppApplication.trackScreen("SavedPosts");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.saved_posts_menu, menu);
        this.menu = menu;
        // Applies any visibility set before the menu existed.
        setEditVisible(editVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed so the presenter gets the same chance to handle
            // it as with the back key.
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.saved_posts_edit_action) {
            // Mostramos el dialogo
            SavedPostsFragment postsFragment = (SavedPostsFragment) getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment);
            postsFragment.showRenameFolderDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        // Super
        super.onResume();

        // Comprobamos si es necesario abrir una carpeta
        if (getIntent() != null && getIntent().hasExtra("folderId")) {
            SavedPostsFragment postsFragment = (SavedPostsFragment) getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment);
            postsFragment.getPresenter().onFolderSelected(getIntent().getIntExtra("folderId", 0));
            // Removing the extra stops later resumes from reopening the same folder; the default 0
            // is never used because hasExtra is checked first.
            getIntent().removeExtra("folderId");
        }
    }
}
