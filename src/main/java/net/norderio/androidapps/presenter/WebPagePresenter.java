/*
 * Loads one of three text pages through LegacyTextParser for a WebViewActivity. A progress dialog
 * shows until the text arrives, and the screen title and tracked screen name are set for the
 * chosen page.
 */
package net.norderio.androidapps.presenter;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.LegacyTextParser;
import net.norderio.androidapps.ui.activities.WebViewActivity;
import net.norderio.androidapps.util.ProgressHelper;

public class WebPagePresenter implements LegacyTextParser.Listener{

    private final WebViewActivity activity;

    public WebPagePresenter(WebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Sections 0, 1 and 2 pick terms, privacy and about. Any other value starts no request and
     * leaves the progress dialog showing.
     */
    public void loadLegalPage(int section) {
        ProgressHelper.showProgressDialog(activity, R.string.generic_loading);
        switch (section) {
            case 0:
                new LegacyTextParser(this, "terms").execute();
                AppApplication.trackScreen("Terms");
                activity.setTitle(R.string.generic_legal_conditions);
                break;
            case 1:
                new LegacyTextParser(this, "privacy").execute();
                AppApplication.trackScreen("Privacy");
                activity.setTitle(R.string.generic_privacy);
                break;
            case 2:
                new LegacyTextParser(this, "about").execute();
                AppApplication.trackScreen("About us");
                activity.setTitle(R.string.more_about_us);
                break;
        }
    }

    @Override
    public void onLoaded(String text) {
        ProgressHelper.dismissProgressDialog();
        activity.loadHtml(text);
    }

    @Override
    public void onError(String error) {
        activity.showDialog(error, true);
    }
}
