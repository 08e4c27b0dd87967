package zw.co.c2.android;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Blocking HTTP helpers for background tasks.
 */
public class JSONUtils {

    /**
     * Fetches url and parses its body as a JSON object; null on any failure.
     */
    public static JSONObject GetJSON(String url) {
        try {
            return new JSONObject(fetchPage(url));
        } catch (Exception e) {
            Log.d("JSONUtils", "No JSON from " + url + ": " + e);
            return null;
        }
    }

    /**
     * Returns the body of url, or "" on failure.
     */
    public static String fetchPage(String url) {
        return execute(new HttpGet(url));
    }

    /**
     * Posts entity to url and returns the response body, or "" on failure.
     */
    public static String postToPage(String url, HttpEntity entity) {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        return execute(post);
    }

    private static String execute(HttpUriRequest request) {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpEntity body = client.execute(request).getEntity();
            return body == null ? "" : EntityUtils.toString(body, "UTF-8");
        } catch (Exception e) {
            Log.d("JSONUtils", request.getURI() + " failed: " + e);
            return "";
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
