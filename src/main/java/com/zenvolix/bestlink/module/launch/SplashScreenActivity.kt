/*
 * Runs the app's launch screen. A lifecycle-bound coroutine started in initialize first wipes
 * stored settings and web and HTTP caches after a version change. It then optionally fetches and
 * shows a launch advert with a countdown, and checks a server-side expiry timestamp before leaving
 * through next. Taps on the advert image or the countdown call next early, and next cancels
 * launchTask so the timed path cannot navigate a second time. launchScreenInfo is shared between
 * the fetch and the image click handler.
 */
package com.zenvolix.bestlink.module.launch

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.animation.DecelerateInterpolator
import android.webkit.WebStorage
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.BuildConfig
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.LaunchScreenInfo
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.log.LogEventKit
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.HttpKit
import com.zenvolix.bestlink.network.ResultBodyData
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.safeCancel
import com.zenvolix.bestlink.view.CircleProgressBar
import com.zenvolix.bestlink.worker.WorkerController
import com.jstudio.jkit.PackageKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.isNullOrZero
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import rxhttp.RxHttpPlugins
import rxhttp.timeout
import rxhttp.toClass
import rxhttp.toParser
import rxhttp.tryAwait

class SplashScreenActivity : CommonActivity() {


    companion object {
        var isPreviewingVersion = false
    }

    /**
     * Kept so that next() can cancel the launch coroutine when the user skips ahead.
     */
    private var launchTask: Job? = null
    /**
     * Stays null until the advert request succeeds, and while it is null taps on the image do
     * nothing.
     */
    private var launchScreenInfo: LaunchScreenInfo? = null

    override fun setViewLayout(): Int = R.layout.activity_splash_screen

    override fun initialize() {
        findViewById<TextView>(R.id.buildInfo).text = "Copyright © 2021 ${forString(R.string.app_name_label)}. All Rights Reserved"
        // The image stays unclickable until an advert with a non-empty link is known (see
        // showLaunchScreen).
        findViewById<ImageView>(R.id.splashScreenImage).isEnabled = false
        launchTask = rxLifeScope.launch {
            // A stored adapted version below 31 wipes device, app and user config before the rest
            // of the launch reads them.
            if (AppConfigMMKV.adaptAppVersion < 31) {
                DeviceConfigMMKV.clearConfig()
                AppConfigMMKV.clearConfig()
                UserConfigMMKV.clearUserInfo()
            }
            // Any version mismatch clears WebView storage and the HTTP cache off the main thread.
            // Storing the current code afterwards makes this run once per installed version.
            if (AppConfigMMKV.adaptAppVersion != PackageKit.versionCode(this@SplashScreenActivity)) {
                withContext(Dispatchers.IO) {
                    WebStorage.getInstance().deleteAllData()
                    RxHttpPlugins.getCache().removeAll()
                }
            }
            AppConfigMMKV.adaptAppVersion = PackageKit.versionCode(this@SplashScreenActivity)
            showLaunchScreen()
            // When access is denied, next() is skipped and the expiry dialog's confirm button
            // finishes the activity instead.
            if (canAccess()) {
                next()
            }
        }
    }

    /**
     * Back presses are swallowed, so the splash cannot be dismissed that way.
     */
    override fun onBackPressedSupport() {}

    override fun bindEvent() {
        findViewById<ImageView>(R.id.splashScreenImage).setOnClickListener {
            // next() runs before loadUrl, so the launch coroutine is already cancelled and the
            // welcome screen started when the link page opens.
            launchScreenInfo?.link?.let { link ->
                next()
                WebActivity.loadUrl(this, link)
            }
        }
        findViewById<CircleProgressBar>(R.id.countDownProgressBar).setOnClickListener {
            next()
        }
    }

    private suspend fun showLaunchScreen() {
        // Only a logged-in uid triggers the advert request. A failure or the 4-second timeout
        // makes tryAwait yield null, which leaves launchScreenInfo null.
        val uid = UserConfigMMKV.user?.uid
        if (!uid.isNullOrEmpty()) {
            launchScreenInfo = getRequest("/advert/start/getStartPage", hashMapOf("uid" to uid))
                .toParser(object : BodyParser<LaunchScreenInfo>() {})
                .timeout(4000L)
                .tryAwait()?.data
        }
        // Without an advert, the splash simply waits 2 seconds.
        if (launchScreenInfo == null) {
            delay(2000)
            return
        }
        findViewById<ImageView>(R.id.splashScreenImage).isEnabled = launchScreenInfo?.link.isNullOrEmpty().not()
        with(ImageKit) {
            with(this@SplashScreenActivity).loadOssUrl(launchScreenInfo?.pictureUrl).into(findViewById(R.id.splashScreenImage))
        }
        // Waits one second after the image load starts, then hides the build text and fades the
        // advert container in over 500 ms.
        delay(1000)
        UIKit.invisible(findViewById<TextView>(R.id.buildInfo))
        findViewById<ConstraintLayout>(R.id.launchScreenContainer).animate()
            .setDuration(500)
            .alpha(1F)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

            })
        // Show duration is given in seconds; fall back to 3 when missing or zero
        val totalTime = (if (launchScreenInfo?.showDuration.isNullOrZero()) 3 else launchScreenInfo?.showDuration ?: 3) * 1000L

        // The countdown bar runs from 100 to 0 over totalTime and starts 500 ms late to match the
        // fade. For showDuration 5 that is 5000 ms, and for null or 0 it is 3000 ms.
        ValueAnimator.ofFloat(100F, 0F).apply {
            startDelay = 500
            duration = totalTime
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Float
                findViewById<CircleProgressBar>(R.id.countDownProgressBar).progress = value.toInt()
            }
        }.start()
        // The coroutine resumes after totalTime, which is about 500 ms before the delayed
        // countdown bar reaches zero.
        delay(totalTime)
    }

    /**
     * Returns false only when the server's msg parses as a millisecond timestamp earlier than now.
     * A failed request, a 2-second timeout or a non-numeric msg all allow access.
     */
    private suspend fun canAccess(): Boolean {
        val expiredKey = "admin_sys.bestlink_expired_timestamp"
        // The config message carries the expiry time in milliseconds
        getRequest("/system/config/configKey/$expiredKey", hashMapOf())
            .setAssemblyEnabled(false)
            .addHeader("appId", BuildConfig.APP_ID)
            .addHeader("appSecret", BuildConfig.APP_SECRET)
            .addHeader("country", HttpKit.currentCountry)
            .addHeader("deviceFlag", "e")
            .addHeader("lang", HttpKit.currentLanguage)
            .addHeader("version", HttpKit.appVersionName)
            .toClass<ResultBodyData<Any>>()
            .timeout(2000L)
            .tryAwait()?.msg?.toLongOrNull()?.let {
                if (it < System.currentTimeMillis()) {
                    // The dialog cannot be cancelled, so its confirm button, which finishes the
                    // activity, is the way out.
                    newAlertDialog(R.string.app_is_expired, confirm = { finish() }, yesRes = R.string.i_know, noRes = 0).setCancelable(false)
                    return false
                }
            }
        return true
    }

    /**
     * Logs the cold boot, schedules the periodic event upload, opens the welcome screen and closes
     * the splash. It then cancels launchTask so a pending timed call cannot repeat this.
     */
    private fun next() {
        LogEventKit.obtain().logColdBootEvent()
        WorkerController.startUploadEventPeriodicWorker()
        WelcomeActivity.startUsing(this)
        finish()
        launchTask.safeCancel()
    }
}
