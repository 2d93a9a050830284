/*
 * Collects the nick and email while creating a profile, plus a password for users who are not
 * logged in, and an optional referrer. onCreateView wires the terms and privacy links to
 * WebViewActivity. onActivityCreated takes the ProfilePresenter from CreateProfileActivity.
 * Depending on login state and the presenter's flags, it shows or hides the login link, the
 * password and legal rows, and the nick, email and referrer fields, and it validates the nick as
 * it is typed. onContinue hides the keyboard and calls submitRegistration with or without a
 * password, while the public showFieldError, showFieldErrorRes and hideAccountFields let other
 * code mark field errors or hide account fields. Omitting, which only guests may do, sets the
 * "omitCreateProfile" preference and opens MainActivity.
 */
package net.norderio.androidapps.ui.fragments.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.presenter.ProfilePresenter;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.WebViewActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.ui.fragments.BaseFragment;
import net.norderio.androidapps.util.ProgressHelper;

public class ProfileNickFragment extends BaseFragment implements CreateProfileStep {
    private ProfilePresenter profilePresenter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_profile_nick, container, false);

        // Invocar términos
        rootView.findViewById(R.id.terms_conditions_text).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (getActivity() != null) {
                    Intent intent = new Intent(AppApplication.getContext(), WebViewActivity.class);
                    // The "section" extra tells the two links apart: 0 here, 1 for the privacy
                    // policy.
                    intent.putExtra("section", 0);
                    getActivity().startActivity(intent);
                }
            }
        });

        // Invocar política privacidad
        rootView.findViewById(R.id.privacy_policy_text).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("section", 1);
                    getActivity().startActivity(intent);
                }
            }
        });
        return rootView;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }

        profilePresenter = ((CreateProfileActivity)getActivity()).getProfilePresenter();

        // Si no está logueado, mostar los campos relativos al registro de usuario.
        if (!UserSession.isLoggedIn()) {
            // For guests a login link is offered; it needs the rows below it as well.
            rootView.findViewById(R.id.login_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.login_layout).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (getActivity() != null) {
                        // Before leaving, "omitCreateProfile" is set to true in the "install"
                        // preferences, then MainActivity opens with tab extra 3 and this activity
                        // finishes.
                        getActivity().getSharedPreferences("install", Context.MODE_PRIVATE)
                                .edit().putBoolean("omitCreateProfile", true).apply();
                        Intent openLogin = new Intent(getActivity(), MainActivity.class);
                        openLogin.putExtra("tab", 3);
                        startActivity(openLogin);
                        getActivity().finish();
                    }
                }
            });

            // Password and legal rows only appear for guests, matching the five-argument
            // submitRegistration call in onContinue.
            rootView.findViewById(R.id.profile_password).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.legal_row1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.legal_row2).setVisibility(View.VISIBLE);
        }

        // The nick field gets live validation only when it is editable; otherwise it is hidden.
        if (profilePresenter.isNickEditable()) {
            final CustomEditText nickField = rootView.findViewById(R.id.profile_nick);
            nickField.addTextWatcher(new TextWatcher() {

                @Override public void afterTextChanged(Editable s) {
                    // Empty text clears the error so a blank field is not flagged while typing.
                    // Otherwise the whole nick must match the pattern: for example, "chef_1"
                    // passes, while "chef 1" fails on the space.
                    if (nickField.getText().isEmpty()
                            || nickField.getText().matches("[A-Za-z0-9-_]+")) {
                        nickField.clearError();
                    } else {
                        nickField.setError(R.string.error_nick_forbidden_char);
                    }
                }

                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        } else {
            rootView.findViewById(R.id.profile_nick).setVisibility(View.GONE);
        }
        // A hidden email field is still read by onContinue.
        if (!profilePresenter.isEmailEditable()) {
            rootView.findViewById(R.id.profile_email).setVisibility(View.GONE);
        }

        // The referrer field is shown only when the presenter enables it.
        rootView.findViewById(R.id.referrer_layout)
                .setVisibility(profilePresenter.isReferrerEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Resolves the string resource and then behaves like showFieldError.
     */
    public void showFieldErrorRes(String targetField, int errorRes) {
        showFieldError(targetField, getString(errorRes));
    }

    /**
     * Only users who are not logged in may skip this step.
     */
    @Override public boolean isOmittable() {
        return !UserSession.isLoggedIn();
    }

    /**
     * Records an event and sets the same omit preference as the login link, but opens MainActivity
     * without a tab extra before finishing.
     */
    @Override public void onOmit() {
        if (getActivity() != null) {
            AppApplication.trackEvent("Create profile", "Omit", "Nick and email");
            getActivity().getSharedPreferences("install", Context.MODE_PRIVATE)
                    .edit().putBoolean("omitCreateProfile", true).apply();

            startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
        }
    }

    @Override public void onContinue() {
        // The keyboard is hidden only when some view has focus, using this fragment's window
        // token.
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }

        // Logged-in users send nick, email and referrer. Guests also send the password field, so
        // the two calls differ only in that argument. Hidden fields are still read.
        if (UserSession.isLoggedIn()) {
            profilePresenter.submitRegistration(this,
                    ((CustomEditText)rootView.findViewById(R.id.profile_nick)).getText(),
                    ((CustomEditText)rootView.findViewById(R.id.profile_email)).getText(),
                    ((CustomEditText)rootView.findViewById(R.id.profile_referrer)).getText());
        } else {
            profilePresenter.submitRegistration(this,
                    ((CustomEditText)rootView.findViewById(R.id.profile_nick)).getText(),
                    ((CustomEditText)rootView.findViewById(R.id.profile_email)).getText(),
                    ((CustomEditText)rootView.findViewById(R.id.profile_password)).getText(),
                    ((CustomEditText)rootView.findViewById(R.id.profile_referrer)).getText());
        }
    }

    /**
     * Hides the email and password fields.
     */
    public void hideAccountFields() {
        rootView.findViewById(R.id.profile_email).setVisibility(View.GONE);
        rootView.findViewById(R.id.profile_password).setVisibility(View.GONE);
    }

    public void showFieldError(String targetField, String message) {
        // The progress dialog is dismissed first so that the error is visible.
        ProgressHelper.dismissProgressDialog();

        switch (targetField) {
            case "nick":
                ((CustomEditText)rootView.findViewById(R.id.profile_nick)).setError(message);
                break;
            case "mail":
                ((CustomEditText)rootView.findViewById(R.id.profile_email)).setError(message);
                break;
            case "password":
                ((CustomEditText)rootView.findViewById(R.id.profile_password)).setError(message);
                break;
            case "referrer":
                ((CustomEditText)rootView.findViewById(R.id.profile_referrer)).setError(message);
                break;
            // "loading" has no break, so after loadData() it also runs the default branch and sets
            // the title. Any other key also sets the activity title to the message, or to the
            // generic error string when the message is null.
            case "loading":
                profilePresenter.loadData();
            default:
                setActivityTitle(message != null ? message : getString(R.string.error_generic));
        }
    }
}
