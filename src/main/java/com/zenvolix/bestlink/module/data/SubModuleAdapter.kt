/*
 * Binds health sub-module cards in a list, choosing a layout from each item's itemType string and
 * filling it from the item's itemData. fillContent sets the icon and name, then the local
 * loadItemBestLink extension fills the value, unit, risk text and record date. It then adds the
 * per-type extras: a heart-rate line chart, a blood-pressure chart, a sleep chart, a step-target
 * progress bar or a nested PPG summary list. Views are recycled, so every path writes or hides the
 * views it owns. Two small pieces of state live on the views: a String tag marks a heart-rate
 * chart as already styled, and the nested PPG list keeps its adapter between binds.
 */
package com.zenvolix.bestlink.module.data

import android.content.Context
import android.view.MotionEvent
import androidx.core.view.isGone
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.HeartRateStatisticsVo
import com.zenvolix.bestlink.entity.SubModule
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.tools.createScaleFontSpan
import com.zenvolix.bestlink.tools.fillHomeHrChartData
import com.zenvolix.bestlink.tools.fillSleepDurationDailyChartData
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.setHomeDataHrChartStyle
import com.github.mikephil.charting.charts.LineChart
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.gone
import com.jstudio.jkit.round
import com.jstudio.jkit.visible
import kotlinx.android.synthetic.main.item_rv_ppg_data_summary.descText
import kotlinx.android.synthetic.main.item_rv_ppg_data_summary.valueText
import kotlinx.android.synthetic.main.item_rv_submodule.*
import kotlinx.android.synthetic.main.item_rv_submodule_blood_pressure.subModuleBpChart
import kotlinx.android.synthetic.main.item_rv_submodule_heart_rate.subModuleHeartChart
import kotlinx.android.synthetic.main.item_rv_submodule_ppg.subModulePpgStatistic
import kotlinx.android.synthetic.main.item_rv_submodule_sleep_duration.subModuleSleepChart
import kotlinx.android.synthetic.main.item_rv_submodule_sport_step.dailyTargetProgress
import kotlinx.android.synthetic.main.item_rv_submodule_sport_step.target
import kotlinx.android.synthetic.main.item_rv_submodule_sport_step.targetHintGroup
import java.util.Calendar

class SubModuleAdapter(context: Context) : ListAdapter<SubModule>(context, null) {

    companion object {
        /**
         * Fills the nested PPG summary list: each HeartRateStatisticsVo becomes a value-plus-unit
         * line in valueText and its title in descText; heart_ppg cards create one and then reuse
         * it.
         */
        class PpgSummaryAdapter(context: Context) : ListAdapter<HeartRateStatisticsVo>(context, null) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_ppg_data_summary

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: HeartRateStatisticsVo
            ) {
                holder.valueText.apply {
                    // The text is cleared first because the following calls append, and a recycled
                    // row would otherwise keep the previous row's value.
                    text = ""
                    // An empty value is shown as "--"; only the value goes through
                    // createScaleFontSpan, while the unit is appended unchanged after it.
                    append(
                        (entity.value.let { if (it.isEmpty()) "--" else it })
                            .createScaleFontSpan()
                    )
                    append(entity.unit)
                }
                holder.descText.text = entity.title
            }
        }
    }

    /**
     * Maps an item's itemType to a view type number that must match setViewLayout; any other type,
     * e.g. heart_hrv or sleep_spo2, gets 0 and the generic layout.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).run {
        when (itemDict.itemType) {
            "heart_rate" -> 1
            "sleep" -> 2
            "bp_sbp" -> 3
            "heart_ppg" -> 5
            "sport_step" -> 4
            else -> 0
        }
    }

    /**
     * fillContent reads subModuleIcon, subModuleName, subModuleData1/2, subModuleRiskContent and
     * subModuleTime for every view type, so each layout returned here is bound through those
     * views.
     */
    override fun setViewLayout(type: Int): Int {
        return when (type) {
            1 -> R.layout.item_rv_submodule_heart_rate
            2 -> R.layout.item_rv_submodule_sleep_duration
            3 -> R.layout.item_rv_submodule_blood_pressure
            4 -> R.layout.item_rv_submodule_sport_step
            5 -> R.layout.item_rv_submodule_ppg
            else -> R.layout.item_rv_submodule
        }
    }

    /**
     * The icon and name are set for every item, even with no data; everything else is done by
     * loadItemBestLink, called at the end.
     */
    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SubModule) {

        // A null itemImg is passed to the image loader as an empty string.
        ImageKit.with(context).load(entity.itemDict.itemImg.orEmpty()).into(holder.subModuleIcon)
        holder.subModuleName.text = entity.itemDict.itemName

        // A local extension, so it can reach holder and context while reading the SubModule's
        // itemDict and itemData directly.
        fun SubModule.loadItemBestLink() {
            // With no data the values, risk text and date are cleared or hidden, along with the
            // type's own extra view, because a recycled view may still show another item's data;
            // sleep draws an empty chart instead of hiding it.
            if (this.itemData == null) {
                holder.subModuleData1.gone()
                holder.subModuleData2.gone()
                holder.subModuleRiskContent.gone()
                holder.subModuleTime.text = ""
                when (itemDict.itemType) {
                    "heart_rate" -> holder.subModuleHeartChart.gone()
                    "bp_sbp" -> holder.subModuleBpChart.gone()
                    "sport_step" -> holder.targetHintGroup.gone()
                    "heart_ppg" -> holder.subModulePpgStatistic.gone()
                    "sleep" -> fillSleepDurationDailyChartData(false, ArrayList(), holder.subModuleSleepChart)
                }
                return
            }
            // From here the data is known non-null; the branches below still read this.itemData!!
            // as well as this local.
            val itemData = this.itemData!!
            // Values are hidden only when all three are empty; e.g. numberValue 0.0 with
            // analyseValue set keeps both value views visible.
            if (itemData.numberValue == 0.0
                && itemData.textValue.isNullOrEmpty()
                && itemData.analyseValue.isNullOrEmpty()
            ) {
                holder.subModuleData1.gone()
                holder.subModuleData2.gone()
            } else {
                holder.subModuleData1.visible()
                holder.subModuleData2.visible()
            }
            holder.subModuleRiskContent.text = itemData.analyseValue
            // The risk line is hidden when analyseValue is null or empty.
            holder.subModuleRiskContent.isGone = itemData.analyseValue.isNullOrEmpty()
            // A recordTime of 0 or less leaves the date blank; otherwise it is formatted with the
            // month/day pattern from resources.
            holder.subModuleTime.text =
                if (itemData.recordTime > 0) TimeKit.toPatternString(
                    itemData.recordTime,
                    forString(R.string.mm_dd_date_format)
                ) else ""
            // An itemType with no branch here sets no value text in this step.
            when (itemDict.itemType) {
                "heart_rate" -> {
                    // toInt truncates, so 72.9 shows as "72".
                    holder.subModuleData1.text = this.itemData!!.numberValue.toInt().toString()
                    holder.subModuleData2.text = forString(R.string.beats_per_min)
                    val hrListVo = itemData.hrListVo
                    if (hrListVo.isNullOrEmpty()) {
                        holder.subModuleHeartChart.gone()
                    } else {
                        holder.subModuleHeartChart.visible()
                        val chart: LineChart =
                            holder.subModuleHeartChart
                        // Any String tag counts as "already styled", so a recycled chart is styled
                        // only once and then only refilled.
                        if (chart.tag !is String) {
                            context.setHomeDataHrChartStyle(chart)
                            chart.tag = "styleSet"
                        }
                        // The record time is handed to fillHomeHrChartData as a Calendar together
                        // with the heart-rate list.
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = itemData.recordTime

                        fillHomeHrChartData(calendar, hrListVo, context, chart)
                    }
                }
                "heart_hrv" -> {
                    holder.subModuleData1.text = this.itemData!!.numberValue.toInt().toString()
                    holder.subModuleData2.text = forString(R.string.millis_sec)
                }
                "heart_ecg" -> {
                    holder.subModuleData1.text = this.itemData!!.numberValue.toInt().toString()
                    holder.subModuleData2.text = forString(R.string.beats_per_min)
                }
                "bp_sbp" -> {
                    holder.subModuleData1.text = this.itemData!!.numberValue.toInt().toString()
                    holder.subModuleData2.text = forString(R.string.mmhg)
                    val bpListVo = itemData.bpListVo
                    if (bpListVo.isNullOrEmpty()) {
                        holder.subModuleBpChart.gone()
                    } else {
                        holder.subModuleBpChart.visible()
                        holder.subModuleBpChart.setBloodPressure(bpListVo, 120.0, 60.0)
                    }
                }
                "bp_dbp" -> {
                    holder.subModuleData1.text = this.itemData!!.numberValue.toInt().toString()
                    holder.subModuleData2.text = forString(R.string.mmhg)
                }
                "sleep_gesture" -> {
                    // For these sleep metrics a value of 0 or less blanks both views; apnea and
                    // hypoxia instead show a "none happened" message with an empty unit.
                    val ss = this.itemData!!.numberValue.toInt()
                    holder.subModuleData1.text = if (ss > 0) ss.toString() else ""
                    holder.subModuleData2.text = if (ss > 0) forString(R.string.exponent) else ""
                }
                "sleep_spo2" -> {
                    val ss = this.itemData!!.numberValue.toInt()
                    holder.subModuleData1.text = if (ss > 0) ss.toString() else ""
                    holder.subModuleData2.text = if (ss > 0) forString(R.string.percent) else ""
                }
                "sleep_apnea" -> {
                    val ss = this.itemData!!.numberValue.toInt()
                    holder.subModuleData1.text = if (ss > 0) ss.toString() else forString(R.string.no_apnea_happen)
                    holder.subModuleData2.text = if (ss > 0) forString(R.string.beats_per_min) else ""
                }
                "sleep_hypoxia" -> {
                    val ss = this.itemData!!.numberValue.toInt()
                    holder.subModuleData1.text = if (ss > 0) ss.toString() else forString(R.string.no_hypoxia_happen)
                    holder.subModuleData2.text = if (ss > 0) forString(R.string.beats_per_min) else ""
                }
                "sleep_respiratory" -> {
                    val ss = this.itemData!!.numberValue.toInt()
                    holder.subModuleData1.text = if (ss > 0) ss.toString() else ""
                    holder.subModuleData2.text = if (ss > 0) forString(R.string.beats_per_min) else ""
                }
                "sleep" -> {
                    // numberValue is treated as seconds: 27000 gives 7 hrs 30 mins, 1500 gives 25
                    // mins, and 60 or less gives "--" mins.
                    val sleepDuration = this.itemData!!.numberValue
                    // Cleared because each branch below appends to this view.
                    holder.subModuleData1.text = ""
                    val sleepDurationInt = sleepDuration.toInt()
                    val hour = (sleepDurationInt / 3600).toString()
                    val minute = (sleepDurationInt % 3600 / 60).toString()
                    if (sleepDuration >= 3600) holder.subModuleData1.run {
                        append(hour)
                        append(forString(R.string.hrs))
                        append(minute)
                        append(forString(R.string.mins))
                    }
                    else if (sleepDuration > 60) holder.subModuleData1.run {
                        append(minute)
                        append(forString(R.string.mins))
                    }
                    else holder.subModuleData1.run {
                        append("--")
                        append(forString(R.string.mins))
                    }
                    holder.subModuleData2.text = ""
                    // numberValue2 equal to 1 sets the tonight flag for the chart; a null
                    // sleepListVo becomes an empty list.
                    val isTonight = this.itemData!!.numberValue2.toInt() == 1
                    val sleepListVoList = itemData.sleepListVo ?: ArrayList()
                    fillSleepDurationDailyChartData(
                        isTonight,
                        sleepListVoList,
                        holder.subModuleSleepChart
                    )
                }
                "sport_duration" -> {
                    // Seconds to whole minutes by integer division: 150 gives 2, and anything
                    // under 60 gives 0 and blank views.
                    val sss = this.itemData!!.numberValue.toInt() / 60
                    if (sss > 0) {
                        holder.subModuleData1.text = sss.toString()
                        holder.subModuleData2.text = forString(R.string.minute)
                    } else {
                        holder.subModuleData1.text = ""
                        holder.subModuleData2.text = ""
                    }
                }
                "sport_distance" -> {
                    // A distance that truncates to 0, e.g. 0.5, shows nothing; above 1000 it is
                    // divided by 1000 and shown as kilometres via round(2), e.g. 2500 to 2.5; 1000
                    // exactly shows as 1000 metres.
                    val distance = this.itemData!!.numberValue
                    if (this.itemData!!.numberValue.toInt() == 0) {
                        holder.subModuleData1.text = ""
                        holder.subModuleData2.text = ""
                    } else if (distance > 1000) {
                        holder.subModuleData1.text = (distance / 1000).round(2)
                        holder.subModuleData2.setText(R.string.kilometer)
                    } else {
                        holder.subModuleData1.text = distance.toInt().toString()
                        holder.subModuleData2.setText(R.string.meter)
                    }
                }
                "sport_step" -> {
                    // numberValue2 holds the daily target; progress is a percentage, e.g. 6500
                    // steps of 10000 gives 65 and 12000 of 8000 gives 150. A target of 0 or less
                    // hides the target group, so the division is only done with a positive target.
                    val steps = this.itemData!!.numberValue.toInt()
                    val target = this.itemData!!.numberValue2.toInt()
                    holder.subModuleData1.text = if (steps > 0) steps.toString() else ""
                    holder.subModuleData2.text = if (steps > 0) forString(R.string.step) else ""
                    if (target > 0) {
                        holder.target.text = forString(R.string.target) + " " + target
                        holder.dailyTargetProgress.progress =
                            (steps.toFloat() / target * 100).toInt()
                        holder.targetHintGroup.visible()
                    } else {
                        holder.targetHintGroup.gone()
                    }
                }
                "cardiac_load" -> {
                    val cardiacLoad = this.itemData!!.numberValue.toInt()
                    holder.subModuleData1.text = if (cardiacLoad > 0) cardiacLoad.toString() else ""
                    holder.subModuleData2.text = if(cardiacLoad > 0) forString(R.string.exponent) else ""
                }
                "heart_ppg" -> {
                    // a tap released on the list is passed on as a click on the item view
                    holder.subModulePpgStatistic.setOnTouchListener { _, motionEvent ->
                        if (motionEvent.action == MotionEvent.ACTION_UP) {
                            holder.containerView?.performClick()
                        }
                        // Returning false leaves the event unconsumed, so the nested list still
                        // gets the touch after the click is forwarded.
                        return@setOnTouchListener false
                    }

                    val summary = itemData.ppgSummary
                    if (summary.isNullOrEmpty()) {
                        holder.subModulePpgStatistic.gone()
                    } else {
                        holder.subModulePpgStatistic.visible()
                        // The nested list's existing PpgSummaryAdapter is reused when a view is
                        // recycled, so a new one is created only the first time.
                        val adapter =
                            ((holder.subModulePpgStatistic.adapter
                                        as? PpgSummaryAdapter)
                                ?: PpgSummaryAdapter(context))
                        adapter.setData(summary)
                        holder.subModulePpgStatistic.adapter = adapter
                    }
                }
            }
        }
        // Runs the data binding for this item after the icon and name are set.
        entity.loadItemBestLink()
    }
}
