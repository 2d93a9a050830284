/*
 * Loads the draw screen through DrawsLoader and enters the user into the active draw through
 * DrawParticipate. It keeps the active contest, the user's draw title and point balance for the
 * activity to read. participate reads drawn's id, so it needs an earlier onDrawsLoaded that had an
 * active draw.
 */
package net.norderio.androidapps.presenter;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.draws.DrawParticipate;
import net.norderio.androidapps.data.net.draws.DrawsLoader;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Contest;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.DrawActivity;

public class DrawPresenter extends AsyncPresenter implements DrawsLoader.DrawsListener, DrawParticipate.ParticipateListener {

    private final DrawActivity view;
    private Contest drawn;
    private String drawTitle;
    private int points;
    private boolean participating = false;
    private int pendingPoints = 0;

    public DrawPresenter(DrawActivity view) {
        this.view = view;
    }

    @Override
    public void onDrawsLoaded(Contest activeDraw, ArrayList<Contest> upcomingDraws, ArrayList<Contest> expiredDraws, int userPoints, String userDrawTitle) {
        view.hideLoadingLayout();
        if(activeDraw == null) { // No current draws
            view.showNoDraw(upcomingDraws, expiredDraws);
            return;
        }

        // Only a load with an active draw reaches here; otherwise drawn, points and drawTitle keep
        // their earlier values.
        drawn = activeDraw;
        points = userPoints;
        drawTitle = userDrawTitle;

        view.showDraw(activeDraw, upcomingDraws, expiredDraws);
        task = null;
    }

    @Override
    public void onError(String message) {
        view.hideLoadingLayout();
        view.showErrorText(message);
        task = null;
    }

    public void participate(int chance) {
        // The participating flag drops repeat taps until a callback arrives; this request is never
        // held in task.
        if(!participating) {
            AppApplication.trackEvent("More", "Draw", "Participate");
            new DrawParticipate(this, drawn.getId(), chance).execute();
            participating = true;
            // The chance is subtracted from points only on success; for example, 100 points and
            // chance 20 leave 80.
            pendingPoints = chance;
        }
    }

    @Override
    public void onParticipated(ArrayList<Badge> achievements, Points p) {
        view.onPointsLoaded(achievements, p);
        participating = false;
        points -= pendingPoints;
        pendingPoints = 0;
        task = null;
    }

    @Override
    public void onParticipateFailed(String error) {
        view.showErrorText(error);
        participating = false;
        pendingPoints = 0;
        task = null;
    }

    @Override
    public void loadData() {
        cancelTask();
        task = new DrawsLoader(this);
        task.execute();
    }

    public Contest getDraw() {
        return drawn;
    }

    public String getDrawTitle() {
        return drawTitle;
    }

    public int getPoints() {
        return points;
    }

    public void refreshDraw() {
        loadData();
    }
}
