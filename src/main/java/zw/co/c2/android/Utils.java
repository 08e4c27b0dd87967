package zw.co.c2.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /** The update server's date form, as in "2015-09-11T00:00:00". */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A file name for url: every character other than a letter, digit, dot, dash or underscore
     * becomes an underscore.
     */
    public static String cleanFileName(String url) {
        return url.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Parses a date in the update server's form; null if it does not parse.
     */
    public static Date formatStringAsDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDateAsString(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }
}
