/*
 * Dialog offering binding choices whose actions the caller supplies by setting the block
 * properties before it is shown.
 */
package com.zenvolix.bestlink.module.home.main

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment
import com.jstudio.jkit.gone
import kotlinx.android.synthetic.main.dialog_fragment_connect_type.*

class ChooseConnectTypeDialog : CommonDialogFragment() {

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_connect_type
    }

    // If this is left null, tapping the matching option only dismisses the dialog.
    var onBindMySelfBlock: (() -> Unit)? = null

    var onBindFamilyBlock: (() -> Unit)? = null

    var onBindHuaweiBlock: (() -> Unit)? = null

    override fun initialize() {
        // the Huawei device option is hidden
        huaweiDeviceGroup.gone()
    }

    // Each option runs its block, if one is set, before dismissing; closeDialog only dismisses.
    override fun bindEvent() {
        closeDialog.setOnClickListener { dismiss() }
        huaweiDeviceGroup.setOnClickListener {
            onBindHuaweiBlock?.invoke()
            dismiss()
        }
        bindForMyselfGroup.setOnClickListener {
            onBindMySelfBlock?.invoke()
            dismiss()
        }
        bindForFamilyGroup.setOnClickListener {
            onBindFamilyBlock?.invoke()
            dismiss()
        }
    }
}
