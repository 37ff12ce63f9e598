package com.talbeto.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * One handler on the main looper, shared by every command that reports a result.
 */
public final class MainHandler {
    private static Handler handler;

    public static synchronized Handler get() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
