package com.zenvolix.bestlink.tools

import android.content.Context
import android.content.res.Resources
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import java.util.Locale

object LanguageKit {

    /** The chosen language (AppConfigMMKV.languageSetting): -1 system, 0 Simplified Chinese, 1 Traditional Chinese, 2 English. */
    private fun chosenLocale(): Locale = when (AppConfigMMKV.languageSetting) {
        0 -> Locale.SIMPLIFIED_CHINESE
        1 -> Locale.TRADITIONAL_CHINESE
        2 -> Locale.ENGLISH
        else -> Resources.getSystem().configuration.locales[0]
    }

    /** Applies the chosen language to this context's and the application's resources. */
    @Suppress("DEPRECATION")
    fun updateLanguageSetting(context: Context) {
        val locale = chosenLocale()
        Locale.setDefault(locale)
        listOf(context.resources, context.applicationContext.resources).forEach { res ->
            val config = res.configuration
            config.setLocale(locale)
            res.updateConfiguration(config, res.displayMetrics)
        }
    }
}
