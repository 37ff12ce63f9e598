/*
 * Hosts a single root fragment chosen from the launch intent. The companion builders put a
 * fragment name in "arg1" and, for goal settings, a guidance flag in "arg2". initialize reads both
 * back through the lazy properties.
 */
package com.zenvolix.bestlink.module.settings

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonFragment

class SettingsActivity : CommonActivity() {

    companion object {
        /**
         * 进入基本设置页面
         */
        fun openDefaultSettings(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java).apply {
                putExtra("arg1", "SettingsFragment")
            })
        }


        /**
         * 进入目标设置
         */
        fun openTargetSettings(context: Activity, isGuidance: Boolean = false) {
            context.startActivity(Intent(context, SettingsActivity::class.java).apply {
                putExtra("arg1", "GoalSettingFragment")
                putExtra("arg2", isGuidance)
            })
        }
    }

    override fun setViewLayout(): Int = R.layout.activity_fragment_container

    private val moduleName: String by lazy {
        // A missing extra falls back to the general settings screen.
        intent.getStringExtra("arg1") ?: "SettingsFragment"
    }

    private val isGuidanceToSetTarget: Boolean by lazy {
        intent.getBooleanExtra("arg2", false)
    }

    override fun initialize() {
        // Only "GoalSettingFragment" is recognized, and any other name gives SettingsFragment. The
        // guidance flag is passed to that fragment under its own "arg1" key.
        val fragment: CommonFragment = when (moduleName) {
            "GoalSettingFragment" -> {
                GoalSettingFragment::class.java.newInstance().apply {
                    arguments = bundleOf("arg1" to isGuidanceToSetTarget)
                }
            }
            else -> SettingsFragment()
        }
        loadRootFragment(R.id.fragmentContainer, fragment)
    }

    override fun onBackPressedSupport() {
        // Pops while more than one fragment is stacked. With only the root left, it finishes the
        // activity after its exit transition.
        if (supportFragmentManager.backStackEntryCount > 1) {
            pop()
        } else ActivityCompat.finishAfterTransition(this)
    }
}
