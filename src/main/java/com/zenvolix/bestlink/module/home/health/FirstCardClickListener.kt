/*
 * Click handler used when only one card is shown: it passes the card's jumpType and params to
 * navigateFromJumpParams on the fragment's support activity.
 */
package com.zenvolix.bestlink.module.home.health

import android.view.View
import com.zenvolix.bestlink.entity.DynamicCardInfo
import com.zenvolix.bestlink.module.data.navigateFromJumpParams

class FirstCardClickListener(private val fragment: HealthFragment, private val info: DynamicCardInfo) :
    View.OnClickListener {
    override fun onClick(view: View) {
        fragment.supportActivity.navigateFromJumpParams(info.jumpType, info.params)
    }
}
