/*
 * Binds DynamicCardInfo items to rows of the item_rv_dynamic_card layout, showing an icon, a
 * title, a subtitle and a right arrow. The icon and the arrow are each shown or hidden per item.
 */
package com.zenvolix.bestlink.module.data

import android.content.Context
import android.view.View
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.DynamicCardInfo
import com.zenvolix.bestlink.image.ImageKit.loadOssUrl
import com.zenvolix.bestlink.image.ImageKit.with
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.gone
import com.jstudio.jkit.visible
import kotlinx.android.synthetic.main.item_rv_dynamic_card.*

class DynamicBoxAdapter(context: Context) : ListAdapter<DynamicCardInfo>(context, null) {
    override fun setViewLayout(type: Int): Int {
        return R.layout.item_rv_dynamic_card
    }

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: DynamicCardInfo) {
        // Visibility is set in both branches so a reused holder never keeps the previous row's
        // icon state; a null or empty iconImg hides the icon and skips the image load.
        if (entity.iconImg.isNullOrEmpty())
            holder.dynamicCardIcon.gone()
        else {
            holder.dynamicCardIcon.visible()
            with(context).loadOssUrl(entity.iconImg).override(200).placeHolder().centerCrop()
                .into(holder.dynamicCardIcon)
        }
        // The arrow depends only on whether params is null, not on its contents.
        holder.dynamicCardRightArrow.visibility =
            if (entity.params == null) View.GONE else View.VISIBLE
        holder.dynamicCardTitle.text = entity.title
        holder.dynamicCardSubTitle.text = entity.subTitle
    }
}
