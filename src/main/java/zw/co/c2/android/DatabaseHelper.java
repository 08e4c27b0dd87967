package zw.co.c2.android;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a database shipped in the assets folder, copying it to DB_PATH on first use. onCreate and
 * onUpgrade are empty, so the schema comes entirely from the asset file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    //The Android's default system path of your application database; the constructor sets it to
    //the app's own database folder, which differs on other hosts.
    static String DB_PATH = "/data/data/com.welsafen.wififinder/databases/";

    /**
     * The name is both the asset file name and the on-device file name.
     */
    private static String DB_NAME = "locations08.sqlite";

    /**
     * Null until openDataBase is called. Every query method uses it and will throw before that
     * call.
     */
    private SQLiteDatabase myDataBase;

    private final Context myContext;

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     */
    public DatabaseHelper(Context context) {
        // The third argument is the version number passed to SQLiteOpenHelper. onUpgrade does
        // nothing, so raising it will not change the copied file.
        super(context, DB_NAME, null, 2);
        this.myContext = context;
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";

        try {
            createDataBase();

        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * Creates a empty database on the system and rewrites it with your own
     * database.
     */
    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();

        if (dbExist) {
            //do nothing - database already exist
            Log.d("DB does already exists", "Db already exists");
        } else {

            // Makes SQLiteOpenHelper create the databases directory and an empty file, which
            // copyDataBase then overwrites.
            this.getWritableDatabase();
            Log.d("DB does not exist", "Db does not exist");
            try {
                copyDataBase();

            } catch (IOException e) {
                // Turns an IOException into an Error that the constructor's catch of IOException
                // cannot handle.
                throw new Error("Error copying database");

            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = DB_PATH + DB_NAME;
            // Existence is tested by opening the file. A corrupt file also counts as missing and
            // gets replaced.
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READWRITE);

        } catch (SQLiteException e) {
            Log.d("DEBUG", "DATABASE DOES NOT EXIST");
            //database does't exist yet.
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created
     * empty database in the system folder, from where it can be accessed and
     * handled. This is done by transferring byte stream.
     */
    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);

        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // Copies until read returns -1, in 1 KiB chunks.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Tries to connect to the database.
     */
    public void openDataBase() throws SQLException {
        String myPath = DB_PATH + DB_NAME;
        myDataBase = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     *
     * Check if the database is open
     *
     * @return true if open, false if not
     */
    public Boolean isDataBaseOpen() {
        if (myDataBase != null)
            return myDataBase.isOpen();
        return false;
    }

    @Override
    public synchronized void close() {
        // The connection opened here is separate from the one the helper manages, so both are
        // closed.
        if (myDataBase != null) {
            myDataBase.close();
        }

        super.close();

    }

    /**
     * Returns "" if the column is missing or the cursor is not on a row.
     */
    public static String GetColumnValue(Cursor cursor, String column_name) {
        try {
            return cursor.getString(cursor.getColumnIndex(column_name));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 
     * Get all the locations of the given type from the database
     * 
     * @return Cursor
     */
    public Cursor getLocations(String type) {
        Cursor mCursor = null;
        try {
            
        	// Rows are ordered by the stored distance, which updateDistance and resetDistances
        	// keep current.
        	String sql = "SELECT * FROM locations WHERE type = ? ORDER BY distance, title";
        	mCursor = myDataBase.rawQuery(sql, new String[]{ String.valueOf(type) });
        	if (mCursor != null) {
        		// Every query method leaves the cursor on its first row. Callers must not call
        		// moveToNext before reading the first row.
        		mCursor.moveToNext();
        	}

        } catch (SQLException e) {
            throw e;
        }
        return mCursor;
    }
    
    /*
     * Get all locations in database
     */
    
    public Cursor getLocations() {
        Cursor mCursor = null;
        try {
            mCursor = myDataBase.rawQuery("SELECT * FROM locations ORDER BY distance, title", null);
    	
            if (mCursor != null) {
        		mCursor.moveToNext();
        	}

        } catch (SQLException e) {
            throw e;
        }
        return mCursor;
    }

    /**
     *
     * Get all featured the locations from the database
     *
     * @return Cursor
     */
    public Cursor getFeaturedLocations() {
        Cursor mCursor = null;
        try {

            String sql = "SELECT * FROM locations WHERE featured = 'true' ORDER BY distance, title";
            mCursor = myDataBase.rawQuery(sql, null);
            if (mCursor != null) {
                mCursor.moveToNext();
            }

        } catch (SQLException e) {
            throw e;
        }
        return mCursor;
    }

	/*
	 * Search locations by title, description, suburb or city
	 */
    
    public Cursor getLocationsByTitle(String query) {
        Cursor mCursor = null;

        try {
            // User text is bound as a parameter, but % and _ inside it still act as LIKE
            // wildcards.
            String pattern = "%" + query + "%";
            String sql = "SELECT * FROM locations WHERE "
                    + "title LIKE ? OR "
                    + "description LIKE ? OR "
                    + "suburb LIKE ? OR "
                    + "city LIKE ? ORDER BY title";
            mCursor = myDataBase.rawQuery(sql, new String[]{ pattern, pattern, pattern, pattern });
            if (mCursor != null) {
                mCursor.moveToNext();
            }

        } catch (SQLException e) {
            throw e;
        }
        return mCursor;
    }
	
    
    /*
     * Get a set location
     */
    
    public Cursor getLocation(long id) {
        Cursor mCursor = null;
        try {

            // id is a long and cannot carry SQL text, so concatenating it here is used instead of
            // binding.
            String sql = "SELECT * FROM locations where _id = " + id;
            mCursor = myDataBase.rawQuery(sql, null);

            if (mCursor != null) {
                mCursor.moveToNext();
            }
            

        } catch (SQLException e) {
            throw e;
        }

        return mCursor;
    }
    
    /*
     * Gets all Questions
     */
    
    public Cursor getQuestions() {
        Cursor mCursor = null;
        try {
            String query = "SELECT * FROM faqs ORDER BY sort_order";
            mCursor = myDataBase.rawQuery(query, null);
            if (mCursor != null) {
                mCursor.moveToNext();
            }

        } catch (SQLException e) {
            throw e;
        }
        return mCursor;
    }
    
    /*
     * Get question by id
     */
    
    public Cursor getQuestion(long id) {
        Cursor mCursor = null;
        try {

            String sql = "SELECT * FROM faqs where _id = " + id;
            mCursor = myDataBase.rawQuery(sql, null);

            if (mCursor != null) {
                mCursor.moveToNext();
            }

        } catch (SQLException e) {
            throw e;
        }

        return mCursor;
    }

    /*
     * Reset distances
     */

    public void resetDistances() {
        try {

            String sql = "UPDATE locations SET distance = 0";
            myDataBase.execSQL(sql);

        } catch (SQLException e) {
            throw e;
        }
    }

    /*
     * Update distance
     */

    public void updateDistance(long id, float distance) {
        try {

            // distance is formatted by float-to-string conversion. NaN or Infinity would produce
            // invalid SQL.
            String sql = "UPDATE locations SET distance = " + distance + " WHERE _id = " + id;
            myDataBase.execSQL(sql);

        } catch (SQLException e) {
            throw e;
        }
    }

    public void insertFAQ(
            long id,
            String question,
            String answer,
            long sort_order,
            String last_update ) {

        try {
            // REPLACE first deletes any row with the same _id, so re-sending a record overwrites
            // it completely.
            String sql = "INSERT OR REPLACE INTO faqs " +
                    "(_id, question, answer, sort_order, last_update) VALUES " +
                    "(?, ?, ?, ?, ?)";
            myDataBase.execSQL(
                    sql, new String[]{
                            String.valueOf(id),
                            question,
                            answer,
                            String.valueOf(sort_order),
                            last_update
                    }
            );

        } catch (SQLException e) {
            throw e;
        }
    }

    public void deleteFAQ(long id) {

        try {
            String sql = "DELETE FROM faqs WHERE _id = ?";
            myDataBase.execSQL(
                    sql,
                    new String[]{ String.valueOf(id) }
            );
        } catch (SQLException e) {
            throw e;
        }

    }

    /*
     *
     * Insert / Update locations
     *
     */

    public void insertLocation(
            long id,
            String title,
            String description,
            String suburb,
            String city,
            String country,
            Double latitude,
            Double longitude,
            String logo,
            String owner,
            String telephone,
            String website,
            String featured,
            String status,
            String last_update,
            String type,
            String ssid ) {

        try {
            String sql = "INSERT OR REPLACE INTO locations " +
                    "(_id, title, description, suburb, city, country, " +
                    "latitude, longitude, logo, owner, " +
                    "telephone, website, featured, status, last_update, type, ssid) VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?,? , ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // Every value is bound as text, including latitude, longitude and id. A null Double
            // would be stored as the string "null".
            myDataBase.execSQL(
                    sql, new String[]{
                            String.valueOf(id), title, description, suburb, city, country,
                            String.valueOf(latitude), String.valueOf(longitude), logo, owner,
                            telephone, website, featured, status, last_update, type, ssid
                    }
            );

        } catch (SQLException e) {
            throw e;
        }
    }

    public void deleteLocation(long id) {

        try {
            String sql = "DELETE FROM locations WHERE _id = ?";
            myDataBase.execSQL(
                    sql,
                    new String[]{ String.valueOf(id) }
            );
        } catch (SQLException e) {
            throw e;
        }

    }

}
