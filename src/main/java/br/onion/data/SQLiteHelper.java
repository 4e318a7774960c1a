/*
 * Defines the local SQLite schema, a restaurant table and a user table, and lets Android's
 * SQLiteOpenHelper create or rebuild it. Column names are public constants so other code can build
 * queries from the same strings, and both CREATE statements reuse KEY_ID and KEY_NAME. The
 * framework calls onCreate when the database has no tables yet and onUpgrade when the stored
 * version is below DATABASE_VERSION. Upgrades drop and recreate tables instead of migrating rows.
 */
package br.onion.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper; the framework creates this file in the app's database
     * directory on first open.
     */
    public static final String DATABASE_NAME = "onionMenu.db";
    /**
     * onUpgrade branches on this value and on the installed version, so raising it means adding a
     * matching branch there.
     */
    public static final int DATABASE_VERSION = 8;

    public static final String DATABASE_TABLE_RESTAURANT = "restaurant";
    /**
     * KEY_ID and KEY_NAME name columns in both tables, so renaming either one changes both
     * schemas.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_IMG = "img";
    public static final String KEY_URLBASE = "urlbase";
    /**
     * Coordinates are declared TEXT, so readers must parse them into numbers themselves.
     */
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    /**
     * SQLite has no separate boolean type, so this column and the other BOOLEAN column take
     * numeric affinity.
     */
    public static final String KEY_ISACCEPTINGORDER = "isAcceptingOrder";

    public static final String KEY_GEONOTIFICATION_MESSAGE_TITLE_ON_ENTER = "geonotification_message_title_on_enter";
    public static final String KEY_GEONOTIFICATION_MESSAGE_CONTENT_ON_ENTER = "geonotification_message_content_on_enter";
    public static final String KEY_GEONOTIFICATION_MESSAGE_TITLE_ON_EXIT = "geonotification_message_title_on_exit";
    public static final String KEY_GEONOTIFICATION_MESSAGE_CONTENT_ON_EXIT = "geonotification_message_content_on_exit";
    public static final String KEY_GEONOTIFICATION_DELAY_ON_ENTER = "geonotification_delay_on_enter";
    public static final String KEY_GEONOTIFICATION_HAS_TRANSITION_ON_EXIT = "geonotification_has_transition_on_exit";
    public static final String KEY_GEONOTIFICATION_RADIUS = "geonotification_radius";

    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_UPDATED_AT = "updated_at";
    /**
     * Run by onCreate and by the first rebuild branch of onUpgrade. A column added here only
     * reaches an existing install whose upgrade path drops this table, and from version 7 on that
     * path does not drop it.
     */
    public static final String CREATE_TABLE_RESTAURANT =
            "CREATE TABLE " + DATABASE_TABLE_RESTAURANT + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY, "
                    + KEY_NAME + " TEXT NOT NULL, "
                    + KEY_IMG + " TEXT, "
                    + KEY_URLBASE + " TEXT, "
                    + KEY_LATITUDE + " TEXT, "
                    + KEY_LONGITUDE + " TEXT, "
                    + KEY_GEONOTIFICATION_MESSAGE_TITLE_ON_ENTER + " TEXT, "
                    + KEY_GEONOTIFICATION_MESSAGE_CONTENT_ON_ENTER + " TEXT, "
                    + KEY_GEONOTIFICATION_MESSAGE_TITLE_ON_EXIT + " TEXT, "
                    + KEY_GEONOTIFICATION_MESSAGE_CONTENT_ON_EXIT + " TEXT, "
                    + KEY_CREATED_AT + " TEXT, "
                    + KEY_UPDATED_AT + " TEXT, "
                    + KEY_GEONOTIFICATION_DELAY_ON_ENTER + " INTEGER, "
                    + KEY_GEONOTIFICATION_HAS_TRANSITION_ON_EXIT + " BOOLEAN,"
                    + KEY_GEONOTIFICATION_RADIUS + " INTEGER,"
                    + KEY_ISACCEPTINGORDER + " BOOLEAN"
                    + ");";

    public static final String DATABASE_TABLE_USER = "user";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_COUNTRY_CODE = "country_code";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_GENDER = "gender";
    /**
     * Unlike the restaurant table, name carries no NOT NULL here, so every column except id
     * accepts null.
     */
    public static final String CREATE_TABLE_USER =
            "CREATE TABLE " + DATABASE_TABLE_USER + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY, "
                    + KEY_NAME + " TEXT, "
                    + KEY_EMAIL + " TEXT, "
                    + KEY_PHONE + " TEXT, "
                    + KEY_COUNTRY_CODE + " TEXT, "
                    + KEY_BIRTHDAY + " TEXT, "
                    + KEY_GENDER + " TEXT"
                    + ");";

    public SQLiteHelper(Context context) {
        // The null factory selects SQLite's default cursors. The file is not opened until a
        // readable or writable database is first requested.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The two tables have no foreign keys, so the order in which they are created does not
        // matter.
        db.execSQL(CREATE_TABLE_RESTAURANT);
        db.execSQL(CREATE_TABLE_USER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An install below version 7 has an older restaurant table, so both tables are rebuilt, and
        // every stored row is lost.
        if (oldVersion < 7) {
            // IF EXISTS lets this branch run even when one of the tables is absent.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_RESTAURANT);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_USER);
            db.execSQL(CREATE_TABLE_RESTAURANT);
            db.execSQL(CREATE_TABLE_USER);
        }
        // Version 8 rebuilds only the user table. From version 7 the branch above is skipped, and
        // the restaurant rows and columns stay as they are.
        if (newVersion == 8) {
            // Upgrading from 6 to 8 enters both branches: the first rebuilds both tables, then
            // this one drops and recreates the user table, which is already empty.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_USER);
            db.execSQL(CREATE_TABLE_USER);
        }
    }
}
