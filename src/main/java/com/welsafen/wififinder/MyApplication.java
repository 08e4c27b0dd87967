package com.welsafen.wififinder;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import zw.co.c2.android.DatabaseHelper;

/**
 * Opens the app's database once at start-up and hands it to every screen through
 * getOpenDatabase(); also holds the analytics tracker.
 */
public class MyApplication extends Application {

    private static DatabaseHelper database;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // The first run copies the asset database into the app's database folder.
        database = new DatabaseHelper(this);
        database.openDataBase();
    }

    public static DatabaseHelper getOpenDatabase() {
        return database;
    }

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
