/*
 * Shows a fixed list of function groups as an expandable RecyclerView list, with one header row
 * per group and one row per function under it. Group and child counts, ids and view types are all
 * read from the list passed in. Row taps go out through onItemClickBlock and switch taps through
 * onToggleChanged, so the owner must set these callbacks before the rows are used.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.module.connect.fSeries.MyChildViewHolder
import com.zenvolix.bestlink.module.connect.fSeries.MyGroupViewHolder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter

/**
 * Group header taps never expand or collapse a group here, so expanding groups has to be done by
 * the owner.
 */
class KSeriesFunctionListAdapter(private val mItems: List<KFunctionGroupItem>) :
    AbstractExpandableItemAdapter<MyGroupViewHolder, MyChildViewHolder>() {

    /**
     * Gets the group and child positions of the tapped row, not the item itself. It is never
     * called for rows whose item is unsupported, because those rows are disabled.
     */
    var onItemClickBlock: ((groupPosition: Int, childPosition: Int) -> Unit)? = null
    /**
     * Gets the child item and the switch state read after the switch has toggled itself. The
     * adapter does not write toggleState back, so a rebind shows whatever the item holds.
     */
    var onToggleChanged: ((item: KFunctionChildItem, isChecked: Boolean) -> Unit)? = null

    init {
        // Stable ids come straight from the ids on the items, so they must stay unique.
        setHasStableIds(true)
    }

    /**
     * View type 1 means the child has a sub-menu and 0 means it has none. onCreateChildViewHolder
     * uses this to set the arrow's first visibility. Every child must be a KFunctionChildItem, or
     * the cast throws.
     */
    override fun getChildItemViewType(groupPosition: Int, childPosition: Int): Int {
        val data = mItems[groupPosition].children[childPosition] as KFunctionChildItem
        return if (data.hasSubMenu) 1 else 0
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
        return (mItems[groupPosition].children[childPosition] as KFunctionChildItem).id
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): MyGroupViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(
            R.layout.item_rv_device_fun_group, parent, false
        )
        return MyGroupViewHolder(layout)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): MyChildViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(
            R.layout.item_rv_device_fun_child, parent, false
        )
        val arrow = layout.findViewById<ImageView>(R.id.functionRightArrow)
        // Only sets the arrow's starting state, because a recycled holder is bound again below.
        val showArrow = when (viewType) {
            1 -> true
            else -> false
        }
        arrow.visibility = if (showArrow) View.VISIBLE else View.GONE
        return MyChildViewHolder(layout)
    }

    override fun onBindGroupViewHolder(holder: MyGroupViewHolder, groupPosition: Int, viewType: Int) {
        val item = mItems[groupPosition]
        holder.textView.setText(item.groupName)
    }

    override fun onBindChildViewHolder(
        holder: MyChildViewHolder,
        groupPosition: Int,
        childPosition: Int,
        viewType: Int
    ) {
        val data = mItems[groupPosition].children[childPosition] as KFunctionChildItem
        holder.textView.setText(data.name)
        // Every child view is set on every bind, because recycled holders keep whatever the
        // previous item left.
        holder.layout.findViewById<ImageView>(R.id.functionRightArrow).visibility =
            if (data.hasSubMenu) View.VISIBLE else View.GONE
        holder.layout.findViewById<SwitchMaterial>(R.id.functionToggle).visibility =
            if (data.hasToggle) View.VISIBLE else View.GONE
        holder.layout.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked =
            data.toggleState
        // Disabled rows get no click callbacks and show their name at half opacity. The switch
        // itself is a separate view and stays enabled.
        holder.layout.isEnabled = data.isSupport
        holder.layout.findViewById<TextView>(R.id.functionName).alpha =
            if (data.isSupport) 1.0f else 0.5f

        holder.layout.setOnClickListener {
            onItemClickBlock?.invoke(groupPosition, childPosition)
        }
        if (data.hasToggle) {
            // The listener is only set when the item has a toggle, so a recycled holder can keep
            // an earlier item's listener on a hidden switch.
            holder.layout.findViewById<SwitchMaterial>(R.id.functionToggle).setOnClickListener {
                onToggleChanged?.invoke(
                    data,
                    holder.layout.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked
                )
            }
        }
    }

    override fun onCheckCanExpandOrCollapseGroup(
        holder: MyGroupViewHolder,
        groupPosition: Int,
        x: Int,
        y: Int,
        expand: Boolean
    ): Boolean {
        return false
    }
}
