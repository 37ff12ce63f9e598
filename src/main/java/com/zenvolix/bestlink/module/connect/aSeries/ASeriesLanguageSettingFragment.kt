/*
 * Shows the device's language and lets the user pick a new one from a two-entry list dialog. The
 * choice is sent through ASeriesBleService.settingLanguage, and the label is then redrawn from
 * aSettings.language by doExtra.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV

class ASeriesLanguageSettingFragment : CommonFragment() {
    /**
     * Index order matters: the dialog callback turns index 0 (Chinese) and index 1 (English) into
     * device codes.
     */
    private val languageList = mutableListOf("中文", "English")

    override fun setViewLayout(): Int {
        return R.layout.fragment_a_series_language_setting
    }

    override fun initialize() {
        setAppBarTitle(R.string.language_setting)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        requireView().findViewById<View>(R.id.languageLayout).setOnClickListener {
            ListDialog(languageList, { index: Int ->
                val language = if (index == 1) 0 else 1
                ASeriesBleService.settingLanguage(language)
                // The label re-reads aSettings, so it changes only if the stored language has
                // already been updated by then.
                doExtra()
            }, { it: String -> it }).apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            }.show(
                parentFragmentManager, javaClass.simpleName
            )
        }
    }

    override fun doExtra() {
        // Any stored value other than 0 is shown as Chinese.
        requireView().findViewById<TextView>(R.id.currentLanguage).text =
            if (DeviceConfigMMKV.aSettings.language == 0) "English" else "中文"
    }
}
