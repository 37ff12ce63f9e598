/*
 * Hosts the evaluation screens in one fragment container, starting with the evaluation list, and
 * decides what the back action does.
 */
package com.zenvolix.bestlink.module.evaluate

import androidx.core.app.ActivityCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity

class EvaluationActivity : CommonActivity() {
    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, EvaluationListFragment())
    }
    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

    override fun onBackPressedSupport() {
        // More than one entry means a fragment sits above the root list, so it is popped;
        // otherwise the activity finishes with its exit transition.
        if (supportFragmentManager.backStackEntryCount > 1)
            pop()
        else
            ActivityCompat.finishAfterTransition(this)
    }
}
