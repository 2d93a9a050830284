package net.norderio.androidapps.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.ui.activities.BaseActivity;

/**
 * Closes j() from onAttach or b0 whenever AppApplication is not initialized.
 */
public class BaseFragment extends Fragment {

    protected View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Close the screen when the application isn't initialized
        if (!AppApplication.isInitialized() && !j().isFinishing())
            j().finish();
    }

    @Override
    public void b0() {
        // super.b0() runs only while the application is initialized.
        if (!AppApplication.isInitialized() && !j().isFinishing())
            j().finish();
        else
            super.b0();
    }

    public void setActivityTitle(String text) {
        // Passes the text to BaseActivity.showErrorText.
        if (j() != null)
            ((BaseActivity) j()).showErrorText(text);
    }

    public void setActivityTitle(int text) {
        if (j() != null)
            ((BaseActivity) j()).showError(text);
    }

    @Override
    public void startActivity(Intent i) {
        // Goes through j() when it exists and falls back to Fragment.startActivity otherwise.
        if (j() != null)
            j().startActivity(i);
        else
            super.startActivity(i);
    }

    public void showToolbar(String text, boolean loader) {
        if (j() != null)
            ((BaseActivity) j()).showDialog(text, loader);
    }
}
