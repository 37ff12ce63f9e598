/*
 * Adapts a list of GFunctionGroupItem groups and their children to an expandable RecyclerView.
 * Group and child positions index straight into mItems, and ids are read from the items so stable
 * ids hold. Children with a sub-menu get view type 1, which shows a right arrow on their row. Taps
 * on child rows go out through onItemClickBlock as a group and child position pair.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.zenvolix.bestlink.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter

class GSeriesFunctionListAdapter(
    private val mItems: List<GFunctionGroupItem>
) : AbstractExpandableItemAdapter<MyGroupViewHolder, MyChildViewHolder>() {

    var onItemClickBlock: ((Int, Int) -> Unit)? = null
    var onToggleChanged: ((GFunctionChildItem, Boolean) -> Unit)? = null

    init {
        // Stable ids require getGroupId and getChildId to return ids that stay fixed for an item,
        // which is why they come from the items and not from positions.
        setHasStableIds(true)
    }

    override fun getChildItemViewType(groupPosition: Int, childPosition: Int): Int {
        return if (mItems[groupPosition].children[childPosition].hasSubMenu) 1 else 0
    }

    override fun getGroupCount(): Int {
        return mItems.size
    }

    override fun getChildCount(groupPosition: Int): Int {
        return mItems[groupPosition].children.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return mItems[groupPosition].id
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return mItems[groupPosition].children[childPosition].id
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): MyGroupViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.item_rv_device_fun_group, parent, false)
        return MyGroupViewHolder(v)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): MyChildViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.item_rv_device_fun_child, parent, false)
        v.findViewById<View>(R.id.functionRightArrow).let {
            it.visibility = if (viewType == 1) View.VISIBLE else View.GONE
        }
        return MyChildViewHolder(v)
    }

    override fun onBindGroupViewHolder(holder: MyGroupViewHolder, groupPosition: Int, viewType: Int) {
        val groupItem = mItems[groupPosition]

        // set text
        holder.textView.setText(groupItem.groupName)
    }

    override fun onBindChildViewHolder(
        holder: MyChildViewHolder,
        groupPosition: Int,
        childPosition: Int,
        viewType: Int
    ) {
        val childItem = mItems[groupPosition].children[childPosition]

        // set text
        holder.textView.setText(childItem.name)
        // Unsupported functions are drawn at half opacity and their row is disabled, so the click
        // listener below does not fire for them.
        holder.textView.alpha = if (childItem.isSupport) 1f else 0.5f
        holder.layout.isEnabled = childItem.isSupport

        holder.layout.setOnClickListener {
            // The callback receives the positions this holder was bound with, and nothing happens
            // when no callback is set.
            onItemClickBlock?.invoke(groupPosition, childPosition)
        }

        holder.layout.findViewById<ImageView>(R.id.functionRightArrow).let {
            // The arrow is set again at bind time because a recycled holder may now show a
            // different child than the one it was created for.
            it.visibility = if (childItem.hasSubMenu) View.VISIBLE else View.GONE
        }
    }

    override fun onCheckCanExpandOrCollapseGroup(
        holder: MyGroupViewHolder,
        groupPosition: Int,
        x: Int,
        y: Int,
        expand: Boolean
    ): Boolean {
        // Every group toggles on a touch anywhere, whatever the x and y.
        return true
    }

}
