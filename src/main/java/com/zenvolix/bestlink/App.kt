/*
 * Application subclass that sets up process-wide libraries and handles sign-in, sign-out and
 * expired authentication. CommonApp's hooks drive it: doCommonInit runs the setup helpers in
 * sequence, doMainProcessInit turns off WebView debugging, and onSignIn, onSignOut and
 * onAuthExpired react to account changes. Sign-out runs on applicationWorkerScope, guarded by
 * isSigningOut under signOutLock so overlapping requests collapse into one. It disconnects bound
 * devices, logs out on the server, clears local user data and restarts the app.
 * configCrashAndUpgrade sets the Beta upgrade options before calling Bugly.init.
 */
package com.zenvolix.bestlink

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.GlobalVar
import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.loadsir.HealthDataNoContentCallback
import com.zenvolix.bestlink.loadsir.HealthDataNoDeviceCallback
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.loadsir.NoDataAndEvaluationCallback
import com.zenvolix.bestlink.loadsir.SurveyReportNoContentCallback
import com.zenvolix.bestlink.log.LogEventKit
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleService
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesBleService
import com.zenvolix.bestlink.module.home.HomeActivity
import com.zenvolix.bestlink.module.login.LoginActivity
import com.zenvolix.bestlink.network.Api
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.HttpKit
import com.zenvolix.bestlink.push.NotificationHelper
import com.zenvolix.bestlink.push.PushManager
import com.zenvolix.bestlink.tools.LanguageKit
import com.zenvolix.bestlink.wxapi.FaceBookHelper
import com.zenvolix.bestlink.wxapi.GoogleHelper
import com.jstudio.jkit.AppKit
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.loadinglayout.LoadSir
import com.talbeto.sdk.TGClient
import com.tencent.android.tpush.XGPushConfig
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.bugly.beta.UpgradeInfo
import com.tencent.bugly.beta.ui.UILifecycleListener
import com.tencent.bugly.crashreport.CrashReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.yokeyword.fragmentation.Fragmentation
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class App : CommonApp() {

    /**
     * Both scopes use SupervisorJob, so one failed child coroutine does not cancel its siblings,
     * and nothing in this class cancels either scope.
     */
    val applicationMainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val applicationWorkerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Setup runs in a fixed sequence: logging switches first, then the shared kits, HTTP,
     * fragments, page states and the notification channel.
     */
    override fun doCommonInit() {
        enableLog()
        GlobalVar.obtain()
        // The S-series SDK client must exist before SSeriesBleService first reads it.
        TGClient.init(this)
        ToastKit.init(this)
        AppKit.obtain().init(this)
        LogEventKit.obtain().init(this)
        configHttp()
        configFragmentation()
        configLoadSir()
        NotificationHelper.initAppNotificationChannel()
    }

    override fun doMainProcessInit() {
        WebView.setWebContentsDebuggingEnabled(false)
    }

    override fun enableLog() {
        // Turns off coroutine debug mode, library logging and push SDK debug output together.
        System.setProperty("kotlinx.coroutines.debug", "off")
        LogKit.enableLogger(false)
        XGPushConfig.enableDebug(this, false)
    }

    override fun configHttp() {
        // Assigned before HttpKit.initialize, so the base URL is already set when the HTTP layer
        // is prepared.
        Api.Url.BASE_URL = "https://api.healthapp.example/admin"
        HttpKit.initialize(this)
    }

    override fun configFragmentation() {
        // Hides the stack-view overlay and sends fragment-library exceptions to printStackTrace.
        Fragmentation.builder()
            .stackViewMode(Fragmentation.NONE)
            .debug(false)
            .handleException {
                it.printStackTrace()
            }
            .install()
    }

    fun configLoadSir() {
        // buildDefault installs this callback set as the shared default, so screens can switch to
        // any of these page states by callback class.
        LoadSir.create()
            .addCallback(ListLoadingCallback())
            .addCallback(ListEmptyCallback())
            .addCallback(ListErrorCallback())
            .addCallback(HealthDataNoDeviceCallback())
            .addCallback(HealthDataNoContentCallback())
            .addCallback(SurveyReportNoContentCallback())
            .addCallback(NoDataAndEvaluationCallback())
            .buildDefault()
    }

    fun configCrashAndUpgrade() {
        Beta.autoInit = true
        Beta.autoCheckAppUpgrade = true
        Beta.autoInstallApk = true
        Beta.autoCheckUpgrade = true
        Beta.autoDownloadOnWifi = false
        Beta.enableHotfix = false
        // 10 * 1000L gives 10,000 ms between upgrade checks.
        Beta.upgradeCheckPeriod = 10 * 1000L
        Beta.largeIconId = R.mipmap.ic_launcher
        Beta.smallIconId = R.mipmap.ic_launcher
        Beta.defaultBannerId = R.mipmap.img_upgrade
        Beta.enableNotification = true
        Beta.upgradeDialogLayoutId = R.layout.dialog_upgrade_layout
        // The upgrade dialog may appear only over these two activities.
        Beta.canShowUpgradeActs.add(HomeActivity::class.java)
        Beta.canShowUpgradeActs.add(LoginActivity::class.java)
        Beta.upgradeDialogLifecycleListener = object : UILifecycleListener<UpgradeInfo> {
            override fun onCreate(context: Context, view: View, upgradeInfo: UpgradeInfo) {
                val banner = view.findViewById<ImageView>(R.id.upgrade_banner)
                // With no image URL (null or empty) the bundled cover is shown; otherwise Glide
                // loads the remote image using the application context.
                if (TextUtils.isEmpty(upgradeInfo.imageUrl)) banner.setImageResource(R.mipmap.img_cvd_cover) else Glide.with(
                    this@App
                ).load(upgradeInfo.imageUrl).into(banner)
            }

            override fun onStart(context: Context, view: View, upgradeInfo: UpgradeInfo) {}
            override fun onResume(context: Context, view: View, upgradeInfo: UpgradeInfo) {}
            override fun onPause(context: Context, view: View, upgradeInfo: UpgradeInfo) {}
            override fun onStop(context: Context, view: View, upgradeInfo: UpgradeInfo) {}
            override fun onDestroy(context: Context, view: View, upgradeInfo: UpgradeInfo) {}
        }
        // The strategy passes the package name into Bugly.init, and the third argument there turns
        // on Bugly debug output.
        val strategy = CrashReport.UserStrategy(this)
        strategy.setAppPackageName(packageName)
        Bugly.setIsDevelopmentDevice(this, true)
        Bugly.init(this, "YOUR_BUGLY_APP_ID", true, strategy)
    }

    override fun onSignIn(user: User) {
        // Stores the user and makes user.uid the current family id.
        UserConfigMMKV.setUser(user)
        UserConfigMMKV.setCurrentFamilyId(user.uid)
    }

    /**
     * Read and written only inside signOutLock; it stays true while a sign-out is in progress.
     */
    var isSigningOut: Boolean = false

    private val signOutLock = Any()

    /**
     * Returns at once, because all the work runs in a coroutine on the worker scope.
     */
    override fun onSignOut() {
        applicationWorkerScope.launch {
            try {
                synchronized(signOutLock) {
                    // A second call during an active sign-out exits here, and return@launch leaves
                    // the synchronized block, which releases the lock.
                    if (isSigningOut) return@launch
                    isSigningOut = true
                }
                try {
                    // Each bound series is handled on its own; F and K series bindings only clear
                    // the stored device config.
                    if (DeviceConfigMMKV.isGSeriesModelBound) GSeriesBleService.disconnectDeviceService()
                    if (DeviceConfigMMKV.isSSeriesModelBound) SSeriesBleService.disconnectDeviceService()
                    if (DeviceConfigMMKV.isASeriesModelBound) ASeriesBleService.disconnectDeviceService()
                    if (DeviceConfigMMKV.isFSeriesModelBound) DeviceConfigMMKV.clearConfig()
                    if (DeviceConfigMMKV.isKSeriesModelBound) DeviceConfigMMKV.clearConfig()
                    // Posts the status value 201 to observers of the connection state.
                    BaseService.liveConnectingDeviceState.postValue(201)
                    if (GoogleHelper.getAccount() != null) {
                        GoogleHelper.signOut()
                    }
                    if (FaceBookHelper.isLogin()) {
                        FaceBookHelper.signOut()
                    }
                    val map: MutableMap<String, Any> = HashMap()
                    // Sends an empty map as the encrypted JSON body, and await suspends this
                    // coroutine until the body is parsed or an exception is thrown.
                    val param = RxHttp.postEncryptJson("/user/login/logout")
                        .addAll(JsonKit.parseToJson(map))
                        .addHeader("decrypt", "1")
                        .setDecoderEnabled(true)
                        .toParser(object : BodyParser<Any>() {})
                    param.await()
                    // These local clean-up steps run here only after the server call succeeds; the
                    // catch branch repeats them when any earlier step throws.
                    PushManager.unbindTokenOfUser()
                    UserConfigMMKV.clearUserInfo()
                    NotificationHelper.cancelAll()
                    AppKit.obtain().restartApp(this@App)
                } catch (ignored: Exception) {
                    // Local sign-out still happens when the logout request fails
                    PushManager.unbindTokenOfUser()
                    UserConfigMMKV.clearUserInfo()
                    NotificationHelper.cancelAll()
                    AppKit.obtain().restartApp(this@App)
                }
                // The flag stays set for 200 ms after restartApp, so calls that arrive during the
                // restart are still rejected.
                delay(200)
                synchronized(signOutLock) { isSigningOut = false }
            } catch (e: Exception) {
                // Handles failures outside the inner try, such as from delay, by printing them
                // only.
                e.printStackTrace()
            }
        }
    }

    override fun onAuthExpired() {
        // onSignOut only launches its coroutine, so the toast shows at once, and after 1000 ms the
        // handler quits and restarts the app whether or not sign-out has finished.
        onSignOut()
        ToastKit.show(R.string.auth_expired)
        GlobalVar.globalMainHandler.postDelayed({
            AppKit.obtain().quit()
            AppKit.obtain().restartApp(this)
        }, 1000)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Runs after the superclass has handled the change, so the language setting is applied
        // again on each configuration change.
        LanguageKit.updateLanguageSetting(this)
    }

}
