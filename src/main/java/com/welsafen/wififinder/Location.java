/*
 * Shows one location's stored details. onCreate reads the "location_id" extra, and each onResume
 * starts a background query for that record. onPostExecute then fills the views from the cursor,
 * closes it and hides the progress indicator. onDestroy cancels a query that is still running so
 * no result is drawn after the screen has gone, and the home button finishes the activity.
 */
package com.welsafen.wififinder;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import zw.co.c2.android.DatabaseHelper;

/**
 * Details of one location, opened from the list with extra "location_id".
 */
public class Location extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		// getExtras() is dereferenced directly, so the activity must be started with the
		// "location_id" extra.
		location_id = getIntent().getExtras().getLong("location_id");
	}

	private long location_id;

	private void showDetails(Cursor cursor) {
		// The title fills both the action bar and the title view, and the address view is filled
		// from the "description" column.
		setTitle(DatabaseHelper.GetColumnValue(cursor, "title"));
		((TextView) findViewById(R.id.title)).setText(DatabaseHelper.GetColumnValue(cursor, "title"));
		((TextView) findViewById(R.id.address)).setText(DatabaseHelper.GetColumnValue(cursor, "description"));
		((TextView) findViewById(R.id.place)).setText(DatabaseHelper.GetColumnValue(cursor, "suburb") + ", "
				+ DatabaseHelper.GetColumnValue(cursor, "city") + ", " + DatabaseHelper.GetColumnValue(cursor, "country"));
		((TextView) findViewById(R.id.telephone)).setText(DatabaseHelper.GetColumnValue(cursor, "telephone"));
		((TextView) findViewById(R.id.website)).setText(DatabaseHelper.GetColumnValue(cursor, "website"));
		((TextView) findViewById(R.id.ssids)).setText(DatabaseHelper.GetColumnValue(cursor, "ssid"));
		// The logo column holds the downloaded file's path, or "" when the location has none.
		((ImageView) findViewById(R.id.logo)).setImageBitmap(BitmapFactory.decodeFile(DatabaseHelper.GetColumnValue(cursor, "logo")));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new task on every resume, because an AsyncTask can run only once; coming back to the
		// screen reloads the record.
		getLocationDetailsTask = new GetLocationDetails();
		getLocationDetailsTask.execute(location_id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		if (getLocationDetailsTask != null && getLocationDetailsTask.getStatus() != AsyncTask.Status.FINISHED) getLocationDetailsTask.cancel(true);
		super.onDestroy();
	}

	private GetLocationDetails getLocationDetailsTask;
	private class GetLocationDetails extends AsyncTask<Long, Object, Cursor> {

		protected Cursor doInBackground(Long... Ids) {
			if (isCancelled()) return null;
			return MyApplication.getOpenDatabase().getLocation(Ids[0]);
		}

		protected void onCancelled() {
			findViewById(R.id.progress).setVisibility(View.INVISIBLE);
		}

		protected void onPostExecute(final Cursor cursor) {
			if (isCancelled()) return;
			if (cursor != null) {
				showDetails(cursor);
				// Closed here because showDetails has already copied each value into the views.
				cursor.close();
			}
			// Hidden whether or not a record was found, so the screen never keeps spinning.
			findViewById(R.id.progress).setVisibility(View.INVISIBLE);
		}
	}
}
