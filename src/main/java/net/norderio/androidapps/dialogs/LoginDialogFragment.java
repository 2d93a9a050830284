/*
 * Shows a login prompt whose buttons close it, start the main screen with a login-method extra, or
 * open the login, profile-creation or web-view screens. onCreateDialog inflates the layout, points
 * every clickable view at this fragment's onClick, and records a screen view. onClick then
 * dispatches on the clicked view's id. The dialog is not cancelable, so the close button and the
 * back-key listener set in onResume are the ways to dismiss it.
 */
package net.norderio.androidapps.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.activities.LoginActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.WebViewActivity;

public class LoginDialogFragment extends DialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clears the window background so the rounded or custom layout background is all that
        // shows.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back is caught here because setCancelable(false) in onCreateDialog stops the default
        // cancel. Returning true consumes the key.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View nativeView = dialogInflater.inflate(R.layout.dialog_login, null);
        // All seven clickable views share this fragment as their listener; onClick tells them
        // apart by id.
        nativeView.findViewById(R.id.dialog_close).setOnClickListener(this);
        nativeView.findViewById(R.id.google_login_button).setOnClickListener(this);
        nativeView.findViewById(R.id.facebook_login_button).setOnClickListener(this);
        nativeView.findViewById(R.id.login_button).setOnClickListener(this);
        nativeView.findViewById(R.id.register_button).setOnClickListener(this);
        nativeView.findViewById(R.id.terms_conditions_text).setOnClickListener(this);
        nativeView.findViewById(R.id.privacy_policy_text).setOnClickListener(this);

        setCancelable(false);
        // Reported each time the dialog is built, including when it is rebuilt after recreation.
        AppApplication.trackScreen("Login dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(nativeView);

        return builder.create();
    }

    @Override
    public void onClick(View v) {

        // Reused by the cases that need extras before starting an activity.
        Intent intent;
        switch (v.getId()) {
            case R.id.dialog_close:
                dismiss();
                break;
            // Both social-login cases open the main screen with a "login" extra naming the method
            // and then close the dialog. The login and register cases leave the dialog open behind
            // the new screen.
            case R.id.google_login_button:
                intent = new Intent(v.getContext(), MainActivity.class);
                intent.putExtra("login", "google");
                startActivity(intent);
                getDialog().dismiss();
                break;
            case R.id.facebook_login_button:
                intent = new Intent(v.getContext(), MainActivity.class);
                intent.putExtra("login", "facebook");
                startActivity(intent);
                getDialog().dismiss();
                break;
            case R.id.register_button:
                startActivity(new Intent(v.getContext(), CreateProfileActivity.class));
                break;
            case R.id.login_button:
                startActivity(new Intent(v.getContext(), LoginActivity.class));
                break;
            // The "section" extra is 1 for the privacy link and 0 for the terms link. The
            // application context here only names the target class; the fragment's startActivity
            // does the launch.
            case R.id.privacy_policy_text:
                intent = new Intent(AppApplication.getContext(), WebViewActivity.class);
                intent.putExtra("section", 1);
                startActivity(intent);
                break;
            case R.id.terms_conditions_text:
                intent = new Intent(AppApplication.getContext(), WebViewActivity.class);
                intent.putExtra("section", 0);
                startActivity(intent);
                break;
        }

    }

}
