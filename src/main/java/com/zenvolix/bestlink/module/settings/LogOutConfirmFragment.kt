/*
 * Shows a logout confirmation screen. The app-bar back button and the cancel button close it, and
 * the account button asks for confirmation first. After the user confirms, a progress dialog shows
 * for half a second, then an explanation dialog appears whose button closes the screen.
 */
package com.zenvolix.bestlink.module.settings

import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.tools.newAlertDialog
import kotlinx.android.synthetic.main.fragment_logout_confirm.*
import kotlinx.coroutines.delay

class LogOutConfirmFragment : CommonFragment() {

    override fun setViewLayout(): Int = R.layout.fragment_logout_confirm

    override fun initialize() {
        setAppBarTitle(R.string.logout)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            pop()
        }
        cancel.setOnClickListener {
            pop()
        }
        cancelAccount.setOnClickListener {
            showConfirmDialog()
        }
    }

    private fun showConfirmDialog() {
        newAlertDialog(R.string.sure_to_logout, {
            rxLifeScope.launch {
                showProgressDialog(R.string.operating)
                // The pause runs inside rxLifeScope, so the progress dialog stays up for 500 ms
                // before the explanation dialog is built.
                delay(500)
                newAlertDialog(R.string.logout_explain, {
                    pop()
                }, noRes = R.string.i_know)
                // The progress dialog is closed only after the explanation dialog has been
                // created.
                dismissProgressDialog()
            }
        })
    }

}
