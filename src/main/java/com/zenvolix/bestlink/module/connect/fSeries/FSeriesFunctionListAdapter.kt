/*
 * Shows a two-level menu of device functions in a RecyclerView. Each FFunctionGroupItem becomes a
 * header row showing its groupName. Each of its children is cast to FFunctionChildItem and becomes
 * a row whose arrow, switch, enabled state and text alpha follow the item's flags. Row taps and
 * switch taps are not handled here but passed on to the two callback fields, which the owner sets
 * after construction. The groups list is read on every count, id and bind call, so it must not
 * change without notifying the adapter.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.FloatRange
import com.zenvolix.bestlink.R
import com.google.android.material.switchmaterial.SwitchMaterial
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter

class FSeriesFunctionListAdapter(
    private val groups: List<FFunctionGroupItem>,
    private var enableFunction: Boolean = true
) : AbstractExpandableItemAdapter<MyGroupViewHolder, MyChildViewHolder>() {

    /**
     * Receives the positions captured when the row was bound, and the owner maps them back into
     * groups. While this is null, taps do nothing.
     */
    var onItemClickBlock: ((groupPosition: Int, childPosition: Int) -> Unit)? = null
    /**
     * Runs after the switch has flipped itself, so isToggled is the new state. It is only attached
     * to rows whose hasToggle is true.
     */
    var onToggleChanged: ((item: FFunctionChildItem, isToggled: Boolean) -> Unit)? = null

    init {
        // Stable ids tie each row to the value from getGroupId or getChildId rather than to its
        // position, so those ids must stay unique and unchanged for the same item.
        setHasStableIds(true)
    }

    override fun onCheckCanExpandOrCollapseGroup(
        holder: MyGroupViewHolder,
        groupPosition: Int,
        x: Int,
        y: Int,
        expand: Boolean
    ): Boolean {
        // Returning false refuses expand or collapse on a tap of a group header, so headers act as
        // fixed titles.
        return false
    }

    override fun getChildItemViewType(groupPosition: Int, childPosition: Int): Int {
        // Type 1 marks a child that opens a further menu and 0 a plain row, and
        // onCreateChildViewHolder relies on these two values. A child that is not an
        // FFunctionChildItem throws ClassCastException here, in getChildId and in binding.
        val isSecondMenu = (groups[groupPosition].children[childPosition] as FFunctionChildItem).hasSubMenu
        return if (isSecondMenu) 1 else 0
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getChildCount(group: Int): Int {
        return groups[group].children.size
    }

    override fun getGroupId(group: Int): Long {
        return groups[group].id
    }

    override fun getChildId(group: Int, child: Int): Long {
        return (groups[group].children[child] as FFunctionChildItem).id
    }

    override fun onCreateGroupViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyGroupViewHolder {
        return MyGroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rv_device_fun_group, parent, false))
    }

    override fun onCreateChildViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyChildViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_rv_device_fun_child, parent, false)
        val isSecondMenu = viewType == 1
        // The arrow is set once when the view is created from its type, and binding sets it again
        // from the item.
        v.findViewById<View>(R.id.functionRightArrow).visibility = if (isSecondMenu) View.VISIBLE else View.GONE
        return MyChildViewHolder(v)
    }

    /**
     * Alpha for the name of a row whose isSupport is false.
     */
    @FloatRange(from = 0.0, to = 1.0)
    private val ALPHA_UNABLE = 0.5f

    @FloatRange(from = 0.0, to = 1.0)
    private val ALPHA_ENABLE = 1f

    override fun onBindGroupViewHolder(
        holder: MyGroupViewHolder,
        groupPosition: Int,
        viewType: Int
    ) {
        val group = groups[groupPosition]
        holder.textView.setText(group.groupName)
    }

    override fun onBindChildViewHolder(
        holder: MyChildViewHolder,
        groupPosition: Int,
        childPosition: Int,
        viewType: Int
    ) {
        val item = groups[groupPosition].children[childPosition] as FFunctionChildItem
        holder.textView.setText(item.name)
        val isSecondMenu = item.hasSubMenu
        holder.layout.findViewById<View>(R.id.functionRightArrow).visibility = if (isSecondMenu) View.VISIBLE else View.GONE
        holder.layout.findViewById<View>(R.id.functionToggle).visibility = if (item.hasToggle) View.VISIBLE else View.GONE
        // Setting isChecked does not run the click listener set below, so binding never reports a
        // toggle change.
        holder.layout.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked = item.toggleState
        // A disabled view does not perform clicks, so a tap on an unsupported row does not reach
        // onItemClickBlock; the dimmed name marks such rows.
        holder.layout.isEnabled = item.isSupport
        holder.layout.findViewById<TextView>(R.id.functionName).alpha = if (item.isSupport) ALPHA_ENABLE else ALPHA_UNABLE
        // The positions are fixed at bind time, so rows must be rebound after groups change.
        holder.layout.setOnClickListener { onItemClickBlock?.invoke(groupPosition, childPosition) }
        if (item.hasToggle) {
            holder.layout.findViewById<SwitchMaterial>(R.id.functionToggle)
                .setOnClickListener { onToggleChanged?.invoke(item, holder.layout.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked) }
        }
    }
}
