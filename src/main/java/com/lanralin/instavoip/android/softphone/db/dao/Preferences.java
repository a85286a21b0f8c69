package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Table Preferences of the local database; nothing in this app reads or seeds its rows yet. */
@DatabaseTable(tableName = "Preferences")
public class Preferences {
    @DatabaseField(generatedId = true)
    public int id;
}
