/*
 * Creates and upgrades the SQLite file that stores tracks through ORMLite and hands out one shared
 * TrackDao for it. Android calls onCreate on first open and onUpgrade when the stored version
 * differs from SQLITE_DB_VERSION. getTrackDao builds the DAO once and caches it, and close clears
 * that cache so a later call builds a new DAO.
 */
package ru.zalrarel.livecajon.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.zalrarel.livecajon.model.Track;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String SQLITE_FILE_NAME = "livecajon.db";
    /**
     * Raising this number makes Android run onUpgrade on existing installs, and onUpgrade throws
     * away every stored track.
     */
    private static final int SQLITE_DB_VERSION = 1;
    /**
     * Cached by getTrackDao so every caller shares one DAO bound to this helper's connection
     * source.
     */
    private TrackDao trackDao = null;

    public DatabaseHelper(Context context) {
        super(context, SQLITE_FILE_NAME, null, SQLITE_DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Track.class);
        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + SQLITE_FILE_NAME);
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        try {
            // The true flag ignores errors such as a missing table, so the table is recreated by
            // onCreate even when it was never there.
            TableUtils.dropTable(connectionSource, Track.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, "error upgrading db " + SQLITE_FILE_NAME + "from ver " + oldVer);
            throw new RuntimeException(e);
        }

    }

    public TrackDao getTrackDao() throws SQLException {
        if (trackDao == null) {
            trackDao = new TrackDao(getConnectionSource(), Track.class);
        }
        return trackDao;
    }

    @Override
    public void close() {
        super.close();

        // Cleared so a DAO tied to the closed connection source is not handed out after the helper
        // is reopened.
        trackDao = null;
    }
}
