package com.welsafen.wififinder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import zw.co.c2.android.DatabaseHelper;
import zw.co.c2.android.JSONUtils;
import zw.co.c2.android.Utils;

/**
 * Entry activity. Update checks start only once fine location is granted, or at once below API 23.
 * The move to MainActivity happens only after a check has finished, so a denied permission leaves
 * the splash showing.
 */
public class SplashScreen extends Activity {

    // Set the timeout for the splash screen
    private static int SPLASH_TIME_OUT = 1500;
    /**
     * Returned to onRequestPermissionsResult as requestCode. The switch there matches the literal
     * 100, so both must change together.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 100;

    /**
     * Each listener's onUpdate is called on the UI thread, and only after a check that touched at
     * least one record.
     */
    ArrayList<UpdateListener> listeners= new ArrayList<UpdateListener>();

    public SharedPreferences shared_preferences;
    private Context context;
    String[] appPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Fetch the existing user shared preferences
        shared_preferences = getSharedPreferences("user_prefs", MODE_PRIVATE);

        // Set splash layout
        setContentView(R.layout.activity_splash_screen);
        // Kept so the background task and DownloadFile can reach the files directory and show
        // toasts.
        context = this;

        // Runtime permissions exist from API 23. If the request dialog is shown,
        // checkAndRequestPermissions returns false and the check starts from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            // Marshmallow+ Permission APIs
            if(checkAndRequestPermissions()){
                // Do a background check for data updates
                new CheckForUpdates().execute(true);
            }
        }else{
            // Do a background check for data updates
            new CheckForUpdates().execute(true);
        }
    }

    private void hideSplash() {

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
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the body of url under the files directory, named by Utils.cleanFileName(url), and
     * always returns that path. If the request fails the path is still returned, even though the
     * file may be missing or partly written.
     */
    public String DownloadFile(String url) {
        InputStream input = null;
        // Different URLs that clean to the same name share one file, and the later download
        // overwrites it.
        String to_file = context.getFilesDir() + "/" + Utils.cleanFileName(url);

        try {
            HttpClient client = new DefaultHttpClient();

            HttpResponse response = client.execute(new HttpGet(url));
            HttpEntity entity = response.getEntity();
            // The value is parsed and then discarded. A response without Content-Length throws
            // here, before anything is written.
            Integer.parseInt(response.getHeaders("Content-Length")[0].getValue());

            if(entity != null) {

                input = entity.getContent();

                int b = 0;
                // 1 MiB read buffer. It is allocated on every call.
                byte[] buffer = new byte[1024 * 1024];
                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(to_file));

                // read returns -1 at end of stream. A 0 return also ends the loop.
                do {

                    b = input.read(buffer);

                    if (b > 0) {
                        output.write(buffer, 0, b);
                    }
                }while(b > 0);

                output.flush();
                output.close();
                input.close();
                client.getConnectionManager().shutdown();
            }
            
        } catch (Exception exception) {
            // Any failure, including parse errors and a missing header, is only logged. Log.d
            // needs a non-null message, and getMessage can be null.
            Log.d("BWS", exception.getMessage());
        }
        return to_file;
    }


    /**
     * Maps a logo URL to its downloaded path, so a logo shared by several locations is fetched
     * once. It lives as long as the activity and is not saved.
     */
    HashMap<String, String> Logos = new HashMap<String, String>();
    /**
     * Pulls FAQ and location changes made since "last_updated", applies them to the local
     * database, and stores the newest "updated" timestamp it saw. The result is the number of
     * records inserted or deleted.
     */
    private class CheckForUpdates extends AsyncTask<Boolean, Object, Integer> {

        private boolean showFeedback = false;

        @Override
        protected Integer doInBackground(Boolean... feedback) {

            int num_records_updated = 0;

            // Kill thread if task is cancelled
            if (this.isCancelled()) return 0;

            // The caller must pass at least one Boolean, otherwise feedback[0] throws.
            this.showFeedback = feedback[0];

            // First get the database helper
            DatabaseHelper helper = MyApplication.getOpenDatabase();

            // Lets get the date of the last check for updates, if there is none default to a fixed date
            String date_string = shared_preferences.getString("last_updated", "2015-09-11T00:00:00");
            // Starts as the stored date. It only moves forward, to the newest record timestamp.
            Date last_update_date = Utils.formatStringAsDate(date_string);

            // If encoding fails the request is sent with an empty date value.
            String encoded_date = "";
            try {
                encoded_date = URLEncoder.encode(date_string, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Fall back to an empty date parameter
            }

            // Get the JSON
            JSONObject json = JSONUtils.GetJSON("https://wifi-app.provider.example/api/v1/getupdates?date=" + encoded_date);

            // Make sure we have json
            if ( json != null && json.optBoolean("success", false ) ) {

                // A success response is expected to include result, faqs and locations. If any of
                // them is missing, the calls below throw a NullPointerException.
                JSONObject result = json.optJSONObject("result");
                JSONArray faqs = result.optJSONArray("faqs");
                JSONArray locations = result.optJSONArray("locations");

                // Used for progress indication
                int totalUpdates = ( faqs.length() + locations.length() );
                int updates_processed = 0;

                for(int i = 0; i < faqs.length(); ++i ) {

                    // Insert this faq
                    JSONObject faq = faqs.optJSONObject(i);

                    // Any status other than "live", including a missing one, deletes the FAQ
                    // locally.
                    if(faq.optString("status").equals("live")) {
                        helper.insertFAQ(
                                faq.optInt("id"),
                                faq.optString("question"),
                                faq.optString("answer"),
                                faq.optInt("sort_order"),
                                faq.optString("updated")
                        );
                    }else{
                        // Delete the FAQ
                        helper.deleteFAQ(faq.optLong("id"));
                    }

                    // Is this the latest update date
                    Date faq_last_updated = Utils.formatStringAsDate(faq.optString("updated"));
                    // The record date must parse. A null return from formatStringAsDate would make
                    // after() throw.
                    if( faq_last_updated.after(last_update_date) ) last_update_date = faq_last_updated;

                    // Increment the num updated count
                    ++num_records_updated;

                    updates_processed++;
                    // Post progress
                    int progress_percent = (int)((float)updates_processed / (float)totalUpdates * 100);
                    publishProgress(progress_percent);
                }

                for(int i = 0; i < locations.length(); ++i ) {

                    String logo_url, logo_path;
                    // Insert this location
                    JSONObject location = locations.optJSONObject(i);


                    // Just as with FAQs, any status other than "live" deletes the location.
                    if (location.optString("status").equals("live")) {

                        // Get the remote logo url
                        logo_url = location.optString("logo");
                        // An empty logo stays empty. Otherwise the remote URL is replaced by the
                        // local file path before it is stored.
                        logo_path = logo_url;

                        if (!logo_url.isEmpty()) {
                            // Dont do the same one twice - Only download logo if we are not yet tracking it
                            if (!Logos.containsKey(logo_url)) {
                                // Download this file
                                logo_path = DownloadFile(logo_url);
                                // The path is cached even if the download failed, so the URL is
                                // not retried during this activity's lifetime.
                                Logos.put(logo_url, logo_path);
                            } else {
                                // Get the Downloaded Path
                                logo_path = Logos.get(logo_url);
                            }
                        }

                        // Update or insert this location into local db
                        helper.insertLocation(
                                location.optLong("id"),
                                location.optString("title"),
                                location.optString("address"),
                                location.optString("suburb"),
                                location.optString("city"),
                                location.optString("country"),
                                location.optDouble("latitude"),
                                location.optDouble("longitude"),
                                logo_path,
                                location.optString("owner"),
                                location.optString("telephone"),
                                location.optString("website"),
                                location.optString("featured"),
                                location.optString("status"),
                                location.optString("updated"),
                                location.optString("type"),
                                location.optString("ssids")
                        );
                    } else {
                        // Delete the Location
                        helper.deleteLocation(location.optLong("id"));
                    }
                    // Is this the latest update date
                    Date location_last_updated = Utils.formatStringAsDate(location.optString("updated"));
                    if (location_last_updated.after(last_update_date))
                        last_update_date = location_last_updated;

                    // Increment the num updated count
                    ++num_records_updated;

                    updates_processed++;
                    // Post progress
                    int progress_percent = (int) ((float) updates_processed / (float) totalUpdates * 100);
                    publishProgress(progress_percent);
                }

                // Remember the newest update date and the time of this check
                SharedPreferences.Editor edit = shared_preferences.edit();
                // The newest record date, not the current time, is stored. The next request then
                // asks for changes since the latest record seen.
                edit.putString("last_updated", Utils.formatDateAsString(last_update_date));
                edit.putString("last_update_check", Utils.formatDateAsString(new Date()));
                // Preferences are written only after a successful response. A failed fetch leaves
                // the previous date in place.
                edit.apply();
            }

            return num_records_updated;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            // Runs on the UI thread. Switching to determinate mode on the first update replaces
            // any indeterminate spinner.
            ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress);
            progressBar.setIndeterminate(false);
            progressBar.setProgress((Integer)values[0]);
        }

        @Override
        protected void onPostExecute(Integer num_records_updated) {

            // The count includes FAQs and deletions, not only locations.
            if(num_records_updated > 0 ) {
                // Feedback
                Toast.makeText(context, "Updated "+num_records_updated+" locations...", Toast.LENGTH_LONG).show();
                for(int i=0;i < listeners.size();++i ) {
                    listeners.get(i).onUpdate();
                }
            }else if(this.showFeedback){
                Toast.makeText(context, "There are no updates available", Toast.LENGTH_LONG).show();
            }
            // Runs for every outcome, so the splash always advances once a check completes.
            hideSplash();
        }

        @Override
        protected void onCancelled() {

        }
    }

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
        // Only request code 100 is handled. It must match
        // MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION.
        switch (requestCode) {
            case 100: {
                HashMap<String, Integer> perms = new HashMap<>();

                // Fill with denied results
                for (int i = 0; i < grantResults.length; i++)
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED) perms.put(permissions[i], grantResults[i]);

                // Check
                if (perms.size()!=0) {

                    // At least one of the permissions is not granted.
                    for (HashMap.Entry<String, Integer> entry: perms.entrySet()) {
                        String permString = entry.getKey();
                        int permResult = entry.getValue();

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
                    new CheckForUpdates().execute(true);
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
