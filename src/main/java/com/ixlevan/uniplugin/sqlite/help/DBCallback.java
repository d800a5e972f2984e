/*
 * Lets DBHelper's user act on a database as it is created, upgraded or opened; DBHelper makes
 * these calls after its own work.
 */
package com.ixlevan.uniplugin.sqlite.help;

import android.database.sqlite.SQLiteDatabase;

/**
 * The events of {@link DBHelper}'s database, handed on as SQLiteOpenHelper gives them.
 */
public interface DBCallback {

    void onCreate(SQLiteDatabase db);

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    void onOpen(SQLiteDatabase db);
}
