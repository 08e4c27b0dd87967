/*
 * Launcher: starts the app the way its users do, from the launcher activity SplashScreen, under
 * Robolectric (the Android host here), with the stub servers running. It does the host's part only:
 * grants the location permission when asked, runs the main looper, puts the device on the
 * "zolspot" Wi-Fi and at a position in Harare, and prints what each screen shows as the app goes
 * from the splash to the main screen and its tabs. Run it with
 *   mvn -q test -Dtest=StartApp
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welsafen.wififinder.MainActivity;
import com.welsafen.wififinder.R;
import com.welsafen.wififinder.SplashScreen;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Runs the main looper, with real time for the app's background tasks, until done holds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Gives the device's GPS a fix at the given position. */
    public static void moveDevice(Context app, double latitude, double longitude) {
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @Test
    public void run() throws Exception {
        StubServers.start();
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"zolspot\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        show("Splash", splash);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        System.out.println("  asks for " + String.join(", ", asked) + ": granted");
        shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash.onRequestPermissionsResult(100, asked, new int[] {0});

        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();

        final ListView list = (ListView) main.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        show("Main screen, tab Locations", main);

        System.out.println("  device moves to -17.8292, 31.0522");
        moveDevice(app, -17.8292, 31.0522);
        idleUntil(() -> {
            ListView rows = (ListView) main.findViewById(R.id.list);
            View first = rows.getAdapter().getView(0, null, rows);
            return ((TextView) first.findViewById(R.id.distance)).length() > 0;
        });
        show("Main screen, tab Locations", main);

        for (int tab = 1; tab < 3; tab++) {
            MainActivity.actionBar.selectTab(MainActivity.actionBar.getTabAt(tab));
            shadowOf(Looper.getMainLooper()).idle();
            idleUntil(() -> main.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
            show("Main screen, tab " + MainActivity.actionBar.getSelectedTab().getText(), main);
        }
    }

    /** Prints the text of each visible view, and each row of a list. */
    static void show(String screen, Activity activity) {
        System.out.println(screen + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
                System.out.println(indent + "- row " + row + ":");
                print(list.getAdapter().getView(row, null, list), indent + "    ");
            }
        } else if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                print(((ViewGroup) view).getChildAt(child), indent);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) System.out.println(indent + text.getText());
            else if (text.getHint() != null) System.out.println(indent + "[" + text.getHint() + "]");
        }
    }
}
