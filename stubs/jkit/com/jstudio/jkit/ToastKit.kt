// Stand-in for com.jstudio.jkit (the author's private kit, served by no registry): ToastKit, JsonKit, LogKit.
package com.jstudio.jkit

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import com.google.gson.Gson

object ToastKit {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun show(@StringRes id: Int) = show(context.getString(id))

    fun show(text: CharSequence?) {
        val toast = { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) toast() else Handler(Looper.getMainLooper()).post(toast)
    }
}

object JsonKit {
    private val gson = Gson()

    fun getInstance(): Gson = gson

    fun parseToJson(any: Any?): String = gson.toJson(any)
}

fun parseToJson(any: Any?): String = JsonKit.parseToJson(any)

object LogKit {
    private var enabled = true

    fun enableLogger(enable: Boolean) {
        enabled = enable
    }

    fun d(tag: String, msg: String?) { if (enabled) Log.d(tag, msg.toString()) }
    fun i(tag: String, msg: String?) { if (enabled) Log.i(tag, msg.toString()) }
    fun w(tag: String, msg: String?) { if (enabled) Log.w(tag, msg.toString()) }
    fun e(tag: String, msg: String?) { if (enabled) Log.e(tag, msg.toString()) }
    fun e(tag: String, t: Throwable) { if (enabled) Log.e(tag, t.message, t) }
}
