/*
 * A click handler that casts the application object to App and calls its onSignOut().
 */
package com.zenvolix.bestlink.module.guide

import android.view.View
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.basic.CommonApp

class SignOutClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        (CommonApp.obtain() as App).onSignOut()
    }
}
