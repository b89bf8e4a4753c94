package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.zalvenor.calltaxi.service.NetworkService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The call history of the passengers (tables CallHistory + phone number): one row per job, by
 * JobID, with a text column for every field that a job's rows brought (the dispatch reply, the
 * server's order list).
 */
public class DatabaseHelper {
    public static String databaseName = "CallHistory.db";
    static final Object lock = new Object();
    private static SQLiteDatabase database = null;

    public static SQLiteDatabase getDatabase(Context context) {
        synchronized (lock) {
            if (database == null || !database.isOpen()) {
                database = new OpenHelper(context).getWritableDatabase();
            }
            return database;
        }
    }

    public static Cursor query(Context context, String sql) {
        synchronized (lock) {
            return getDatabase(context).rawQuery(sql, null);
        }
    }

    public static void execute(Context context, String sql) {
        synchronized (lock) {
            try {
                getDatabase(context).execSQL(sql);
            } catch (Exception e) {
                NetworkService.log("SQL", e.getMessage());
            }
        }
    }

    /** Adds the rows to table (made when missing, with the columns that the screens sort by and update; a column added for each new key); a row whose JobID is there updates it. */
    public static void insertList(Context context, List<Bundle> rows, String table) {
        synchronized (lock) {
            SQLiteDatabase db = getDatabase(context);
            String name = quote(table);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (JobID VARCHAR PRIMARY KEY, AppointDT VARCHAR DEFAULT '', CurrStatus VARCHAR DEFAULT '', Score VARCHAR DEFAULT '', PassengerComment VARCHAR DEFAULT '')");
            Set<String> columns = new HashSet<>();
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + name + " LIMIT 0", null)) {
                for (String column : cursor.getColumnNames()) {
                    columns.add(column);
                }
            }
            for (Bundle row : rows) {
                ContentValues values = new ContentValues();
                for (String key : row.keySet()) {
                    if (!columns.contains(key)) {
                        db.execSQL("ALTER TABLE " + name + " ADD COLUMN " + quote(key) + " VARCHAR DEFAULT ''");
                        columns.add(key);
                    }
                    values.put(key, String.valueOf(row.get(key)));
                }
                String jobId = row.getString("JobID", "");
                if (jobId.equals("") || db.update(name, values, "JobID = ?", new String[] {jobId}) == 0) {
                    db.insert(name, null, values);
                }
            }
        }
    }

    public static void close() {
        synchronized (lock) {
            if (database != null) {
                database.close();
                database = null;
            }
        }
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** Opens the database file; the tables are made as rows come (insertList). */
    static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, databaseName, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
