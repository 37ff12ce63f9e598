/*
 * Shows a raise-to-wake switch backed by one MMKV flag. The switch starts from the stored flag,
 * and each tap saves the flag, then sends a TGRaiseWristConfig built from it.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.view.View
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.boolean_
import com.google.android.material.switchmaterial.SwitchMaterial
import com.tencent.mmkv.MMKV
import com.talbeto.sdk.bean.TGRaiseWristConfig

/**
 * One switch, kept with the other S toggles ("s_series_fun_set"); each change sends the setting.
 */
class SSeriesRaiseWristWakeFragment : CommonFragment() {

    override fun setViewLayout(): Int = R.layout.fragment_s_series_toggle_setting

    override fun initialize() {
        setAppBarTitle(R.string.raise_wrist_to_turn_on)
        requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked = raiseWristOn
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        requireView().findViewById<SwitchMaterial>(R.id.functionToggle).setOnClickListener {
            // The switch has already toggled when this runs, so isChecked gives the state to
            // store.
            raiseWristOn = (it as SwitchMaterial).isChecked
            SSeriesBleService.configRaiseWrist(TGRaiseWristConfig().apply { onOff = raiseWristOn })
        }
    }

    companion object {
        /**
         * Lives in the companion, one value for all instances, stored under "s_raise_wrist". It
         * starts false and is kept even when the send does not reach the watch.
         */
        private var raiseWristOn: Boolean by MMKV.mmkvWithID("s_series_fun_set").boolean_("s_raise_wrist", false)
    }
}
