/*
 * Inflates the date-selection calendar layout; initialize adds no setup of its own.
 */
package com.zenvolix.bestlink.module.data

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity

class SelectDateCalendarActivity : CommonActivity() {
    override fun setViewLayout(): Int {
        return R.layout.activity_select_date_calendar
    }

    override fun initialize() {

    }
}
