/*
 * Shows locations from the app's database in a searchable list and keeps each location's stored
 * distance in step with the device's position. Typing in the search box switches between a title
 * query and the full list, or the featured-only list when the menu toggle is on. Each query runs
 * on an AsyncTask, and its cursor replaces the list adapter through addLocationsToView. Location
 * fixes, swipe-to-refresh and MainActivity's update listeners all go through calculateDistances,
 * which chains GetDistances, then UpdateDistances, then a list reload. The working flag keeps
 * calculateDistances and showLocations from overlapping; the Google API client connects in onStart
 * and disconnects in onStop.
 */
package com.welsafen.wififinder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListFragment extends Fragment  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {



    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult; any int
     * works as long as both places use this constant.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 100;
    private GetLocations getLocationsTask;
    private GetLocationsByTitle getLocationsByTitleTask;
    private GetDistances getDistancesTask;
    private UpdateDistances updateDistancesTask;
    /**
     * Set true by title-search results and false by full-list results; addLocationsToView uses it
     * to pick the empty-list message.
     */
    private Boolean searching = false;
    /**
     * Flipped by the featured menu item and read by GetLocations on its background thread to
     * choose featured-only rows.
     */
    private boolean featureFilter = false;
    private ViewGroup root;
    private Boolean loaded = false;
    /**
     * Guard shared by calculateDistances and showLocations: set when a distance pass or reload
     * starts, cleared by addLocationsToView and by UpdateDistances.onPostExecute.
     */
    private Boolean working = false;
    private Boolean updatedDistances = true;
    ListView lv;
    EditText search;
    TextView no_locations;
    String search_parameter;
    UpdateListener listener;
    /**
     * Holds the cursor currently shown; onDestroyView closes that cursor through it.
     */
    private LocationCursorAdapter dataAdapter;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Latest fix from onLocationChanged, null until the first one arrives; UpdateDistances reads
     * it on a background thread.
     */
    android.location.Location mCurrentLocation;
    private SwipeRefreshLayout swipeContainer;
    MenuItem featuredItem;
    private String filter;

    /**
     * The id passed on is the row id the adapter reports for the tapped row; Location.class here
     * is the package's own Location class, which is why every android.location.Location in this
     * class is written fully qualified.
     */
    AdapterView.OnItemClickListener gotoDetails = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view,
                                int position, long id) {

            if(view == null){
                return;
            }
            Intent i = new Intent(getActivity(), Location.class);
            i.putExtra("location_id", id);
            startActivity(i);
        }
    };

    /**
     * checkAndRequestPermissions loops over this array, so any permission added here is checked
     * and requested as well.
     */
    String[] appPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static ListFragment newInstance(){
        return new ListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because the tasks and addLocationsToView look up the list and progress
        // bar through it after onCreateView has returned; attachToRoot is false because the
        // fragment manager attaches the view.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_locations, container, false);
        // Without this call onCreateOptionsMenu is not invoked and featuredItem stays null.
        setHasOptionsMenu(true);

        no_locations = (TextView)root.findViewById(R.id.no_locations);
        // Stays hidden until a load fails or the ListView shows it as its empty view.
        no_locations.setVisibility(View.GONE);
        lv = (ListView)root.findViewById(R.id.list);
        //Load objects
        search = (EditText)root.findViewById(R.id.search);

        swipeContainer = (SwipeRefreshLayout) root.findViewById(R.id.refresher);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });



        // Each change starts a new task without cancelling the earlier ones, so whichever task
        // finishes last decides what the list shows.
        search.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // An empty box falls back to the full list, still honouring featureFilter;
                // deleting the last character of "ca" reloads every row.
                search_parameter = search.getText().toString();
                loadLocations();

            }


        });

        return root;
    }

    /**
     * The swipe spinner keeps turning until refreshComplete runs at the end of UpdateDistances or
     * when GetDistances is cancelled.
     */
    private void refresh() {
        // Assumes the host activity is MainActivity; another host would throw a ClassCastException
        // here.
        MainActivity activity = (MainActivity) getActivity();
        activity.requestUpdates();
        calculateDistances();

    }

    public void refreshComplete(){
        swipeContainer.setRefreshing(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load of the list; it starts the task directly, so it does not check or set
        // working.
        getLocationsTask = new GetLocations();
        getLocationsTask.execute();

        // Registered with MainActivity so its update broadcasts trigger a distance pass;
        // onDestroyView removes it again.
        listener = new UpdateListener() {
            @Override
            public void onUpdate() {
                calculateDistances();
            }
        };

        MainActivity activity = (MainActivity) getActivity();
        activity.listeners.add(listener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.featured) {
            // Flip the mode and reload at once; the icon then shows the mode the next tap will
            // switch to, e.g. the normal icon while the featured filter is on.
            featureFilter = !featureFilter;
            getLocationsTask = new GetLocations();
            getLocationsTask.execute();

            if(featureFilter){
                featuredItem.setIcon(this.getResources().getDrawable(R.drawable.action_normal));
            }
            else{
                featuredItem.setIcon(this.getResources().getDrawable(R.drawable.action_featured));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.featured, menu);
        // Saved so onOptionsItemSelected can swap its icon later.
        featuredItem = menu.findItem(R.id.featured);
    }

    /**
     * Returns at once while a pass or reload is running, so a burst of location fixes collapses
     * into the pass already running.
     */
    private void calculateDistances() {
        if(working)
            return;
        working = true;

        getDistancesTask = new GetDistances();
        getDistancesTask.execute();
    }

    /**
     * Same guard as calculateDistances, so a reload is skipped while a distance pass is still in
     * flight. While the search box holds a query, the reload runs that search again.
     */
    private void showLocations(){
        if(working)
            return;
        working = true;
        loadLocations();
    }

    /**
     * Runs the title search while the search box holds a query, else the full list.
     */
    private void loadLocations(){
        if(search_parameter != null && !search_parameter.equals("")){
            getLocationsByTitleTask = new GetLocationsByTitle();
            getLocationsByTitleTask.execute();
        }
        else{
            getLocationsTask = new GetLocations();
            getLocationsTask.execute();
        }
    }

    /**
     * A new adapter is built for every result set, and the empty-view text depends on searching: a
     * title search with no hits reads "Your search did not return any results", an empty full list
     * reads "Downloading locations...".
     */
    private void addLocationsToView(Cursor cursor){
        ListView view = (ListView) root.findViewById(R.id.list);
        view.setOnItemClickListener(gotoDetails);

        // The cursor shown until now is replaced, so it is closed.
        if(dataAdapter != null){
            dataAdapter.getCursor().close();
        }
        dataAdapter = new LocationCursorAdapter(getActivity(), cursor,
                0);
        view.setAdapter(dataAdapter);
        view.setVisibility(View.VISIBLE);

        if(searching){
            no_locations.setText("Your search did not return any results");
        }
        else{
            no_locations.setText("Downloading locations...");
        }

        // With an empty view set, the ListView shows or hides no_locations itself according to the
        // adapter's row count.
        view.setEmptyView(no_locations);
        // Clearing working here ends the reload that showLocations began; loaded records that at
        // least one result set has been shown.
        working = false;
        loaded = true;
    }

    /**
     * Runs the database query off the main thread and builds the list in onPostExecute on the main
     * thread.
     */
    private class GetLocations extends AsyncTask<Object, Object, Cursor> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Cursor doInBackground(Object... arg0) {

            // Cancellation is only checked before the query; a query already running finishes
            // normally.
            if(isCancelled()){
                return null;
            }

            if(featureFilter){
                return MyApplication.getOpenDatabase().getFeaturedLocations();
            }
            else{
                return MyApplication.getOpenDatabase().getLocations();
            }

        }

        @Override
        protected void onCancelled(){
            ((ProgressBar) root.findViewById(R.id.progress)).setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // AsyncTask calls onCancelled instead of onPostExecute after cancel, so this check is
            // a second guard.
            if(isCancelled()){
                return;
            }

            if(cursor != null){
                // Marks the result as the full list so an empty result shows the download message
                // rather than the search one.
                searching = false;
                addLocationsToView(cursor);
            }
            else{
                // A null cursor means the query gave no result, so the error text is forced
                // visible.
                no_locations.setVisibility(View.VISIBLE);
                no_locations.setText("There was an error");
            }
            ((ProgressBar) root.findViewById(R.id.progress)).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Unfinished tasks are cancelled with interruption so their callbacks do not reach into
        // root after the view is gone.
        if(getLocationsTask != null && getLocationsTask.getStatus() != AsyncTask.Status.FINISHED){
            getLocationsTask.cancel(true);
        }
        if(getLocationsByTitleTask != null && getLocationsByTitleTask.getStatus() != AsyncTask.Status.FINISHED){
            getLocationsByTitleTask.cancel(true);
        }
        if(getDistancesTask != null && getDistancesTask.getStatus() != AsyncTask.Status.FINISHED){
            getDistancesTask.cancel(true);
        }
        if(updateDistancesTask != null && updateDistancesTask.getStatus() != AsyncTask.Status.FINISHED){
            updateDistancesTask.cancel(true);
        }

        // Closing the shown cursor releases its database resources; the adapter is dropped so it
        // is not reused.
        if(dataAdapter != null && !dataAdapter.getCursor().isClosed()){
            dataAdapter.getCursor().close();
            dataAdapter = null;
        }

        // Unregisters the listener so MainActivity no longer calls into this fragment once its
        // view is destroyed.
        MainActivity activity = (MainActivity) getActivity();
        activity.listeners.remove(listener);

        super.onDestroyView();
    }

    private class GetLocationsByTitle extends AsyncTask<Object, Object, Cursor> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Cursor doInBackground(Object... arg0) {

            if(isCancelled()){
                return null;
            }

            // search_parameter is read on the background thread, so it is whatever the field holds
            // when the task runs.
            return MyApplication.getOpenDatabase().getLocationsByTitle(search_parameter);

        }

        @Override
        protected void onCancelled(){
            ((ProgressBar) root.findViewById(R.id.progress)).setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if(isCancelled()){
                return;
            }

            if(cursor != null){
                // Marks the result as a search so an empty result shows the no-results message.
                searching = true;
                addLocationsToView(cursor);
            }
            else{
                no_locations.setVisibility(View.VISIBLE);
                no_locations.setText("There was an error");
            }
            ((ProgressBar) root.findViewById(R.id.progress)).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // From API 23 location access needs a runtime grant; below that it is granted at install
        // and updates can start straight away.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkAndRequestPermissions()) initLocationServices();
        }
        else{
            initLocationServices();
        }
    }

    private void initLocationServices(){
        // Asks for high-accuracy fixes, delivered to this fragment's onLocationChanged.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Needs a connected client, which is why it runs only from onConnected or after
        // permissions are granted.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }


    @Override
    public void onLocationChanged(android.location.Location location) {
        // Every fix is stored and then starts a distance pass, unless one is already running.
        mCurrentLocation = location;
        calculateDistances();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // When the client cannot connect, the stored distances are reset in the database.
        MyApplication.getOpenDatabase().resetDistances();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance with this fragment as both callbacks; onStart and
        // onStop connect and disconnect it.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onStart(){
        super.onStart();

        mGoogleApiClient.connect();

    }

    @Override
    public void onStop(){
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Collects only the permissions not yet granted and requests just those; returns false when a
     * request was made and true when everything was already granted.
     */
    public boolean checkAndRequestPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p:appPermissions) {
            int result = ContextCompat.checkSelfPermission(getActivity(), p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            return false;
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                // Maps each denied permission name to its result.
                Map<String, Integer> perms = new HashMap<>();
                // Collect the denied permissions
                int permission_status = 0;
                for(int i = 0; i < grantResults.length; i++){

                    // Counts denials: with only fine location requested and refused,
                    // permission_status becomes 1 and perms holds one entry.
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                        perms.put(permissions[i], grantResults[i]);
                        ++permission_status;
                    }
                }
                // Check for ACCESS_FINE_LOCATION
                if (permission_status != 0) {
                    // Permission Denied
                    for (Map.Entry<String, Integer> entry : perms.entrySet()) {
                        String permName = entry.getKey();

                        //check permission
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permName)) {
                            showDialog("", "This app requires location permissions", "Yes, Grant permissions",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            checkAndRequestPermissions();
                                        }
                                    }, "No Exit app", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            getActivity().finish();
                                        }
                                    }, false);
                            // Leaves the loop after the first dialog, so at most one dialog
                            // appears.
                            break;
                        }
                    }
                } else {
                    //All Permissions Granted
                    initLocationServices();
                }
                break;
        }
    }

    /**
     * Builds and shows a two-button dialog and returns it; with isCancelAble false, back or an
     * outside tap cannot dismiss it, so one of the buttons must be chosen.
     */
    private AlertDialog showDialog(String title, String msg, String positiveLabel, DialogInterface.OnClickListener positiveOnClick, String negativeLabel, DialogInterface.OnClickListener negativeOnClick, boolean isCancelAble) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(isCancelAble);
        builder.setMessage(msg);
        builder.setPositiveButton(positiveLabel, positiveOnClick);
        builder.setNegativeButton(negativeLabel, negativeOnClick);
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Loads every row, ignoring featureFilter, so each stored distance is refreshed, then hands
     * the cursor to UpdateDistances.
     */
    private class GetDistances extends AsyncTask<Object, Object, Cursor> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Cursor doInBackground(Object... arg0) {

            if(isCancelled()){
                return null;
            }

            return MyApplication.getOpenDatabase().getLocations();

        }

        @Override
        protected void onCancelled(){
            showLocations();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if(isCancelled()){
                // A cancelled pass still stops the swipe spinner.
                refreshComplete();
                return;
            }

            if(cursor != null){
                // The cursor is passed to a second task so that writing the distances also happens
                // off the main thread.
                updateDistancesTask = new UpdateDistances();
                updateDistancesTask.execute(cursor);
            }
        }
    }
    /**
     * Walks the cursor and stores, for each row's _id, the distance from mCurrentLocation to that
     * row's coordinates.
     */
    private class UpdateDistances extends AsyncTask<Cursor, Object, Object> {

        @Override
        protected Object doInBackground(Cursor... params) {
            if(isCancelled()){
                return null;
            }

            Cursor cursor = params[0];


            // On an empty cursor isAfterLast is already true, so the loop body never runs.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                long _id = cursor.getLong(cursor.getColumnIndex("_id"));

                android.location.Location targetLocation = new android.location.Location("");//provider name is unecessary
                targetLocation.setLatitude(lat);
                targetLocation.setLongitude(lng);
                float distanceInMeters = 0;

                try{
                    // distanceTo gives metres along the earth's surface; two points 0.01 degree of
                    // latitude apart come out at roughly 1100.
                    distanceInMeters = mCurrentLocation.distanceTo(targetLocation);
                }
                catch (Exception exception){
                    // no current location yet; distance stays 0
                }

                // Writes one row per iteration, so a list of n locations makes n database updates.
                MyApplication.getOpenDatabase().updateDistance(_id, distanceInMeters);
                cursor.moveToNext();
            }
            cursor.close();

            return null;
        }

        @Override
        protected void onCancelled(){
            showLocations();
        }

        @Override
        protected void onPostExecute(Object result) {
            if(isCancelled()){
                return;
            }

            // working is cleared before showLocations so its guard lets the reload through;
            // showLocations sets it again until addLocationsToView clears it.
            updatedDistances = true;
            working = false;


            showLocations();

            // Stops the swipe spinner once the distances have been written and the reload has
            // started.
            refreshComplete();
        }
    }
}
