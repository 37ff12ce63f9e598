/*
 * Shows the device's current language and lets the user choose a new one. In initialize,
 * GSeriesBleService.liveLanguage is observed and its language is mapped to a label, with a
 * fallback string for anything other than CHINA or ENGLISH. In bindEvent, tapping the language row
 * opens a ListDialog over languageList, and the chosen index is sent through
 * GSeriesBleService.setLanguage. The dialog callback does not change the label; only liveLanguage
 * emissions do.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import androidx.fragment.app.DialogFragment
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.tools.forString
import com.evmero.protocol.model.enums.ELanguage
import kotlinx.android.synthetic.main.fragment_g_series_language_setting.*

class GSeriesLanguageSettingFragment : CommonFragment(){
    override fun setViewLayout(): Int {
        return R.layout.fragment_g_series_language_setting
    }

    // The dialog callback maps index 0 to CHINA and 1 to ENGLISH, so any reordering here must be
    // matched in that callback.
    private val languageList = mutableListOf<String>("中文","English")

    override fun initialize() {
        setAppBarTitle(R.string.language_setting)
        // Passing the fragment as lifecycle owner stops label updates once the fragment is
        // destroyed.
        GSeriesBleService.liveLanguage.observe(this) {
            currentLanguage.text = when(it.language){
                ELanguage.CHINA -> "中文"
                ELanguage.ENGLISH -> "English"
                else -> forString(R.string.no_choose_language)
            }
        }
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        languageLayout.setOnClickListener {
            val dialog = ListDialog(languageList, { index: Int ->
                when(index){
                    0 -> GSeriesBleService.setLanguage(ELanguage.CHINA)
                    1 -> GSeriesBleService.setLanguage(ELanguage.ENGLISH)
                }
            }) { it }
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.show(parentFragmentManager, javaClass.simpleName)
        }
    }

}
