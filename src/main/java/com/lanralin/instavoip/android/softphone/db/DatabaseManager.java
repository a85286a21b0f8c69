/*
 * Lazily creates one DatabaseManager holding a DatabaseHelper built on the application context,
 * and answers queries on SettingsFieldVisibility rows through a DAO from that helper. Both queries
 * log SQLException and return an empty map or null, so callers see a failed read the same as
 * missing data.
 */
package com.lanralin.instavoip.android.softphone.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.db.dao.SettingsFieldVisibility;
import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/** The app's one DatabaseHelper (on the application context) and the queries the app makes. */
public class DatabaseManager {

    private static final String TAG = "DatabaseManager";
    private static DatabaseManager instance;

    private final DatabaseHelper helper;

    private DatabaseManager() {
        // Requires AndroidSoftphone.onCreate to have set androidSoftphone before the first
        // getInstance, or this dereferences null.
        helper = new DatabaseHelper(AndroidSoftphone.androidSoftphone.getApplicationContext());
    }

    /**
     * synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /** Field name -> visibility flag of every SettingsFieldVisibility row. */
    public Map<String, Integer> getSettingsVisibilityAsMap() {
        Map<String, Integer> map = new HashMap<>();
        try {
            for (SettingsFieldVisibility row : settingsDao().queryForAll()) {
                // If two rows share a field name, the later row read overwrites the earlier.
                map.put(row.fieldName, row.visibility);
            }
        } catch (SQLException e) {
            AppLog.e(TAG, "Could not read the settings visibility", e);
        }
        return map;
    }

    /** The default value of the field's row; null when there is no row or no default. */
    public String getFieldDefaultValue(String fieldName) {
        try {
            SettingsFieldVisibility row = settingsDao().queryBuilder().where()
                    .eq(SettingsFieldVisibility.FIELD_NAME, new SelectArg(fieldName)).queryForFirst();
            return row == null ? null : row.defaultValue;
        } catch (SQLException e) {
            AppLog.e(TAG, "Could not read the default of " + fieldName, e);
            return null;
        }
    }

    private Dao<SettingsFieldVisibility, Integer> settingsDao() {
        // The DAO is fetched from the helper on every call rather than stored.
        return helper.getDaoForClass(SettingsFieldVisibility.class);
    }
}
