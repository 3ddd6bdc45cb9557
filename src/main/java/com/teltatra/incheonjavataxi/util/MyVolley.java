/*
 * Holds one lazily built Volley RequestQueue whose HTTP stack passes every URL through rewrite.
 * MultipartUtility calls the same rewrite, so both request paths reach the same host.
 */
package com.teltatra.incheonjavataxi.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue. When the system property "api.base" is set (for example
 * http://127.0.0.1:18080), it replaces the scheme and host of every URL, keeping the path.
 */
public class MyVolley {

    private static RequestQueue mRequestQueue;

    public static synchronized void init(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return rewrite(originalUrl);
                }
            }));
        }
    }

    /**
     * Returns null until init has run.
     */
    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    static String rewrite(String url) {
        String base = System.getProperty("api.base");
        // With no api.base, an empty one or a null URL, the input comes back unchanged.
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        return url.replaceFirst("^https?://[^/]+", base);
    }
}
