package com.talbeto.sdk;

import android.content.Context;

/**
 * Holds the app's one {@link TGAPI}. The application calls {@link #init(Context)} once; the first
 * {@link #getInstance()} after that builds the API with the default scanner, connection and
 * dispatcher.
 */
public final class TGClient {
    private static Context context;
    private static TGAPI instance;

    public static void init(Context context) {
        TGClient.context = context.getApplicationContext();
    }

    public static synchronized TGAPI getInstance() {
        if (instance == null) {
            instance = new TGAPI.Builder(context).build();
        }
        return instance;
    }
}
