/*
 * Opens FSeriesDeviceSettingsFragment as the root of a single fragment container, and goSetting
 * starts it from a given Context. Back pops pushed fragments while more than one back stack entry
 * exists, otherwise finishing the activity after its transition.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity

class FSeriesDeviceSettingsActivity : CommonActivity() {

    override fun setViewLayout(): Int = R.layout.activity_fragment_container

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, FSeriesDeviceSettingsFragment())
    }

    override fun onBackPressedSupport() {
        if (supportFragmentManager.backStackEntryCount > 1) {
            pop()
        } else {
            ActivityCompat.finishAfterTransition(this)
        }
    }

    companion object {
        fun goSetting(context: Context) {
            context.startActivity(Intent(context, FSeriesDeviceSettingsActivity::class.java))
        }
    }
}
