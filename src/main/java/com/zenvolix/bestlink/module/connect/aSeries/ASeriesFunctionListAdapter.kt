/*
 * Supplies the grouped device-function menu to an expandable RecyclerView. getASeriesFunctionList
 * builds the fixed groups and their child entries. ASeriesFunctionListAdapter maps group and child
 * positions onto that list for counts, stable IDs, view types and binding. A child with a submenu
 * gets view type 1, which decides at creation and again at binding whether the right arrow shows.
 * Tapping a supported child reports its group and child positions through onItemClickBlock, while
 * tapping a group header never expands or collapses it.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.zenvolix.bestlink.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter

/**
 * mItems is held by reference, so changes the caller makes to it appear on the next count or bind,
 * and the adapter must be notified of them.
 */
class ASeriesFunctionListAdapter(private val mItems: MutableList<AFunctionGroupItem>) :
    AbstractExpandableItemAdapter<MyGroupViewHolder, MyChildViewHolder>() {

    /**
     * Receives the group and child positions of a tapped child; while it is null, taps do nothing.
     */
    var onItemClickBlock: ((Int, Int) -> Unit)? = null
    var onToggleChanged: ((AFunctionChildItem, Boolean) -> Unit)? = null

    init {
        // The expandable adapter needs stable IDs, backed by getGroupId()/getChildId().
        setHasStableIds(true);
    }

    /**
     * Returns 1 for children with hasSubMenu and 0 otherwise, and onCreateChildViewHolder reads
     * this value to choose the arrow's visibility.
     */
    override fun getChildItemViewType(groupPosition: Int, childPosition: Int): Int {
        val item: AFunctionChildItem = mItems.get(groupPosition).children[childPosition]
        return if (item.hasSubMenu) 1 else 0
    }

    override fun getGroupCount(): Int {
        return mItems.size
    }

    override fun getChildCount(groupPosition: Int): Int {
        return mItems.get(groupPosition).children.size
    }

    /**
     * Group and child IDs come straight from the items and back the stable IDs enabled in init; in
     * the default list, group IDs run from 0 to 3 and child IDs are unique across all groups.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return mItems.get(groupPosition).id
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return mItems.get(groupPosition).children[childPosition].id
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): MyGroupViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rv_device_fun_group, parent, false)
        return MyGroupViewHolder(v)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): MyChildViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rv_device_fun_child, parent, false)
        val viewById = v.findViewById<View>(R.id.functionRightArrow)
        // The arrow is set once per holder from the view type, so type 1 (a submenu entry) gives
        // VISIBLE and type 0 gives GONE.
        viewById.visibility = if (viewType == 1) View.VISIBLE else View.GONE
        return MyChildViewHolder(v)
    }

    override fun onBindGroupViewHolder(holder: MyGroupViewHolder, groupPosition: Int, viewType: Int) {
        val item: AFunctionGroupItem = mItems.get(groupPosition)
        holder.textView.setText(item.groupName)
    }

    override fun onBindChildViewHolder(
        holder: MyChildViewHolder,
        groupPosition: Int,
        childPosition: Int,
        viewType: Int
    ) {
        val item: AFunctionChildItem = mItems.get(groupPosition).children[childPosition]

        holder.textView.setText(item.name)
        holder.textView.alpha = if (item.isSupport) 1f else 0.5f// 不支持为半透明显示
        // A disabled layout does not respond to taps, so unsupported entries never reach
        // onItemClickBlock even though the listener is set.
        holder.layout.isEnabled = item.isSupport
        // The listener captures the positions at bind time, so after the list changes the rows
        // must be rebound for taps to report current positions.
        holder.layout.setOnClickListener {
            // 监听器
            onItemClickBlock?.invoke(groupPosition, childPosition)
        }
        // Sets the arrow again from the bound item, matching the choice made from the view type at
        // creation.
        val viewById = holder.layout.findViewById<ImageView>(R.id.functionRightArrow)
        viewById.visibility = if (item.hasSubMenu) View.VISIBLE else View.GONE
    }

    /**
     * Returning false blocks expanding and collapsing from taps on the group header, so groups can
     * only be opened or closed programmatically.
     */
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


/**
 * 获取各个组下的描述列表。
 *
 */
fun getASeriesFunctionList() = mutableListOf(
    AFunctionGroupItem(0, R.string.notifications_and_reminders, mutableListOf(
        AFunctionChildItem(1, R.string.alarm_settings, false, false, true, "", true),
        AFunctionChildItem(2, R.string.message_notification, false, false, true, "", true)
    )),
    AFunctionGroupItem(1, R.string.routine_function, mutableListOf(
        AFunctionChildItem(3, R.string.switch_setting, false, false, true, "", true),
        AFunctionChildItem(7, R.string.take_photo, false, false, true, "", true)
    )),
    AFunctionGroupItem(2, R.string.setting, mutableListOf(
        AFunctionChildItem(9, R.string.hr_alert_setting, false, false, true, "", true),// 心率提醒设置
        AFunctionChildItem(11, R.string.temperature_alert_setting, false, false, true, "", true),// 温度提醒设置
        AFunctionChildItem(10, R.string.sedentary_remind_setting, false, false, true, "", true),// 久坐提醒设置
        AFunctionChildItem(13, R.string.health_monitor, false, false, true, "", true)// 健康监测设置
    )),
    AFunctionGroupItem(3, R.string.other, mutableListOf(
        AFunctionChildItem(15, R.string.language_setting, false, false, true, "", true),
        AFunctionChildItem(17, R.string.find_device, false, false, false, "", true),
        AFunctionChildItem(19, R.string.factory_reset, false, false, false, "", true),
    ))
)
