/*
 * Shows the user's point total and a table of rules, each with its points and daily maximum. The
 * presenter is built with this activity, starts loading on every onResume and is cancelled in
 * onStop. showRules and setLoading are the entry points that fill the screen and toggle the
 * overlay. Logged-in users also get a button that opens LogPointsActivity.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.presenter.PointsPresenter;
import net.norderio.androidapps.util.ProgressHelper;

public class PointsActivity extends BaseActivity {

    /**
     * Created in the constructor with this activity, before any view exists.
     */
    private final PointsPresenter presenter;

    public PointsActivity() {
        presenter = new PointsPresenter(this);
    }

    public void setLoading(boolean isLoading) {
        if (isLoading) {
            rootView.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Sets the user's total, then fills the table with one row per rule.
     */
    public void showRules(ArrayList<Points> rules, int userPuntos) {

        TextView puntosUser = rootView.findViewById(R.id.user_points);
        // The total is formatted by ProgressHelper.formatNumber with 0 as its second argument.
        puntosUser.setText(ProgressHelper.formatNumber(userPuntos, 0));

        TableLayout rowsLayout = rootView.findViewById(R.id.rules_table);
        // The table is emptied first, so repeated loads on each resume replace the rows instead of
        // adding to them.
        rowsLayout.removeAllViews();

        for (Points points : rules) {

            TableRow rowView = (TableRow) LayoutInflater.from(rootView.getContext()).inflate(R.layout.partial_point_rules_row, rowsLayout, false);
            ((TextView)rowView.findViewById(R.id.rule_name)).setText(points.getDescription());
            ((TextView)rowView.findViewById(R.id.rule_points)).setText(points.getPoints()+"");
            ((TextView)rowView.findViewById(R.id.rule_max_day)).setText(points.getDaily() != 0 ? (points.getDaily()+"") : "-");

            rowsLayout.addView(rowView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An invalid session returns before the layout is built.
        if (finishIfSessionInvalid()) {
            return;
        }

        // finish only schedules closing, so the rest of onCreate still builds the layout when the
        // points feature is off.
        if (!AppApplication.isFeatureEnabled("points")) {
            finish();
        }

        setContentView(R.layout.activity_points);
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_text);

        toolbarTitle.setText(R.string.generic_points);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The log-points button is wired only for a logged-in user and is otherwise removed from
        // layout.
        if (UserSession.isLoggedIn()) {
            rootView.findViewById(R.id.log_points).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(PointsActivity.this, LogPointsActivity.class);
                    startActivity(i);
                }
            });
        } else {
            rootView.findViewById(R.id.log_points).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading on every resume refreshes the total after the user returns from
        // LogPointsActivity.
        presenter.loadData();

        AppApplication.trackScreen("Points");
    }

    @Override
    public void onStop() {
        // The running load is cancelled before the activity stops.
        presenter.cancelTask();
        super.onStop();
    }

    @Override
    public void onPointsUpdated(Points pendingPoints, int activityResultCode) {

    }
}
