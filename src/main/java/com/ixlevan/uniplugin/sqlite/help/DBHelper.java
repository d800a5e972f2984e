/*
 * Opens a database through SQLiteOpenHelper. onCreate runs a fixed list of statements and then
 * forwards the event to an optional DBCallback. onUpgrade does nothing of its own, so a version
 * bump changes the schema only through the callback. execSQL uses the same statement runner on the
 * writable database, with or without one transaction around it.
 */
package com.ixlevan.uniplugin.sqlite.help;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;

/**
 * Opens the database: a new one gets the tables of the given sqls, and the
 * onCreate / onUpgrade / onOpen events go to the callback.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    /**
     * Read only by onCreate; null means a new database starts with no tables.
     */
    private final JSONArray sqls;
    private final DBCallback callback;

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                    JSONArray sqls, DBCallback callback) {
        super(context, name, factory, version);
        this.sqls = sqls;
        this.callback = callback;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        run(db, sqls);
        // Called after the statements, so the callback already sees the tables they created.
        if (callback != null) callback.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (callback != null) callback.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (callback != null) callback.onOpen(db);
    }

    /**
     * Runs the statements in order. In a transaction a failing statement leaves none of them stored;
     * without one the others still run.
     */
    public void execSQL(JSONArray sqls, boolean transaction) {
        if (sqls == null) return;
        // The first call may itself run onCreate or onUpgrade before any of these statements.
        SQLiteDatabase db = getWritableDatabase();
        if (transaction) db.beginTransaction();
        boolean ok = run(db, sqls);
        if (transaction) {
            // Marked successful only when every statement worked; endTransaction without the mark
            // rolls all of them back, so if the second of three fails none is stored.
            if (ok) db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Keeps going after a failed statement and logs it; returns false if any SQLException
     * occurred, and true for null or empty input.
     */
    private static boolean run(SQLiteDatabase db, JSONArray sqls) {
        boolean ok = true;
        if (sqls == null) return ok;
        for (int i = 0; i < sqls.size(); i++) {
            try {
                db.execSQL(sqls.getString(i));
            } catch (SQLException e) {
                ok = false;
                Log.e(TAG, "execSQL failed: " + e.getMessage());
            }
        }
        return ok;
    }
}
