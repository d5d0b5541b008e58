/*
 * Keeps alarms in a local SQLite table where each row holds an autoincrement id and one text line
 * produced by Alarm.save. Every public method is synchronized on the class, opens the database
 * through a lazily created helper, does its work and closes it again, and does nothing if opening
 * fails. Load rebuilds the Alarms list from the rows, and Insert adds a row and stores the new id
 * on the alarm. Save, Update and Remove find rows by that id, and their list versions run in one
 * transaction. Errors are swallowed, so callers get no sign of failure.
 */
package calbero.beep.pro.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import calbero.beep.pro.App;

import java.util.ArrayList;
import java.util.Collections;

public class Alarmd {

    private static final String SQLITE = "alarms.sqlite3";
    private static final String TABLE = "alarms";
    private static final String ID = "_id";
    private static final String LINE = "line";

    /**
     * Where clause for update and delete, with the alarm id bound as a string.
     */
    private static final String IDD = ID + "=?";

    /**
     * Shared handle that is reopened at the start of each public method and closed at its end.
     */
    private static SQLiteDatabase Database;

    /**
     * Replaces the in-memory list with the rows in the database. If opening or reading fails, the
     * current list stays as it is.
     */
    public static synchronized void Load() {
        if (Open()) {
            ArrayList<Alarm> alarms = new ArrayList<>();
            try {
                Cursor c = Database.query(TABLE, new String[]{ID, LINE}, null, null, null, null, IDD);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    try {
                        // A row whose line fails to parse is skipped on its own, and the remaining
                        // rows still load.
                        Alarm alarm = new Alarm();
                        alarm.load(c.getString(1));
                        // The row id replaces any id in the text, so the row stays the key for
                        // later updates.
                        alarm.id = c.getLong(0);
                        alarms.add(alarm);
                    } catch (Throwable ignore) {
                    }
                    c.moveToNext();
                }
                c.close();
            } catch (Throwable ignore) {
                // A failed read keeps the list as it is, as a failed open does.
                Close();
                return;
            }

            Close();
            // Insert then renumbers the list, so stored numbers 0, 2, 2 become 0, 1, 2 while
            // keeping that order.
            Collections.sort(alarms);
            Alarms.Clear();
            Alarms.Insert(alarms);
        }
    }

    /**
     * Rewrites the row of every alarm in the list in one transaction. Rows are only updated, never
     * inserted, so an alarm whose id has no row is not stored.
     */
    public static synchronized void Save() {
        if (Open()) {
            ContentValues values = new ContentValues();
            try {
                Database.beginTransaction();
                // Iterates a snapshot, so changes other threads make to the list cannot break the
                // loop.
                ArrayList<Alarm> copy = Alarms.Copy();
                for (Alarm alarm : copy) {
                    values.put(LINE, alarm.save());
                    Database.update(TABLE, values, IDD, new String[]{String.valueOf(alarm.id)});
                    values.clear();
                }
                // Reached only if no update threw; otherwise endTransaction rolls back every
                // update.
                Database.setTransactionSuccessful();
            } catch (Throwable ignore) {
            }

            try {
                // Runs even after a failure, so the transaction is always ended, either committed
                // or rolled back, before Close.
                Database.endTransaction();
            } catch (Throwable ignore) {
            }
            Close();
        }
    }

    /**
     * The line is written while id still holds its old value, so the stored text carries that old
     * id, which Load overwrites anyway. SQLiteDatabase.insert returns -1 when it fails, and that
     * value then becomes the id.
     */
    public static synchronized void Insert(Alarm alarm) {
        if (Open()) {
            ContentValues values = new ContentValues();
            try {
                values.put(LINE, alarm.save());
                alarm.id = Database.insert(TABLE, null, values);
            } catch (Throwable ignore) {
            }
            Close();
        }
    }

    public static synchronized void Remove(Alarm alarm) {
        if (Open()) {
            try {
                Database.delete(TABLE, IDD, new String[]{String.valueOf(alarm.id)});
            } catch (Throwable ignore) {
            }
            Close();
        }
    }

    /**
     * One transaction, so either every deletion is kept or, if one throws, none is.
     */
    public static synchronized void Remove(ArrayList<Alarm> alarms) {
        if (Open()) {
            try {
                Database.beginTransaction();
                for (Alarm alarm : alarms) {
                    Database.delete(TABLE, IDD, new String[]{String.valueOf(alarm.id)});
                }
                Database.setTransactionSuccessful();
            } catch (Throwable ignore) {
            }

            try {
                Database.endTransaction();
            } catch (Throwable ignore) {
            }
            Close();
        }
    }

    /**
     * Changes only the stored row and leaves the Alarms list as it is.
     */
    public static synchronized void Update(Alarm alarm) {
        if (Open()) {
            ContentValues values = new ContentValues();
            try {
                values.put(LINE, alarm.save());
                Database.update(TABLE, values, IDD, new String[]{String.valueOf(alarm.id)});
            } catch (Throwable ignore) {
            }
            Close();
        }
    }

    public static synchronized void Update(ArrayList<Alarm> alarms) {
        if (Open()) {
            ContentValues values = new ContentValues();
            try {
                Database.beginTransaction();
                for (Alarm alarm : alarms) {
                    values.put(LINE, alarm.save());
                    Database.update(TABLE, values, IDD, new String[]{String.valueOf(alarm.id)});
                    values.clear();
                }
                Database.setTransactionSuccessful();
            } catch (Throwable ignore) {
            }

            try {
                Database.endTransaction();
            } catch (Throwable ignore) {
            }
            Close();
        }
    }

    /**
     * Created on the first Open and then kept; only the database handle is closed.
     */
    private static SQLiteOpenhelp Helper;

    private static boolean Open() {
        try {
            if (Helper == null) Helper = new SQLiteOpenhelp(App.This);
            Database = Helper.getWritableDatabase();
            return true;
        } catch (Throwable ignore) {
        }
        return false;
    }

    private static void Close() {
        try {
            Database.close();
        } catch (Throwable ignore) {
        }
    }

    private static class SQLiteOpenhelp extends SQLiteOpenHelper {

        public SQLiteOpenhelp(Context context) {
            super(context, SQLITE, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Because _id is AUTOINCREMENT, the ids of deleted rows are not handed out again.
            database.execSQL(
                    "CREATE TABLE " + TABLE +
                            " (" + ID + " INTEGER PRIMARY KEY" +
                            " AUTOINCREMENT, " +
                            LINE + " TEXT NOT NULL" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            onCreate(database);
        }
    }
}
