package net.norderio.androidapps.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.ui.activities.BaseActivity;

/**
 * Closes getActivity() from onAttach or onResume whenever AppApplication is not initialized.
 */
public class BaseFragment extends Fragment {

    protected View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Close the screen when the application isn't initialized
        if (!AppApplication.isFeaturesLoaded() && !getActivity().isFinishing())
            getActivity().finish();
    }

    @Override
    public void onResume() {
        // super.onResume() runs only while the application is initialized.
        if (!AppApplication.isFeaturesLoaded() && !getActivity().isFinishing())
            getActivity().finish();
        else
            super.onResume();
    }

    public void setActivityTitle(String text) {
        // Passes the text to BaseActivity.showErrorText.
        if (getActivity() != null)
            ((BaseActivity) getActivity()).showErrorText(text);
    }

    public void setActivityTitle(int text) {
        if (getActivity() != null)
            ((BaseActivity) getActivity()).showError(text);
    }

    @Override
    public void startActivity(Intent i) {
        // Goes through getActivity() when it exists and falls back to Fragment.startActivity otherwise.
        if (getActivity() != null)
            getActivity().startActivity(i);
        else
            super.startActivity(i);
    }

    public void showToolbar(String text, boolean loader) {
        if (getActivity() != null)
            ((BaseActivity) getActivity()).showDialog(text, loader);
    }
}
