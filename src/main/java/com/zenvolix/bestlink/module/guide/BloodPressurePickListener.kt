/*
 * Takes two picked blood pressure values, keeps them on the activity as whole numbers and shows
 * them in the bloodPressure text view.
 */
package com.zenvolix.bestlink.module.guide

import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.forString

class BloodPressurePickListener(
    private val activity: SetPersonalInfoActivity
): Function2<Float, Float, Unit> {
    override fun invoke(sValue: Float, dValue: Float) {
        // toInt() truncates, so 120.7 is stored as 120.
        activity.sBpValue = sValue.toInt()
        activity.dBpValue = dValue.toInt()
        activity.run {
            // Shows text such as "120/80" followed by the mmhg string.
            findViewById<TextView>(R.id.bloodPressure).text = "${sBpValue}/${dBpValue}${forString(R.string.mmhg)}"
        }
    }
}
