// Stand-in for com.jstudio.jkit (the author's private kit, served by no registry): AppKit, IntentKit, PackageKit, FileKit, ResKit, PhoneKit.
package com.jstudio.jkit

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Process
import android.provider.Settings
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import java.io.File

/** Keeps the started activities, newest last. */
object AppKit : Application.ActivityLifecycleCallbacks {
    private val activities = mutableListOf<Activity>()

    fun obtain() = this

    fun init(app: Application) = app.registerActivityLifecycleCallbacks(this)

    fun topActivity(): Activity? = activities.lastOrNull()

    /** Finishes every open activity. */
    fun quit() = activities.toList().forEach { it.finish() }

    /** Opens the launcher activity in a new task, closing the old one. */
    fun restartApp(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { activities += activity }
    override fun onActivityDestroyed(activity: Activity) { activities -= activity }
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

object IntentKit {
    fun start(context: Context, cls: Class<out Activity>) = context.startActivity(Intent(context, cls))

    /** This app's page in the system settings. */
    fun toAppSettingPage(activity: Activity) = activity.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
    )

    fun isAccessible(intent: Intent, context: Context) = intent.resolveActivity(context.packageManager) != null
}

object PackageKit {
    fun getPackageInfo(context: Context, packageName: String): PackageInfo? =
        try { context.packageManager.getPackageInfo(packageName, 0) } catch (e: PackageManager.NameNotFoundException) { null }

    fun versionName(context: Context): String? = getPackageInfo(context, context.packageName)?.versionName

    fun versionCode(context: Context): Long = getPackageInfo(context, context.packageName)?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L

    fun getCurrentProcessName(context: Context): String? =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
            ?.firstOrNull { it.pid == Process.myPid() }?.processName
}

object FileKit {
    fun isExternalStorageAvailable() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    /** Copies what [uri] points to into [dst] (parent folders made as needed). */
    fun copyFileFromUri(context: Context, uri: Uri, dst: File) {
        dst.parentFile?.mkdirs()
        context.contentResolver.openInputStream(uri)!!.use { input -> dst.outputStream().use { input.copyTo(it) } }
    }
}

object ResKit {
    fun strRes(fragment: Fragment, @StringRes id: Int): String = fragment.getString(id)

    fun drawable(fragment: Fragment, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(fragment.requireContext(), id)
}

object PhoneKit {
    @SuppressLint("HardwareIds")
    fun androidId(context: Context): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
