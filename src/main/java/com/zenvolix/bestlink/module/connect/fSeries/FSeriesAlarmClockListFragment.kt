/*
 * Lists the F-series device's alarms and lets the user toggle or open them. Settings are fetched
 * from FSeriesNetworkService and cached in DeviceConfigMMKV.fSettings. Their remind string is kept
 * in originSetting and parsed into FSeriesAlarm rows for the adapter. Tapping a row opens the
 * detail fragment for a result, and an OK result reloads the list. Flipping a switch serializes
 * the whole list back to raw strings and sends it. On failure the list is rebuilt from
 * originSetting, and on success it is fetched again.
 */
package com.zenvolix.bestlink.module.connect.fSeries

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
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

class FSeriesAlarmClockListFragment : CommonFragment() {

    companion object {
        /**
         * A row whose origin is null or empty is drawn as an "add new alarm clock" placeholder
         * instead of an alarm.
         */
        class AlarmClockAdapter(context: Context) : ListAdapter<FSeriesAlarm>(context) {
            /**
             * Receives the alarm, the switch state read after the click, and the row position.
             */
            var onItemCheckedBlock: ((FSeriesAlarm, Boolean, Int) -> Unit)? = null

            override fun setViewLayout(type: Int) = R.layout.item_rv_alarm_clock

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FSeriesAlarm) {
                // The toggle is made invisible rather than gone, so it still takes up space in the
                // placeholder row.
                if (entity.origin.isNullOrEmpty()) {
                    holder.containerView.findViewById<TextView>(R.id.time).apply {
                        setText(R.string.add_new_alarm_clock)
                    }
                    holder.containerView.findViewById<View>(R.id.repeat).apply { UIKit.gone(this) }
                    holder.containerView.findViewById<View>(R.id.toggle).apply { UIKit.invisible(this) }
                } else {
                    holder.containerView.findViewById<TextView>(R.id.time).apply {
                        text = entity.time
                    }
                    // Holders are recycled, so visibility has to be restored here, or a holder
                    // reused from the placeholder row would keep its repeat text and toggle
                    // hidden.
                    holder.containerView.findViewById<View>(R.id.repeat).apply { UIKit.visible(this) }
                    holder.containerView.findViewById<View>(R.id.toggle).apply { UIKit.visible(this) }
                    holder.containerView.findViewById<TextView>(R.id.repeat).apply {
                        text = getRepeatString(entity)
                    }
                    holder.containerView.findViewById<SwitchMaterial>(R.id.toggle).apply {
                        isChecked = entity.enable
                    }
                    holder.containerView.findViewById<View>(R.id.toggle).apply {
                        // isChecked is read inside the click listener, after the switch has
                        // already flipped, so the callback gets the new state.
                        setOnClickListener {
                            onItemCheckedBlock?.invoke(
                                entity,
                                holder.containerView.findViewById<SwitchMaterial>(R.id.toggle).isChecked,
                                position
                            )
                        }
                    }
                }
            }

            // repeatDate holds seven '0'/'1' day flags, starting with Sunday
            private fun getRepeatString(entity: FSeriesAlarm): String {
                // Null fields count as empty, so a missing repeatMode yields an empty label.
                val repeatMode = entity.repeatMode ?: ""
                val repeatDate = entity.repeatDate ?: ""
                if (repeatMode.isEmpty()) return ""
                // Mode "1" means once, "2" means every day, and "3" means custom days taken from
                // repeatDate. Any other mode gives an empty label.
                return when (repeatMode) {
                    "1" -> forString(R.string.ring_only_once)
                    "2" -> forString(R.string.everyday)
                    "3" -> {
                        // Any length other than 7 gives an empty label, which also keeps the index
                        // reads below in range.
                        if (repeatDate.length != 7) return ""
                        // For example, "1000001" is neither weekdays nor every day, so it falls
                        // through and builds "Sunday Saturday " (with a trailing space, since each
                        // day appends one).
                        if (repeatDate == "0111110") {
                            forString(R.string.from_monday_to_friday)
                        } else if (repeatDate == "1111111") {
                            forString(R.string.everyday)
                        } else {
                            StringBuilder().apply {
                                if ("1" == repeatDate[0].toString()) append(forString(R.string.sunday)).append(
                                    " "
                                )
                                if ("1" == repeatDate[1].toString()) append(forString(R.string.monday)).append(
                                    " "
                                )
                                if ("1" == repeatDate[2].toString()) append(forString(R.string.tuesday)).append(
                                    " "
                                )
                                if ("1" == repeatDate[3].toString()) append(forString(R.string.wednesday)).append(
                                    " "
                                )
                                if ("1" == repeatDate[4].toString()) append(forString(R.string.thursday)).append(
                                    " "
                                )
                                if ("1" == repeatDate[5].toString()) append(forString(R.string.friday)).append(
                                    " "
                                )
                                if ("1" == repeatDate[6].toString()) append(forString(R.string.saturday)).append(
                                    " "
                                )
                            }.toString()
                        }
                    }
                    else -> ""
                }
            }

        }
    }

    /**
     * Passed to startForResult and checked in onFragmentResult to match the detail screen's
     * result.
     */
    private var requestDetailCode = 1000
    private lateinit var adapter: AlarmClockAdapter
    /**
     * The remind string from the last successful fetch, used both to build the list and to roll it
     * back after a failed write.
     */
    private var originSetting: String? = null

    override fun setViewLayout() = R.layout.fragment_f_series_alarm_list

    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)
        adapter = AlarmClockAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = this@FSeriesAlarmClockListFragment.adapter
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).apply {
            setOnClickListener {
                supportActivity.onBackPressed()
            }
        }
        // The detail fragment gets the clicked index as "arg1" and the adapter's whole collection
        // as "arg2".
        adapter.setOnItemClickBlock { _, i, _ ->
            startForResult(
                FSeriesAlarmClockDetailFragment::class.java.newInstance().apply {
                    arguments = bundleOf(
                        "arg1" to i,
                        "arg2" to adapter.collection
                    )
                }, requestDetailCode
            )
        }
        // The tapped item is changed in place and the full list is sent, not just the changed
        // alarm.
        adapter.onItemCheckedBlock = { clock, checked, _ ->
            clock.enable = checked
            val clocks = FSeriesAlarm.toRawStringArray(adapter.collection ?: arrayListOf())
            updateClock(clocks)
        }
    }

    override fun doExtra() {
        rxLifeScope.launch {
            FSeriesNetworkService.getAlertAndDeviceInfo().apply {
                // The cache is written first and then read back, so a null fSeriesDeviceSettings
                // also clears it and then leads to pop().
                DeviceConfigMMKV.fSettings = fSeriesDeviceSettings
                DeviceConfigMMKV.fSettings.apply {
                    if (this != null) {
                        originSetting = this.remind
                        adapter.setData(FSeriesAlarm.settingToStructList(originSetting))
                    } else pop()
                }
            }
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Only an OK result triggers a reload, so any other result leaves the current list as it
        // is.
        if (requestCode == requestDetailCode && resultCode == Activity.RESULT_OK) {
            rxLifeScope.launch {
                refreshSetting()
            }
        }
    }

    /**
     * Unlike doExtra, a null settings object does not pop the fragment; originSetting simply
     * becomes null before it is parsed.
     */
    suspend fun refreshSetting() {
        FSeriesNetworkService.getAlertAndDeviceInfo().apply {
            DeviceConfigMMKV.fSettings = fSeriesDeviceSettings
            originSetting = DeviceConfigMMKV.fSettings?.remind
            adapter.setData(FSeriesAlarm.settingToStructList(originSetting))
        }
    }

    private fun updateClock(rawStringArray: Array<String>) {
        LogKit.d(javaClass.simpleName, "update Clock: $rawStringArray")
        // The progress dialog is shown in onStart and dismissed in onFinally, so it closes whether
        // the request succeeds or fails.
        rxLifeScope.execute({
            try {
                FSeriesNetworkService.setAlarmClock(rawStringArray)
            } catch (e: Throwable) {
                // The write did not go through, so the list goes back to the last loaded state.
                adapter.setData(FSeriesAlarm.settingToStructList(originSetting))
                // The error is rethrown after the rollback, so refreshSetting is skipped and
                // execute still sees the failure.
                throw e
            }
            // After a successful write, the list is reloaded from the device rather than kept as
            // edited locally.
            refreshSetting()
        }, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

}
