/*
 * Shows the device's alarm list. Alarms are read through ASeriesBleService off the main thread and
 * loaded into AlarmAdapter, and LoadSir switches between the list and an empty view whose action
 * adds an alarm. Tapping an alarm or the add button opens ASeriesAlarmDetailFragment for a result,
 * and any result triggers a full reload. Each alarm is a map of alarmHour, alarmMin and
 * alarmRepeat, whose top bit of eight is the on/off flag and whose lower seven bits are days. The
 * row switch writes that flag back at once without reloading.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.intValue
import com.zenvolix.bestlink.tools.setListRetry
import com.zenvolix.bestlink.tools.toBinaryIntList
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ASeriesAlarmSettingFragment : CommonFragment() {

    private lateinit var loadService: LoadService<Any>
    /**
     * One request code serves both add and edit, so onFragmentResult cannot tell them apart.
     */
    private val requestCodeX = 444
    private lateinit var adapter: AlarmAdapter

    override fun setViewLayout(): Int = R.layout.fragment_a_series_alarm_setting

    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)
        adapter = AlarmAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addPaddingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Registering wraps the RecyclerView so loadService can swap it for the empty callback. It
        // must run after the adapter is set and before bindEvent uses loadService.
        loadService = LoadSir.getDefault().register(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        loadService.setCallBack(ListEmptyCallback::class.java) { _: Context, view: View ->
            view.findViewById<TextView>(R.id.action).setText(R.string.add_new_alarm_clock)
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        // Retrying from the empty view acts as the add button, matching that callback's add new
        // alarm clock label.
        loadService.setListRetry {
            requireView().findViewById<TextView>(R.id.addAlarmClock).performClick()
        }
        requireView().findViewById<View>(R.id.addAlarmClock).setOnClickListener {
            // Ten alarms is the cap, so at ten or more the detail screen does not open.
            if (adapter.itemCount >= 10) {
                ToastKit.show(R.string.max_alarm_count)
            } else {
                startForResult(ASeriesAlarmDetailFragment(), requestCodeX)
            }
        }
        adapter.setOnItemClickBlock { _, position, _ ->
            val item = adapter.getItem(position)
            val fragment: CommonFragment = ASeriesAlarmDetailFragment::class.java.newInstance()
            // arg1 to arg3 carry hour, minute and the raw repeat mask. Adding opens the detail
            // fragment with no arguments.
            fragment.arguments = bundleOf(
                "arg1" to item.intValue("alarmHour"),
                "arg2" to item.intValue("alarmMin"),
                "arg3" to item.intValue("alarmRepeat")
            )
            startForResult(fragment, requestCodeX)
        }
    }

    override fun doExtra() {
        getData()
    }

    private fun getData() {
        rxLifeScope.execute(
            block = {
                val list = withContext(Dispatchers.Default) {
                    // The service call runs on Dispatchers.Default, and the adapter update after
                    // it runs back on the caller's context.
                    ASeriesBleService.settingGetAllAlarm()
                }
                adapter.clearData()
                adapter.setData(list)
                if (adapter.itemCount == 0) {
                    // An empty result shows the empty view instead of a blank list.
                    loadService.showCallback(ListEmptyCallback::class.java)
                } else {
                    loadService.showSuccess()
                }
            },
            onError = null,
            onStart = {
                showProgressDialog(R.string.loading)
            },
            onFinally = {
                dismissProgressDialog()
            }
        )
    }

    /**
     * The list reloads for every result, whatever the request or result code, so closing the
     * detail screen without saving also refetches.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        getData()
    }

    companion object {

        class AlarmAdapter(context: Context) :
            ListAdapter<Map<String, *>>(context, null) {

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_alarm_clock
            }

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: Map<String, *>
            ) {
                // Pads to two digits, so 7 and 5 show as 07:05.
                val alarmHour: String = entity.intValue("alarmHour").let {
                    if (it < 10) "0$it" else "" + it
                }
                val alarmMin: String = entity.intValue("alarmMin").let {
                    if (it < 10) "0$it" else "" + it
                }
                // pad the repeat bits to 8; the first bit is the on/off flag
                val binaryList = entity.intValue("alarmRepeat").toBinaryIntList()
                // Leading zeros put the flag at index 0 for masks below 256. For example, 5 gives
                // 101, which is padded to 00000101.
                if (binaryList.size < 8) {
                    for (i in 0 until (8 - binaryList.size)) {
                        binaryList.add(0, 0)
                    }
                }
                holder.containerView.findViewById<TextView>(R.id.time).text = "$alarmHour:$alarmMin"
                // The switch is on only when the flag entry is 1. An off alarm dims both the time
                // and repeat text to half alpha.
                holder.containerView.findViewById<SwitchMaterial>(R.id.toggle).isChecked =
                    binaryList.firstOrNull()?.let { it == 1 } == true
                holder.containerView.findViewById<TextView>(R.id.time).alpha =
                    if (holder.containerView.findViewById<SwitchMaterial>(R.id.toggle).isChecked) 1f else 0.5f
                holder.containerView.findViewById<TextView>(R.id.repeat).alpha =
                    if (!holder.containerView.findViewById<SwitchMaterial>(R.id.toggle).isChecked) 0.5f else 1f
                holder.containerView.findViewById<TextView>(R.id.repeat).text =
                    getRepeatString(binaryList)
                // The switch has already flipped when this listener runs, so checked is the new
                // state.
                holder.containerView.findViewById<View>(R.id.toggle).setOnClickListener {
                    val checked =
                        holder.containerView.findViewById<SwitchMaterial>(R.id.toggle).isChecked
                    holder.containerView.findViewById<TextView>(R.id.time).alpha =
                        if (checked) 1f else 0.5f
                    holder.containerView.findViewById<TextView>(R.id.repeat).alpha =
                        if (!checked) 0.5f else 1f
                    // Keeps hour, minute and day bits and sets or clears 0x80 from the new state,
                    // so repeat 0x05 switched on sends 0x85. The list is not reloaded, so the
                    // entity map keeps its old repeat value, and the next toggle starts from it
                    // again.
                    ASeriesBleService.settingModifyAlarm(
                        entity.intValue("alarmHour"),
                        entity.intValue("alarmMin"),
                        7,
                        entity.intValue("alarmHour"),
                        entity.intValue("alarmMin"),
                        (entity.intValue("alarmRepeat") and 0x7F) or (if (checked) 0x80 else 0),
                        0
                    )
                }
            }
        }

        /**
         * Builds the day text from the padded list. All seven day bits set returns the single
         * everyday string.
         */
        private fun getRepeatString(binaryList: List<Int>): String {
            val repeat = StringBuilder()
            // All seven day bits set (the flag entry is not counted) is shown as every day instead
            // of a list of days.
            if (binaryList.drop(1).sum() == 7) {
                return forString(R.string.everyday)
            }
            // After reversing, index 0 is the lowest bit (Monday) and index 6 is Sunday. Index 7
            // is the flag and is skipped along with zero bits. For example, 0x85 is 10000101,
            // which reverses to 10100001 and gives Monday and Wednesday.
            binaryList.reversed().forEachIndexed() { index, i ->
                if (i == 0 || index == 7) {
                } else {
                    repeat.append(
                        when (index) {
                            0 -> {
                                forString(R.string.monday)
                            }
                            1 -> {
                                forString(R.string.tuesday)
                            }
                            2 -> {
                                forString(R.string.wednesday)
                            }
                            3 -> {
                                forString(R.string.thursday)
                            }
                            4 -> {
                                forString(R.string.friday)
                            }
                            5 -> {
                                forString(R.string.saturday)
                            }
                            6 -> {
                                forString(R.string.sunday)
                            }
                            else -> {
                                ""
                            }
                        }
                    )
                    // A space follows every day but Sunday, so text that does not end on Sunday
                    // keeps a trailing space.
                    if (index != 6) repeat.append(" ")
                }
            }
            return repeat.toString()
        }
    }

}
