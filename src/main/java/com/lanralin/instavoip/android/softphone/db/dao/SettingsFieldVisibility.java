package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** How a settings field (a view's id name) is shown: 1 disabled, 2 hidden; and its default value. */
@DatabaseTable(tableName = "SettingsFieldVisibility")
public class SettingsFieldVisibility {
    public static final String FIELD_NAME = "fieldName";

    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(columnName = FIELD_NAME)
    public String fieldName;
    @DatabaseField
    public int visibility;
    @DatabaseField
    public String defaultValue;
}
