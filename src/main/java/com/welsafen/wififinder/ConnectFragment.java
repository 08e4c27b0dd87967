/*
 * Checks whether the device has working internet access and, when it is on the Wi-Fi network named
 * in validSSID, logs the user in through a WISPr gateway page. On start and from the sync item,
 * CheckConnection fetches a page: "ok" means success, otherwise a matching SSID shows the login
 * form and any other network shows an error. The connect button saves the credentials and runs
 * VerifyConnection, which passes a non-"ok" body to AuthenticateUser. That task extracts the
 * gateway XML, reads the login URL, posts the credentials as a multipart form and parses the
 * reply. Three helpers switch the view between form, success and error.
 */
package com.welsafen.wififinder;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import zw.co.c2.android.JSONUtils;
import zw.co.c2.android.Utils;

public class ConnectFragment extends Fragment {
  /**
   * The same file name as AboutFragment.PREFS, so the saved username and password live in the file
   * both fragments open.
   */
  public static final String PREFS = "user_prefs";
  public static final String PREFS_USERNAME = "username";
  public static final String PREFS_PASSWORD = "password";

  public SharedPreferences shared_preferences;

  /**
   * The view fields are bound in onActivityCreated. The state helpers and task callbacks below
   * assume that has already run.
   */
  private EditText Username;
  private EditText Password;

  private ProgressBar Progress;
  private LinearLayout Form;
  private Button ConnectButton;

  private ImageView Icon;
  private TextView Feedback;

  /**
   * These are copies taken at click time, so AuthenticateUser reads fixed values on its background
   * thread instead of touching the EditTexts.
   */
  private String username;
  private String password;

  public ConnectFragment() {}

  private ViewGroup root;

  /**
   * Each field holds only the most recently started task of its type, and that is the one
   * onDestroy cancels.
   */
  private CheckConnection checkConnectionTask;
  private VerifyConnection verifyConnectionTask;
  private AuthenticateUser authenticateUserTask;

  public static ConnectFragment newInstance() {
    return new ConnectFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    root = (ViewGroup) inflater.inflate(R.layout.fragment_connect, container, false);
    setHasOptionsMenu(true);
    return root;
  }

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Restore preferences
    shared_preferences = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    Username = (EditText) root.findViewById(R.id.username);
    // On first run nothing is saved, so both fields start with the default empty string.
    Username.setText(shared_preferences.getString(PREFS_USERNAME,""));

    Password = (EditText) root.findViewById(R.id.password);
    Password.setText(shared_preferences.getString(PREFS_PASSWORD,""));

    Progress = (ProgressBar) root.findViewById(R.id.progress);
    Form = (LinearLayout) root.findViewById(R.id.form);

    Icon = (ImageView) root.findViewById(R.id.icon);
    Feedback = (TextView) root.findViewById(R.id.feedback);

    ConnectButton = (Button) root.findViewById(R.id.connect_button);
		// Order matters: the keyboard is hidden and the progress state shown first, then the typed
		// values are saved and copied, and only then does VerifyConnection start.
		root.findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  Utils.hideKeyboard(getActivity());
        Progress.setVisibility(View.VISIBLE);
        Form.setVisibility(View.GONE);
        SharedPreferences.Editor editor = shared_preferences.edit();
				editor.putString(PREFS_USERNAME, Username.getText().toString());
				editor.putString(PREFS_PASSWORD, Password.getText().toString());
				// apply() writes the preferences asynchronously, and the in-memory values are
				// available to later reads at once.
				editor.apply();
        username = Username.getText().toString();
        password = Password.getText().toString();
        verifyConnectionTask = new VerifyConnection();
        verifyConnectionTask.execute();
		  }
		});
    // Runs the status check automatically each time the fragment's activity is created.
    checkConnectionTask = new CheckConnection();
    checkConnectionTask.execute();
  }

  @Override
  public void onDestroy() {
    // Unfinished checks are cancelled so that their callbacks do not reach for the activity after it is gone.
    if (checkConnectionTask != null) checkConnectionTask.cancel(true);
    if (verifyConnectionTask != null) verifyConnectionTask.cancel(true);
    if (authenticateUserTask != null) authenticateUserTask.cancel(true);
    super.onDestroy();
  }

  /**
   *  Show the appropriate UI elements for each connection status.
   */
  private void connectionSuccess() {
    Form.setVisibility(View.VISIBLE);
    Progress.setVisibility(View.GONE);
    Username.setVisibility(View.GONE);
    Password.setVisibility(View.GONE);
    ConnectButton.setVisibility(View.GONE);
    Icon.setVisibility(View.VISIBLE);
    Icon.setImageResource(R.drawable.icon_success);
    Feedback.setVisibility(View.VISIBLE);
    Feedback.setText("You are connected!");
  }

  /**
   * Uses the same layout as connectionSuccess but with the fail icon and the given message. The
   * input fields stay hidden, so only the sync item restarts the flow from here.
   */
  private void connectionError(String message) {
    Form.setVisibility(View.VISIBLE);
    Progress.setVisibility(View.GONE);
    Username.setVisibility(View.GONE);
    Password.setVisibility(View.GONE);
    ConnectButton.setVisibility(View.GONE);
    Icon.setVisibility(View.VISIBLE);
    Icon.setImageResource(R.drawable.icon_fail);
    Feedback.setVisibility(View.VISIBLE);
    Feedback.setText(message);
  }

  /**
   * The only state in which the username, password and connect button are visible. The feedback
   * icon and text are hidden.
   */
  private void loginPrompt() {
    Form.setVisibility(View.VISIBLE);
    Progress.setVisibility(View.GONE);
    Username.setVisibility(View.VISIBLE);
    Password.setVisibility(View.VISIBLE);
    ConnectButton.setVisibility(View.VISIBLE);
    Icon.setVisibility(View.GONE);
    Feedback.setVisibility(View.GONE);
  }

  /**
   *  Extract the login XML from a response body
   *
   * @param response_body response body containing login xml.
   * @return             extracted login xml.
   */
  private String extractWISPrXML(String response_body) {
    // With (?s) the dots also match newlines. The greedy ^.* pushes the capture to the last
    // opening WISPAccessGatewayParam tag, and [\s\S]+ extends it to the last closing tag. When
    // there is no match, replaceAll returns the input unchanged, so a page without the block is
    // passed on whole.
    return response_body.replaceAll("(?s)^.*(<WISPAccessGatewayParam[\\s\\S]+</WISPAccessGatewayParam>).*$", "$1");
  }

  /**
   *  Get the WLAN login
   *
   * @param xml WLAN response.
   * @return    login URL, or an empty string if none was offered.
   */
  private String getLoginPath(String xml){
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser xpp = factory.newPullParser();
      // getBytes() uses the platform default charset. A null input encoding lets the parser detect
      // it from the XML.
      xpp.setInput(new ByteArrayInputStream(xml.getBytes()), null);
      String response_code = "";
      String message_type = "";
      String login_url = "";
      int eventType = xpp.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        String name = xpp.getName();
        if(null == name) name = "";
        switch (eventType) {
        case XmlPullParser.START_TAG:
          // Tag names are compared case-insensitively. On a matching start tag the parser advances
          // once and reads the text event that follows as the element's value.
          if(name.equalsIgnoreCase("responsecode")) {
            eventType = xpp.next();
            response_code = xpp.getText();
          } else if(name.equalsIgnoreCase("messagetype")) {
            eventType = xpp.next();
            message_type = xpp.getText();
          } else if(name.equalsIgnoreCase("loginurl")) {
            eventType = xpp.next();
            login_url = xpp.getText();
          }
          break;

        default:
          break;
        }
        // This advance moves past whichever event was just handled, so a matched element consumes
        // both its start tag and its text before the loop checks again.
        eventType = xpp.next();
      }
      // A URL is returned only when the response code is "0", the message type is "100" and a
      // login URL was found. Any other combination, or a parse error, gives the empty string that
      // AuthenticateUser treats as failure.
      if (response_code.equalsIgnoreCase("0") && message_type.equalsIgnoreCase("100") && !login_url.isEmpty()) {
        return login_url;
      }
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   *  Get the WLAN login response
   *
   * @param xml WLAN response.
   * @return    whether the login succeeded.
   */
  private Boolean getLoginResponse(String xml){
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(new ByteArrayInputStream(xml.getBytes()), null);
      String response_code = "";
      String message_type = "";
      int eventType = xpp.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        String name = xpp.getName();
        if(null == name) name = "";
        switch (eventType) {
        case XmlPullParser.START_TAG:
          if(name.equalsIgnoreCase("responsecode")) {
            eventType = xpp.next();
            response_code = xpp.getText();
          } else if(name.equalsIgnoreCase("messagetype")) {
            eventType = xpp.next();
            message_type = xpp.getText();
          } else if(name.equalsIgnoreCase("replymessage")) {
            eventType = xpp.next();
            // The reply message text is read but not kept, so it never reaches the user.
            xpp.getText();
          }
          break;

        default:
          break;
        }
        eventType = xpp.next();
      }
      // Success requires the response code "50" together with the message type "120". Any other
      // pair, or a parse error below, counts as a failed login.
      if (response_code.equalsIgnoreCase("50") && message_type.equalsIgnoreCase("120")) {
        return true;
      } else {
        return false;
      }
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   *  Authenticate user with ZOLspot
   */
  private class AuthenticateUser extends AsyncTask<String, Object, Boolean> {
    @Override
    protected Boolean doInBackground(String... responses) {
      if (isCancelled())
        return false;

      // responses[0] is the page body that VerifyConnection fetched and found not to be "ok".
      String response_body = responses[0];

      // extract wispr xml
      response_body = extractWISPrXML(response_body);
      // Because the extraction leaves a non-matching body unchanged, this stops only when the
      // fetched body was empty.
      if (response_body.isEmpty()) {
        return false;
      };

      // extract login xml
      String login_location = getLoginPath(response_body);
      // An empty path means getLoginPath did not find the required code, type and URL, so no login
      // is attempted.
      if (login_location.isEmpty()) {
        return false;
      };

      // Login
      MultipartEntity entity = new MultipartEntity();
      try {
        // The form carries UserName, Password, WISPrVersion "2.0" and a fixed realm. If a
        // StringBody fails to build, the parts after it are skipped and the post still goes ahead
        // with the parts already added.
        entity.addPart("UserName", new StringBody(username));
        entity.addPart("Password", new StringBody(password));
        entity.addPart("WISPrVersion", new StringBody("2.0"));
        entity.addPart("realm", new StringBody("ZOLspot"));
      } catch (Exception e) {
        e.printStackTrace();
      }

      String response = JSONUtils.postToPage(login_location, entity);
      // The login reply goes through the same XML extraction as the first page before it is
      // parsed.
      response = extractWISPrXML(response);
      return getLoginResponse(response);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(final Boolean connection) {
      // On failure, connectionComplete hides the progress bar and shows the form again. It leaves
      // the input fields as loginPrompt set them, so the user can correct the credentials and
      // retry; the toast explains why.
      if (connection) {
        connectionSuccess();
      } else {
        connectionComplete();
        popToast("Invalid username/password");
      }
    }
  }

  /**
   *  Verify that the current connection is valid.
   */
  private class VerifyConnection extends AsyncTask<Void, Object, String> {

    @Override
    protected String doInBackground(Void... none) {
      if (isCancelled())
        return "";
      // verify that current connection is good.
      return JSONUtils.fetchPage("http://connectivity-check.example/howzit.html");
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(final String response) {
      // if response not equal 'ok', authenticate
      if (response.equalsIgnoreCase("ok")) {
        connectionSuccess();
      } else if (validSSID()) {
        authenticateUserTask = new AuthenticateUser();
        authenticateUserTask.execute(response);
      } else {
        connectionError("You are not connected to a ZOLspot!");
      }
    }
  }

  /**
   *  Method that checks connection status on app load
   */
  private class CheckConnection extends AsyncTask<Void, Object, String> {

    @Override
    protected void onPreExecute(){
      super.onPreExecute();
      // Do something like display a progress bar
      Form.setVisibility(View.GONE);
      Progress.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(Void... none) {
      if (isCancelled())
        return "";
      return JSONUtils.fetchPage("https://wifi-app.example");
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(final String response) {
      // The same three-way decision as VerifyConnection, except that a matching SSID only shows
      // the login form instead of logging in automatically.
      if (response.equalsIgnoreCase("ok")) {
        connectionSuccess();
      } else if (validSSID()) {
        loginPrompt();
      } else {
        connectionError("You are not connected to a ZOLspot!");
      }
    }
  }

  private boolean validSSID() {
    WifiManager wifiMgr = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
    if (wifiMgr != null) {
      WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
      // getSSID() returns the network name wrapped in double quotes when it is valid UTF-8, so the
      // quotes are stripped before the case-insensitive comparison.
      return (wifiInfo.getSSID().replace("\"","").equalsIgnoreCase("zolspot"));
    }
    // When no WifiManager is available the check passes, so the flow continues as if the device
    // were on the expected network.
    return true;
  }

  private void connectionComplete() {
    // Unlike the three state helpers, this changes only the progress bar and the form container,
    // not the fields or feedback inside the form.
    Progress.setVisibility(View.GONE);
    Form.setVisibility(View.VISIBLE);
  }

  private void popToast(String message) {
    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
    case R.id.sync:
      // Sync reruns the status check from scratch. The new task replaces the field's reference,
      // and its onPreExecute switches back to the progress state.
      checkConnectionTask = new CheckConnection();
      checkConnectionTask.execute();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.sync, menu);
  }
}
