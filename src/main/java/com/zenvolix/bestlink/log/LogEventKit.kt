/*
 * Records usage events into a local database and later uploads them in one batch. The singleton,
 * once registered by init, notes each activity's resume time and on pause stores a screen_view
 * event with start, end and duration; cold-boot events are stored on request. Inserts run on a
 * background scope, while uploadLogEvent reads all stored events, posts them and clears the table.
 * Every entry point returns early unless AppConfigMMKV.hasAgreedProtocol is true.
 */
package com.zenvolix.bestlink.log

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.zenvolix.bestlink.database.AppDatabase
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.HttpKit
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.postRequest
import com.jstudio.jkit.LogKit
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import rxhttp.toParser

class LogEventKit private constructor() : Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * Holder's instance is created on first access to Holder, so every caller gets the same
         * object.
         */
        fun obtain(): LogEventKit {
            return Holder.instance
        }
    }

    private object Holder {
        var instance = LogEventKit()
    }

    /**
     * The SupervisorJob keeps one failed insert from cancelling the scope or the other queued
     * inserts.
     */
    private val logEventWorkerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Weak keys let an activity that is never paused still be collected instead of being held by
     * this map.
     */
    private val resumeTimeMap = WeakHashMap<Context, Long>()

    fun init(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        if (!AppConfigMMKV.hasAgreedProtocol) return
        // Overwrites any earlier entry, so only the latest resume counts toward the next pause.
        resumeTimeMap[activity] = System.currentTimeMillis()
    }

    override fun onActivityPaused(activity: Activity) {
        if (!AppConfigMMKV.hasAgreedProtocol) return
        val pageName = activity.javaClass.simpleName
        // An activity resumed before consent has no entry and so produces no event.
        val resumeTime = resumeTimeMap[activity] ?: return
        val pauseTime = System.currentTimeMillis()
        resumeTimeMap.remove(activity)
        val stayTime = pauseTime - resumeTime
        // Stays of 10 ms or less are dropped, e.g. resume at 1000 and pause at 1008 gives 8, which
        // is skipped.
        if (stayTime > 10) {
            logEventWorkerScope.execute({
                val e = LogEvent.newEvent()
                e.op_type = "screen_view"
                e.opvs1 = pageName
                e.opvl1 = resumeTime
                e.opvl2 = pauseTime
                e.opvl3 = pauseTime - resumeTime
                AppDatabase.obtain().logEventDao().insert(e)
            })
            LogKit.d("停留时间", "page name: $pageName, stay for: $stayTime milliseconds")
        }
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    fun logColdBootEvent() {
        if (!AppConfigMMKV.hasAgreedProtocol) return
        logEventWorkerScope.execute({
            val e = LogEvent.newEvent()
            e.op_type = "app_cold_boot"
            AppDatabase.obtain().logEventDao().insert(e)
            LogKit.d("冷启动", "记录冷启动事件")
        })
    }

    suspend fun uploadLogEvent() {
        if (!AppConfigMMKV.hasAgreedProtocol) return
        val events = AppDatabase.obtain().logEventDao().getAllEvents()
        // With nothing stored, no request is made.
        if (events.isNullOrEmpty()) return
        val failedCount = postRequest(
            "/event/log/v1", hashMapOf(
                Pair(
                    "eventParamList",
                    events
                )
            )
        )
            .setAssemblyEnabled(false)
            .addHeader(
                "appId", "YOUR_APP_ID"
            )
            .addHeader(
                "appSecret", "YOUR_APP_SECRET"
            )
            .addHeader(
                "country", HttpKit.currentCountry
            )
            .addHeader(
                "deviceFlag", "e"
            )
            .addHeader(
                "lang", HttpKit.currentLanguage
            )
            .addHeader(
                "version", HttpKit.appVersionName
            )
            .toParser(object : BodyDataParser<Int>() {})
            .await()
        LogKit.d("提交事件", "failed count: $failedCount")
        // Reached only after await returns; if the request throws, the function exits here and the
        // stored events stay for a later call.
        AppDatabase.obtain().logEventDao().deleteAll()
    }
}
