/*
 * Lets the user edit a post's title and description. onCreate requires "title", "description" and
 * "id" extras, prefills the two fields from them and hands the id to an EditPostPresenter, whose
 * submit receives the trimmed text. Field errors come back through showFieldError, and a call to
 * onPointsUpdated closes the screen.
 */
package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.presenter.EditPostPresenter;
import net.norderio.androidapps.ui.custom_views.CustomEditText;

public class EditPostActivity extends BaseActivity {
    /**
     * Class attributes
     */
    private EditPostPresenter editPresenter;

    private void bindForm(){
        final CustomEditText titleField = findViewById(R.id.title);
        final CustomEditText descriptionField = findViewById(R.id.description);

        titleField.setText(getIntent().getStringExtra("title"));
        descriptionField.setText(getIntent().getStringExtra("description"));

        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Blank or whitespace-only input in either field aborts silently, with no error
                // shown.
                if (titleField.getText().trim().isEmpty() || descriptionField.getText().trim().isEmpty())
                    return;

                // Both values are trimmed again before submitting, so leading and trailing spaces
                // are never sent.
                editPresenter.submit(titleField.getText().trim(), descriptionField.getText().trim());
            }
        });
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so the user must tap yes to leave or no to stay; back
        // alone does not close the screen.
        builder.setCancelable(false);
        builder.setMessage(R.string.post_edit_exit_confirm);
        builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onPointsUpdated(Points points, int daysActive) {
        // Closes the screen without asking for confirmation, unlike the back button.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfSessionInvalid())
            return;

        // All three extras must be present or the screen closes at once, so the -1 default for the
        // id below is never used because of a missing extra.
        if (!getIntent().hasExtra("title") || !getIntent().hasExtra("description") || !getIntent().hasExtra("id")) {
            finish();
            return;
        }

        backEnabled = false;
        setContentView(R.layout.activity_edit_post);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView textView = toolbar.findViewById(R.id.toolbar_text);
        textView.setText(R.string.post_edit);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        AppApplication.trackScreen("Edit post");

        editPresenter = new EditPostPresenter(this, getIntent().getIntExtra("id", -1));
        bindForm();
    }

    /**
     * Field keys other than "title" and "description" are ignored.
     */
    public void showFieldError(String field, String message) {
        switch (field){
            case "title":
                ((CustomEditText) findViewById(R.id.title)).setError(message);
                break;
            case "description":
                ((CustomEditText) findViewById(R.id.description)).setError(message);
                break;
        }
    }
}
