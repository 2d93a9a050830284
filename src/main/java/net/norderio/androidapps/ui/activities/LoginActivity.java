/*
 * Runs the login screen: the sign-in button hides the keyboard and hands the email and password
 * text to a LoginPresenter, which reaches back through the LoginPresenter.LoginView methods below.
 * Field errors, a ban message, earned medals and a points update each arrive through their own
 * callback. The forgotten-password button opens a recovery address from a string resource in
 * whatever app handles it. Once points are updated, the screen moves on to profile creation or the
 * main screen and closes itself.
 */
package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.presenter.LoginPresenter;
import net.norderio.androidapps.ui.custom_views.CustomEditText;

public class LoginActivity extends BaseActivity implements LoginPresenter.LoginView, View.OnClickListener {

    private LoginPresenter presenter;

    private CustomEditText emailField;
    private CustomEditText passwordField;
    
    /**
     * Hides the soft keyboard only when a view has focus, using rootView's window token, so it
     * depends on onCreate having set rootView.
     */
    private void attemptLogin() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }

        // The raw field text goes to the presenter unchecked; any per-field problem comes back
        // through showFieldError.
        presenter.login(emailField.getText(), passwordField.getText());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email_sign_in_button:
                attemptLogin();
                break;
            case R.id.button_forgotten_password:
                try {
                    // If no installed app can view the address, ActivityNotFoundException is
                    // caught and an error text is shown instead of crashing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_recover_password))));
                } catch (ActivityNotFoundException e) {
                    showErrorText(getString(R.string.error_no_activity_to_handle));
                }
                break;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // rootView is inherited and is later used by attemptLogin for the keyboard's window token.
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_text);

        toolbarTitle.setText(R.string.session_login);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set up the login form
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);

        findViewById(R.id.email_sign_in_button).setOnClickListener(this);
        findViewById(R.id.button_forgotten_password).setOnClickListener(this);

        // The keyboard starts hidden even though the form has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The presenter is created last, after both fields are bound, and is only used once the
        // user clicks sign in.
        presenter = new LoginPresenter(this);

        AppApplication.trackScreen("Login");
    }

    @Override
    public void showBannedMessage(String mensaje) {
        // The dialog cannot be cancelled, so OK is the only way out, and it restarts the whole
        // app.
        new AlertDialog.Builder(this)
                .setMessage(mensaje)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppApplication.restartApp(LoginActivity.this);
                    }
                })
                .show();
    }

    @Override
    public void showLoginSuccess(ArrayList<Badge> badgesEarned, Points pointsEarned) {

        // Badges and points are passed to the medal dialog controller that BaseActivity supplies.
        getMedalDialogController().showMedals(badgesEarned, pointsEarned);
    }

    @Override
    public void onPointsUpdated(Points pendingPoints, int activityResultCode) {

        Intent intent;
        // An incomplete config sends the user to CreateProfileActivity; otherwise MainActivity
        // opens on tab 2 with its fragments refreshed.
        if (AppApplication.getConfig().isIncomplete()) {
            intent = new Intent(this, CreateProfileActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("refreshFragments", true);
            intent.putExtra("tab", 2);
        }

        // The pendingPoints extra is added only when points are present.
        if (pendingPoints != null) {
            intent.putExtra("pendingPoints", pendingPoints);
        }
        startActivity(intent);
        // Finishing removes the login screen, so back does not return to it after a successful
        // login.
        finish();

    }

    @Override
    public void showFieldError(String fieldName, int errorStringId) {

        // Only "email" and "password" map to a field; any other name is ignored.
        if (fieldName.equals("email")) {
            emailField.setError(errorStringId);
        }
        if (fieldName.equals("password")) {
            passwordField.setError(errorStringId);
        }
    }
}
