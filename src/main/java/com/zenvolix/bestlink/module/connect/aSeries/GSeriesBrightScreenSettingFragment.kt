/*
 * Lets the user pick a screen-on timeout from four choices in a list dialog. The chosen position
 * is stored in DeviceConfigMMKV.aSettings.screenOnTimeout, sent through ASeriesBleService, and
 * then the label is redrawn. The device receives the row position, not the seconds: choosing "30"
 * stores and sends 3.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV

class GSeriesBrightScreenSettingFragment : CommonFragment() {

    private val languageList = mutableListOf(
        "5",
        "10",
        "15",
        "30"
    )


    override fun setViewLayout()= R.layout.fragment_a_series_bright_screen_setting

    override fun initialize() {
        setAppBarTitle(R.string.screen_on_timeout)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        requireView().findViewById<View>(R.id.languageLayout).setOnClickListener {
            ListDialog(languageList,{
                // Positions 1 to 3 pass through unchanged, and any other value becomes 0, the "5"
                // option.
                val index = when(it){
                    1->1
                    2->2
                    3->3
                    else->  0
                }
                with(DeviceConfigMMKV){
                    // Writing the edited object back through the property runs its setter before
                    // the BLE call and the label refresh.
                    aSettings = aSettings.apply {
                        screenOnTimeout = index
                    }
                }
                ASeriesBleService.settingScreenTime(index)
                doExtra()
            },{
                it
            }).apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                show(parentFragmentManager, this@GSeriesBrightScreenSettingFragment.javaClass.simpleName)
            }
        }
    }

    override fun doExtra() {
        val language = DeviceConfigMMKV.aSettings.screenOnTimeout
        // Any stored value outside 0 to 3 shows the first label, "5".
        val currentDisplay = when(language){
            0->languageList[0]
            1->languageList[1]
            2->languageList[2]
            3->languageList[3]
            else -> languageList[0]
        }
        // Appends the localized seconds unit, so a stored index of 2 reads as "15" followed by
        // that string.
        requireView().findViewById<TextView>(R.id.currentLanguage).text =currentDisplay+getString(R.string.second)
    }

}
