/*
 * Supplies the schedule settings layout and keeps the default initialization, with no event
 * handling or device calls.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment

class ASeriesScheduleSettingFragment : CommonFragment() {
    override fun setViewLayout(): Int {
        return R.layout.fragment_a_series_schedule_setting
    }

    override fun initialize() {
        super.initialize()
    }
}
