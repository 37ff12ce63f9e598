/*
 * Shows the device's alarm list and writes switch changes back to it. doExtra and refreshSetting
 * fetch the settings through KSeriesNetworkService, store them in DeviceConfigMMKV.kSettings, keep
 * the raw remind string in originSetting and parse it into the adapter. Flipping a switch changes
 * that alarm in place, turns the whole list back into raw strings, sends them with setAlarmClock
 * and then reloads. A row click opens the detail screen, and an OK result from it also reloads, so
 * originSetting always holds the last state read from the device.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.FSeriesAlarm
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.gone
import com.jstudio.jkit.invisible
import com.jstudio.jkit.visible
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

class KSeriesAlarmClockListFragment : CommonFragment() {

    private lateinit var adapter: AlarmClockAdapter
    /**
     * Raw remind string from the last load; null until then. A failed write rebuilds the list from
     * it.
     */
    private var originSetting: String? = null
    /**
     * Passed to startForResult and matched again in onFragmentResult to tell detail-screen results
     * apart.
     */
    private var requestDetailCode = 1000

    override fun setViewLayout(): Int = R.layout.fragment_f_series_alarm_list
    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)
        adapter = AlarmClockAdapter(supportActivity)
        // The adapter is lateinit, so it must be assigned here before bindEvent sets its
        // callbacks, or that access throws.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }
        // The detail screen gets the tapped position and the whole current collection, and its
        // result comes back through onFragmentResult.
        adapter.onItemClickBlock = { _, position, _ ->
            val fragment = KSeriesAlarmClockDetailFragment::class.java.newInstance()
            fragment.arguments = bundleOf("arg1" to position, "arg2" to adapter.collection)
            startForResult(fragment, requestDetailCode)
        }

        // enable is changed on the adapter's own entity before serializing, so the sent array
        // already holds the new state; a null collection is sent as an empty list.
        adapter.onItemCheckedBlock = { element, checked, _ ->
            element.enable = checked
            val ss = FSeriesAlarm.toRawStringArray(adapter.collection ?: ArrayList())
            updateClock(ss)
        }
    }

    override fun doExtra() {
        rxLifeScope.launch {
            DeviceConfigMMKV.kSettings = KSeriesNetworkService.getAlertAndDeviceInfo().kSeriesDeviceSettings
            // If the fetch gives no settings, there is nothing to show and the fragment pops
            // itself.
            DeviceConfigMMKV.kSettings?.also {
                originSetting = it.remind
                adapter.setData(FSeriesAlarm.settingToStructList(originSetting))
            } ?: run {
                pop()
            }
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)

        if (requestCode == requestDetailCode) {
            // Only an OK result reloads; any other result leaves the list unchanged.
            if (resultCode == Activity.RESULT_OK) {
                rxLifeScope.launch {
                    refreshSetting()
                }
            }
        }
    }

    /**
     * Same load as doExtra but without popping on null; a null remind goes straight into
     * settingToStructList.
     */
    private suspend fun refreshSetting() {
        DeviceConfigMMKV.kSettings = KSeriesNetworkService.getAlertAndDeviceInfo().kSeriesDeviceSettings
        originSetting = DeviceConfigMMKV.kSettings?.remind
        adapter.setData(FSeriesAlarm.settingToStructList(originSetting))
    }

    private fun updateClock(rawStringArray: Array<String>?) {
        LogKit.d(javaClass.simpleName, "update Clock: $rawStringArray")
        // The third and fourth lambdas show and dismiss a progress dialog for this request.
        execute(
            rxLifeScope,
            {
                try {
                    KSeriesNetworkService.setAlarmClock(rawStringArray)
                } catch (e: Throwable) {
                    // The write did not go through, so the list goes back to the last loaded state.
                    adapter.setData(FSeriesAlarm.settingToStructList(originSetting))
                    // Rethrowing skips refreshSetting and lets execute see the failure.
                    throw e
                }
                // After a successful write the list is read back from the device rather than kept
                // from the local edit.
                refreshSetting()
            },
            null,
            {
                showProgressDialog(R.string.operating)
            },
            {
                dismissProgressDialog()
            })
    }

    companion object {

        class AlarmClockAdapter(context: Context) : ListAdapter<FSeriesAlarm>(context, null) {

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_alarm_clock
            var onItemCheckedBlock: ((FSeriesAlarm, Boolean, Int) -> Unit)? = null

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FSeriesAlarm) {
                // An entry without origin is drawn as the "add new alarm" row: repeat is gone, the
                // toggle is invisible but keeps its space. Rows are recycled, so the else branch
                // must make both visible again.
                if (entity.origin.isNullOrEmpty()) {
                    holder.containerView!!.findViewById<TextView>(R.id.time).setText(R.string.add_new_alarm_clock)
                    holder.containerView!!.findViewById<View>(R.id.repeat).gone()
                    holder.containerView!!.findViewById<View>(R.id.toggle).invisible()
                } else {
                    holder.containerView!!.findViewById<TextView>(R.id.time).text = entity.time
                    holder.containerView!!.findViewById<View>(R.id.repeat).visible()
                    holder.containerView!!.findViewById<View>(R.id.toggle).visible()
                    holder.containerView!!.findViewById<TextView>(R.id.repeat).text = getRepeatString(entity)
                    holder.containerView!!.findViewById<SwitchMaterial>(R.id.toggle).isChecked = entity.enable


                    // A click listener, not a checked-change listener, so setting isChecked while
                    // binding fires nothing; by the time it runs the click has already flipped the
                    // switch, so isChecked is the new value.
                    holder.containerView!!.findViewById<View>(R.id.toggle).setOnClickListener {
                        onItemCheckedBlock?.invoke(entity, holder.containerView!!.findViewById<SwitchMaterial>(R.id.toggle).isChecked, position)
                    }
                }
            }

            /**
             * Mode "1" means once, "2" every day, "3" a seven-character day mask; any other or
             * empty mode gives an empty string.
             */
            private fun getRepeatString(entity: FSeriesAlarm): String {
                val mode = entity.repeatMode ?: ""
                var result = ""
                val repeatDate = entity.repeatDate ?: ""
                if (mode.isNullOrEmpty()) {
                    return ""
                }

                when (mode) {
                    "1" -> result = forString(R.string.ring_only_once)
                    "2" -> result = forString(R.string.everyday)
                    "3" -> {
                        // A mask of any other length gives an empty string.
                        if (repeatDate.length == 7) {
                            // Fixed patterns get one label: "0111110" is Monday to Friday,
                            // "1111111" every day.
                            if (repeatDate == "0111110") {
                                result = forString(R.string.from_monday_to_friday)
                            } else if (repeatDate == "1111111") {
                                result = forString(R.string.everyday)
                            } else {
                                // Index 0 is Sunday through index 6 Saturday. For example
                                // "1000001" gives the Sunday and Saturday names, each followed by
                                // a space, so the text ends in a space.
                                val sb = StringBuilder()
                                if (("1" == repeatDate[0].toString())) {
                                    sb.append(forString(R.string.sunday)).append(" ")
                                }


                                if (("1" == repeatDate[1].toString())) {
                                    sb.append(forString(R.string.monday)).append(" ")
                                }


                                if (("1" == repeatDate[2].toString())) {
                                    sb.append(forString(R.string.tuesday)).append(" ")
                                }


                                if (("1" == repeatDate[3].toString())) {
                                    sb.append(forString(R.string.wednesday)).append(" ")
                                }


                                if (("1" == repeatDate[4].toString())) {
                                    sb.append(forString(R.string.thursday)).append(" ")
                                }


                                if (("1" == repeatDate[5].toString())) {
                                    sb.append(forString(R.string.friday)).append(" ")
                                }


                                if (("1" == repeatDate[6].toString())) {
                                    sb.append(forString(R.string.saturday)).append(" ")
                                }

                                result = sb.toString()
                            }
                        }
                    }
                }

                return result
            }
        }
    }

}
