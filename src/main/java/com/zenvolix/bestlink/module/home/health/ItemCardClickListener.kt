/*
 * Click handler for cards shown during rotation: it passes the card's jumpType and params to
 * navigateFromJumpParams on the fragment's support activity.
 */
package com.zenvolix.bestlink.module.home.health

import android.view.View
import com.zenvolix.bestlink.entity.DynamicCardInfo
import com.zenvolix.bestlink.module.data.navigateFromJumpParams

class ItemCardClickListener(private val fragment: HealthFragment, private val item: DynamicCardInfo) :
    View.OnClickListener {
    override fun onClick(view: View) {
        fragment.supportActivity.navigateFromJumpParams(item.jumpType, item.params)
    }
}
