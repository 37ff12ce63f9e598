/*
 * Shows a do-not-disturb switch whose state is stored in MMKV and sent to the watch on every tap.
 * initialize copies the stored value into the switch. The listener stores the new state first,
 * then builds the config from it.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.view.View
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.boolean_
import com.google.android.material.switchmaterial.SwitchMaterial
import com.tencent.mmkv.MMKV
import com.talbeto.sdk.bean.TGNotDisturbConfig

/**
 * One switch, kept with the other S toggles ("s_series_fun_set"); each change sends the setting.
 */
class SSeriesNotDisturbSettingFragment : CommonFragment() {

    override fun setViewLayout(): Int = R.layout.fragment_s_series_toggle_setting

    override fun initialize() {
        setAppBarTitle(R.string.not_disturb_mode_setting)
        requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked = notDisturbOn
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        requireView().findViewById<SwitchMaterial>(R.id.functionToggle).setOnClickListener {
            // The click listener fires after the switch has toggled, so isChecked is already the
            // new state.
            notDisturbOn = (it as SwitchMaterial).isChecked
            SSeriesBleService.configNotDisturb(TGNotDisturbConfig().apply { onOff = notDisturbOn })
        }
    }

    companion object {
        /**
         * Held in the companion, so every instance reads one stored value. The value stays false
         * until first set and is saved even if sending to the watch fails.
         */
        private var notDisturbOn: Boolean by MMKV.mmkvWithID("s_series_fun_set").boolean_("s_not_disturb", false)
    }
}
