/*
 * Shows the watch-face settings screen, whose back button returns through the hosting activity. On
 * doExtra it builds a watchface folder path under the app's downloads files directory and logs
 * whether both folders are directories. It then passes face number 17 and that path to
 * SSeriesBleService.getWatchFace before calling setWatchFace with the same number.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.os.Environment
import android.view.View
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.jstudio.jkit.LogKit
import java.io.File

class SSeriesWatchFaceSettingFragment : CommonFragment() {
    override fun setViewLayout(): Int = R.layout.fragment_s_series_watch_face

    override fun initialize() {
        setAppBarTitle(R.string.set_watch_face)
    }

    override fun bindEvent() {
        val backButton = requireView().findViewById<View>(R.id.collapseAppBarLeftButton)
        backButton.setOnClickListener {
            this.supportActivity.onBackPressed()
        }
    }

    override fun doExtra() {
        val internalExternalStorageDirectory = this.supportActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // The path is only built here; no folder is created on disk.
        val watchFaceDirectory = File("${internalExternalStorageDirectory}${File.separator}watchface")

        LogKit.d(this.javaClass.simpleName, " = ${internalExternalStorageDirectory?.isDirectory}")
        LogKit.d(this.javaClass.simpleName, " = ${watchFaceDirectory.isDirectory}")

        SSeriesBleService.getWatchFace(17, watchFaceDirectory.absolutePath)

        SSeriesBleService.setWatchFace(17)
    }


}
