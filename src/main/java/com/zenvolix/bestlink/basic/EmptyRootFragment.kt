/*
 * Hosts one child fragment, chosen by contentClassName, which must be set before initialize runs.
 * Only LoginFragment's simple name loads anything; any other value leaves the container empty.
 * Back presses pop children until one remains, then go to the host activity.
 */
package com.zenvolix.bestlink.basic

import android.os.Bundle

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.module.login.LoginFragment

/**
 * 空的rootFragment容器
 */
class EmptyRootFragment : CommonFragment() {
    var contentClassName: String? = null
    var extraParams: Bundle? = null

    override fun setViewLayout(): Int = R.layout.fragment_empty_root

    override fun initialize() {
        if (contentClassName == LoginFragment::class.simpleName) {
            loadRootFragment(R.id.fragmentEmptyRoot, LoginFragment())
        }
    }

    override fun onBackPressedSupport(): Boolean {
        if (childFragmentManager.backStackEntryCount > 1) {
            popChild()
        } else {
            supportActivity.onBackPressedSupport()
        }
        return true
    }
}
