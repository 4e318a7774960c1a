/*
 * Reads and writes Restaurant rows in the restaurant table through a SQLiteHelper. open() must be
 * called before any other method, because database is set only there. After close(), open() is
 * needed again. Writes build their columns in toValues and reads rebuild objects in fromCursor.
 * Both follow COLUMNS, so changing the schema means editing all three together.
 */
package br.onion.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.onion.model.Restaurant;

import java.util.ArrayList;

/**
 * Keeps the restaurants whose geofences are registered in the restaurant table, so the geofences
 * can be rebuilt after a reboot and a geofence alert can find its restaurant offline. BOOLEAN
 * columns hold 0/1.
 */
public class RestaurantDAO {

    /**
     * Order matters: fromCursor reads by position, so 0 is the id, 12 the enter delay, 13 the exit
     * flag, 14 the radius and 15 the accepting-order flag. A new column needs the same index in
     * both places.
     */
    private static final String[] COLUMNS = {SQLiteHelper.KEY_ID, SQLiteHelper.KEY_NAME, SQLiteHelper.KEY_IMG,
            SQLiteHelper.KEY_URLBASE, SQLiteHelper.KEY_LATITUDE, SQLiteHelper.KEY_LONGITUDE,
            SQLiteHelper.KEY_GEONOTIFICATION_MESSAGE_TITLE_ON_ENTER, SQLiteHelper.KEY_GEONOTIFICATION_MESSAGE_CONTENT_ON_ENTER,
            SQLiteHelper.KEY_GEONOTIFICATION_MESSAGE_TITLE_ON_EXIT, SQLiteHelper.KEY_GEONOTIFICATION_MESSAGE_CONTENT_ON_EXIT,
            SQLiteHelper.KEY_CREATED_AT, SQLiteHelper.KEY_UPDATED_AT, SQLiteHelper.KEY_GEONOTIFICATION_DELAY_ON_ENTER,
            SQLiteHelper.KEY_GEONOTIFICATION_HAS_TRANSITION_ON_EXIT, SQLiteHelper.KEY_GEONOTIFICATION_RADIUS,
            SQLiteHelper.KEY_ISACCEPTINGORDER};

    private SQLiteHelper dbHelper;
    /**
     * Stays null until open() runs, and every query or write goes through it.
     */
    private SQLiteDatabase database;

    public RestaurantDAO(Context context) {
        dbHelper = new SQLiteHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void createRestaurant(Restaurant restaurant) {
        // The row carries the restaurant's own id. SQLiteDatabase.insert returns -1 if the schema
        // rejects the row, and that value is dropped here, so a caller that may already hold the
        // row should use updateRestaurant.
        database.insert(SQLiteHelper.DATABASE_TABLE_RESTAURANT, null, toValues(restaurant));
    }

    public void updateRestaurant(Restaurant restaurant) {
        // Every column, including the id, is rewritten on the row with that id. If no row matches,
        // nothing changes and nothing is inserted.
        database.update(SQLiteHelper.DATABASE_TABLE_RESTAURANT, toValues(restaurant), SQLiteHelper.KEY_ID + " = ?",
                new String[]{String.valueOf(restaurant.getId())});
    }

    public void deleteRestaurant(Long id) {
        // A null id becomes the string "null" and matches no row.
        database.delete(SQLiteHelper.DATABASE_TABLE_RESTAURANT, SQLiteHelper.KEY_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    public ArrayList<Restaurant> getAllRestaurants() {
        ArrayList<Restaurant> restaurants = new ArrayList<Restaurant>();
        // No selection and no order, so this returns every row in whatever order SQLite gives.
        Cursor cursor = database.query(SQLiteHelper.DATABASE_TABLE_RESTAURANT, COLUMNS, null, null, null, null, null);
        // The cursor starts before the first row, so moveToNext visits each row once; an empty
        // table gives an empty list.
        while (cursor.moveToNext()) {
            restaurants.add(fromCursor(cursor));
        }
        cursor.close();
        return restaurants;
    }

    /**
     * Returns null when no row has this id.
     */
    public Restaurant searchRestaurantById(Long id) {
        Restaurant restaurant = null;
        Cursor cursor = database.query(SQLiteHelper.DATABASE_TABLE_RESTAURANT, COLUMNS, SQLiteHelper.KEY_ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        // If several rows share the id, only the first one returned is used.
        if (cursor.moveToFirst()) {
            restaurant = fromCursor(cursor);
        }
        cursor.close();
        return restaurant;
    }

    private Restaurant fromCursor(Cursor cursor) {
        // The coordinates are read as strings, and the two flags are rebuilt with != 0. For
        // example, a row with 1 in column 15 gives a restaurant that is accepting orders.
        return new Restaurant(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
                cursor.getInt(12), cursor.getInt(13) != 0, cursor.getFloat(14), cursor.getInt(15) != 0);
    }

    private ContentValues toValues(Restaurant restaurant) {
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.KEY_ID, restaurant.getId());
        values.put(SQLiteHelper.KEY_NAME, restaurant.getName());
        values.put(SQLiteHelper.KEY_IMG, restaurant.getImg());
        values.put(SQLiteHelper.KEY_URLBASE, restaurant.getUrlbase());
        values.put(SQLiteHelper.KEY_LATITUDE, restaurant.getLatitude());
        values.put(SQLiteHelper.KEY_LONGITUDE, restaurant.getLongitude());
        values.put(SQLiteHelper.KEY_GEONOTIFICATION_MESSAGE_TITLE_ON_ENTER, restaurant.getGeonotification_message_title_on_enter());
        values.put(SQLiteHelper.KEY_GEONOTIFICATION_MESSAGE_CONTENT_ON_ENTER, restaurant.getGeonotification_message_content_on_enter());
        values.put(SQLiteHelper.KEY_GEONOTIFICATION_MESSAGE_TITLE_ON_EXIT, restaurant.getGeonotification_message_title_on_exit());
        values.put(SQLiteHelper.KEY_GEONOTIFICATION_MESSAGE_CONTENT_ON_EXIT, restaurant.getGeonotification_message_content_on_exit());
        values.put(SQLiteHelper.KEY_CREATED_AT, restaurant.getCreated_at());
        values.put(SQLiteHelper.KEY_UPDATED_AT, restaurant.getUpdated_at());
        values.put(SQLiteHelper.KEY_GEONOTIFICATION_DELAY_ON_ENTER, restaurant.getGeonotification_delay_on_enter());
        // Stored as 1 or 0 to match the != 0 check in fromCursor; the accepting-order flag below
        // does the same.
        values.put(SQLiteHelper.KEY_GEONOTIFICATION_HAS_TRANSITION_ON_EXIT, restaurant.getGeonotification_has_transition_on_exit() ? 1 : 0);
        values.put(SQLiteHelper.KEY_GEONOTIFICATION_RADIUS, restaurant.getGeonotification_radius());
        values.put(SQLiteHelper.KEY_ISACCEPTINGORDER, restaurant.isAcceptingOrder() ? 1 : 0);
        return values;
    }
}
