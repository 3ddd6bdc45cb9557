/*
 * Opens the app's ORMLite-backed SQLite file, builds its two tables on first open and hands out
 * typed DAOs for them. Callers reach it through getHelper, which returns the instance
 * OpenHelperManager manages, and then ask it for DAOs.
 */
package com.brivaza.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import util.Logging;

/**
 * The app's SQLite database (tables DAOUser and DAOCalls). One helper per process, the one
 * OpenHelperManager hands out.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "taxi.db";
    /**
     * Raising this runs onUpgrade on existing installs, which drops both tables and so deletes
     * every stored user and call.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DatabaseHelper getHelper(Context context) {
        return OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, DAOUser.class);
            TableUtils.createTableIfNotExists(connectionSource, DAOCalls.class);
        } catch (SQLException e) {
            Logging.TraceLog(getClass(), "onCreate " + e.getMessage());
            // Rethrown so that opening the database fails instead of carrying on without the
            // tables.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, DAOUser.class, true);
            TableUtils.dropTable(connectionSource, DAOCalls.class, true);
        } catch (SQLException e) {
            Logging.TraceLog(getClass(), "onUpgrade " + e.getMessage());
            throw new RuntimeException(e);
        }
        // Recreation reuses onCreate, so both tables come back empty with the current columns.
        onCreate(database, connectionSource);
    }

    public Dao<DAOUser, Integer> getDaoUser() throws SQLException {
        // getDao is inherited from OrmLiteSqliteOpenHelper; it may throw SQLException, which the
        // DAO classes catch.
        return getDao(DAOUser.class);
    }

    public Dao<DAOCalls, Integer> getDaoCall() throws SQLException {
        return getDao(DAOCalls.class);
    }
}
