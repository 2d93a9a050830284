/*
 * Holds at most one ApiParser task for a subclass; cancelTask interrupts it unless finished, then
 * drops the reference.
 */
package net.norderio.androidapps.presenter;

import android.os.AsyncTask;

import net.norderio.androidapps.data.net.ApiParser;

/**
 * Subclasses start their request in loadData; a subclass that clears task when its callbacks fire
 * leaves cancelTask nothing to stop.
 */
public abstract class AsyncPresenter{
	protected ApiParser task;

	public abstract void loadData();

	public void cancelTask(){
		if(task!=null && task.getStatus()!=AsyncTask.Status.FINISHED){
			task.cancel(true);
		}
		task=null;
	}
}
