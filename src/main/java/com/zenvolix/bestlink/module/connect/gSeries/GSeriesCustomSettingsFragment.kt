/*
 * Shows eight on/off device functions in a list and keeps them in step with the device through
 * GSeriesBleService. Values from its LiveData reach onCustomSettingChanged and
 * onAutoDetectSpo2hChanged, which set the rows' states. A tap on a switch goes through the
 * adapter's onToggleChanged callback, which edits the cached CustomSettingData and sends a full
 * CustomSetting back; row 0 is the exception and has its own command. The fragment and the adapter
 * share the functions list, so updates change its entries in place and then notify the adapter.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.GSeriesToggleState
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.evmero.protocol.model.datas.AllSetData
import com.evmero.protocol.model.enums.EAllSetType
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.ETemperatureUnit
import com.evmero.protocol.model.settings.AllSetSetting
import com.evmero.protocol.model.settings.CustomSetting
import com.evmero.protocol.model.settings.CustomSettingData

class GSeriesCustomSettingsFragment : CommonFragment() {

    companion object {
        /**
         * Binds each GSeriesToggleState to a switch row. Row views are recycled, so every bind
         * resets the enabled state, alpha, checked state and click listener instead of relying on
         * earlier values.
         */
        class ToggleSettingAdapter(
            context: Context,
            collection: List<GSeriesToggleState>
        ) : ListAdapter<GSeriesToggleState>(context, collection) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_function_toggle
            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: GSeriesToggleState
            ) {
                holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).isEnabled =
                    entity.enable
                holder.containerView.findViewById<TextView>(R.id.functionTitle).text = entity.name
                if (entity.enable) {
                    holder.containerView.alpha = 1.0f
                    holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked =
                        entity.toggleState
                    // This is a click listener rather than a checked-change listener, so setting
                    // isChecked during bind never reports a change; when a click arrives the
                    // switch has already flipped, so isChecked holds the new state.
                    holder.containerView.findViewById<View>(R.id.functionToggle).setOnClickListener {
                        onToggleChanged?.invoke(
                            entity, holder.containerView.findViewById<SwitchMaterial>(
                                R.id.functionToggle
                            ).isChecked
                        )
                    }
                } else {
                    // A disabled row shows unchecked at half opacity and gets an empty listener,
                    // which replaces any listener left on this recycled view by an enabled row.
                    holder.containerView.alpha = 0.5f
                    holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked =
                        false
                    holder.containerView.findViewById<View>(R.id.functionToggle)
                        .setOnClickListener { }
                }
            }

            /**
             * The fragment sets this in bindEvent; while it is null, a tap changes only the switch
             * on screen.
             */
            var onToggleChanged: ((entity: GSeriesToggleState, toggleState: Boolean) -> Unit)? =
                null
        }

    }

    override fun setViewLayout() = R.layout.fragment_g_series_custom_setting

    /**
     * Each entry's id equals its list position, because onCustomSettingChanged writes by index
     * while onToggleChanged switches on id; reordering this list would update and send the wrong
     * settings. Every row starts off.
     */
    private val functions = arrayListOf(
        GSeriesToggleState(
            0,
            forString(R.string.spo2h_night_measure),
            false
        ),
        GSeriesToggleState(
            1,
            forString(R.string.hr_auto_measure),
            false
        ),
        GSeriesToggleState(
            2,
            forString(R.string.bp_auto_measure),
            false
        ),
        GSeriesToggleState(
            3,
            forString(R.string.alert_when_device_disconnect),
            false
        ),
        GSeriesToggleState(
            4,
            forString(R.string.science_sleep_switch),
            false
        ),
        GSeriesToggleState(
            5,
            forString(R.string.low_spo2h_alert_in_night),
            false
        ),
        GSeriesToggleState(
            6,
            forString(R.string.auto_temp_detect),
            false
        ), GSeriesToggleState(
            7,
            forString(R.string.auto_bs_detect),
            false
        )
    )


    private lateinit var adapter: ToggleSettingAdapter

    /**
     * Holds the last settings received from the device. It is null until the first
     * liveCustomSetting value arrives, and until then the toggles for rows 1 to 7 do nothing.
     */
    private var customSettingData: CustomSettingData? = null

    override fun initialize() {
        setAppBarTitle(R.string.toggle_settings)

        // Must be created before bindEvent runs, because bindEvent reads the lateinit adapter when
        // it assigns onToggleChanged.
        adapter =
            ToggleSettingAdapter(supportActivity, functions)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addPaddingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun bindEvent() {

        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }

        // The observer is tied to this fragment's lifecycle, and a LiveData delivers its current
        // value when observation starts, so the rows fill in as soon as the screen opens if a
        // value is already held.
        GSeriesBleService.liveCustomSetting.observe(this) {
            onCustomSettingChanged(it)
        }

        GSeriesBleService.liveAutoDetectSpo2h.observe(this) {
            onAutoDetectSpo2hChanged(it)
        }

        adapter.onToggleChanged = { entity: GSeriesToggleState, toggleState: Boolean ->
            when (entity.id) {
                // Night blood-oxygen detection uses its own AllSetSetting command with fixed
                // values; only the last argument changes, 1 for on and 0 for off.
                0 -> {
                    val setting = AllSetSetting(
                        EAllSetType.SPO2H_NIGHT_AUTO_DETECT,
                        22,
                        0,
                        8,
                        0,
                        0,
                        if (toggleState) 1 else 0
                    )
                    GSeriesBleService.configAutoDetectSpo2h(setting)
                }
                // Rows 1 to 7 all follow one pattern: set the matching field of the cached
                // settings to SUPPORT_OPEN or SUPPORT_CLOSE, then send the whole setting built
                // from the cache, so every other function keeps its last received state. The row's
                // stored state is not updated here; it changes only when liveCustomSetting emits
                // again.
                1 -> {
                    customSettingData?.autoHeartDetect = if (toggleState) {
                        EFunctionStatus.SUPPORT_OPEN
                    } else {
                        EFunctionStatus.SUPPORT_CLOSE
                    }
                    customSettingData?.apply {
                        GSeriesBleService.configCustomSettings(buildSetting())
                    }
                }
                2 -> {
                    customSettingData?.autoBpDetect = if (toggleState) {
                        EFunctionStatus.SUPPORT_OPEN
                    } else {
                        EFunctionStatus.SUPPORT_CLOSE
                    }
                    customSettingData?.apply {
                        GSeriesBleService.configCustomSettings(buildSetting())
                    }
                }
                3 -> {
                    customSettingData?.disconnectRemind = if (toggleState) {
                        EFunctionStatus.SUPPORT_OPEN
                    } else {
                        EFunctionStatus.SUPPORT_CLOSE
                    }
                    customSettingData?.apply {
                        GSeriesBleService.configCustomSettings(buildSetting())
                    }
                }
                4 -> {
                    customSettingData?.ppg = if (toggleState) {
                        EFunctionStatus.SUPPORT_OPEN
                    } else {
                        EFunctionStatus.SUPPORT_CLOSE
                    }
                    customSettingData?.apply {
                        GSeriesBleService.configCustomSettings(buildSetting())
                    }
                }
                5 -> {
                    customSettingData?.lowSpo2hRemain = if (toggleState) {
                        EFunctionStatus.SUPPORT_OPEN
                    } else {
                        EFunctionStatus.SUPPORT_CLOSE
                    }
                    customSettingData?.apply {
                        GSeriesBleService.configCustomSettings(buildSetting())
                    }
                }
                6 -> {
                    customSettingData?.autoTemperatureDetect = if (toggleState) {
                        EFunctionStatus.SUPPORT_OPEN
                    } else {
                        EFunctionStatus.SUPPORT_CLOSE
                    }
                    customSettingData?.apply {
                        GSeriesBleService.configCustomSettings(buildSetting())
                    }
                }
                7 -> {
                    customSettingData?.bloodGlucoseDetection = if (toggleState) {
                        EFunctionStatus.SUPPORT_OPEN
                    } else {
                        EFunctionStatus.SUPPORT_CLOSE
                    }
                    customSettingData?.apply {
                        GSeriesBleService.configCustomSettings(buildSetting())
                    }
                }

            }
        }

    }

    /**
     * Caches the settings for later toggles and maps each field to its row. Only SUPPORT_OPEN
     * counts as on, so SUPPORT_CLOSE, UNSUPPORT and UNKONW all show off. Row 0 is left alone,
     * because onAutoDetectSpo2hChanged sets it.
     */
    private fun onCustomSettingChanged(customSettingData: CustomSettingData) {
        this.customSettingData = customSettingData
        functions[1].toggleState = customSettingData.autoHeartDetect == EFunctionStatus.SUPPORT_OPEN
        functions[2].toggleState = customSettingData.autoBpDetect == EFunctionStatus.SUPPORT_OPEN
        functions[3].toggleState = customSettingData.disconnectRemind == EFunctionStatus.SUPPORT_OPEN
        functions[4].toggleState =
            customSettingData.ppg == EFunctionStatus.SUPPORT_OPEN  // ppg 代表科学示寝, true will open it
        functions[5].toggleState =
            customSettingData.lowSpo2hRemain == EFunctionStatus.SUPPORT_OPEN
        functions[6].toggleState =
            customSettingData.autoTemperatureDetect == EFunctionStatus.SUPPORT_OPEN
        functions[7].toggleState =
            customSettingData.bloodGlucoseDetection == EFunctionStatus.SUPPORT_OPEN

        // Only rows 6 and 7 can be disabled, and their enabled state comes from the LiveData's
        // current value rather than the parameter. If that value is null, both comparisons are
        // true and the row stays enabled.
        functions[6].enable = GSeriesBleService.liveCustomSetting.value?.autoTemperatureDetect != EFunctionStatus.UNSUPPORT && GSeriesBleService.liveCustomSetting.value?.autoTemperatureDetect != EFunctionStatus.UNKONW
        functions[7].enable = GSeriesBleService.liveCustomSetting.value?.bloodGlucoseDetection != EFunctionStatus.UNSUPPORT && GSeriesBleService.liveCustomSetting.value?.bloodGlucoseDetection != EFunctionStatus.UNKONW
        // Rebinds all eight rows, since any of them may have changed.
        adapter.notifyItemRangeChanged(0, adapter.itemCount)
    }

    private fun onAutoDetectSpo2hChanged(data: AllSetData) {
        // Row 0 turns on only when isOpen is exactly 1; any other value shows it off.
        functions[0].toggleState = data.isOpen == 1
        adapter.notifyItemChanged(0)
    }

    /**
     * Requires customSettingData to be non-null; every caller reaches this inside
     * customSettingData?.apply, so the !! holds.
     */
    private fun buildSetting(): CustomSetting {
        val customSettingData = customSettingData!!
        // The first three flags are always true, and the next two turn heart-rate and
        // blood-pressure detection into booleans; the fields set in apply take EFunctionStatus
        // values directly.
        val setting = CustomSetting(
            true,
            true,
            true,
            customSettingData.autoHeartDetect == EFunctionStatus.SUPPORT_OPEN,
            customSettingData.autoBpDetect == EFunctionStatus.SUPPORT_OPEN
        ).apply {
            isOpenDisconnectRemind = customSettingData.disconnectRemind
            isOpenPPG = customSettingData.ppg
            isOpenSpo2hLowRemind = customSettingData.lowSpo2hRemain
            isOpenAutoTemperatureDetect = customSettingData.autoTemperatureDetect
            // Every toggle sends the temperature unit as Celsius.
            temperatureUnit = ETemperatureUnit.CELSIUS
            isOpenBloodGlucoseDetect = customSettingData.bloodGlucoseDetection
        }
        return setting
    }

}
