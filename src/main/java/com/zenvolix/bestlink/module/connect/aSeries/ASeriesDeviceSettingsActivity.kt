/*
 * Shows the A-series device settings fragment inside a generic container layout, and closes itself
 * with a toast when the shared connection state changes away from connected.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.content.Context
import android.content.Intent

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.module.connect.BaseService
import com.jstudio.jkit.ToastKit

class ASeriesDeviceSettingsActivity : CommonActivity() {

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, ASeriesDeviceSettingsFragment())
    }

    override fun bindEvent() {
        // Observing with the activity as lifecycle owner stops updates once the activity is
        // destroyed.
        BaseService.liveConnectingDeviceState.observe(this) {
            // Any state other than connected (139) closes the settings screen
            if (it != 139) {
                // The guard keeps repeated non-connected states from calling finish again, but the
                // toast still appears for each one.
                if (!isFinishing) {
                    finish()
                }
                ToastKit.show(R.string.device_disconnected)
            }
        }
    }

    companion object {
        fun goSetting(context: Context) {
            context.startActivity(Intent(context, ASeriesDeviceSettingsActivity::class.java))
        }
    }

}
