/*
 * Shows the welcome step of profile creation: onStart has a LegacyTextParser fetch the "welcome"
 * text and renders the returned HTML in the layout's WebView, while onContinue sends the hosting
 * CreateProfileActivity on to its main screen. onStart and both listener callbacks read rootView,
 * so they depend on onCreateView having stored the inflated layout there; a load error hides the
 * spinner and shows the reason as the activity title.
 */
package net.norderio.androidapps.ui.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.data.net.LegacyTextParser;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.fragments.BaseFragment;

public class WelcomeSplashFragment extends BaseFragment implements CreateProfileStep {

    @Override
    public boolean isOmittable() {
        // The step reports itself as not omittable, and onOmit accordingly does nothing.
        return false;
    }

    @Override
    public void onOmit() {}

    @Override
    public void onStart() {
        super.onStart();
        // The loading indicator stays up until the WebView reports the page finished or loading
        // fails; the WebView is only made visible once the page finished.
        rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        new LegacyTextParser(new LegacyTextParser.Listener() {

            @Override
            public void onLoaded(String content) {
                ((WebView)rootView.findViewById(R.id.webview)).setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        rootView.findViewById(R.id.webview).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.loading).setVisibility(View.GONE);
                    }
                });
                ((WebView)rootView.findViewById(R.id.webview)).loadData(content, "text/html; charset=utf-8", "UTF-8");
            }

            @Override
            public void onError(String reason) {
                rootView.findViewById(R.id.loading).setVisibility(View.GONE);
                setActivityTitle(reason);
            }
        }, "welcome", true).execute();
    }

    @Override
    public void onContinue() {
        // Nothing happens when getActivity() returns null.
        if (getActivity() != null)
            ((CreateProfileActivity)getActivity()).goToMainActivity(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup content, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the fragment's returned view to the
        // container; rootView keeps it for the later lookups.
        rootView = inflater.inflate(R.layout.fragment_create_profile_splash, content, false);
        return rootView;
    }
}
