/*
 * Small UI helpers: toasts with an icon built in code, a transparent status bar, spacing and
 * dividers between list rows, and PNG bytes from a bitmap. All the toast entry points end in one
 * private builder, which uses the application context and moves to the main thread through the
 * global main handler when it is called from another thread. The @JvmName pairs give callers both
 * the plain-function form and the extension form.
 */
package com.zenvolix.bestlink.tools

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.GlobalVar
import com.jstudio.jkit.UIKit
import java.io.ByteArrayOutputStream

/**
 * The string resource is resolved through forString before the shared toast builder runs.
 */
fun showErrorToast(@StringRes textId: Int) = showIconToast(forString(textId), R.drawable.ic_error)

fun showErrorToast(text: String) = showIconToast(text, R.drawable.ic_error)

fun showIconToast(@StringRes textId: Int, @DrawableRes iconId: Int) = showIconToast(forString(textId), iconId)

/** A short toast with the icon above the text on a dark rounded card; posted to the main thread when needed. */
private fun showIconToast(text: String, @DrawableRes iconId: Int) {
    // The building code is wrapped in a lambda so it can run right away on the main thread or be
    // posted unchanged.
    val show = {
        val context = CommonApp.obtain<CommonApp>()
        val pad = UIKit.getDp(16f).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                // Alpha 0xCC is 204 of 255, about 80% opaque black.
                setColor(Color.argb(0xCC, 0, 0, 0))
                cornerRadius = UIKit.getDp(8f)
            }
            addView(ImageView(context).apply { setImageResource(iconId) }, UIKit.getDp(36f).toInt(), UIKit.getDp(36f).toInt())
            addView(TextView(context).apply {
                this.text = text
                setTextColor(Color.WHITE)
                setPadding(0, pad / 2, 0, 0)
            })
        }
        @Suppress("DEPRECATION")
        Toast(context).apply {
            // A custom view replaces the default toast layout, and this setter is deprecated in
            // the platform API, hence the suppression.
            view = content
            duration = Toast.LENGTH_SHORT
            setGravity(Gravity.CENTER, 0, 0)
        }.show()
    }
    // On a thread with no looper, myLooper() is null, and that also takes the post branch.
    if (Looper.myLooper() == Looper.getMainLooper()) show() else GlobalVar.globalMainHandler.post(show)
}

/** Draws behind a transparent status bar; darkFont asks for dark status bar icons (for light pages). */
fun transparentStatusBar(activity: Activity, darkFont: Boolean) {
    activity.window.run {
        // statusBarColor only takes effect with the translucent flag cleared and the
        // bar-background flag set.
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        statusBarColor = Color.TRANSPARENT
        // LAYOUT_FULLSCREEN and LAYOUT_STABLE let the content extend under the status bar. The
        // light-status-bar flag darkens the icons and is left out when darkFont is false.
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                (if (darkFont) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0)
    }
}

@JvmName("transparentStatusBarExt")
fun Activity.transparentStatusBar(darkFont: Boolean) = transparentStatusBar(this, darkFont)

/** Leaves a 10dp gap between rows (none above the first). */
fun addPaddingItemDecoration(recyclerView: RecyclerView) {
    val gap = UIKit.getDp(10f).toInt()
    recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // getChildAdapterPosition returns -1 for a view that is being removed, so such a row
            // also gets no gap.
            if (parent.getChildAdapterPosition(view) > 0) outRect.top = gap
        }
    })
}

@JvmName("addPaddingItemDecorationExt")
fun RecyclerView.addPaddingItemDecoration() = addPaddingItemDecoration(this)

/** A thin divider line between the rows of a vertical list. */
fun RecyclerView.addItemDecoration() {
    addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
}

/** PNG bytes of the bitmap (WeChat thumbnails); the bitmap is recycled afterwards when asked. */
fun bmpToByteArray(bitmap: Bitmap, needRecycle: Boolean): ByteArray {
    val output = ByteArrayOutputStream()
    // The quality argument 100 has no effect, because PNG is lossless.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
    // Recycling is safe at this point because the bytes are already in output, but callers must
    // not use the bitmap afterwards.
    if (needRecycle) bitmap.recycle()
    return output.toByteArray()
}
