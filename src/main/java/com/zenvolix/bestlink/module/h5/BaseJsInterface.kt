package com.zenvolix.bestlink.module.h5

import android.app.Activity
import android.content.Context
import android.webkit.JavascriptInterface

/**
 * The script bridge the H5 pages reach as `basic`. Script calls arrive on the WebView's own
 * thread, so each one is handed to the page's activity on the main thread.
 */
class BaseJsInterface(private val activity: Context, private val reload: () -> Unit) {

    /** Loads the page's starting content again, e.g. after a payment finished in the page. */
    @JavascriptInterface
    fun reload() {
        (activity as? Activity)?.runOnUiThread(reload)
    }

    /** Closes the screen that shows the page. */
    @JavascriptInterface
    fun close() {
        (activity as? Activity)?.run { runOnUiThread { finish() } }
    }
}
