package com.welsafen.wififinder;

import android.os.Bundle;
import android.support.annotation.NonNull;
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
        addTab(R.string.tab_locations, "locations", ListFragment.newInstance());
        addTab(R.string.tab_connect, "connect", ConnectFragment.newInstance());
        addTab(R.string.tab_about, "about", AboutFragment.newInstance());
    }

    /**
     * A tab adds its fragment the first time it is selected, then attaches and detaches it, so a
     * fragment stays with this activity while its tab is away. A fragment brought back after the
     * activity is created again is used again, detached until its tab is selected.
     */
    private void addTab(int title, final String tag, final Fragment created) {
        final Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
        if (restored != null && !restored.isDetached()) {
            getSupportFragmentManager().beginTransaction().detach(restored).commit();
        }
        actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {
            Fragment fragment = restored;

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                if (fragment == null) {
                    fragment = created;
                    ft.add(R.id.container, fragment, tag);
                } else {
                    ft.attach(fragment);
                }
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                ft.detach(fragment);
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        }));
    }

    /**
     * Hands the answer to a permission request made through this activity, as the Locations tab
     * makes it, on to the fragment on screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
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
