/*
 * The constructor keeps both raw JSON strings, and parsing happens only in loadInBackground. The
 * method always returns a list, never null. Rows added before an exception are kept, and the
 * failure is logged. For example, "A,3;B,x;C" gives A with 3, B with 0 (logged as a bad count) and
 * C with 0.
 */
package com.teltatra.incheonjavataxi.loader;

import android.content.Context;
import android.log.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.brivaza.packet.PKCMD42CB;
import com.google.gson.Gson;
import com.teltatra.incheonjavataxi.item.ItemWaitZone;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the wait-zone list from the 0x42 reply. Its allocNumber bytes are EUC-KR text
 * "name,count;name,count;..."; the rows keep the server's order, because the row index is sent
 * back as the wait code. The stored 0x39 reply carries no zone data and is only logged.
 *
 * Used without a LoaderManager (new, registerListener, forceLoad); see LoadSqlConfig39 for how the
 * result reaches the listener.
 */
public class LoadSqlWaitZone extends AsyncTaskLoader<List<ItemWaitZone>> {

    private final String json42;
    /**
     * This string is only written to the log.
     */
    private final String json39;

    public LoadSqlWaitZone(Context context, String json42, String json39) {
        super(context);
        this.json42 = json42;
        this.json39 = json39;
    }

    @Override
    public List<ItemWaitZone> loadInBackground() {
        Log.log(getClass(), "..0x39 " + json39);
        List<ItemWaitZone> list = new ArrayList<>();
        try {
            PKCMD42CB cmd42CB = new Gson().fromJson(json42, PKCMD42CB.class);
            // A missing reply or missing allocNumber gives an empty list rather than an error.
            if (cmd42CB == null || cmd42CB.getAllocNumber() == null) {
                return list;
            }
            // trim removes all leading and trailing characters up to U+0020, which includes NUL.
            // Zero-byte padding at the end of the field therefore disappears.
            String text = new String(cmd42CB.getAllocNumber(), Charset.forName("EUC-KR")).trim();
            Log.log(getClass(), "..0x42 zones [" + text + "]");
            // A doubled ";;" produces an empty entry, which the check below skips. Trailing empty
            // entries are already dropped by split.
            for (String entry : text.split(";")) {
                if (entry.trim().isEmpty()) {
                    continue;
                }
                // 이름,대기대수 ; a count that is missing or not a number shows as 0
                String[] parts = entry.split(",", 2);
                int count = 0;
                if (parts.length > 1) {
                    try {
                        count = Integer.parseInt(parts[1].trim());
                    } catch (NumberFormatException e) {
                        Log.log(getClass(), "..bad count " + entry);
                    }
                }
                // An entry without a comma still becomes a row with count 0, and the row keeps its
                // position in the server's order.
                list.add(new ItemWaitZone(parts[0].trim(), count));
            }
        } catch (Exception e) {
            Log.log(getClass(), "..err " + e.getMessage());
        }
        return list;
    }
}
