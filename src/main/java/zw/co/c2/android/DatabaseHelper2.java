/*
 * Keeps location and FAQ records in a local SQLite database and offers queries and writes over
 * them. The nested SQLiteOpenHelper creates both tables the first time the file is opened, and on
 * a version change it drops and rebuilds them, which discards every row. Callers build the
 * wrapper, call open() to fill the db field with a writable database, run queries or writes, then
 * call close(). Every query and write goes through db, so calling one before open() fails with a
 * NullPointerException. Each query returns a cursor that has already taken one moveToNext step.
 */
package zw.co.c2.android;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper2 {
	private static final String TAG = "DatabaseHelper2";
	private static final String LOCATIONS_TABLE = "locations";
	private static final String FAQ_TABLE = "faqs";

	private static final String DATABASE_NAME = "locations08";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which empties both tables.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String KEY_TITLE = "title";
	public static final String KEY_LOGO = "logo";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_CITY = "city";
	public static final String KEY_TYPE = "type";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_TELEPHONE = "telephone";
	public static final String KEY_WEBSITE = "website";
	public static final String KEY_SUBURB = "suburb";
	public static final String KEY_FEATURES = "featured";
	public static final String KEY_OWNER = "owner";
	public static final String KEY_STATUS = "status";
	public static final String KEY_UPDATED = "updated";
	public static final String KEY_SSIDS = "ssids";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DISTANCE = "distance";
	public static final String KEY_DESCRIPTION = "description";

	public static final String KEY_ROWID_faqs = "_id";
	public static final String KEY_QUESTION_faqs = "question";
	public static final String KEY_ANSWER_faqs = "answer";
	public static final String KEY_SORT_ORDER_faqs = "sort_order";
	public static final String KEY_LIVE_faqs = "live";
	public static final String KEY_UPDATED_faqs = "_updated";

	/**
	 * The autoincrement id column is the real primary key. The caller-supplied _id is a separate
	 * unique column, and the INSERT OR REPLACE statements below detect an existing row by it.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ LOCATIONS_TABLE + " (id integer primary key autoincrement, "
			+ KEY_ROWID + " integer unique null, " + KEY_TITLE
			+ " text  null, " + KEY_ADDRESS + " text  null, " + KEY_SUBURB
			+ " text  null, " + KEY_CITY + " text  null, " + KEY_COUNTRY
			+ " text  null, " + KEY_LATITUDE + " float  null, " + KEY_LONGITUDE
			+ " float  null, " + KEY_LOGO + " text  null, " + KEY_OWNER
			+ " text  null, " + KEY_TELEPHONE + " text null, " + KEY_WEBSITE
			+ " text null, " + KEY_FEATURES + " text null, " + KEY_STATUS
			+ " text null, " + KEY_UPDATED + " text null, " + KEY_TYPE
			+ " text null, " + KEY_SSIDS + " text null, " + KEY_DISTANCE
			+ " float null, " + KEY_DESCRIPTION + " text null);";

	/**
	 * The FAQ table uses the same layout: _rid is the internal key and _id is the unique
	 * caller-supplied id.
	 */
	private static final String DATABASE_CREATE2 = "create table " + FAQ_TABLE
			+ " (_rid integer primary key autoincrement, " + KEY_ROWID_faqs
			+ " integer unique null, " + KEY_QUESTION_faqs + " text  null, "
			+ KEY_ANSWER_faqs + " text  null, " + KEY_SORT_ORDER_faqs
			+ " integer null, " + KEY_LIVE_faqs + " text null, "
			+ KEY_UPDATED_faqs + " text null);";

	private final Context context;
	/**
	 * Owns the underlying connection; open() and close() both go through it.
	 */
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public DatabaseHelper2(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A failure in either statement is logged and swallowed. If the first fails, the
			// second is not attempted and the FAQ table is not created.
			try {
				db.execSQL(DATABASE_CREATE);
				db.execSQL(DATABASE_CREATE2);

				Log.d("TABLE CREATED", "DONE");
			} catch (SQLException e) {
				e.printStackTrace();
				Log.d("TABLE NOT CREATED", "DONE");
			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// onCreate then rebuilds both tables empty, so all location and FAQ rows must be
			// inserted again.
			db.execSQL("DROP TABLE IF EXISTS " + LOCATIONS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + FAQ_TABLE);
			onCreate(db);
		}
	}

	// ---opens the database---
	public DatabaseHelper2 open() throws SQLException {
		// On first call this creates or upgrades the file, running onCreate or onUpgrade before
		// returning.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	// ---closes the database---
	public void close() {
		// The db field still holds the closed database afterwards, so call open() again before any
		// further query.
		DBHelper.close();
	}

	/**
	 * An unknown column gives index -1, getString then throws, and the catch returns "". A column
	 * that exists but holds SQL NULL returns null, not "".
	 */
	public static String GetColumnValue(Cursor cursor, String columnName) {

		try {
			return cursor.getString(cursor.getColumnIndex(columnName));
		} catch (Exception e) {
			return "";
		}

	}

	public Cursor getLocations(String type) {
		try {
			String sql = "SELECT * FROM " + LOCATIONS_TABLE + " WHERE "
					+ KEY_TYPE + " = ? " + "ORDER BY " + KEY_TITLE;
			// type is bound as a parameter. A null type becomes the text "null", so it matches
			// rows whose type is literally "null", not rows where type is SQL NULL.
			Cursor mCursor = db.rawQuery(sql, new String[] { String.valueOf(type) });
			if (mCursor != null) {
				// From before-first this lands on the first row, so callers can read it directly.
				// On an empty result the cursor ends up after the last row instead, so check
				// getCount or isAfterLast first.
				mCursor.moveToNext();
			}
			return mCursor;
		} catch (SQLException mSQLException) {
			throw mSQLException;
		}

	}

	public Cursor getLocationsByTitle(String query) {
		try {
			String sql = "SELECT * FROM " + LOCATIONS_TABLE + " WHERE "
					+ KEY_TITLE + " LIKE ? " + "OR " + KEY_ADDRESS+ " LIKE ? " + "OR " + KEY_SUBURB + " LIKE ? " + "OR " + KEY_CITY+ " LIKE ? " + "ORDER BY " + KEY_TITLE;
			// With query "park" the pattern is "%park%", a substring match tested against title,
			// address, suburb and city. A '%' or '_' inside query also acts as a wildcard.
			String pattern = "%" + query + "%";
			Cursor mCursor = db.rawQuery(sql, new String[] { pattern, pattern, pattern, pattern });
			if (mCursor != null) {
				mCursor.moveToNext();
			}
			return mCursor;
		} catch (SQLException mSQLException) {
			throw mSQLException;
		}

	}

	public Cursor getLocationsByFeature(String featured) {
		try {
			// Rows written by insertLocation have no distance, and ascending order puts NULLs
			// first in SQLite. After resetDistances, rows sort purely by title until
			// updateDistance sets real values.
			String sql = "SELECT * FROM " + LOCATIONS_TABLE + " WHERE "
					+ KEY_FEATURES + " = ? " + "ORDER BY "
					+ KEY_DISTANCE + ", " + KEY_TITLE;
			Cursor mCursor = db.rawQuery(sql, new String[] { String.valueOf(featured) });
			if (mCursor != null) {
				mCursor.moveToNext();
			}
			return mCursor;
		} catch (SQLException mSQLException) {
			throw mSQLException;
		}

	}

	public Cursor getLocations() {
		Cursor mCursor;
		try {
			mCursor = db.rawQuery("SELECT * FROM " + LOCATIONS_TABLE
					+ " ORDER BY " + KEY_DISTANCE + ", " + KEY_TITLE, null);
			// This is the only query that also checks isClosed before stepping.
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.moveToNext();
			}
			return mCursor;
		} catch (SQLException mSQLException) {
			throw mSQLException;
		}

	}

	public Cursor getLocation(final long rowId) {
		try {
			// rowId is a long, so concatenation needs no quoting. It matches the caller-supplied
			// _id, not the internal id.
			String sql = "SELECT * FROM " + LOCATIONS_TABLE + " where "
					+ KEY_ROWID + " = " + rowId;
			Cursor mCursor = db.rawQuery(sql, null);
			if (mCursor != null) {
				mCursor.moveToNext();
			}
			return mCursor;
		} catch (SQLException mSQLException) {
			throw mSQLException;
		}

	}

	public Cursor getQuestions() {
		Cursor mCursor;
		try {
			// Entries come back in ascending sort_order, with rows whose sort_order is NULL first.
			mCursor = db.rawQuery("SELECT * FROM " + FAQ_TABLE + " ORDER BY "
					+ KEY_SORT_ORDER_faqs, null);
			if (mCursor != null) {
				mCursor.moveToNext();
			}
			return mCursor;
		} catch (SQLException mSQLException) {
			throw mSQLException;
		}

	}

	public Cursor getQuestion(final long rowId) {
		try {
			String sql = "SELECT * FROM " + FAQ_TABLE + " where "
					+ KEY_ROWID_faqs + " = " + rowId;
			Cursor mCursor = db.rawQuery(sql, null);
			if (mCursor != null) {
				mCursor.moveToNext();
			}
			return mCursor;
		} catch (SQLException mSQLException) {
			throw mSQLException;
		}

	}

	public void resetDistances() {
		try {
			// Sets every row to 0 rather than NULL, so the distance ordering in the queries treats
			// all rows as tied.
			db.execSQL("UPDATE " + LOCATIONS_TABLE + " SET " + KEY_DISTANCE
					+ " = 0");

		} catch (SQLException mSQLException) {
			throw mSQLException;
		}

	}

	public void updateDistance(final long rowId, final float distance) {
		try {
			// The float is concatenated with Float.toString. For example, 1234.5f gives "1234.5",
			// and very large values such as 1e10f give "1.0E10", which SQLite still reads as a
			// number.
			String sql = "UPDATE " + LOCATIONS_TABLE + " SET " + KEY_DISTANCE
					+ " = " + distance + " " + "WHERE " + KEY_ROWID + " = "
					+ rowId;
			db.execSQL(sql);

		} catch (SQLException mSQLException) {
			throw mSQLException;
		}

	}

	public void insertFAQ(long rowId, String Question, String Answer,
			long Sort_Order, String Live, String Updated) {
		try {
			// When a row with the same _id exists, the unique constraint makes SQLite delete it
			// and insert a fresh row with a new _rid. Every value is bound as a string, and the
			// integer affinity of sort_order converts it back to a number.
			db.execSQL(
					"INSERT OR REPLACE INTO " + FAQ_TABLE + " (" + KEY_ROWID_faqs + ", "
							+ KEY_QUESTION_faqs + "," + KEY_ANSWER_faqs + "," + KEY_SORT_ORDER_faqs + "," + KEY_LIVE_faqs + "," + KEY_UPDATED_faqs + ") VALUES (?, ?, ?, ?, ?, ?)", 
							new String[] { String.valueOf(rowId), Question, Answer, String.valueOf(Sort_Order), Live, Updated });

		} catch (SQLException mSQLException) {
			throw mSQLException;
		}
	}

	public void deleteFAQ(long rowId) {
		try {
			db.execSQL("DELETE FROM " + FAQ_TABLE + " WHERE " + KEY_ROWID_faqs + " = ?",
							new String[] { String.valueOf(rowId) });

		} catch (SQLException mSQLException) {
			throw mSQLException;
		}
	}

	/**
	 * The featured argument is written to the "featured" column, which getLocationsByFeature
	 * filters on. Distance and description are not set here.
	 */
	public void insertLocation(long rowId, String title, String address,
			String suburb, String city, String country, Double latitude,
			Double longitude, String logo, String owner, String telephone,
			String website, String featured, String status,
			String updated, String type, String ssids) {
		try {
			// Because REPLACE deletes the old row, any distance previously stored for this _id is
			// lost and becomes NULL. A null latitude or longitude is bound as the text "null",
			// which the float column stores as text.
			db.execSQL(
					"INSERT OR REPLACE INTO " + LOCATIONS_TABLE + " (" + KEY_ROWID + ", "
							+ KEY_TITLE + "," + KEY_ADDRESS + "," + KEY_SUBURB
							+ "," + KEY_CITY + "," + KEY_COUNTRY + ","
							+ KEY_LATITUDE + "," + KEY_LONGITUDE + ","
							+ KEY_LOGO + "," + KEY_OWNER + "," + KEY_TELEPHONE
							+ "," + KEY_WEBSITE + "," + KEY_FEATURES + ","
							+ KEY_STATUS + "," + KEY_UPDATED + "," + KEY_TYPE
							+ "," + KEY_SSIDS + ") VALUES (?, ?, ?, ?, ?, ?, ?,? , ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] {
							String.valueOf(rowId), title, address, suburb,
							city, country, String.valueOf(latitude),
							String.valueOf(longitude), logo, owner, telephone,
							website, featured, status, updated, type,
							ssids });

		} catch (SQLException mSQLException) {
			throw mSQLException;
		}
	}

	public void deleteLocation(long rowId) {
		try {
			// Removes by the caller-supplied _id. If no row matches, nothing changes and no error
			// is raised.
			db.execSQL("DELETE FROM " + LOCATIONS_TABLE + " WHERE " + KEY_ROWID + " = ?",
							new String[] { String.valueOf(rowId) });

		} catch (SQLException mSQLException) {
			throw mSQLException;
		}
	}

}
