/*
 * Lists the alarms a connected device holds, fed by GSeriesBleService.liveAlarm2Setting. Each
 * emitted value is turned into JSON and read back as AlarmData2, and its alarm2SettingList becomes
 * the AlarmAdapter's data. The load service then shows either the empty callback or the list. The
 * add button opens GSeriesAlarmClockDetailFragment with operateAction 1, and a row tap opens it
 * with operateAction 10 plus the alarm. Flipping a row's switch changes that entity, redraws the
 * row and sends it through modifyAlarmClock2. bindEvent uses the adapter and loadService that
 * initialize sets up.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.GSeriesAlarm2
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.setListRetry
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.evmero.protocol.model.datas.AlarmData2
import com.evmero.protocol.model.settings.Alarm2Setting

class GSeriesAlarm2ListFragment : CommonFragment() {

    private lateinit var adapter: AlarmAdapter
    private lateinit var loadService: LoadService<Any>

    override fun setViewLayout(): Int {
        return R.layout.fragment_g_series_alarm_setting
    }

    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)
        setAppBarOptionButton(R.drawable.ic_add)
        adapter = AlarmAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).also {
            it.addPaddingItemDecoration()
            it.adapter = adapter
        }
        // Registering the recycler view lets the load service swap it out for the empty callback
        // view.
        loadService = LoadSir.getDefault().register(requireView().findViewById<View>(R.id.recyclerView))
        // Changes only the empty view's action label; the view's click behaviour is set by
        // setListRetry in bindEvent.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.action).setText(R.string.add_new_alarm_clock)
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.collapseAppBarRightButton).setOnClickListener {
            val fragment: CommonFragment = GSeriesAlarmClockDetailFragment::class.java.newInstance()
            fragment.arguments = bundleOf("operateAction" to 1)
            start(fragment)
        }
        // The empty view's retry clicks the app bar add button, so its action opens the form for a
        // new alarm.
        loadService.setListRetry {
            requireView().findViewById<ImageView>(R.id.collapseAppBarRightButton).performClick()
        }
        GSeriesBleService.liveAlarm2Setting.observe(this) {
            try {
                // The emitted value is serialised with JsonKit and then parsed back into
                // AlarmData2. If either step throws, the trace is printed and the adapter keeps
                // its previous list.
                val alarmData =
                    JsonKit.getInstance().fromJson(JsonKit.parseToJson(it), AlarmData2::class.java)
                adapter.setData(alarmData.alarm2SettingList)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Runs whether or not parsing succeeded, so a failed update still leaves the right
            // view showing for whatever data the adapter holds.
            if (adapter.collection.isNullOrEmpty()) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }

        }
        adapter.onItemClickBlock = { _, position, _ ->
            GSeriesAlarm2().let {
                // The tapped setting is copied into a GSeriesAlarm2 through initContent, and that
                // object is passed in the bundle as arg1.
                it.initContent(adapter.getItem(position))
                val fragment: CommonFragment = GSeriesAlarmClockDetailFragment::class.java.newInstance()
                fragment.arguments = bundleOf("operateAction" to 10, "arg1" to it)
                start(fragment)
            }
        }
        // The entity is changed in place and its row redrawn before the device is told, so the
        // list shows the new state at once.
        adapter.onToggleChangedBlock = { position, entity, value ->
            entity.isOpen = value
            adapter.notifyItemChanged(position)
            GSeriesBleService.modifyAlarmClock2(entity)
        }
    }


    companion object {
        class AlarmAdapter(context: Context) : ListAdapter<Alarm2Setting>(context, null) {
            var onToggleChangedBlock: ((position: Int, entity: Alarm2Setting, check: Boolean) -> Unit)? =
                null

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_alarm_clock
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Alarm2Setting) {
                // Pads single digits with a leading zero, so hour 7 and minute 5 give "07:05".
                val hour = (if (entity.alarmHour < 10) "0" + entity.alarmHour else entity.alarmHour.toString())
                val minute = (if (entity.alarmMinute < 10) "0" + entity.alarmMinute else entity.alarmMinute.toString())
                holder.containerView.findViewById<TextView>(R.id.time).text =
                    "$hour:$minute"

                holder.containerView.findViewById<TextView>(R.id.repeat).text =
                    getRepeatString(entity)
                holder.containerView.findViewById<SwitchMaterial>(R.id.toggle).isChecked =
                    entity.isOpen
                // A click listener rather than a change listener, so setting isChecked during
                // binding fires no callback. By click time the switch already holds its new state,
                // which is the value passed on.
                holder.containerView.findViewById<View>(R.id.toggle).setOnClickListener {
                    // position is the one captured when the row was bound.
                    onToggleChangedBlock?.invoke(position, entity, holder.containerView.findViewById<SwitchMaterial>(R.id.toggle).isChecked)

                }
            }
        }

        // repeatStatus holds one flag per weekday, from Sunday at index 0 down to Monday at index 6
        private fun getRepeatString(entity: Alarm2Setting): String {
            // A null repeatStatus or unRepeatDate is treated as an empty string.
            val repeat = (entity.repeatStatus ?: "")
            val unRepeatDate = (entity.unRepeatDate ?: "")
            var resultRepeat = ""
            // Weekday text is used only when no one-off date is set and at least one flag is "1".
            // For example, "1000001" skips both fixed patterns and yields Sunday then Monday, each
            // followed by a space.
            if ("0000-00-00" == unRepeatDate && repeat.contains("1")) {
                resultRepeat = if (repeat == "0011111") {
                    forString(R.string.from_monday_to_friday)
                } else if (repeat == "1111111") {
                    forString(R.string.everyday)
                } else {
                    buildString {
                        if ("1" == repeat[0].toString()) {
                            append(forString(R.string.sunday))
                            append(" ")
                        }
                        if ("1" == repeat[1].toString()) {
                            append(forString(R.string.saturday))
                            append(" ")
                        }
                        if ("1" == repeat[2].toString()) {
                            append(forString(R.string.friday))
                            append(" ")
                        }
                        if ("1" == repeat[3].toString()) {
                            append(forString(R.string.thursday))
                            append(" ")
                        }
                        if ("1" == repeat[4].toString()) {
                            append(forString(R.string.wednesday))
                            append(" ")
                        }
                        if ("1" == repeat[5].toString()) {
                            append(forString(R.string.tuesday))
                            append(" ")
                        }
                        if ("1" == repeat[6].toString()) {
                            append(forString(R.string.monday))
                            append(" ")
                        }
                    }.toString()
                }
            } else if ("0000-00-00" != unRepeatDate && "0000000" == repeat) {
                resultRepeat = unRepeatDate
            }
            return resultRepeat
        }
    }
}
