// Stand-in for Google Analytics' Tracker (play-services-analytics-impl is not served): keeps the
// values set on it and writes each sent hit, with those values, to the Android log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> values = new HashMap<>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public void enableExceptionReporting(boolean enable) {
        values.put("&exr", enable ? "1" : "0");
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(values);
        hit.putAll(params);
        Log.d("GAv4", "Hit: " + hit);
    }
}
