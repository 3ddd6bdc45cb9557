/*
 * Performs one read per forceLoad with no caching. UTILConfig looks up the stored string by class,
 * and Gson turns it into a PKCMD39CB. Any exception during parsing gives null plus a log line, so
 * a corrupt stored value looks the same as no stored value.
 */
package com.teltatra.incheonjavataxi.loader;

import android.content.Context;
import android.log.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.brivaza.packet.PKCMD39CB;
import com.google.gson.Gson;

import util.UTILConfig;

/**
 * Reads the last 0x39 config reply stored in the preferences (key "PKCMD39CB") on a worker thread.
 * The result is null when nothing usable is stored.
 *
 * Callers use the loader without a LoaderManager: new, registerListener, forceLoad. Loader's
 * deliverResult hands the result to the registered listener without checking isStarted(), and
 * AsyncTaskLoader posts it on the main thread, so a listener registered right after forceLoad
 * (on the main thread) still gets it.
 */
public class LoadSqlConfig39 extends AsyncTaskLoader<PKCMD39CB> {

    public LoadSqlConfig39(Context context) {
        super(context);
    }

    @Override
    public PKCMD39CB loadInBackground() {
        // The preference reader returns the default label "자바택시" when the key is absent,
        // which is not JSON and ends in the catch.
        String json = UTILConfig.ONConfGetDataJsonStringByClassName(getContext(), PKCMD39CB.class);
        try {
            // Catching Exception broadly keeps a malformed stored reply from failing on the worker
            // thread.
            return new Gson().fromJson(json, PKCMD39CB.class);
        } catch (Exception e) {
            Log.log(getClass(), "..no stored 0x39 " + e.getMessage());
            return null;
        }
    }
}
