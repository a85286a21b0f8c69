package com.lanralin.instavoip.android.softphone.db;

import android.content.res.Resources;

import com.xobee.voice.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads the SQL that fills a new database (res/raw/init.sql). */
public class InitializeUtils {

    public static List<String> getInitSQL(Resources resources) throws IOException {
        return readStatements(resources, R.raw.init);
    }

    /** The statements of a raw SQL resource: its text split at ';', trimmed, blanks left out. */
    static List<String> readStatements(Resources resources, int id) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = resources.openRawResource(id)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        List<String> statements = new ArrayList<>();
        for (String statement : text.toString("UTF-8").split(";")) {
            if (statement.trim().length() > 0) {
                statements.add(statement.trim());
            }
        }
        return statements;
    }
}
