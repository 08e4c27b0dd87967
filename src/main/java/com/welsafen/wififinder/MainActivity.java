package com.welsafen.wififinder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen: action-bar tabs for the locations list, the hotspot login and the FAQ. Each tab
 * shows its fragment in R.id.container.
 */
public class MainActivity extends ActionBarActivity {

    public static ActionBar actionBar;

    /** Called on the UI thread after an update check that touched at least one record. */
    public ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();

    /** Logo URL to downloaded path, as in SplashScreen, for this screen's update checks. */
    HashMap<String, String> Logos = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        addTab(R.string.tab_locations, ListFragment.newInstance());
        addTab(R.string.tab_connect, ConnectFragment.newInstance());
        addTab(R.string.tab_about, AboutFragment.newInstance());
    }

    private void addTab(int title, final Fragment fragment) {
        actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                ft.replace(R.id.container, fragment);
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        }));
    }

    /**
     * Runs the update check; with showFeedback a check that finds nothing says so.
     */
    public void Updates(boolean showFeedback) {
        new CheckForUpdates(this, listeners, Logos).execute(showFeedback);
    }

    /** A quiet update check, as swipe-to-refresh asks for. */
    public void requestUpdates() {
        Updates(false);
    }
}
