package com.softphone.db;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;

/** The flavor's additions to DatabaseHelper's new database. */
public class DatabaseHelperExt {

    public static void createDBExt(ConnectionSource source) {
        // This flavor has no tables of its own to create.
    }

    public static void initNewDBExt(SQLiteDatabase db) {
        // This flavor has no rows of its own to add.
    }
}
