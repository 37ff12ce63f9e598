/*
 * Process-wide singleton holding screen size, storage directories and MMKV stores. The Holder
 * object builds it on the first obtain() call. init needs CommonApp to be an App already, picks
 * the root and cache directories, and initializes MMKV before opening the named stores.
 */
package com.zenvolix.bestlink.basic

import android.os.Handler
import android.os.Looper

import com.zenvolix.bestlink.App
import com.jstudio.jkit.FileKit
import com.jstudio.jkit.UIKit
import com.tencent.mmkv.MMKV

import java.io.File

class GlobalVar private constructor() {
    /**
     * Read once on first access and cached, so later changes in screen size are not reflected.
     */
    val screenWith: Int by lazy {
        UIKit.getScreenWidth(CommonApp.obtain())
    }
    val screenHeight: Int by lazy {
        UIKit.getScreenHeight(CommonApp.obtain())
    }

    val downloadPath: String by lazy {
        // For example, an appRootPath of "/x/files" gives "/x/files/Download/". The directory is
        // created on first read if it is missing.
        val path = appRootPath + File.separator + "Download" + File.separator
        File(path).run {
            if (!exists()) {
                mkdirs()
            }
        }
        path
    }

    val imagePath: String by lazy {
        val path = appRootPath + File.separator + "Image" + File.separator
        File(path).run {
            if (!exists()) {
                mkdirs()
            }
        }
        path
    }

    val videoPath: String by lazy {
        val path = appRootPath + File.separator + "Video" + File.separator
        File(path).run {
            if (!exists()) {
                mkdirs()
            }
        }
        path
    }

    val audioPath: String by lazy {
        val path = appRootPath + File.separator + "Audio" + File.separator
        File(path).run {
            if (!exists()) {
                mkdirs()
            }
        }
        path
    }

    /**
     * 应用根路径
     */
    val appRootPath: String
    val imgCachePath: String
    val userMMKV: MMKV
    val configMMKV: MMKV
    val deviceMMKV: MMKV
    val aDeviceMMKV: MMKV
    val hWDeviceMMKV: MMKV

    init {
        val app = CommonApp.obtain() as App
        if (FileKit.isExternalStorageAvailable()) {
            // getExternalFilesDir can still return null when storage is available, so the internal
            // files directory is the fallback.
            appRootPath = app.getExternalFilesDir(null)?.absolutePath ?: app.filesDir.absolutePath
            imgCachePath = app.externalCacheDir?.absolutePath ?: app.cacheDir.absolutePath
        } else {
            appRootPath = app.filesDir.absolutePath
            imgCachePath = app.cacheDir.absolutePath
        }
        // MMKV.initialize must run before defaultMMKV or mmkvWithID, otherwise those calls cannot
        // open their stores.
        MMKV.initialize(app)
        userMMKV = MMKV.defaultMMKV()
        configMMKV = MMKV.mmkvWithID("app_config")
        deviceMMKV = MMKV.mmkvWithID("device_setting")
        aDeviceMMKV = MMKV.mmkvWithID("a_device_setting")
        hWDeviceMMKV = MMKV.mmkvWithID("hw_device_setting")
    }

    companion object {
        private object Holder {
            val instance = GlobalVar()
        }

        fun obtain(): GlobalVar = Holder.instance

        /**
         * Bound to the main looper and created with the companion, independent of whether an
         * instance exists.
         */
        val globalMainHandler = Handler(Looper.getMainLooper())
    }
}
