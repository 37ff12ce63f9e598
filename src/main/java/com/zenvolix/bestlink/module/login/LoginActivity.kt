/*
 * Hosts the login fragments in one container, starting from LoginFragment.
 */
package com.zenvolix.bestlink.module.login

import androidx.core.app.ActivityCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity

class LoginActivity : CommonActivity() {
    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, LoginFragment())
    }

    override fun onBackPressedSupport() {
        // Back pops while more than one entry is stacked; at the root it finishes the activity
        // with its exit transition.
        if(supportFragmentManager.backStackEntryCount>1){
            pop()
        }else{
            ActivityCompat.finishAfterTransition(this)
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }
}
