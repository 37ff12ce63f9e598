/*
 * Dialog fragment that shows only the dialog_fragment_m62_explain layout, with no added behaviour.
 */
package com.zenvolix.bestlink.module.guide

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment

class M62ExplainDialogFragment : CommonDialogFragment() {
    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_m62_explain
    }
}
