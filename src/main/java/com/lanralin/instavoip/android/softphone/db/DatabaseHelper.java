/*
 * Opens the app's SQLite database through OrmLite, builds its schema on first creation and hands
 * out cached DAOs. On creation, onCreate makes one table per entity class, then the extension
 * tables, then runs the resource SQL through initNewDB and the extension's init step, in that
 * order. On a version bump, onUpgrade registers upgrade steps for each version crossed and then
 * runs the SQL that UpgradeUtils returns. The static context set by the constructor is what
 * initNewDB and onUpgrade use to read resources.
 */
package com.lanralin.instavoip.android.softphone.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsData;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsWiFi;
import com.lanralin.instavoip.android.softphone.db.dao.Contact;
import com.lanralin.instavoip.android.softphone.db.dao.ContactStats;
import com.lanralin.instavoip.android.softphone.db.dao.DefaultAccount;
import com.lanralin.instavoip.android.softphone.db.dao.Favorite;
import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.db.dao.Preferences;
import com.lanralin.instavoip.android.softphone.db.dao.SettingsFieldVisibility;
import com.lanralin.instavoip.android.softphone.db.dao.SipAccountMapping;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.softphone.db.DatabaseHelperExt;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final static String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "SemoSoftphone.sqlite";

    private static final int DATABASE_VERSION = 1;
    /**
     * Static and overwritten by every constructor call, so initNewDB and onUpgrade read resources
     * through whichever context was passed last.
     */
    private static Context context;
    /**
     * Keyed by fully qualified class name; a plain HashMap with no synchronization.
     */
    private HashMap<String, Dao<Class<?>, Integer>> daoCache = new HashMap<String, Dao<Class<?>, Integer>>();


    public DatabaseHelper(Context context) {
        // With version 1, onUpgrade runs only once a higher version is passed here and an older
        // database exists.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        DatabaseHelper.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource source) {
        AppLog.d(TAG, "DatabaseHelper.onCreate()");

        try {
            // Tables are all created before the resource SQL runs, so those statements see the
            // full schema.
            TableUtils.createTable(connectionSource, History.class);
            TableUtils.createTable(connectionSource, Account.class);
            TableUtils.createTable(connectionSource, Favorite.class);
            TableUtils.createTable(connectionSource, Contact.class);
            TableUtils.createTable(connectionSource, ContactStats.class);
            TableUtils.createTable(connectionSource, Preferences.class);
            TableUtils.createTable(connectionSource, CodecsData.class);
            TableUtils.createTable(connectionSource, CodecsWiFi.class);
            TableUtils.createTable(connectionSource, DefaultAccount.class);
            TableUtils.createTable(connectionSource, SipAccountMapping.class);
            TableUtils.createTable(connectionSource, SettingsFieldVisibility.class);

            DatabaseHelperExt.createDBExt(source);

            initNewDB(db);

            DatabaseHelperExt.initNewDBExt(db);

        } catch (IOException e) {
            e.printStackTrace();
            AppLog.e(TAG, "Exception initializing database", e);
        } catch (SQLException e) {
            e.printStackTrace();
            AppLog.e(TAG, "Exception initializing database", e);
        }
    }

    // Runs the initial SQL statements, each in its own transaction.
    public void initNewDB(SQLiteDatabase db) throws IOException {
        AppLog.d(TAG, "DatabaseManager.initNewDB()");
        List<String> statements = InitializeUtils.getInitSQL(context.getResources());
        for (String statement : statements) {
            // Only zero-length strings are skipped; a whitespace-only statement still reaches
            // execSQL.
            if (statement.length() == 0) {
                // Do not try to execute blank statements.
                continue;
            }

            // Each statement gets its own transaction, so a failing one is rolled back alone,
            // logged, and the loop moves on to the next.
            db.beginTransaction();
            try {
                AppLog.d(TAG, "Executing statement: " + statement);
                db.execSQL(statement);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.e(TAG, "Exception during SQL init", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion,
                          int newVersion) {
        AppLog.i(TAG, "onUpgrade, oldVersion=[" + oldVersion + "], newVersion=[" + newVersion + "]");

        try {
            // The pre-increment skips the current version, e.g. old=1, new=3 visits 2 then 3. Only
            // 2, 3, 7 and 8 register an upgrade; other versions add nothing.
            while (++oldVersion <= newVersion) {
                switch (oldVersion) {
                    case 2:
                        UpgradeUtils.addUpgrade(oldVersion);
                        break;
                    case 3:
                        UpgradeUtils.addUpgrade(oldVersion);
                        break;
                    case 7:
                        UpgradeUtils.addUpgrade(oldVersion);
                        break;
                    case 8:
                        UpgradeUtils.addUpgrade(oldVersion);
                        break;
                }
            }

            // Find what SQL is needed.
            List<String> upgrades = UpgradeUtils.availableUpdates(context.getResources());
            AppLog.d(TAG, "Found a total of " + upgrades.size() + " update statements");

            // Unlike initNewDB there is no inner catch, so the first failing statement stops the
            // loop, while the statements already run stay committed.
            for (String statement : upgrades) {
                db.beginTransaction();
                try {
                    AppLog.d(TAG, "Executing statement: " + statement);
                    db.execSQL(statement);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

        } catch (Exception e) {
            // Logged and swallowed, so the upgrade still returns normally even if SQL failed.
            Log.e(TAG, "Error executing sql while upgrading database", e);
        }
    }

    /**
     * The first request per class builds the DAO via getDao and caches it; later calls return the
     * cached one.
     */
    public <T> Dao<T, Integer> getDaoForClass(Class<T> clazz) {
        Dao<Class<?>, Integer> d = daoCache.get(clazz.getName());
        if (d == null) {
            try {
                d = (Dao<Class<?>, Integer>) getDao(clazz);
                daoCache.put(clazz.getName(), d);
            } catch (SQLException e) {
                // On failure nothing is cached and null is returned, so the next call tries getDao
                // again.
                e.printStackTrace();
            }
        }
        // Unchecked cast back to the caller's type; it holds because the cache key is the same
        // class's name.
        return (Dao<T, Integer>) d;
    }
}
