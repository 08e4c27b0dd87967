package com.welsafen.wififinder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Entry activity. Update checks start only once fine location is granted, or at once below API 23.
 * The move to MainActivity happens only after a check has finished, so a denied permission leaves
 * the splash showing.
 */
public class SplashScreen extends Activity {

    // Set the timeout for the splash screen
    private static int SPLASH_TIME_OUT = 1500;
    /**
     * Returned to onRequestPermissionsResult as requestCode, where the switch matches it.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 100;

    /**
     * Each listener's onUpdate is called on the UI thread, and only after a check that touched at
     * least one record.
     */
    ArrayList<UpdateListener> listeners= new ArrayList<UpdateListener>();

    public SharedPreferences shared_preferences;
    String[] appPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Fetch the existing user shared preferences
        shared_preferences = getSharedPreferences("user_prefs", MODE_PRIVATE);

        // Set splash layout
        setContentView(R.layout.activity_splash_screen);

        // Runtime permissions exist from API 23. If the request dialog is shown,
        // checkAndRequestPermissions returns false and the check starts from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            // Marshmallow+ Permission APIs
            if(checkAndRequestPermissions()){
                // Do a background check for data updates
                new CheckForUpdates(this, listeners, Logos).execute(true);
            }
        }else{
            // Do a background check for data updates
            new CheckForUpdates(this, listeners, Logos).execute(true);
        }
    }

    void hideSplash() {

        // The Handler is bound to the main looper, so run() executes on the UI thread
        // SPLASH_TIME_OUT ms (1500) after the check ends.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                //If time is up go to the main screen
                Intent myIntent = new Intent(SplashScreen.this, MainActivity.class);
                // Finishing after starting MainActivity removes the splash from the back stack.
                SplashScreen.this.startActivity(myIntent);
                // close this activity
                SplashScreen.this.finish();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a logo URL to its downloaded path, so a logo shared by several locations is fetched
     * once. It lives as long as the activity and is not saved.
     */
    HashMap<String, String> Logos = new HashMap<String, String>();

    /**
     * Returns true only if every permission in appPermissions is already granted. Otherwise it
     * starts the system dialog and returns false, and the result arrives asynchronously.
     */
    public boolean checkAndRequestPermissions() {
        List < String > listPermissionsNeeded = new ArrayList<>();
        for (String permission: appPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission)!= PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            return false;
        }
        return true;
    }

    // After showing the user the Allow Dialog - we need to handle the following cases:
    // 1) If the user Allows - carry on the normal flow
    // 2) If the user "Denies" and a rationale should be shown, explain why we need this permission.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],@NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                HashMap<String, Integer> perms = new HashMap<>();

                // Fill with denied results
                for (int i = 0; i < grantResults.length; i++)
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED) perms.put(permissions[i], grantResults[i]);

                // Check
                if (perms.size()!=0) {

                    // At least one of the permissions is not granted.
                    for (HashMap.Entry<String, Integer> entry: perms.entrySet()) {
                        String permString = entry.getKey();

                        // If the rationale is not to be shown (denied with "never ask again"),
                        // nothing happens and the splash stays on screen.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permString)) {
                            // user denied without NEVER ASK AGAIN, explain and offer to ask again
                            showDialog("", "This app requires location permissions", "Yes, Grant permissions",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Asking again sends the result back to this same
                                            // method.
                                            checkAndRequestPermissions();
                                        }
                                    }, "No Exit app", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }, false);
                            // This leaves only the for loop, so at most one dialog is shown.
                            break;
                        }
                    }

                } else {
                    // All permissions are granted, carry on the normal flow
                    new CheckForUpdates(this, listeners, Logos).execute(true);
                }
            }
        }
    }

    /**
     * Shows the dialog and returns it. When cancelable is false, the user must pick one of the two
     * buttons.
     */
    private AlertDialog showDialog(String title, String msg, String buttonText, DialogInterface.OnClickListener ok, String buttonText2, DialogInterface.OnClickListener cancel, boolean cancelable) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(title);
        alertBuilder.setCancelable(cancelable);
        alertBuilder.setMessage(msg);
        alertBuilder.setPositiveButton(buttonText, ok);
        alertBuilder.setNegativeButton(buttonText2, cancel);
        AlertDialog alert = alertBuilder.create();
        alert.show();
        return alert;
    }
}
