/*
 * Shows a list of items in a dialog pinned to the bottom of the screen at full screen width. Each
 * row displays the string that converterBlock returns for its item. Tapping a row passes its
 * position to itemClickBlock and then dismisses the dialog.
 */
package com.zenvolix.bestlink.basic

import android.view.Gravity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

/**
 * 通用列表弹窗
 */
class ListDialog<out T>(private val listContent: List<@UnsafeVariance T> = emptyList(), private val itemClickBlock : (position : Int) -> Unit = {},  private val converterBlock: (content : @UnsafeVariance T) -> String = { it.toString() }) : CommonDialogFragment() {

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window->
            window.setLayout(GlobalVar.obtain().screenWith, window.attributes.height)
            window.setGravity(Gravity.BOTTOM)
        }
    }

    override fun initialize() {
        // supportActivity must be non-null here, otherwise the non-null assertion throws.
        val adapter = object : ListAdapter<@UnsafeVariance T>(supportActivity!!, listContent) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: @UnsafeVariance T) {
                holder.containerView!!.findViewById<TextView>(R.id.dialogListItem).text = converterBlock(entity)
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_dialog_list
            }
        }

        val dialogRecyclerView = requireView().findViewById<RecyclerView>(R.id.dialogRecyclerView)
        dialogRecyclerView.addPaddingItemDecoration()
        dialogRecyclerView.adapter = adapter

        // Only the index is reported, so the caller looks the item up in its own list.
        adapter.setOnItemClickBlock { _, i, _ ->
            itemClickBlock(i)
            dismiss()
        }
    }

    override fun setViewLayout(): Int =  R.layout.dialog_fragment_list

}
