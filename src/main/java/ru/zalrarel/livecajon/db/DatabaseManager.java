package ru.zalrarel.livecajon.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Database manager for open helper provide simple way to use database in application
 */

public class DatabaseManager {
    static private DatabaseHelper helper;

    static public DatabaseHelper getHelper() {
        // Null before init and after release.
        return helper;
    }

    static public void init(Context context) {
        // OpenHelperManager counts getHelper calls, so each init should be paired with one
        // release.
        helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    static public void release() {
        OpenHelperManager.releaseHelper();
        helper = null;
    }
}
