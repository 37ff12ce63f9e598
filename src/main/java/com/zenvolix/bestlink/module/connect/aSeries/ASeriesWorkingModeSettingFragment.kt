/*
 * Lets the user pick one of three device working modes from a list dialog. The choice is saved in
 * DeviceConfigMMKV.aSettings, sent through ASeriesBleService, and then shown on the label. doExtra
 * reads the stored value back, so it runs after each save to show what was written.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV

class ASeriesWorkingModeSettingFragment : CommonFragment() {

    /**
     * The row position in this list is the mode number that is stored and sent: 0, 1 or 2.
     */
    private val languageList = mutableListOf(
        "正常工作模式",
        "关怀工作模式",
        "省电工作模式"
    )


    override fun setViewLayout()= R.layout.fragment_a_series_working_mode_setting

    override fun initialize() {
        setAppBarTitle(R.string.operating_mode)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        requireView().findViewById<View>(R.id.languageLayout).setOnClickListener {
            ListDialog(languageList,{
                // Positions 0 and 2 pass through unchanged, and any other value, including 1,
                // becomes 1.
                val index = when(it){
                    0->0
                    2->2
                    else->  1
                }
                with(DeviceConfigMMKV){
                    // Assigning the edited object back through the property runs its setter; an
                    // in-place edit alone would not.
                    aSettings = aSettings.apply {
                        workingMode = index
                    }
                }
                ASeriesBleService.settingWorkingMode(index)
                doExtra()
            },{
                it
            }).apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                show(parentFragmentManager, this@ASeriesWorkingModeSettingFragment.javaClass.simpleName)
            }
        }
    }

    override fun doExtra() {
        val language = DeviceConfigMMKV.aSettings.workingMode
        // Any stored value outside 0 to 2 falls back to the first label.
        val currentDisplay = when(language){
            0->languageList[0]
            1->languageList[1]
            2->languageList[2]
            else -> languageList[0]
        }
        requireView().findViewById<TextView>(R.id.currentLanguage).text = currentDisplay
    }

}
