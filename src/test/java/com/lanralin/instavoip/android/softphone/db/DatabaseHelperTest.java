/*
 * Exercises DatabaseHelper on a real SQLite database: first creation with the shipped resources,
 * init SQL where one failing statement is undone on its own, and upgrades that step through each
 * version's SQL in order. helperReading swaps in a Resources object so each test feeds its own SQL
 * text, keyed by resource id, in place of the raw files. column flattens a one-column query into a
 * comma-joined string, so a whole table is compared in one assertEquals.
 */
package com.lanralin.instavoip.android.softphone.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.db.dao.SettingsFieldVisibility;
import com.xobee.voice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void firstOpenCreatesTablesAndRunsShippedInitSql() throws Exception {
        // Built on the real application, so the shipped R.raw.init script is the one read when the
        // database is created.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertTrue(helper.getDaoForClass(History.class).isTableExists());
        // 4 is the row count the shipped init script is expected to leave in
        // SettingsFieldVisibility; changing that script's inserts changes this number.
        assertEquals(4, helper.getDaoForClass(SettingsFieldVisibility.class).countOf());
    }

    @Test
    public void failingInitStatementIsRolledBackAloneAndTheRestRun() throws Exception {
        // The map is read at each openRawResource call, so entries put after the helper is built
        // still take effect.
        Map<Integer, String> raw = new HashMap<>();
        // An empty init script lets creation build the schema without adding rows, so the later
        // query sees only the rows inserted below.
        raw.put(R.raw.init, "");
        DatabaseHelper helper = helperReading(raw);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Run on the open database: inside onCreate, SQLiteOpenHelper's own transaction would
        // take the failed statement's rollback over the whole creation.
        raw.put(R.raw.init, "INSERT INTO SettingsFieldVisibility (fieldName, visibility) VALUES ('a', 1);\n"
                + "INSERT INTO NoSuchTable VALUES (1);\n"
                + "INSERT INTO SettingsFieldVisibility (fieldName, visibility) VALUES ('b', 2);\n");
        // Expected trace: 'a' is inserted, the NoSuchTable insert fails and is undone alone, and
        // 'b' is still inserted, giving "a,b" in id order.
        helper.initNewDB(db);
        assertEquals("a,b", column(db, "SELECT fieldName x FROM SettingsFieldVisibility ORDER BY id"));
    }

    @Test
    public void upgradeRunsEachRegisteredVersionOnceInOrder() {
        Map<Integer, String> raw = new HashMap<>();
        // Empty init, so the steps table exists only if version 2's SQL runs.
        raw.put(R.raw.init, "");
        // Two statements in one text: the expected row 2 needs both to run. Version 3's text has
        // no trailing semicolon, so the last statement must not need one.
        raw.put(2, "CREATE TABLE steps (v INTEGER); INSERT INTO steps VALUES (2);");
        raw.put(3, "INSERT INTO steps VALUES (3)");
        // Keys 2, 3, 7 and 8 are the ids that getIdentifier below returns for upgrade_2,
        // upgrade_3, upgrade_7 and upgrade_8.
        raw.put(7, "INSERT INTO steps VALUES (7)");
        raw.put(8, "INSERT INTO steps VALUES (8)");
        DatabaseHelper helper = helperReading(raw);
        SQLiteDatabase db = helper.getWritableDatabase();
        // 1 -> 8 passes the cases 2, 3, 7 and 8; 4 to 6 have no SQL.
        helper.onUpgrade(db, helper.getConnectionSource(), 1, 8);
        // Ordering by rowid gives the order the inserts ran in, so a repeated or reordered step
        // changes the string.
        assertEquals("2,3,7,8", column(db, "SELECT v x FROM steps ORDER BY rowid"));
    }

    /** A helper whose raw resources are the given texts: R.raw.init, and upgrade_N as id N. */
    private static DatabaseHelper helperReading(final Map<Integer, String> raw) {
        final Application app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // Built from the app's own assets, metrics and configuration; only the identifier lookup
        // and the raw-stream reading are overridden.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(),
                base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // Strips the "upgrade_" prefix and parses the rest, so upgrade_7 gives id 7; type
                // and package are ignored, and a name with no number after the prefix throws
                // NumberFormatException.
                return Integer.parseInt(name.substring("upgrade_".length()));
            }

            @Override
            public InputStream openRawResource(int id) {
                // An id missing from the map gives null and so a NullPointerException here;
                // getBytes uses the platform default charset.
                return new ByteArrayInputStream(raw.get(id).getBytes());
            }
        };
        // The ContextWrapper hands the helper these resources, while every other call reaches the
        // application.
        return new DatabaseHelper(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
    }

    private static String column(SQLiteDatabase db, String sql) {
        // The outer query reads a column named x, so every caller must alias its one column as x.
        return DatabaseUtils.stringForQuery(db, "SELECT group_concat(x) FROM (" + sql + ")", null);
    }
}
