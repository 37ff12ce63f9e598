/*
 * Hosts the set-or-change email flow: the launcher passes whether an email exists under "arg1",
 * SetEmailFragment becomes the root, and newEmail keeps the address typed there.
 */
package com.zenvolix.bestlink.module.home.personal

import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity

class SetEmailActivity : CommonActivity() {

    companion object {
        fun setOrChangeEmail(context: Context, emailExist: Boolean = false) {
            val intent = Intent(context, SetEmailActivity::class.java)
            intent.putExtra("arg1", emailExist)
            context.startActivity(intent)
        }
    }

    val isEmailExist: Boolean by lazy { intent.getBooleanExtra("arg1", false) }

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, SetEmailFragment())
    }

    var newEmail: String? = null

    override fun onBackPressedSupport() {
        // If a later step has been pushed onto the stack, back pops it; at the root it finishes
        // the activity.
        if (supportFragmentManager.backStackEntryCount >1) {
            pop()
        } else {
            ActivityCompat.finishAfterTransition(this)
        }
    }
}
