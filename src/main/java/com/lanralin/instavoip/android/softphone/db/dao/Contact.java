package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Table Contact of the local database; nothing in this app reads or seeds its rows yet. */
@DatabaseTable(tableName = "Contact")
public class Contact {
    @DatabaseField(generatedId = true)
    public int id;
}
