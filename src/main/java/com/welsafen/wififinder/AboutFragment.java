/*
 * Shows a list of questions read from the app database and opens the Answer screen for the row the
 * user taps. The questions are loaded off the main thread by the GetQuestions AsyncTask. A working
 * flag allows only one load at a time. Each finished load swaps in a new cursor adapter and closes
 * the previous cursor. A listener added to MainActivity's listeners reloads the list on each
 * onUpdate call. The sync menu item hands work to MainActivity.Updates. onDestroyView cancels a
 * pending load, closes the cursor and removes the listener.
 */
package com.welsafen.wififinder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class AboutFragment extends Fragment {
  /**
   * The preference file name matches ConnectFragment.PREFS, so both fragments open the same
   * preference file.
   */
  public static final String PREFS = "user_prefs";
	public static final String PREFS_LAST_UPDATED = "last_updated";
	public static final String PREFS_LAST_UPDATE_CHECK = "last_update_check";
	public SharedPreferences shared_preferences;
  private boolean working = false;
	private GetQuestions getQuestionsTask;
	private ViewGroup root;
	private QuestionCursorAdapter dataAdapter;
	TextView no_locations;
	int MyIntentToReturn = 1;
  int FAQupdateCount;
  public AboutFragment() {}

  public static AboutFragment newInstance() {
    return new AboutFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    root = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);
    // Without this the framework would not call onCreateOptionsMenu and onOptionsItemSelected
    // below, and the sync item would never appear.
    setHasOptionsMenu(true);

		no_locations = (TextView) root.findViewById(R.id.no_locations);
    // Kept hidden here. addQuestionsToView later makes it the list's empty view, so the ListView
    // shows it only while the adapter has no rows.
    no_locations.setVisibility(View.GONE);

    return root;
  }

  public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    // Restore preferences
    shared_preferences = getActivity().getSharedPreferences(PREFS, Activity.MODE_PRIVATE);

		loadQuestions();

    // The listener is kept in a field so onDestroyView can remove this same instance from
    // MainActivity's listeners. Each onUpdate call goes through loadQuestions, so it is dropped
    // while a load is still running.
    listener = new UpdateListener() { public void onUpdate() { loadQuestions(); } };
    ((MainActivity) getActivity()).listeners.add(listener);
  }

	UpdateListener listener;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.sync:
			((MainActivity) getActivity()).Updates(true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sync, menu);
	}

  private void loadQuestions() {
    // Calls that arrive during a load are dropped, not queued. The flag is cleared only in
    // GetQuestions.onPostExecute or onCancelled, so a task that never finishes would block every
    // later reload.
    if (working)  return;
    working = true;

    getQuestionsTask = new GetQuestions();
		getQuestionsTask.execute();
	}

  private void addQuestionsToView(Cursor cursor) {
		ListView list = (ListView) root.findViewById(R.id.list);
    list.setOnItemClickListener(gotoDetails);
		// The adapter owns the cursor it was built with. The previous cursor is closed here before
		// it is replaced, and the current one is closed in onDestroyView.
		if (dataAdapter != null) dataAdapter.getCursor().close();
		dataAdapter = new QuestionCursorAdapter(getActivity(), cursor, 0);
		list.setAdapter(dataAdapter);
    list.setVisibility(View.VISIBLE);
    list.setEmptyView(no_locations);
	}

	AdapterView.OnItemClickListener gotoDetails = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentQuestion, View view, int position, long questionid) {
			if (view == null) return;
			Intent intent = new Intent(getActivity(), Answer.class);
			// The row id given to the click handler is passed on as a long under "question_id",
			// the key that Answer reads with getLong.
			intent.putExtra("question_id", questionid);
			startActivityForResult(intent, MyIntentToReturn);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from Answer selects the tab at index 2, the third tab, on MainActivity's
		// static action bar. Any other result leaves the tabs as they are.
		if (resultCode == Activity.RESULT_OK) MainActivity.actionBar.selectTab(MainActivity.actionBar.getTabAt(2));
	}

	@Override
	public void onDestroyView() {
		// cancel(true) makes the framework call onCancelled instead of onPostExecute, and
		// onCancelled still clears the working flag and hides the progress view.
		if (getQuestionsTask != null && getQuestionsTask.getStatus() != AsyncTask.Status.FINISHED) getQuestionsTask.cancel(true);
		if (dataAdapter != null && !dataAdapter.getCursor().isClosed()) {
			dataAdapter.getCursor().close();
			dataAdapter = null;
		}
		((MainActivity) getActivity()).listeners.remove(listener);
		super.onDestroyView();
	}

	private class GetQuestions extends AsyncTask<Object, Object, Cursor> {

		protected Cursor doInBackground(Object... parent) {
			// Cancellation is checked only before the query starts. Once getQuestions is running
			// it completes, and onPostExecute then discards the result.
			if (isCancelled())
				return null;
			return MyApplication.getOpenDatabase().getQuestions();
		}

		protected void onCancelled() {
      root.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
      working = false;
		}

		protected void onPostExecute(final Cursor cursor) {
			if (isCancelled()) return;
			if (cursor != null) addQuestionsToView(cursor);
      root.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
      working = false;
		}
	}

}
