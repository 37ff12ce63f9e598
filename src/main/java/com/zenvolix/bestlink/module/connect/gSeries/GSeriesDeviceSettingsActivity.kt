/*
 * Hosts the device settings screen. It places GSeriesDeviceSettingsFragment as the root fragment
 * and closes itself whenever the observed connection state leaves 139. On back it pops a stacked
 * fragment or finishes with the exit transition.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.content.Context
import android.content.Intent

import androidx.core.app.ActivityCompat

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.module.connect.BaseService
import com.jstudio.jkit.ToastKit

class GSeriesDeviceSettingsActivity : CommonActivity() {

    companion object {
        fun goSetting(context: Context) {
            context.startActivity(Intent(context, GSeriesDeviceSettingsActivity::class.java))
        }
    }

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, GSeriesDeviceSettingsFragment())
    }

    override fun bindEvent() {
        BaseService.liveConnectingDeviceState.observe(this) {
            // Any value other than 139, including null, counts as disconnected. The isFinishing
            // check keeps repeated emissions from calling finish a second time.
            if (it == null || it != 139) {
                if (!isFinishing) {
                    finish()
                }
                ToastKit.show(R.string.device_disconnected)
            }
        }
    }

    override fun onBackPressedSupport() {
        if (supportFragmentManager.backStackEntryCount > 1) {
            pop()
        } else {
            ActivityCompat.finishAfterTransition(this)
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }


}
