// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics-impl is not served):
// hands out Trackers, which write their hits to the Android log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
