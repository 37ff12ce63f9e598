/*
 * Base application that stores itself in a static field and runs setup hooks. doCommonInit runs in
 * every process. After it, doMainProcessInit runs when the current process name equals the package
 * name, and doSubProcessInit runs otherwise.
 */
package com.zenvolix.bestlink.basic

import android.app.Application
import com.zenvolix.bestlink.entity.User
import com.jstudio.jkit.PackageKit

open class CommonApp : Application() {

    companion object {
        private var instance : CommonApp? = null

        /**
         * The cast is unchecked, so T must match the actual application class. instance is
         * assigned only in onCreate.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T : CommonApp> obtain() : T {
            return instance as T
        }
    }

    open fun doCommonInit() { }

    open fun configHttp() { }

    open fun configFragmentation() { }

    open fun onSignIn(user: User) { }

    open fun onSignOut() { }

    open fun onAuthExpired() { }

    open fun enableLog() { }

    open fun doMainProcessInit() { }

    open fun doSubProcessInit() { }

    final override fun onCreate() {
        super.onCreate()
        // instance is assigned before any hook runs, so the hooks can already call obtain().
        instance = this
        doCommonInit()
        if(PackageKit.getCurrentProcessName(this) == packageName) {
            doMainProcessInit()
        } else {
            doSubProcessInit()
        }
    }

}
