/*
 * Shows the device's alarm clocks in a list and lets the user switch each alarm on or off, open
 * one for editing or add a new one. setAlarmList keeps the full slot list from SSeriesBleService
 * in the shared sSeriesAlarmList, including slots whose type is 0, and shows only the other slots
 * in the adapter. A toggle rewrites one slot, sends the whole list back with configAlarmClock and
 * then syncs again to redraw. The low bit of repeat is the on/off flag, and bits 1 to 7 are the
 * days from Monday to Sunday.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.talbeto.sdk.bean.TGAlarm
import kotlinx.android.synthetic.main.fragment_s_series_alarm_setting.*
import kotlinx.android.synthetic.main.item_rv_alarm_clock.*

class SSeriesAlarmSettingFragment : CommonFragment() {

    private val requestCodeX = 444

    private lateinit var loadService: LoadService<Any>


    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)

        // The empty-list view replaces recyclerView, and its action button is hidden because this
        // screen offers no retry.
        loadService = LoadSir.getDefault().register(recyclerView)
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            val btnAction = view.findViewById<View>(R.id.action)
            UIKit.invisible(btnAction)
        }

        adapter = AlarmAdapter(supportActivity)
        recyclerView.addPaddingItemDecoration()
        recyclerView.adapter = adapter
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener { supportActivity.onBackPressed() }
        adapter.setOnItemClickBlock { _, position, _ ->
            //编辑闹钟。The detail screen takes the alarm's index in sSeriesAlarmList (id - 1), which
            // still holds the hidden slots, not the row position.
            startForResult(SSeriesAlarmDetailFragment::class.java.newInstance().apply {
                arguments = bundleOf("arg1" to adapter.getItem(position).id - 1)
            }, requestCodeX)
        }
        // isChecked is the toggle's state after the click. Adding or removing 1 flips only the low
        // bit, for example 0x3e becomes 0x3f when switched on. The slot at id - 1 is then replaced
        // and the full list is sent to the device.
        adapter.onToggleChangedBlock = { entity, isChecked ->

            val newAlarm = TGAlarm().also {
                it.isShow = true
                it.type = 7
                it.hour = entity.hour
                it.minute = entity.minute
                it.repeat = if (isChecked) entity.repeat + 1 else entity.repeat - 1
            }

            val oldAlarm = sSeriesAlarmList[entity.id-1].also {
                it.isShow = false
                it.type = 7
            }

            LogKit.d(javaClass.simpleName,newAlarm.repeat.toString())

            sSeriesAlarmList[entity.id-1] = newAlarm

            SSeriesBleService.configAlarmClock(sSeriesAlarmList)


            SSeriesBleService.syncAlarmList {
                setAlarmList(it)
            }
        }
        addNewAlarm.setOnClickListener {
            // itemCount counts only the shown alarms, so slots whose type is 0 do not count toward
            // the limit of 10.
            if (adapter.itemCount>=10)
                ToastKit.show(R.string.max_alarm_count)
            else
                startForResult(SSeriesAlarmDetailFragment::class.java.newInstance().apply {
                    // An index of -1 asks the detail screen for a new alarm instead of an existing
                    // slot.
                    arguments = bundleOf("arg1" to -1)
                }, requestCodeX)
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // The list is synced again only when the detail screen reports RESULT_OK, so a cancelled
        // edit changes nothing.
        if (requestCode == requestCodeX && resultCode == Activity.RESULT_OK) {
            SSeriesBleService.syncAlarmList {
                setAlarmList(it)
            }
        }
    }

    override fun doExtra() {
        // The first call loads the list once. The listener also redraws whenever the service later
        // reports an alarm change.
        SSeriesBleService.syncAlarmList {
            setAlarmList(it)
        }
        SSeriesBleService.setAlarmSettingListener {
            setAlarmList(it)
        }
    }

    private lateinit var adapter: AlarmAdapter

    // The data is cleared before it is refilled, so repeated syncs do not add duplicate rows.
    private fun setAlarmList(alarmList: List<TGAlarm>) {
        adapter.clearData()
        sSeriesAlarmList = alarmList.toMutableList()

        alarmList.forEach {
            // Slots with type 0 are left out of the adapter but stay in sSeriesAlarmList, so the
            // index id - 1 still points to the right slot.
            if (it.type !=0x00)
                adapter.addData(it)
        }

        // If every slot has type 0, or the list is empty, the empty view is shown.
        if (adapter.itemCount == 0)
            loadService.showCallback(ListEmptyCallback::class.java)
        else
            loadService.showSuccess()
    }

    companion object {
        var sSeriesAlarmList: MutableList<TGAlarm> = mutableListOf()


        class AlarmAdapter(context: Context) : ListAdapter<TGAlarm>(
            context,
            null
        ) {

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_alarm_clock

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: TGAlarm) {
                // Hour and minute are padded to two digits, so 7 and 5 give "07:05".
                val hour = if (entity.hour < 10) "0${entity.hour}" else entity.hour.toString()
                val min = if (entity.minute < 10) "0${entity.minute}" else entity.minute.toString()
                holder.time.text = "$hour:$min"
                holder.repeat.text = getRepeatString(entity)
                // The last element of the list is bit 0 of repeat, which is the on/off flag.
                holder.toggle.isChecked = toBinaryList(entity.repeat).last() == 1
                // A click listener is used instead of a change listener, so setting isChecked
                // while binding does not fire the callback.
                holder.toggle.setOnClickListener {
                    onToggleChangedBlock?.invoke(
                        entity,
                        holder.toggle.isChecked
                    )
                }
            }

            /**
             * 获取重复闹钟提示语
             */
            private fun getRepeatString(entity: TGAlarm): String {
                // Each pair of values differs only in the on/off bit. For example, 0x3e has bits 1
                // to 5 set, which are Monday to Friday.
                return when (entity.repeat) {
                    0x00, 0x01 -> R.string.ring_only_once.forString()
                    0x3e, 0x3f -> R.string.working_day.forString()
                    0xfe, 0xff -> R.string.everyday.forString()
                    else -> {
                        val builder = StringBuilder()
                        // Index 6 is bit 1 (Monday) and index 0 is bit 7 (Sunday). For example,
                        // 0x05 gives [0,0,0,0,0,1,0,1], so only list[5], Tuesday, is set. Each day
                        // name is followed by a space.
                        val list = toBinaryList(entity.repeat)
                        if (list[6] == 1) {
                            builder.append(R.string.monday.forString())
                            builder.append(" ")
                        }
                        if (list[5] == 1) {
                            builder.append(R.string.tuesday.forString())
                            builder.append(" ")
                        }
                        if (list[4] == 1) {
                            builder.append(R.string.wednesday.forString())
                            builder.append(" ")
                        }
                        if (list[3] == 1) {
                            builder.append(R.string.thursday.forString())
                            builder.append(" ")
                        }
                        if (list[2] == 1) {
                            builder.append(R.string.friday.forString())
                            builder.append(" ")
                        }
                        if (list[1] == 1) {
                            builder.append(R.string.saturday.forString())
                            builder.append(" ")
                        }
                        if (list[0] == 1) {
                            builder.append(R.string.sunday.forString())
                            builder.append(" ")
                        }
                        builder.toString()
                    }
                }
            }

            var onToggleChangedBlock: ((TGAlarm, Boolean) -> Unit)? = null


        }


        /**
         * Returns the bits of repeat from most to least significant, padded to at least 8 entries.
         * For example, 62 gives [0,0,1,1,1,1,1,0], and 0 gives eight zeros. The day indices above
         * match only while repeat fits in eight bits.
         */
        fun toBinaryList(repeat: Int): List<Int> {
            var remain = repeat
            val list = mutableListOf<Int>()
            while (remain > 0) {
                list.add(remain % 2)
                remain /= 2
            }
            val size = list.size
            if (size < 8) {
                for (i in 0 until 8 - size) {
                    list.add(0)
                }
            }
            return list.reversed()
        }

    }

    override fun setViewLayout(): Int = R.layout.fragment_s_series_alarm_setting
}
