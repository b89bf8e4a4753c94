/*
 * Hands out one shared writable handle to the "PostOffice.db" database. The handle is kept in a
 * static field and reopened only when it is missing or closed. onCreate defines no tables and
 * onUpgrade just calls onCreate, so this helper adds no schema of its own.
 */
package app.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PostOfficeDbHelper extends SQLiteOpenHelper {
    private static SQLiteDatabase database;
    static final Object lock = new Object();

    public PostOfficeDbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        SQLiteDatabase current = database;
        if (current == null || !current.isOpen()) {
            // The context passed in only matters when a new handle is opened. Later callers get
            // the cached handle.
            database = new PostOfficeDbHelper(context, "PostOffice.db", null, 1).getWritableDatabase();
        }
        return database;
    }

    public void onCreate(SQLiteDatabase db) {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
