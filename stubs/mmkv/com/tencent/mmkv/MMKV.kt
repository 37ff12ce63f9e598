// Stands in for MMKV (com.tencent.mmkv.MMKV), whose native library is built only for Android devices:
// each store (default or by id) keeps its values in the app's own SharedPreferences file of that name.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {
    fun encode(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).commit()
    fun encode(key: String, value: Int) = prefs.edit().putInt(key, value).commit()
    fun encode(key: String, value: Long) = prefs.edit().putLong(key, value).commit()
    fun encode(key: String, value: Double) = prefs.edit().putLong(key, value.toRawBits()).commit()
    /** A null value removes the key, as MMKV does. */
    fun encode(key: String, value: String?) = prefs.edit().putString(key, value).commit()

    fun decodeBool(key: String, defaultValue: Boolean = false) = prefs.getBoolean(key, defaultValue)
    fun decodeInt(key: String, defaultValue: Int = 0) = prefs.getInt(key, defaultValue)
    fun decodeLong(key: String, defaultValue: Long = 0L) = prefs.getLong(key, defaultValue)
    fun decodeDouble(key: String, defaultValue: Double = 0.0) =
        if (prefs.contains(key)) Double.fromBits(prefs.getLong(key, 0L)) else defaultValue
    fun decodeString(key: String, defaultValue: String? = null): String? = prefs.getString(key, defaultValue)

    fun clearAll() { prefs.edit().clear().commit() }

    companion object {
        private var context: Context? = null

        /** Must run before defaultMMKV / mmkvWithID, as with MMKV. */
        @JvmStatic
        fun initialize(context: Context) { this.context = context.applicationContext ?: context }

        @JvmStatic
        fun defaultMMKV(): MMKV = mmkvWithID("mmkv.default")

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = MMKV(
            (context ?: throw IllegalStateException("You should Call MMKV.initialize() first."))
                .getSharedPreferences(mmapID, Context.MODE_PRIVATE)
        )
    }
}
