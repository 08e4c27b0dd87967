/*
 * Displays one question and its HTML answer for the question_id extra in the launch intent.
 * onCreate reads the id and sends a screen-view hit to the app's analytics tracker. Each onResume
 * starts a GetQuestionDetails task that loads the question row off the main thread. Its
 * onPostExecute fills the question TextView and the answer WebView, then closes the cursor.
 * onDestroy cancels a task that is still running.
 */
package com.welsafen.wififinder;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import zw.co.c2.android.DatabaseHelper;

public class Answer extends ActionBarActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer);
		// getExtras() must not be null, so the activity has to be started with a long
		// "question_id" extra, as AboutFragment does.
		question_id = getIntent().getExtras().getLong("question_id");

		Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
    // The id is part of the screen name; for example, id 42 is reported as "Answer 42".
    t.setScreenName("Answer " + question_id);
    t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private String ussd_code;
	private long question_id;

	private void showDetails(Cursor cursor) {
    ((TextView) findViewById(R.id.question)).setText(DatabaseHelper.GetColumnValue(cursor, "question"));
    // The stored answer is inserted as raw HTML into a minimal page with a white body and a 20px
    // top and bottom margin.
    String answer = "<html><head>"
                  + "<style>body{background:#ffffff;margin:20px 0;}</style>"
                  + "<body>"
                  + DatabaseHelper.GetColumnValue(cursor, "answer")
                  + "</body></html>";
    WebView answerWebView = (WebView)findViewById(R.id.answer);
    answerWebView.getSettings().setJavaScriptEnabled(true);
    // An alpha of 1 out of 255 makes the WebView's own background almost fully transparent black.
    answerWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
    answerWebView.setFocusable(false);
    answerWebView.setFocusableInTouchMode(false);
    // The asset base URL lets relative references in the answer HTML, such as images or
    // stylesheets, resolve against the app's assets folder.
    answerWebView.loadDataWithBaseURL("file:///android_asset/", answer, "text/html", "utf-8", null);
	}

  @Override
	protected void onResume() {
		super.onResume();
		// A new task runs on every resume, so the question is reloaded each time the activity
		// returns to the foreground. The field keeps only the latest task, which is the one
		// onDestroy cancels.
		getQuestionDetailsTask = new GetQuestionDetails();
		getQuestionDetailsTask.execute(question_id);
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
		if (getQuestionDetailsTask != null && getQuestionDetailsTask.getStatus() != AsyncTask.Status.FINISHED) getQuestionDetailsTask.cancel(true);
		super.onDestroy();
	}

	private GetQuestionDetails getQuestionDetailsTask;
	private class GetQuestionDetails extends AsyncTask<Long, Object, Cursor> {

		protected Cursor doInBackground(Long... Ids) {
			if (isCancelled()) return null;
			// Ids[0] is the question_id passed to execute in onResume.
			return MyApplication.getOpenDatabase().getQuestion(Ids[0]);
		}

		protected void onCancelled() {
      findViewById(R.id.progress).setVisibility(View.INVISIBLE);
		}

		protected void onPostExecute(final Cursor cursor) {
			if (isCancelled()) return;
			if (cursor != null) {
				showDetails(cursor);
				// The cursor is closed only after showDetails has copied its column values into
				// the views.
				cursor.close();
			}
      findViewById(R.id.progress).setVisibility(View.INVISIBLE);
		}
	}

}
