/*
 * Reads all stored orders through DatabaseHelper's call DAO on the loader's worker thread. A
 * listener must tell null, which means the query failed, apart from an empty list, which means no
 * orders are stored.
 */
package com.teltatra.incheonjavataxi.loader;

import android.content.Context;
import android.log.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.brivaza.dao.DAOCalls;
import com.brivaza.dao.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

/**
 * Reads every stored order (DAOCalls) on a worker thread, newest first; null when the query fails.
 *
 * Used without a LoaderManager (new, registerListener, forceLoad); see LoadSqlConfig39 for how the
 * result reaches the listener.
 */
public class LoadSqlCalls extends AsyncTaskLoader<List<DAOCalls>> {

    public LoadSqlCalls(Context context) {
        super(context);
    }

    @Override
    public List<DAOCalls> loadInBackground() {
        try {
            // The sort column is named by a string. A renamed column fails only at run time with
            // SQLException, which ends in the catch and returns null.
            return DatabaseHelper.getHelper(getContext()).getDaoCall().queryBuilder().orderBy("date", false).query();
        } catch (SQLException e) {
            Log.log(getClass(), "..err " + e.getMessage());
            return null;
        }
    }
}
