package com.lanralin.instavoip.android.softphone.db;

import android.content.res.Resources;

import com.lanralin.snapmobileandroid.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Collects the database versions an upgrade passes through; the SQL of version N is the raw
 * resource upgrade_N.
 */
public class UpgradeUtils {

    private static final TreeSet<Integer> versions = new TreeSet<>();

    public static synchronized void addUpgrade(int version) {
        versions.add(version);
    }

    /** The statements of every registered version, lowest version first; clears the register. */
    public static synchronized List<String> availableUpdates(Resources resources) throws IOException {
        List<String> statements = new ArrayList<>();
        String resourcePackage = R.class.getPackage().getName();
        for (int version : versions) {
            int id = resources.getIdentifier("upgrade_" + version, "raw", resourcePackage);
            statements.addAll(InitializeUtils.readStatements(resources, id));
        }
        versions.clear();
        return statements;
    }
}
