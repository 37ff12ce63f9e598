/*
 * Drives the launch flow in a fixed order: guidance first, then the user agreement, then home or
 * login. Each step is chosen from flags stored in AppConfigMMKV and from the saved user in
 * UserConfigMMKV. startUsing skips this activity entirely when both flags are already set. next
 * re-reads the flags on every call, so calling it again moves the flow to whichever step is still
 * unmet.
 */
package com.zenvolix.bestlink.module.launch

import android.content.Context
import android.content.Intent
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.login.LoginActivity
import com.zenvolix.bestlink.module.navigateToHome
import com.jstudio.jkit.IntentKit

class WelcomeActivity : CommonActivity() {

    companion object {
        fun startUsing(context: Context) {
            val hasShowGuidance = AppConfigMMKV.hasShowGuidance
            val hasAgreeProtocol = AppConfigMMKV.hasAgreedProtocol
            if (hasShowGuidance && hasAgreeProtocol) {
                navigateToHome(context)
            } else {
                context.startActivity(Intent(context, WelcomeActivity::class.java))
            }
        }
    }

    /**
     * Holds the first screen loaded into fragmentContainer; later steps are pushed on top of it
     * with start instead of replacing it.
     */
    private var rootFragment:CommonFragment? = null

    override fun doExtra() {
        next()
    }

    /**
     * The first unmet step wins. Only when both flags are true does the activity leave, going home
     * if a user is saved and to LoginActivity otherwise.
     */
    fun next() {
        val hasShowGuidance = AppConfigMMKV.hasShowGuidance
        val hasAgreeProtocol = AppConfigMMKV.hasAgreedProtocol
        if (!hasShowGuidance) {
            if (rootFragment == null) {
                rootFragment = GuidanceFragment().also { loadRootFragment(R.id.fragmentContainer,it) }
            }else {
                rootFragment!!.start(GuidanceFragment())
            }
            return
        }
        if (!hasAgreeProtocol) {
            if (rootFragment == null) {
                rootFragment = UserAgreementFragment().also { loadRootFragment(R.id.fragmentContainer,it) }
            }else {
                rootFragment!!.start(UserAgreementFragment())
            }
            return
        }
        if (UserConfigMMKV.user != null) {
            navigateToHome(this)
        } else {
            IntentKit.start(this, LoginActivity::class.java)
        }
        // finish runs after either destination, so the activity does not stay behind it.
        finish()
    }

    override fun setViewLayout() = R.layout.activity_fragment_container

}
