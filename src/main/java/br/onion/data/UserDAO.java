/*
 * Writes and reads the single User row kept for each id in the user table. It has the same
 * open/close rule as RestaurantDAO: call open() before any method and open() again after close().
 * toValues builds the seven columns for writes. searchUserById reads those seven columns back in
 * COLUMNS order.
 */
package br.onion.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.onion.model.User;

/**
 * Keeps the logged-in user's profile in the user table, so it is known without the network.
 * Addresses and user_code are not stored here.
 */
public class UserDAO {

    /**
     * searchUserById reads by position, so the id must stay at index 0 and the other fields keep
     * this order.
     */
    private static final String[] COLUMNS = {SQLiteHelper.KEY_ID, SQLiteHelper.KEY_NAME,
            SQLiteHelper.KEY_EMAIL, SQLiteHelper.KEY_PHONE, SQLiteHelper.KEY_COUNTRY_CODE,
            SQLiteHelper.KEY_BIRTHDAY, SQLiteHelper.KEY_GENDER};

    private SQLiteHelper dbHelper;
    private SQLiteDatabase database;

    public UserDAO(Context context) {
        dbHelper = new SQLiteHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void createUser(User user) {
        // The row keeps the user's own id. A failed insert returns -1, and that value is ignored
        // here.
        database.insert(SQLiteHelper.DATABASE_TABLE_USER, null, toValues(user));
    }

    public void updateUser(User user) {
        // Only rewrites an existing row with this id, so the first save has to go through
        // createUser.
        database.update(SQLiteHelper.DATABASE_TABLE_USER, toValues(user), SQLiteHelper.KEY_ID + " = ?",
                new String[]{String.valueOf(user.getId())});
    }

    /**
     * Returns null when no row has this id.
     */
    public User searchUserById(int id) {
        User user = null;
        Cursor cursor = database.query(SQLiteHelper.DATABASE_TABLE_USER, COLUMNS, SQLiteHelper.KEY_ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            // Index 0 is read as an int id; the six columns after it are read as strings in
            // COLUMNS order.
            user = new User(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6));
        }
        cursor.close();
        return user;
    }

    private ContentValues toValues(User user) {
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.KEY_ID, user.getId());
        values.put(SQLiteHelper.KEY_NAME, user.getName());
        values.put(SQLiteHelper.KEY_EMAIL, user.getEmail());
        values.put(SQLiteHelper.KEY_PHONE, user.getPhone());
        values.put(SQLiteHelper.KEY_COUNTRY_CODE, user.getCountry_code());
        values.put(SQLiteHelper.KEY_BIRTHDAY, user.getBirthday());
        values.put(SQLiteHelper.KEY_GENDER, user.getGender());
        return values;
    }
}
