/*
 * Loads the user's points log for LogPointsActivity through a PointsLogParser, then shows the
 * daily points and entries or an error dialog.
 */
package net.norderio.androidapps.presenter;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.user.PointsLogParser;
import net.norderio.androidapps.definition.PointsEntry;
import net.norderio.androidapps.ui.activities.LogPointsActivity;

public class LogPointsPresenter extends AsyncPresenter implements PointsLogParser.PointsLogCallback{
	private final LogPointsActivity activity;

	public LogPointsPresenter(LogPointsActivity activity){
		this.activity=activity;
	}

	@Override
	public void onPointsLog(int mDailyPoints, ArrayList<PointsEntry> entries){
		activity.showPointsLog(mDailyPoints, entries);
		// Clearing task marks the load finished, so a later cancelTask has nothing to stop.
		task=null;
	}

	@Override
	public void onPointsLogError(String result){
		activity.showDialog(result, true);
		task=null;
	}

	@Override
	public void loadData(){
		// Cancels any earlier request first, so only one parser runs and reports.
		cancelTask();
		task=new PointsLogParser(this);
		task.execute();
	}
}
