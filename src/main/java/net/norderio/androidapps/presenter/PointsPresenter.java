/*
 * Loads the points table through PointsTableParser for PointsActivity, showing a loading state
 * while the task runs. It then shows either the rules with the balance or the error text, and
 * either callback clears the loading state and drops the task reference.
 */
package net.norderio.androidapps.presenter;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.user.PointsTableParser;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.PointsActivity;

public class PointsPresenter extends AsyncPresenter implements PointsTableParser.PointsTableCallback {

    private final PointsActivity activity;

    public PointsPresenter(PointsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPointsTable(ArrayList<Points> data, int balance) {
        activity.setLoading(false);
        activity.showRules(data, balance);
        task = null;
    }

    @Override
    public void loadData() {
        activity.setLoading(true);
        // Any earlier table request is cancelled before its replacement is stored in task.
        cancelTask();
        task = new PointsTableParser(this);
        task.execute();
    }

    @Override
    public void onPointsTableError(String error) {
        activity.setLoading(false);
        activity.showErrorText(error);
        task = null;
    }
}
