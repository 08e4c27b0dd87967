/*
 * Binds each row of an FAQ cursor to a row_question view, which newView inflates and bindView
 * fills with the "question" column.
 */
package com.welsafen.wififinder;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import zw.co.c2.android.DatabaseHelper;

/**
 * One row per FAQ, showing its question.
 */
public class QuestionCursorAdapter extends CursorAdapter {

    public QuestionCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Not attached to parent, because the list attaches each row itself and may reuse it for
        // another position.
        return LayoutInflater.from(context).inflate(R.layout.row_question, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.question)).setText(DatabaseHelper.GetColumnValue(cursor, "question"));
    }
}
