/*
 * Keeps one shared writable SQLite connection for saved addresses and runs statements on it.
 * initialize stores the file name and creates the MyAddress table, so it must come before inserts,
 * updates or queries on that table. Every later call reaches the connection through getDatabase,
 * which opens the file at schema version 2 when it is null or closed, so closeDatabase simply
 * forces a reopen. executeSql, commit, query and closeDatabase hold the static lock and swallow
 * every exception, so a failed statement leaves no trace for the caller.
 */
package app.address;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvenor.calltaxi.service.NetworkService;

public class DatabaseUtil extends SQLiteOpenHelper {

    public static String createAddressTableSql = "CREATE TABLE IF NOT EXISTS MyAddress (ID INTEGER PRIMARY KEY, Title VARCHAR, Address VARCHAR, LatLng VARCHAR, AddressMemo VARCHAR)";
    public static String createPayReasonTableSql = "CREATE TABLE IF NOT EXISTS PayReason (ID INTEGER PRIMARY KEY, Reason VARCHAR, CreateTime VARCHAR)";
    public static String databaseName = "TaxiUser.db";
    /** Starts a transaction (run through executeSql); commit() ends it. */
    public static String BEGIN_SQL = "BEGIN TRANSACTION";
    /**
     * Serializes every statement and close run through this class's static helpers on the shared
     * connection.
     */
    static Object lock = new Object();
    /**
     * Opened lazily by getDatabase and cleared by closeDatabase; null or closed means the next
     * call reopens it.
     */
    private static SQLiteDatabase database = null;

    public DatabaseUtil(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static void insertAddress(Context context, String title, String address, String lat, String lng, String memo) {
        String sql = "INSERT INTO MyAddress (Title, Address, LatLng, AddressMemo) " +
                "Values (?, ?, ?, ?)";
        // String.valueOf turns a null title, address or memo into the text "null"; lat and lng are
        // joined into one column, so 25.03 and 121.56 are stored as "25.03,121.56".
        executeSql(context, sql, new Object[]{String.valueOf(title), String.valueOf(address), lat + "," + lng, String.valueOf(memo)});
    }

    public static void updateAddress(Context context, String id, String title, String address, String lat, String lng, String memo) {
        String sql = "UPDATE MyAddress SET Title = ?, Address = ?, LatLng = ?, AddressMemo = ? " + "WHERE ID=?";
        // Uses the same column encoding as insertAddress; id is bound last to fill the WHERE
        // placeholder, and an id that matches no row changes nothing.
        executeSql(context, sql, new Object[]{String.valueOf(title), String.valueOf(address), lat + "," + lng, String.valueOf(memo), id});
    }

    public static void closeDatabase() {
        synchronized (lock) {
            try {
                if (database != null) {
                    database.close();
                    database = null;
                }
            } catch (Exception unused) {
            }
        }
    }

    /** Opens the database name and makes sure that its MyAddress table is there. */
    public static void initialize(Context context, String name) {
        databaseName = name;
        executeSql(context, createAddressTableSql);
    }

    /**
     * Version 2 here means an older file goes through onUpgrade on first open. Callers in this
     * class hold lock around it, and it throws rather than returning null when the file cannot be
     * opened.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            database = new DatabaseUtil(context, databaseName, null, 2).getWritableDatabase();
        }
        return database;
    }

    public static void executeSql(Context context, String sql) {
        synchronized (lock) {
            try {
                getDatabase(context).execSQL(sql);
            } catch (Exception unused) {
            }
        }
    }

    // Runs a statement with bound arguments so that quotes in the values cannot break the SQL.
    public static void executeSql(Context context, String sql, Object[] bindArgs) {
        synchronized (lock) {
            try {
                getDatabase(context).execSQL(sql, bindArgs);
            } catch (Exception unused) {
            }
        }
    }

    /** Commits the transaction that BEGIN_SQL started on this thread. */
    public static void commit() {
        synchronized (lock) {
            try {
                if (database != null) {
                    database.execSQL("COMMIT");
                }
            } catch (Exception unused) {
            }
        }
    }

    public static Cursor query(Context context, String sql) {
        synchronized (lock) {
            try {
                // No arguments are bound, so values must already be in sql. The Cursor stays open
                // for the caller to close; null means the open or the query failed.
                return getDatabase(context).rawQuery(sql, null);
            } catch (Exception unused) {
                return null;
            }
        }
    }

    /**
     * Creates nothing: tables come from initialize's CREATE TABLE IF NOT EXISTS once the file is
     * open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (newVersion > oldVersion) {
            // Only a move to version 2 adds the memo column, defaulting to an empty string so
            // existing rows read as ''.
            if (newVersion == 2) {
                String sql = "ALTER TABLE MyAddress ADD COLUMN AddressMemo VARCHAR DEFAULT ''";
                db.execSQL(sql);
                NetworkService.log("MyAddress", sql);
            }
        }

        onCreate(db);
    }
}
