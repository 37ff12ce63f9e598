/*
 * Shows the alarm list from GSeriesBleService.liveAlarmSetting in a RecyclerView and writes edits
 * back to the service. Each row shows a zero-padded hour:minute title and a switch. Tapping a row
 * opens a time picker, and tapping the switch changes isOpen. Either edit changes the AlarmSetting
 * inside the adapter's list, redraws that row, then sends the whole list through configAlarmClock
 * and shows a toast. bindEvent uses the adapter set up in initialize, so initialize must run first
 * or the lateinit access throws.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.evmero.protocol.model.datas.AlarmData
import com.evmero.protocol.model.settings.AlarmSetting
import java.util.Calendar

class GSeriesAlarmSettingFragment : CommonFragment() {

    companion object {
        class AlarmAdapter(context: Context) : ListAdapter<AlarmSetting>(context) {
            var onToggleChangedBlock: ((Int, AlarmSetting, Boolean) -> Unit)? = null

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: AlarmSetting) {
                // Values below 10 get a leading zero, so hour 7 and minute 5 display as "07:05".
                val hourStr = if (entity.hour < 10) {
                    "0${entity.hour}"
                } else {
                    "${entity.hour}"
                }

                val minuteStr = if (entity.minute < 10) {
                    "0${entity.minute}"
                } else {
                    "${entity.minute}"
                }

                holder.containerView!!.findViewById<TextView>(R.id.functionTitle).text = "$hourStr:$minuteStr"
                holder.containerView!!.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked = entity.isOpen

                // The switch has already flipped its checked state when the click fires, so the
                // callback gets the new value. position is the one captured at bind time.
                holder.containerView!!.findViewById<View>(R.id.functionToggle).setOnClickListener {
                    onToggleChangedBlock?.invoke(position, entity, holder.containerView!!.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked)
                }
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_function_toggle
            }

        }
    }

    private lateinit var adapter: GSeriesAlarmSettingFragment.Companion.AlarmAdapter

    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)

        adapter = GSeriesAlarmSettingFragment.Companion.AlarmAdapter(supportActivity)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).addPaddingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }

        // If the conversion throws, the stack trace is printed and the list keeps its previous
        // contents.
        GSeriesBleService.liveAlarmSetting.observe(this) {
            try {
                // Copy the alarm data through a JSON round trip
                val string = JsonKit.parseToJson(it)
                val data = JsonKit.getInstance().fromJson(string, AlarmData::class.java)
                adapter.setData(data.alarmSettingList)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        adapter.setOnItemClickBlock { _, position, _ ->
            val item = adapter.getItem(position)
            val calendar = Calendar.getInstance()
            TimeKit.setHourOfDay(calendar, item.hour)
            TimeKit.setMinute(calendar, item.minute)

            // The dialog starts from today's date with the item's hour and minute.
            TimePickerDialog.show(parentFragmentManager, calendar) {
                calendar.timeInMillis = it.time
                // The time is stored as minutes since midnight, so 07:30 becomes 7 * 60 + 30 =
                // 450.
                item.alarmTime = TimeKit.getHourOfDay(calendar) * 60 + TimeKit.getMinute(calendar)

                adapter.notifyItemChanged(position)

                // The full list is sent, not just the edited item. If collection is null, nothing
                // is sent and no toast appears.
                adapter.collection?.let { it1 ->
                    GSeriesBleService.configAlarmClock(it1)
                    ToastKit.show(R.string.save_successful)
                }
            }
        }

        // value is the list's own object, so setting isOpen here changes the list that is sent
        // below.
        adapter.onToggleChangedBlock = { position, value, isOpen ->
            value.isOpen = isOpen
            adapter.notifyItemChanged(position)

            adapter.collection?.let { it1 ->
                GSeriesBleService.configAlarmClock(it1)
                ToastKit.show(R.string.save_successful)
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_g_series_alarm_setting
    }

}
