/*
 * Hosts the K-series settings fragments in one container. goSetting starts the activity, and
 * initialize loads the settings fragment as the root. Back pops inner fragments and closes the
 * activity once only the root is left.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity

class KSeriesDeviceSettingsActivity : CommonActivity() {

    companion object {
        fun goSetting(context: Context) {
            val intent = Intent(context, KSeriesDeviceSettingsActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, KSeriesDeviceSettingsFragment())
    }

    override fun onBackPressedSupport() {
        // Only one entry means the root fragment is showing, and popping it would leave an empty
        // container.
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
