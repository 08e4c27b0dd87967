/*
 * Pulls the FAQ and location changes made since the stored "last_updated" date from the update
 * server on a background thread, applies each one to the shared local database, and reports
 * progress and the outcome on the UI thread. doInBackground walks the FAQs first and then the
 * locations. It inserts records whose status is "live" and deletes the rest, and it downloads each
 * new logo URL once, recording the saved path in the Logos map the caller passes in. Percentages
 * go to onProgressUpdate, which drives the screen's R.id.progress bar. The count of records
 * handled goes to onPostExecute, which shows a toast, notifies the listeners and calls hideSplash
 * when the activity is a SplashScreen. The newest "updated" date seen is stored and becomes the
 * date parameter of the next check.
 */
package com.welsafen.wififinder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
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
 * The Boolean argument is the feedback flag read by doInBackground, progress values are Integer
 * percentages passed as Object, and the Integer result is the number of FAQ and location records
 * handled.
 */
class CheckForUpdates extends AsyncTask<Boolean, Object, Integer> {

    /** The splash screen or the main screen that runs this check. */
    private final Activity context;
    /**
     * Holds the "last_updated" date sent to the server and the "last_update_check" time, both
     * written only after a successful reply.
     */
    private final SharedPreferences shared_preferences;
    /**
     * Owned by the caller; onPostExecute calls onUpdate on each one in list order, and only when
     * at least one record was handled.
     */
    private final ArrayList<UpdateListener> listeners;
    /**
     * Maps a remote logo URL to the local path it was saved under. The caller's map is changed in
     * place, so a URL already fetched by an earlier check through the same map is not downloaded
     * again.
     */
    private final HashMap<String, String> Logos;

    CheckForUpdates(Activity context, ArrayList<UpdateListener> listeners, HashMap<String, String> Logos) {
        this.context = context;
        this.shared_preferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        this.listeners = listeners;
        this.Logos = Logos;
    }


    /**
     * Set from the first execute argument. When no records were handled, true makes onPostExecute
     * say so with a toast and false keeps it quiet.
     */
    private boolean showFeedback = false;

    @Override
    protected Integer doInBackground(Boolean... feedback) {

        int num_records_updated = 0;

        // Kill thread if task is cancelled
        if (this.isCancelled()) return 0;

        // Only the first argument is read, so execute must be given at least one Boolean.
        this.showFeedback = feedback[0];

        // First get the database helper
        DatabaseHelper helper = MyApplication.getOpenDatabase();

        // Lets get the date of the last check for updates, if there is none default to a fixed date
        String date_string = shared_preferences.getString("last_updated", "2015-09-11T00:00:00");
        // The newest date seen so far: it starts at the stored date and only moves later as
        // records are read.
        Date last_update_date = Utils.formatStringAsDate(date_string);

        String encoded_date = "";
        try {
            // URL-encoded so that the colons in a value such as "2015-09-11T00:00:00" reach the
            // server intact inside the query string.
            encoded_date = URLEncoder.encode(date_string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Fall back to an empty date parameter
        }

        // Get the JSON
        JSONObject json = JSONUtils.GetJSON("https://wifi-app.provider.example/api/v1/getupdates?date=" + encoded_date);

        // Make sure we have json
        if ( json != null && json.optBoolean("success", false ) ) {

            // The reply is read as {"success": true, "result": {"faqs": [...], "locations":
            // [...]}}. On any other reply nothing is written and the stored dates stay as they
            // are, so the next check sends the same request.
            JSONObject result = json.optJSONObject("result");
            JSONArray faqs = result.optJSONArray("faqs");
            JSONArray locations = result.optJSONArray("locations");

            // Used for progress indication
            int totalUpdates = ( faqs.length() + locations.length() );
            // Shared by both loops, so the percentage keeps rising across the FAQs and then the
            // locations. With 2 FAQs and 3 locations it reaches 40 after the FAQs and 100 after
            // the last location.
            int updates_processed = 0;

            for(int i = 0; i < faqs.length(); ++i ) {

                // Insert this faq
                JSONObject faq = faqs.optJSONObject(i);

                // Any status other than "live", including a missing one (optString gives ""),
                // removes the FAQ by id instead of storing it.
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
                // Raises last_update_date whenever a record is newer, so after both loops it holds
                // the latest "updated" value among all the records and the starting date.
                if( faq_last_updated.after(last_update_date) ) last_update_date = faq_last_updated;

                // Increment the num updated count
                ++num_records_updated;

                updates_processed++;
                // Post progress
                int progress_percent = (int)((float)updates_processed / (float)totalUpdates * 100);
                // Sent from the background thread and received on the UI thread as values[0]. The
                // division goes through float so that 1 of 3 gives 33 rather than 0.
                publishProgress(progress_percent);
            }

            // Locations run after all the FAQs, so their progress continues from where the FAQ
            // loop stopped.
            for(int i = 0; i < locations.length(); ++i ) {

                String logo_url, logo_path;
                // Insert this location
                JSONObject location = locations.optJSONObject(i);


                // Only live locations are stored. Any other status deletes the location by id, and
                // its entry in Logos is left in place.
                if (location.optString("status").equals("live")) {

                    // Get the remote logo url
                    logo_url = location.optString("logo");
                    // With an empty logo URL nothing is downloaded and "" is stored as the path.
                    logo_path = logo_url;

                    if (!logo_url.isEmpty()) {
                        // Dont do the same one twice - Only download logo if we are not yet tracking it
                        if (!Logos.containsKey(logo_url)) {
                            // Download this file
                            logo_path = DownloadFile(logo_url);
                            // Recording the path here lets a later location with the same logo
                            // URL, in this check or a later one through the same map, reuse the
                            // file instead of fetching it again.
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
                // Dates from both lists compete for the newest value, by the same rule as for the
                // FAQs.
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
            // Stores the newest record date as the next request's start, not the time of the
            // check. If no record is newer, the previous value is written back unchanged.
            edit.putString("last_updated", Utils.formatDateAsString(last_update_date));
            // The time of this check itself, kept apart from the data date.
            edit.putString("last_update_check", Utils.formatDateAsString(new Date()));
            // apply writes to disk asynchronously, so the task does not wait for the write.
            edit.apply();
        }

        // Every record handled counts, deletions and FAQs included, so the "Updated N
        // locations..." toast reports this whole total.
        return num_records_updated;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);

        // Runs on the UI thread. The hosting activity's layout must have R.id.progress as a
        // ProgressBar, and the first percentage switches it out of indeterminate mode.
        ProgressBar progressBar = (ProgressBar)context.findViewById(R.id.progress);
        progressBar.setIndeterminate(false);
        progressBar.setProgress((Integer)values[0]);
    }

    @Override
    protected void onPostExecute(Integer num_records_updated) {

        // Any non-zero count, even from a check that only deleted records, shows the count and
        // tells every listener so they can reload.
        if(num_records_updated > 0 ) {
            // Feedback
            Toast.makeText(context, "Updated "+num_records_updated+" locations...", Toast.LENGTH_LONG).show();
            for(int i=0;i < listeners.size();++i ) {
                listeners.get(i).onUpdate();
            }
        }else if(this.showFeedback){
            Toast.makeText(context, "There are no updates available", Toast.LENGTH_LONG).show();
        }
        // Runs for every outcome, so the splash always advances once a check completes; the main
        // screen stays where it is.
        if (context instanceof SplashScreen) ((SplashScreen) context).hideSplash();
    }

    /**
     * Left empty, so a cancelled check shows no toast, notifies no listener and does not call
     * hideSplash.
     */
    @Override
    protected void onCancelled() {

    }

    /**
     * Saves the body of url into the app's private files folder, reading in blocks of up to 1 MB,
     * and returns that path for the caller to store. It runs on the calling thread, here
     * doInBackground.
     */
    public String DownloadFile(String url) {
        InputStream input = null;
        // Every character outside letters, digits, dot, dash and underscore becomes "_", so the
        // slashes and colon of a URL do too, giving one flat file name per URL.
        String to_file = context.getFilesDir() + "/" + Utils.cleanFileName(url);

        try {
            HttpClient client = new DefaultHttpClient();

            HttpResponse response = client.execute(new HttpGet(url));
            HttpEntity entity = response.getEntity();
            Integer.parseInt(response.getHeaders("Content-Length")[0].getValue());

            if(entity != null) {

                input = entity.getContent();

                int b = 0;
                byte[] buffer = new byte[1024 * 1024];
                // FileOutputStream truncates a file already at this path, so downloading the same
                // URL again overwrites it.
                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(to_file));

                do {

                    // read returns -1 at the end of the stream, which ends the loop.
                    b = input.read(buffer);

                    if (b > 0) {
                        output.write(buffer, 0, b);
                    }
                }while(b > 0);

                output.flush();
                output.close();
                input.close();
                // Each download uses its own client, which is shut down here once the body is
                // saved.
                client.getConnectionManager().shutdown();
            }
            
        } catch (Exception exception) {
            // Failures are only logged, and the path is still returned below.
            Log.d("BWS", exception.getMessage());
        }
        return to_file;
    }

}
