/*
 * Sends a row click to the adapter's optional content callback; nothing runs when that callback is
 * null.
 */
package com.zenvolix.bestlink.module.connect

import android.view.View
import com.jstudio.jkit.adapter.BaseRecyclerAdapter

class ContentClickListener(
    private val adapter: MyDeviceActivity.ConnectedDeviceAdapter,
    private val holder: BaseRecyclerAdapter.Holder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The position is read at click time, not at bind time, so it follows any moves of the row
        // since it was bound.
        adapter.onContentClickBlock?.invoke(holder, holder.bindingAdapterPosition)
    }

}
