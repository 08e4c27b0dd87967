/*
 * Robolectric tests that drive the app from the splash screen to the main screen, its tabs and its
 * detail screens, with StubServers started before each test. Most tests call start(), which grants
 * location, waits for the splash to launch MainActivity and keeps its controller in mainScreen so
 * a test can recreate the screen. Helpers wait through idleUntil for background tasks to finish,
 * count and close cursors, and read row titles straight from a list's adapter. The assertions pin
 * down the stub data: seven records in the first check, three live locations, two live FAQs and
 * fixed distances from one position.
 */
package com.welsafen.wififinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.idleUntil;
import static stubs.StartApp.moveDevice;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.StubServers;
import zw.co.c2.android.DatabaseHelper;
import zw.co.c2.android.DatabaseHelper2;

/** The app as a user meets it, from the launcher activity on, against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Runs before every test, so each one starts with the stub servers up.
     */
    @Before
    public void servers() throws Exception {
        StubServers.start();
    }

    /** The main screen that start() opened, to create it again as a rotation or a restart does. */
    static ActivityController<MainActivity> mainScreen;

    /** Starts the app with location granted and returns the main screen it opens. */
    static MainActivity start() throws InterruptedException {
        // Granted before the splash is built so that start-up does not stop at a permission
        // request; deniedPermissionLeavesSplashShowing covers the other case.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Built from the splash's own intent so MainActivity gets whatever extras the splash put
        // in it; the controller is kept so tests can call recreate().
        mainScreen = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        return mainScreen.get();
    }

    /** Waits until the Locations tab lists all three locations, and returns its list. */
    static ListView allLocations(MainActivity main) throws InterruptedException {
        final ListView list = (ListView) main.findViewById(R.id.list);
        // Waits for the count to reach 3, the number of live locations after the start-up check.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    /**
     * Closes the cursor after counting it, so callers can pass a query straight in.
     */
    static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void startAppliesUpdatesAndOpensMainScreen() throws Exception {
        DatabaseHelper db = MyApplication.getOpenDatabase();
        // A live location with id 4, inserted before start-up; the check's data marks it as not
        // live, so the check must delete it.
        db.insertLocation(4, "Closed Lounge", "", "", "", "", 0.0, 0.0, "", "", "", "", "false", "live", "", "", "");
        start();
        // Seven records were handled, FAQs and deletions included, because CheckForUpdates counts
        // every record it processes.
        assertEquals("Updated 7 locations...", ShadowToast.getTextOfLatestToast());
        assertEquals(3, count(db.getLocations()));           // location 4 was deleted
        assertEquals(2, count(db.getQuestions()));           // FAQ 3 is not live
        Cursor cafe = db.getLocation(1);
        String logo = DatabaseHelper.GetColumnValue(cafe, "logo");
        cafe.close();
        // The stored logo path must point to a downloaded file that is not empty.
        assertTrue(new File(logo).length() > 0);
        Cursor station = db.getLocation(3);                   // same logo URL, fetched once
        assertEquals(logo, DatabaseHelper.GetColumnValue(station, "logo"));
        station.close();
        // last_updated becomes the newest "updated" date in the stub data, not the time of the
        // check.
        assertEquals("2016-03-04T12:00:00", RuntimeEnvironment.getApplication()
                .getSharedPreferences("user_prefs", 0).getString("last_updated", ""));
    }

    @Test
    public void deniedPermissionLeavesSplashShowing() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Location was never granted here, so after about three seconds of simulated time (30
        // steps of 100 ms) the splash must still not have started MainActivity.
        for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Passes when no activity was started, or when the one started is not MainActivity.
        assertFalse(next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith("MainActivity"));
    }

    @Test
    public void listShowsLocationsAndSearches() throws Exception {
        final MainActivity main = start();
        final ListView list = allLocations(main);
        ((TextView) main.findViewById(R.id.search)).setText("bulawayo");
        // The search "bulawayo" matches a single location.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // Kept so the next wait can see the adapter replaced once the position fix arrives.
        final Object found = list.getAdapter();
        moveDevice(main, -17.8292, 31.0522);                                   // a fix keeps the search
        idleUntil(() -> list.getAdapter() != found);
        // The list rebuilt after the fix still holds only the search result.
        assertEquals(1, list.getAdapter().getCount());
        ((TextView) main.findViewById(R.id.search)).setText("nowhere");
        // A search that matches nothing must empty the list and show the no-results message.
        idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals("Your search did not return any results",
                ((TextView) main.findViewById(R.id.no_locations)).getText().toString());
    }

    @Test
    public void aboutTabListsQuestionsAndSecondCheckFindsNothing() throws Exception {
        final MainActivity main = start();
        // Opens About, then Locations before the questions load, then About again, so the FAQ tab
        // must come through being detached mid-load and still list both live FAQs.
        MainActivity.actionBar.selectTab(MainActivity.actionBar.getTabAt(2));
        main.getSupportFragmentManager().executePendingTransactions();
        MainActivity.actionBar.selectTab(MainActivity.actionBar.getTabAt(0));   // before the questions load
        main.getSupportFragmentManager().executePendingTransactions();
        MainActivity.actionBar.selectTab(MainActivity.actionBar.getTabAt(2));
        idleUntil(() -> {
            ListView list = (ListView) main.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
        });
        // A second check with feedback: the stored date is now the newest record's date, the stub
        // server returns nothing after it, and so the no-updates toast appears.
        main.Updates(true);
        idleUntil(() -> "There are no updates available".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void answerShowsQuestionAndSendsScreenHit() throws Exception {
        start();
        // Cleared so that the first "Tracker" entry checked below comes from the Answer screen and
        // not from start-up.
        ShadowLog.clear();
        Answer answer = Robolectric.buildActivity(Answer.class,
                new Intent(RuntimeEnvironment.getApplication(), Answer.class).putExtra("question_id", 2L)).setup().get();
        final TextView question = (TextView) answer.findViewById(R.id.question);
        idleUntil(() -> question.getText().length() > 0);
        assertEquals("How do I log in?", question.getText().toString());
        // Opening an answer must log a screen hit that names the question id.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("Answer 2"));
    }

    @Test
    public void locationDetailsShowTheRecord() throws Exception {
        start();
        Location location = Robolectric.buildActivity(Location.class,
                new Intent(RuntimeEnvironment.getApplication(), Location.class).putExtra("location_id", 2L)).setup().get();
        final TextView title = (TextView) location.findViewById(R.id.title);
        idleUntil(() -> title.getText().length() > 0);
        assertEquals("City Library", title.getText().toString());
        assertEquals("1 Library Road", ((TextView) location.findViewById(R.id.address)).getText().toString());
        // The library record carries SSIDs and a logo that was downloaded during start-up.
        assertFalse(((TextView) location.findViewById(R.id.ssids)).getText().toString().isEmpty());
        assertNotNull(((ImageView) location.findViewById(R.id.logo)).getDrawable());
        // The home button must finish the activity.
        location.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(location.isFinishing());
    }

    @Test
    public void hotspotTabChecksWifiAndLogsIn() throws Exception {
        final MainActivity main = start();
        MainActivity.actionBar.selectTab(MainActivity.actionBar.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        final TextView feedback = (TextView) main.findViewById(R.id.feedback);
        // With no Wi-Fi connection set, the hotspot tab reports that the device is not on the
        // expected network.
        idleUntil(() -> "You are not connected to a ZOLspot!".equals(feedback.getText().toString()));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID is quoted, in the form WifiInfo reports for UTF-8 network names.
        shadowOf(wifi).setSSID("\"zolspot\"");
        shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        final View connect = main.findViewById(R.id.connect_button);
        // The sync menu item runs the Wi-Fi check again, after which the connect button appears.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.sync));
        idleUntil(() -> connect.getVisibility() == View.VISIBLE);
        ((TextView) main.findViewById(R.id.username)).setText("demo");
        ((TextView) main.findViewById(R.id.password)).setText("wrong");
        connect.performClick();
        // A wrong password gives the error toast, and the button stays on screen for another try.
        idleUntil(() -> "Invalid username/password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(connect.isShown());
        ((TextView) main.findViewById(R.id.password)).setText("zolspot123");
        connect.performClick();
        idleUntil(() -> "You are connected!".equals(feedback.getText().toString()));
        // A successful login keeps the password in user_prefs.
        assertEquals("zolspot123", main.getSharedPreferences("user_prefs", 0).getString("password", ""));
    }

    @Test
    public void tabsSwitchBetweenListHotspotAndFaq() throws Exception {
        MainActivity main = start();
        // Locations, hotspot and FAQ tabs.
        assertEquals(3, MainActivity.actionBar.getTabCount());
        MainActivity.actionBar.selectTab(MainActivity.actionBar.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectFragment.class, shown(main).getClass());
        final TextView feedback = (TextView) main.findViewById(R.id.feedback);
        MainActivity.actionBar.selectTab(MainActivity.actionBar.getTabAt(2));   // before Connect's check ends
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AboutFragment.class, shown(main).getClass());
        // The hotspot check still finishes and sets its text after its tab has been switched away.
        idleUntil(() -> "You are not connected to a ZOLspot!".equals(feedback.getText().toString()));
        MainActivity.actionBar.selectTab(MainActivity.actionBar.getTabAt(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ListFragment.class, shown(main).getClass());
        main = mainScreen.recreate().get();                                     // rotation
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, exactly one fragment view is in the container, because addTab detaches
        // the restored fragments and only the selected tab attaches its own.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.container)).getChildCount());
        assertEquals(ListFragment.class, shown(main).getClass());
    }

    /** The fragment that the main screen shows in its container. */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void featuredToggleShowsFeaturedOnlyAndSwapsIcon() throws Exception {
        final MainActivity main = start();
        final ListView list = allLocations(main);
        ListFragment fragment = (ListFragment) shown(main);
        // The featured item toggles between featured-only and all locations. Its icon swaps to
        // show which list the next tap will bring.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.featured));
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Harare Gardens Cafe", title(list, 0));
        assertEquals(R.drawable.action_normal, shadowOf(fragment.featuredItem.getIcon()).getCreatedFromResId());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.featured));
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(R.drawable.action_featured, shadowOf(fragment.featuredItem.getIcon()).getCreatedFromResId());
    }

    static String title(ListView list, int row) {
        // Builds a fresh row view for the given position and reads its title.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void positionFillsDistancesAndOrdersList() throws Exception {
        final MainActivity main = start();
        final ListView list = allLocations(main);
        // A position beside the library, so the list must reorder by distance with the library
        // first.
        moveDevice(main, -17.8292, 31.0522);
        idleUntil(() -> "City Library".equals(title(list, 0)));
        String[] titles = {"City Library", "Harare Gardens Cafe", "Bulawayo Station"};
        // Distances as LocationCursorAdapter formats them: metres divided by 1000, with one
        // decimal.
        String[] distances = {"0.2 km", "3.5 km", "365.7 km"};
        for (int row = 0; row < 3; row++) {
            View view = list.getAdapter().getView(row, null, list);
            assertEquals(titles[row], ((TextView) view.findViewById(R.id.title)).getText().toString());
            assertEquals(distances[row], ((TextView) view.findViewById(R.id.distance)).getText().toString());
        }
    }

    @Test
    public void mainScreenWithoutPermissionAsksAndStartsDistancesOnceGranted() throws Exception {
        start();
        // Permission is withdrawn and the screen is recreated, so the Locations tab must ask
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = mainScreen.recreate().get();
        final ListView list = allLocations(main);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 0 is PERMISSION_GRANTED; MainActivity passes the result on to the fragment in its
        // container, which must then start distance updates.
        main.onRequestPermissionsResult(100, asked, new int[] {0});
        moveDevice(main, -17.8292, 31.0522);
        idleUntil(() -> "City Library".equals(title(list, 0)));
    }

    @Test
    public void updatesFromMainScreenReachTheLists() throws Exception {
        final MainActivity main = start();
        final ListView list = allLocations(main);
        final Object shown = list.getAdapter();
        // The library is deleted locally and last_updated is moved back, so the next quiet check
        // applies the later records again, the library among them.
        MyApplication.getOpenDatabase().deleteLocation(2);
        main.getSharedPreferences("user_prefs", 0).edit().putString("last_updated", "2016-03-01T00:00:00").commit();
        main.requestUpdates();
        idleUntil(() -> list.getAdapter() != shown && list.getAdapter().getCount() == 3);
        // Four records are dated after the moved-back date.
        assertEquals("Updated 4 locations...", ShadowToast.getTextOfLatestToast());
        // The restored library is listed again, in the second row.
        assertEquals("City Library", title(list, 1));
    }

    @Test
    public void databaseHelper2CreatesTablesAndQueries() throws Exception {
        // Exercises DatabaseHelper2 on its own, without the app flow.
        DatabaseHelper2 db = new DatabaseHelper2(RuntimeEnvironment.getApplication()).open();
        db.insertLocation(1, "Park Cafe", "2 Park Lane", "Avondale", "Harare", "Zimbabwe", -17.80, 31.04,
                "", "", "", "", "true", "live", "2016-03-01T12:00:00", "cafe", "ZOLspot");
        db.insertLocation(2, "Airport", "Airport Road", "Belvedere", "Harare", "Zimbabwe", -17.93, 31.09,
                "", "", "", "", "false", "live", "2016-03-01T12:00:00", "airport", "ZOLspot");
        db.insertFAQ(7, "Why?", "<p>Because.</p>", 1, "live", "2016-01-05T08:00:00");
        db.insertFAQ(7, "Why?", "<p>Because.</p>", 1, "live", "2016-01-05T08:00:00");   // a second sync
        // Inserting the same FAQ id twice leaves one row.
        assertEquals(1, count(db.getQuestions()));
        assertEquals("Park Cafe", DatabaseHelper2.GetColumnValue(db.getLocationsByTitle("park"), "title"));
        assertEquals("Airport", DatabaseHelper2.GetColumnValue(db.getLocations("airport"), "title"));
        assertEquals("Park Cafe", DatabaseHelper2.GetColumnValue(db.getLocationsByFeature("true"), "title"));
        assertEquals("Why?", DatabaseHelper2.GetColumnValue(db.getQuestion(7), "question"));
        // The smaller distance sorts first. After resetDistances the order no longer depends on
        // distance, and Airport comes first.
        db.updateDistance(1, 3f);
        db.updateDistance(2, 12.5f);
        assertEquals("Park Cafe", DatabaseHelper2.GetColumnValue(db.getLocations(), "title"));
        db.resetDistances();
        assertEquals("Airport", DatabaseHelper2.GetColumnValue(db.getLocations(), "title"));
        // Deleting location 2, inserting id 1 again and deleting the FAQ leave one location and no
        // questions.
        db.deleteLocation(2);
        db.insertLocation(1, "Park Cafe", "2 Park Lane", "Avondale", "Harare", "Zimbabwe", -17.80, 31.04,
                "", "", "", "", "true", "live", "2016-03-01T12:00:00", "cafe", "ZOLspot");
        db.deleteFAQ(7);
        assertEquals("Park Cafe", DatabaseHelper2.GetColumnValue(db.getLocations(), "title"));
        assertEquals(1, count(db.getLocations()));
        assertEquals(0, count(db.getQuestions()));
        assertEquals(0, count(db.getLocation(2)));
        db.close();
    }
}
