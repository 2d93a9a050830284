/*
 * Shows the user's point total and a table of point log entries. onResume shows the loading view
 * and asks the LogPointsPresenter to load. showPointsLog then hides the loader and rebuilds the
 * table, so the log refreshes each time the screen returns.
 */
package net.norderio.androidapps.ui.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.PointsEntry;
import net.norderio.androidapps.presenter.LogPointsPresenter;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;

public class LogPointsActivity extends BaseActivity {
    /**
     * Class attributes
     */
    private LogPointsPresenter pointsPresenter;

    @Override
    public void onPointsUpdated(Points points, int daysActive){}

    public void showPointsLog(int userPoints, ArrayList<PointsEntry> pointsLog){
        // The loader shown in onResume is hidden as soon as data arrives, even when the log is
        // empty.
        findViewById(R.id.loading).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.user_points)).setText(ProgressHelper.formatNumber(userPoints, 0));

        TableLayout logTable = findViewById(R.id.log_table);
        // Earlier rows are removed so that reloading on every resume does not duplicate them.
        logTable.removeAllViews();

        for (PointsEntry entry : pointsLog) {
            TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.partial_log_points_row, logTable, false);

            ImageLoader.loadActivityImage(entry.getImage(), this, row.findViewById(R.id.image));

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Positive amounts get an explicit plus sign, negative ones carry their own minus from
            // Integer.toString, and zero gets no sign.
            if (entry.getPoints() > 0) {
                builder.append("+");
            }
            builder.append(Integer.toString(entry.getPoints()));
            builder.append(": ");
            // Bold covers everything but the trailing space. For +5 the builder holds "+5: " with
            // length 4, so characters 0 to 3, "+5:", are bold, and the name appended after stays
            // plain.
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length()-1, 0);
            builder.append(entry.getName());

            ((TextView)row.findViewById(R.id.name)).setText(builder);
            ((TextView)row.findViewById(R.id.date)).setText(ProgressHelper.formatDate(entry.getDate()));
            ((TextView)row.findViewById(R.id.total)).setText(entry.getCurrentPoints() == Integer.MIN_VALUE ? "-" : entry.getCurrentPoints() + "");

            logTable.addView(row);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfSessionInvalid())
            return;

        setContentView(R.layout.activity_log_points);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView titleTextView = toolbar.findViewById(R.id.toolbar_text);
        titleTextView.setText(R.string.account_log_points);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        pointsPresenter = new LogPointsPresenter(this);

        AppApplication.trackScreen("Log points");
    }

    @Override
    protected void onResume(){
        super.onResume();
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        pointsPresenter.loadData();
    }
}
