/*
 * Binds each row of a locations cursor to a row_location view: newView inflates the layout, and
 * bindView fills in the title, "suburb, city" and the distance in kilometres.
 */
package com.welsafen.wififinder;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import zw.co.c2.android.DatabaseHelper;

/**
 * One row per location: its title, suburb and city, and the stored distance.
 */
public class LocationCursorAdapter extends CursorAdapter {

    public LocationCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Not attached to parent, because the list adds each row itself.
        return LayoutInflater.from(context).inflate(R.layout.row_location, parent, false);
    }

    /**
     * Example: a stored 3456 metres shows as "3.5 km". Locale.US keeps the dot as the decimal
     * separator whatever the device language, and a value of 0 or less shows an empty label.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.title)).setText(DatabaseHelper.GetColumnValue(cursor, "title"));
        ((TextView) view.findViewById(R.id.place)).setText(DatabaseHelper.GetColumnValue(cursor, "suburb") + ", "
                + DatabaseHelper.GetColumnValue(cursor, "city"));
        // Distances are stored in metres; 0 means no position is known yet.
        double metres = cursor.getDouble(cursor.getColumnIndex("distance"));
        ((TextView) view.findViewById(R.id.distance)).setText(metres > 0
                ? String.format(Locale.US, "%.1f km", metres / 1000) : "");
    }
}
