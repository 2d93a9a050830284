/*
 * Offers an unauthenticated user four ways in: Facebook login, Google sign-in, an email login
 * screen and profile creation, each reached through onClick from the buttons wired in
 * onCreateView. The two social logins show a progress dialog and hand their token or account to a
 * LoginPresenter, which reports back through the LoginView methods. Facebook results arrive
 * through the CallbackManager registered in onCreate, so onActivityResult must forward every
 * non-Google result to it. Google results come back under request code 10. On success the fragment
 * shows pending medals, then opens profile creation or the main screen depending on whether the
 * config is incomplete.
 */
package net.norderio.androidapps.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.melvero.recetasdecocina.R;

import java.util.ArrayList;
import java.util.Arrays;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.presenter.LoginPresenter;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.activities.LoginActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ProgressHelper;

public class NotLoggedInFragment extends BaseFragment implements LoginPresenter.LoginView, View.OnClickListener {

    /**
     * Created in onCreate with this fragment as its view, so its results land in the LoginView
     * methods of this class.
     */
    private LoginPresenter loginPresenter;
    /**
     * Receives Facebook login results only because onActivityResult forwards every request code
     * other than 10 to it.
     */
    private CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginPresenter = new LoginPresenter(this);
        callbackManager = CallbackManager.Factory.create();
        // Registering on the shared LoginManager ties Facebook outcomes to this fragment's
        // callbackManager; this happens once per onCreate.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Only the access token goes to the presenter; the rest of the LoginResult is not
                // read here.
                loginPresenter.loginWithFacebook(result.getAccessToken());
            }

            @Override
            public void onCancel() {
                // Cancelling closes the progress dialog opened by loginWithFacebook and leaves the
                // screen as it was.
                ProgressHelper.dismissProgressDialog();
            }

            @Override
            public void onError(FacebookException error) {
                // Errors appear through setActivityTitle rather than in a dialog.
                setActivityTitle(R.string.error_facebook_login);
            }
        });
    }

    @Override
    public void showFieldError(String reason, int errorCode) {

    }

    @Override
    public void showBannedMessage(String reason) {
        // The dialog is only built while getActivity() is neither finishing nor destroyed.
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            // The dialog cannot be cancelled, so the only way out is OK, which logs the user out
            // through AppApplication.logout.
            new AlertDialog.Builder(getActivity())
                    .setMessage(reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getActivity() is checked again because the fragment may have
                            // detached between showing the dialog and the tap.
                            if (getActivity() != null) AppApplication.logout(getActivity());
                        }
                    }).show();
        }
    }

    @Override
    public void onClick(View v) {
        Intent i;
        // Dispatches on the clicked view's id; any id not listed does nothing.
        switch (v.getId()) {
            case R.id.facebook_login_button:
                loginWithFacebook();
                break;
            case R.id.google_login_button:
                loginWithGoogle();
                break;
            case R.id.login_button:
                if (getActivity() != null) {
                    i = new Intent(getActivity(), LoginActivity.class);
                    startActivity(i);
                }
                break;
            case R.id.register_button:
                if (getActivity() != null) {
                    i = new Intent(getActivity(), CreateProfileActivity.class);
                    // The orig extra marks a start from the register button; showLoginSuccess
                    // opens the same activity without it.
                    i.putExtra("orig", "registerButton");
                    startActivity(i);
                }
                break;
        }
    }

    public void loginWithFacebook() {
        if (getActivity() != null) {
            ProgressHelper.showProgressDialog(getActivity(), R.string.generic_loading);
            // Passing the fragment rather than the activity sends the result to this fragment's
            // onActivityResult, which forwards it to callbackManager.
            LoginManager.getInstance().logInWithReadPermissions(NotLoggedInFragment.this, Arrays.asList("user_friends", "email", "public_profile"));
        }
    }

    public void loginWithGoogle() {
        // Does nothing, and shows no dialog, when AppApplication has no Google sign-in client.
        if (getActivity() != null && AppApplication.getGoogleSignInClient() != null) {
            ProgressHelper.showProgressDialog(getActivity(), R.string.generic_loading);
            // Request code 10 is the value onActivityResult matches to pick the Google branch.
            startActivityForResult(AppApplication.getGoogleSignInClient().getSignInIntent(), 10);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_nologged, container, false);
        rootView.findViewById(R.id.facebook_login_button).setOnClickListener(this);
        rootView.findViewById(R.id.google_login_button).setOnClickListener(this);
        rootView.findViewById(R.id.login_button).setOnClickListener(this);
        rootView.findViewById(R.id.register_button).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void showLoginSuccess(ArrayList<Badge> pendingBadges, Points pendingPoints) {
        // Medals and points are shown on the current activity before the next one starts; the cast
        // requires the host to be a BaseActivity.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).getMedalDialogController().showMedals(pendingBadges, pendingPoints);
            Intent i;
            // An incomplete config sends the user to finish the profile first; otherwise
            // MainActivity opens with refreshFragments set and tab 2 selected.
            if (AppApplication.getConfig().isIncomplete()) {
                i = new Intent(getActivity(), CreateProfileActivity.class);
            } else {
                i = new Intent(getActivity(), MainActivity.class).putExtra("refreshFragments", true).putExtra("tab", 2);
            }
            // pendingPoints is attached only when non-null, so otherwise the next activity gets no
            // such extra.
            if (pendingPoints != null)
                i.putExtra("pendingPoints", pendingPoints);
            getActivity().startActivity(i);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 is the Google sign-in flow started in loginWithGoogle()
        if (requestCode == 10) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // getSignedInAccountFromIntent returns a task that has already completed, so
            // isSuccessful can be read at once without a listener.
            if (task.isSuccessful()) {
                CrashLogger.logMessage(Log.DEBUG, "GoogleSignIn Sucess, DisplayName: " + task.getResult().getDisplayName());
                loginPresenter.loginWithGoogle(task.getResult());
            } else {
                setActivityTitle(R.string.error_500);
            }

        } else {
            // Every other request code, including the Facebook login result, goes to
            // callbackManager first and then to the base class.
            callbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
