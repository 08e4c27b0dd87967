/*
 * Stand-in for the analytics Tracker of Play services: a hit is logged under the tag "Tracker"
 * with its fields and the current screen name, and never leaves the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new TreeMap<>(hit);
        if (screenName != null) fields.put("&cd", screenName);
        Log.i("Tracker", "hit " + fields);
    }
}
