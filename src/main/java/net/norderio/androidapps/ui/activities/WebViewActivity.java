/*
 * Shows one HTML page inside a WebView, with a back-enabled toolbar. The page is chosen by an int
 * "section" taken from saved state in onCreate and overridden by the launching intent's extra on
 * each resume. On every resume WebPagePresenter is asked to load that section. The presenter is
 * expected to call back setTitle and loadHtml with the result.
 */
package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.presenter.WebPagePresenter;

public class WebViewActivity extends BaseActivity {

    /**
     * Built when the field is initialised, before onCreate, and given this screen as its view.
     */
    private final WebPagePresenter sectionTracker = new WebPagePresenter(this);

    private int section;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        rootView = findViewById(R.id.root_view);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // If neither saved state nor the intent supplies a section, it stays at 0.
        if(savedInstanceState != null && savedInstanceState.containsKey("section")) {
            section = savedInstanceState.getInt("section");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The intent extra wins over saved state, and the value already held is used as the
        // fallback.
        if(getIntent() != null && getIntent().hasExtra("section")) {
            section = getIntent().getIntExtra("section", section);
        }

        sectionTracker.loadLegalPage(section);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("section", section);
    }

    @Override
    public void setTitle(int titleResourceId) {
        ((TextView) toolbar.findViewById(R.id.toolbar_text)).setText(titleResourceId);
    }

    public void loadHtml(String html) {
        WebView webView = findViewById(R.id.webview);
        // Called with a null base URL, so relative links and resources in the HTML have no origin
        // to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @Override
    public void onPointsUpdated(Points points, int streak) {}
}
