/*
 * Sends a delete click to the adapter's optional delete callback with the row's swipe menu layout
 * and its position; nothing runs when the callback is null.
 */
package com.zenvolix.bestlink.module.connect

import android.view.View
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.view.SwipeMenuLayout
import com.jstudio.jkit.adapter.BaseRecyclerAdapter

class DeleteClickListener7(
    private val adapter: MyDeviceActivity.ConnectedDeviceAdapter,
    private val holder: BaseRecyclerAdapter.Holder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.onDelClickBlock?.invoke(
            holder.containerView!!.findViewById<SwipeMenuLayout>(R.id.swipeMenuLayout),
            holder.bindingAdapterPosition
        )
    }

}
