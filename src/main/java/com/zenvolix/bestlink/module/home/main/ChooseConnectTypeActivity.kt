/*
 * Lets the user choose between binding a device for themselves by scanning a QR code and binding
 * one for a relative via IMEI. Each choice hands off to the target screen's companion helper and
 * then finishes, so this chooser closes once a path is picked; both close controls simply finish.
 */
package com.zenvolix.bestlink.module.home.main

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.module.connect.DeviceScanQRCodeActivity
import com.zenvolix.bestlink.module.relative.BindRelativeActivity
import kotlinx.android.synthetic.main.activity_connect_type_after_goal.*

class ChooseConnectTypeActivity : CommonActivity() {

    override fun setViewLayout(): Int {
        return R.layout.activity_connect_type_after_goal
    }

    override fun initialize() {
        setAppBarTitle(R.string.bind_device)
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener { finish() }

        close.setOnClickListener { finish() }

        bindForMyselfGroup.setOnClickListener {
            DeviceScanQRCodeActivity.scanAndBindDirectly(this)
            finish()
        }

        bindForFamilyGroup.setOnClickListener {
            BindRelativeActivity.bindRelativeViaIMEI(this)
            finish()
        }
    }
}
