/*
 * Shows NotificationCenterFragment as the root fragment of a container layout and handles the back
 * button itself.
 */
package com.zenvolix.bestlink.module.home.personal

import androidx.core.app.ActivityCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity

class NotificationCenterActivity : CommonActivity() {


	override fun setViewLayout(): Int = R.layout.activity_fragment_container

	override fun initialize() {
		loadRootFragment(R.id.fragmentContainer, NotificationCenterFragment())
	}


	override fun onBackPressedSupport() {
		// Back pops a fragment while more than one is stacked; otherwise the activity finishes
		// after its transition.
		if (supportFragmentManager.backStackEntryCount > 1) {
			pop()
		} else {
			ActivityCompat.finishAfterTransition(this)
		}
	}
	
}
