/*
 * Lets the user pick the health-monitoring interval, from 10 to 60 minutes in steps of 10, in a
 * single-choice list. On start it turns the stored interval into a list position, writes that
 * normalized value back to DeviceConfigMMKV and sends it to the device. Each tap repeats the send
 * and the save for the new choice. IntervalAdapter holds the selection and draws the check mark
 * only on that row.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.content.Context
import android.view.View
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import kotlinx.android.synthetic.main.fragment_a_series_health_monitor.*

class ASeriesHealthMonitorSettingFragment : CommonFragment() {
    // Assigned in initialize; bindEvent and doExtra dereference it, so both must run after
    // initialize.
    private lateinit var adapter: IntervalAdapter
    // Index i holds (i + 1) * 10 minutes, which doExtra relies on when it turns a stored value
    // into a position.
    private val intervalOptionsList = arrayListOf(10,20,30,40,50,60)
    override fun setViewLayout(): Int {
        return R.layout.fragment_a_series_health_monitor
    }

    override fun initialize() {
        setAppBarTitle(R.string.health_monitor)
        adapter = IntervalAdapter(supportActivity, intervalOptionsList)
        recyclerView.addPaddingItemDecoration()
        recyclerView.adapter = adapter
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }

        adapter.setOnItemClickBlock { _, position, _ ->
            val newInterval = adapter.getItem(position)
            // Setting the selection and refreshing the whole list moves the check mark, because
            // fillContent checks every visible row against selectedPosition.
            adapter.selectedPosition = position
            adapter.notifyDataSetChanged()
            setInterval(newInterval)
            // The mutated settings are written back through the aSettings setter; the stored value
            // equals newInterval because selectedPosition was just set to position.
            DeviceConfigMMKV.aSettings = DeviceConfigMMKV.aSettings.apply {
                heartMonitoringIntervalTime = adapter.getItem(adapter.selectedPosition)
            }
        }
    }

    override fun doExtra() {
        // 设置上次设置的值为 选择位置
        val time = DeviceConfigMMKV.aSettings.heartMonitoringIntervalTime
        // 只支持 10分钟~60分钟
        adapter.selectedPosition = when {
            // Out-of-range values are clamped: 75 gives index 5 (60 minutes) and 0 gives index 0
            // (10 minutes), while in-range values round down, so 35 gives 35 / 10 - 1 = 2, which
            // is 30 minutes.
            time > 60 -> intervalOptionsList.size - 1
            time < 10 -> 0
            else -> (time / 10 - 1)
        }
        // Saving the list value back replaces an off-grid stored value before it is sent, so 35 is
        // stored as 30.
        DeviceConfigMMKV.aSettings = DeviceConfigMMKV.aSettings.apply {
            heartMonitoringIntervalTime = adapter.getItem(adapter.selectedPosition)
        }
        setInterval(DeviceConfigMMKV.aSettings.heartMonitoringIntervalTime)
    }

    private fun setInterval(interval: Int) {
        ASeriesBleService.settingHealthMonitor(interval)
    }

    companion object {
        /**
         * 间隔时间
         */
        class IntervalAdapter(context: Context, collection: MutableList<Int>):
            ListAdapter<Int>(context, collection) {
            /**
             * -1 means no row is selected, so no check mark shows until doExtra sets a position.
             */
            var selectedPosition: Int = -1

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_single_choice
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Int) {
                // The label is the number followed by the localized minute string, so an entry of
                // 30 starts with "30 ".
                holder.containerView!!.findViewById<TextView>(R.id.entranceName).text = "$entity ${forString(R.string.minute)}"
                val checkMark = holder.containerView!!.findViewById<View>(R.id.checkMark)
                checkMark.visibility = if (position == selectedPosition) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }
}
