/*
 * Shows a list of CardModule health cards in a RecyclerView, one of fourteen layouts per card. The
 * layout depends on the card's cardType and on whether the card sits in one of the first two
 * positions. getItemViewType, fillContent and setViewLayout branch on the same position and
 * cardType rules, so the layout inflated for a holder is the one whose views the matching fill
 * method looks up. Each fill method has a placeholder branch for a card without cardData and a
 * data branch. The data branch formats readings, sets a risk label from UserConfigMMKV thresholds
 * and feeds a chart view. Both branches set the views they share, so a recycled holder shows none
 * of its previous card.
 */
package com.zenvolix.bestlink.module.home.data

import android.content.Context
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.CardModule
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.tools.createScaleFontSpan
import com.zenvolix.bestlink.tools.fillHomeHrChartData
import com.zenvolix.bestlink.tools.fillSleepDurationDailyChartData
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.setHomeDataHrChartStyle
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.combineString
import com.jstudio.jkit.gone
import com.jstudio.jkit.invisible
import com.jstudio.jkit.round
import com.jstudio.jkit.toPatternString
import com.jstudio.jkit.visible
import kotlinx.android.synthetic.main.item_rv_module_bp_h.*
import kotlinx.android.synthetic.main.item_rv_module_bp_v.*
import kotlinx.android.synthetic.main.item_rv_module_bs_h.*
import kotlinx.android.synthetic.main.item_rv_module_bs_v.*
import kotlinx.android.synthetic.main.item_rv_module_heart_h.*
import kotlinx.android.synthetic.main.item_rv_module_heart_v.*
import kotlinx.android.synthetic.main.item_rv_module_sleep_h.*
import kotlinx.android.synthetic.main.item_rv_module_sleep_v.*
import kotlinx.android.synthetic.main.item_rv_module_spo2h_h.*
import kotlinx.android.synthetic.main.item_rv_module_spo2h_v.*
import kotlinx.android.synthetic.main.item_rv_module_sport_h.*
import kotlinx.android.synthetic.main.item_rv_module_sport_v.*
import kotlinx.android.synthetic.main.item_rv_module_temp_h.*
import kotlinx.android.synthetic.main.item_rv_module_temp_v.*
import java.util.Calendar

/**
 * fragment is kept only to be passed to ImageKit.with for every image load. recyclerView is used
 * only in init and is not stored. context and collection go straight to ListAdapter.
 */
class DataModuleAdapter(
    private val fragment: Fragment,
    recyclerView: RecyclerView,
    context: Context,
    collection: List<CardModule>?
) : ListAdapter<CardModule>(context, collection) {

    /**
     * When the RecyclerView already has a GridLayoutManager, positions 0 and 1 get a span size of
     * 2 and every later position gets 1. The lookup is set once here, so the layout manager must
     * be attached before this adapter is built. With any other layout manager, or none, the safe
     * cast gives null and no lookup is set. The position <= 1 test matches the one that picks the
     * horizontal layouts, so the wider cells hold the horizontal cards.
     */
    init {
        (recyclerView.layoutManager as? GridLayoutManager)?.spanSizeLookup =
            object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = if (position <= 1) 2 else 1
            }
    }

    /**
     * Holds the UserConfigMMKV object itself, not copies of its values. Thresholds such as
     * minRestHr, maxSBp or minSpo2h are read through it each time a card is bound.
     */
    private val standard = UserConfigMMKV

    // The first two cards use the horizontal layouts, the rest the vertical ones
    override fun getItemViewType(position: Int): Int {
        // Horizontal types run 1 to 7 and vertical types 8 to 14, in the same card order, so each
        // vertical type is its horizontal type plus 7. For example, "Sleep" at position 0 gives 5
        // (item_rv_module_sleep_h), and at position 3 it gives 12 (item_rv_module_sleep_v). Any
        // cardType not listed gets the blood sugar type, 7 or 14. A new card type needs a number
        // here, a branch in fillContent and an entry in setViewLayout.
        return if (position <= 1) {
            when (getItem(position).cardType) {
                "Heart" -> 1
                "BloodPressure" -> 2
                "Temperature" -> 3
                "SpO2" -> 4
                "Sleep" -> 5
                "Exercise" -> 6
                else -> 7
            }
        } else {
            when (getItem(position).cardType) {
                "Heart" -> 8
                "BloodPressure" -> 9
                "Temperature" -> 10
                "SpO2" -> 11
                "Sleep" -> 12
                "Exercise" -> 13
                else -> 14
            }
        }
    }

    /**
     * Repeats the getItemViewType branching to pick a fill method, reading cardType through
     * getItem(position) and passing entity on. Each fill method reaches its views through the
     * synthetic properties of one layout, such as hHeartIcon from item_rv_module_heart_h. This
     * choice must therefore stay identical to the view type choice, or the method looks for views
     * the inflated layout does not have.
     */
    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        if (position <= 1) {
            when (getItem(position).cardType) {
                "Heart" -> fillHeartHor(holder, position, entity)
                "BloodPressure" -> fillBpHor(holder, position, entity)
                "Temperature" -> fillTempHor(holder, position, entity)
                "SpO2" -> fillSpo2hHor(holder, position, entity)
                "Sleep" -> fillSleepHor(holder, position, entity)
                "Exercise" -> fillSportHor(holder, position, entity)
                else -> fillBloodSugarHor(holder, position, entity)
            }
        } else {
            when (getItem(position).cardType) {
                "Heart" -> fillHeartVer(holder, position, entity)
                "BloodPressure" -> fillBpVer(holder, position, entity)
                "Temperature" -> fillTempVer(holder, position, entity)
                "SpO2" -> fillSpo2hVer(holder, position, entity)
                "Sleep" -> fillSleepVer(holder, position, entity)
                "Exercise" -> fillSportVer(holder, position, entity)
                else -> fillBloodSugarVer(holder, position, entity)
            }
        }
    }

    /**
     * Loads the icon from cardImg in both branches. Without cardData the card is a placeholder:
     * cardBg as background, cardName and cardSubName in the second and third text views, risk
     * label and chart gone. With data the background is cleared and the card shows name, date,
     * heart rate, a risk label and, when samples exist, a heart-rate chart.
     */
    private fun fillHeartHor(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.hHeartIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.hHeartCardBgImage)
            holder.hHeartText1.text = ""
            holder.hHeartTime.text = ""
            holder.hHeartText2.text = entity.cardName
            holder.hHeartText3.text = entity.cardSubName
            holder.hHeartText3.visible()
            holder.hHeartRisk.gone()
            holder.hHeartChart.gone()
        } else {
            // Clears the cardBg image that the placeholder branch may have left on a recycled
            // holder.
            holder.hHeartCardBgImage.setImageResource(0)
            holder.hHeartText1.text = entity.cardName
            // recordTime is used as epoch milliseconds here and for the Calendar below. A value of
            // 0 or less leaves the date blank instead of formatting the epoch.
            holder.hHeartTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else ""
            // Truncated once, so the shown number and the range test agree: 72.9 is shown as 72
            // and compared as 72.
            val heartRate = entity.cardData!!.value1.toInt()
            // The text is built with append, which adds to whatever is already there. Clearing it
            // first keeps a reused view from stacking readings. A result looks like: heart_rate
            // label, space, scaled "72", space, beats_per_min.
            holder.hHeartText2.text = ""
            holder.hHeartText2.append(forString(R.string.heart_rate))
            holder.hHeartText2.append(" ")
            // A reading of 0 or less shows "--" in the scaled span.
            holder.hHeartText2.append(createScaleFontSpan(if (heartRate > 0) heartRate.toString() else "--"))
            holder.hHeartText2.append(" ")
            holder.hHeartText2.append(forString(R.string.beats_per_min))
            holder.hHeartText3.gone()
            // The error label is used when analyseData is non-empty and does not contain the
            // localized normal string, ignoring case; it then shows analyseData itself. An
            // analyseData that does contain that string falls through to the range test. That test
            // shows the fixed normal string, or hides the label, rather than showing analyseData.
            if (entity.cardData!!.analyseData.isNullOrEmpty().not() && entity.cardData!!.analyseData!!.contains(forString(R.string.normal), true).not()) {
                holder.hHeartRisk.visible()
                holder.hHeartRisk.text = entity.cardData!!.analyseData
                holder.hHeartRisk.setTextColor(forColor(R.color.label_error))
                holder.hHeartRisk.setBackgroundResource(R.drawable.shape_error_label)
            } else if (heartRate > standard.minRestHr && heartRate < standard.maxRestHr) {
                holder.hHeartRisk.visible()
                holder.hHeartRisk.setText(R.string.normal)
                holder.hHeartRisk.setTextColor(forColor(R.color.label_normal))
                holder.hHeartRisk.setBackgroundResource(R.drawable.shape_normal_label)
            } else {
                // invisible rather than gone keeps the label's space, so the card's text stays in
                // the same place with or without a label.
                holder.hHeartRisk.invisible()
            }
            if (entity.cardData!!.hrListVo.isNullOrEmpty()) {
                holder.hHeartChart.gone()
            } else {
                holder.hHeartChart.visible()
                // The tag marks a chart whose style is already applied, so setHomeDataHrChartStyle
                // runs once per chart view even as the holder is rebound. Only a String tag
                // counts; a null or any other tag triggers styling and then sets the marker.
                if (holder.hHeartChart.tag is String == false) {
                    context.setHomeDataHrChartStyle(holder.hHeartChart)
                    holder.hHeartChart.tag = "styleSet"
                }
                // The chart data is given the day of recordTime, not the current date. A
                // recordTime of 0 would give the epoch day.
                val today = Calendar.getInstance().also {
                    it.timeInMillis = entity.cardData!!.recordTime
                }
                fillHomeHrChartData(today, entity.cardData!!.hrListVo!!, context, holder.hHeartChart)
            }
        }
    }

    /**
     * Follows fillHeartHor, but the text holds only the scaled reading and beats_per_min, with no
     * label or spaces. value1 stays a Double for the range test and is truncated only for display.
     * With minRestHr 60, a reading of 60.5 shows as 60 yet gets the normal label here, whereas the
     * horizontal card compares 60 and shows no label.
     */
    private fun fillHeartVer(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.vHeartIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.vHeartCardBgImage)
            holder.vHeartText1.text = ""
            holder.vHeartTime.text = ""
            holder.vHeartText2.text = entity.cardName
            holder.vHeartText3.text = entity.cardSubName
            holder.vHeartText3.visible()
            holder.vHeartRisk.gone()
            holder.vHeartChart.gone()
        } else {
            holder.vHeartCardBgImage.setImageResource(0)
            holder.vHeartText1.text = entity.cardName
            holder.vHeartTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else ""
            val heartRate = entity.cardData!!.value1
            holder.vHeartText2.text = ""
            holder.vHeartText2.append(createScaleFontSpan(if (heartRate > 0) heartRate.toInt().toString() else "--"))
            holder.vHeartText2.append(forString(R.string.beats_per_min))
            holder.vHeartText3.gone()
            if (entity.cardData!!.analyseData.isNullOrEmpty().not() && entity.cardData!!.analyseData!!.contains(forString(R.string.normal), true).not()) {
                holder.vHeartRisk.visible()
                holder.vHeartRisk.text = entity.cardData!!.analyseData
                holder.vHeartRisk.setTextColor(forColor(R.color.label_error))
                holder.vHeartRisk.setBackgroundResource(R.drawable.shape_error_label)
            } else if (heartRate > standard.minRestHr && heartRate < standard.maxRestHr) {
                holder.vHeartRisk.visible()
                holder.vHeartRisk.setText(R.string.normal)
                holder.vHeartRisk.setTextColor(forColor(R.color.label_normal))
                holder.vHeartRisk.setBackgroundResource(R.drawable.shape_normal_label)
            } else {
                holder.vHeartRisk.invisible()
            }
            if (entity.cardData!!.hrListVo.isNullOrEmpty()) {
                holder.vHeartChart.gone()
            } else {
                holder.vHeartChart.visible()
                if (holder.vHeartChart.tag is String == false) {
                    context.setHomeDataHrChartStyle(holder.vHeartChart)
                    holder.vHeartChart.tag = "styleSet"
                }
                val today = Calendar.getInstance().also {
                    it.timeInMillis = entity.cardData!!.recordTime
                }
                fillHomeHrChartData(today, entity.cardData!!.hrListVo!!, context, holder.vHeartChart)
            }
        }
    }

    /**
     * value1 is read as diastolic and value2 as systolic, and they are shown systolic first:
     * value1 80 and value2 120 show "120/80". The horizontal text puts the recently_bp label, a
     * line break and then the reading with mmhg. When either value is 0 or less, "--" follows the
     * label on the same line.
     */
    private fun fillBpHor(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.hBpIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.hBpCardBgImage)
            holder.hBpText1.text = ""
            holder.hBpTime.text = ""
            holder.hBpText2.text = entity.cardName
            holder.hBpText3.text = entity.cardSubName
            holder.hBpText3.visible()
            holder.hBpRisk.gone()
            holder.hBpChart.gone()
        } else {
            holder.hBpCardBgImage.setImageResource(0)
            holder.hBpText1.text = entity.cardName
            holder.hBpTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else {
                ""
            }
            val diastolic = entity.cardData!!.value1.toInt()
            val systolic = entity.cardData!!.value2.toInt()
            holder.hBpText2.text = ""
            holder.hBpText2.append(forString(R.string.recently_bp))
            // Both values must be positive to be shown. One missing half turns the whole reading
            // into "--".
            if (diastolic > 0 && systolic > 0) {
                holder.hBpText2.append("\n")
                holder.hBpText2.append(createScaleFontSpan("$systolic/$diastolic"))
                holder.hBpText2.append(forString(R.string.mmhg))
            } else {
                holder.hBpText2.append(createScaleFontSpan("--"))
                holder.hBpText2.append(forString(R.string.mmhg))
            }
            holder.hBpText3.gone()
            // The error label follows the same analyseData rule as the heart cards. Otherwise the
            // normal label needs three strict conditions: diastolic above minDBp, systolic below
            // maxSBp, and systolic above diastolic. With minDBp 60 and maxSBp 140, value1 80 and
            // value2 120 pass. Swapped values (value1 120, value2 80) fail the last test.
            if (entity.cardData!!.analyseData.isNullOrEmpty().not() && entity.cardData!!.analyseData!!.contains(forString(R.string.normal), true).not()) {
                holder.hBpRisk.visible()
                holder.hBpRisk.text = entity.cardData!!.analyseData
                holder.hBpRisk.setTextColor(forColor(R.color.label_error))
                holder.hBpRisk.setBackgroundResource(R.drawable.shape_error_label)
            } else if (diastolic > standard.minDBp &&
                systolic < standard.maxSBp &&
                systolic > diastolic
            ) {
                holder.hBpRisk.visible()
                holder.hBpRisk.setText(R.string.normal)
                holder.hBpRisk.setTextColor(forColor(R.color.label_normal))
                holder.hBpRisk.setBackgroundResource(R.drawable.shape_normal_label)
            } else {
                holder.hBpRisk.invisible()
            }
            // The chart is shown whenever data exists. A null bpListVo becomes an empty list, and
            // the chart is also handed maxSBp and minDBp.
            holder.hBpChart.visible()
            holder.hBpChart.setBloodPressure(
                entity.cardData!!.bpListVo ?: arrayListOf(),
                standard.maxSBp, standard.minDBp
            )
        }
    }

    /**
     * Same rules as fillBpHor. The differences: no recently_bp label, and a line break between the
     * reading and mmhg, which the "--" case leaves out.
     */
    private fun fillBpVer(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.vBpIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.vBpCardBgImage)
            holder.vBpText1.text = ""
            holder.vBpTime.text = ""
            holder.vBpText2.text = entity.cardName
            holder.vBpText3.text = entity.cardSubName
            holder.vBpText3.visible()
            holder.vBpRisk.gone()
            holder.vBpChart.gone()
        } else {
            holder.vBpCardBgImage.setImageResource(0)
            holder.vBpText1.text = entity.cardName
            holder.vBpTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else {
                ""
            }
            val diastolic = entity.cardData!!.value1.toInt()
            val systolic = entity.cardData!!.value2.toInt()
            holder.vBpText2.text = ""
            if (diastolic > 0 && systolic > 0) {
                holder.vBpText2.append(createScaleFontSpan("$systolic/$diastolic"))
                holder.vBpText2.append("\n")
                holder.vBpText2.append(forString(R.string.mmhg))
            } else {
                holder.vBpText2.append(createScaleFontSpan("--"))
                holder.vBpText2.append(forString(R.string.mmhg))
            }
            holder.vBpText3.gone()
            if (entity.cardData!!.analyseData.isNullOrEmpty().not() && entity.cardData!!.analyseData!!.contains(forString(R.string.normal), true).not()) {
                holder.vBpRisk.visible()
                holder.vBpRisk.text = entity.cardData!!.analyseData
                holder.vBpRisk.setTextColor(forColor(R.color.label_error))
                holder.vBpRisk.setBackgroundResource(R.drawable.shape_error_label)
            } else if (diastolic > standard.minDBp &&
                systolic < standard.maxSBp &&
                systolic > diastolic
            ) {
                holder.vBpRisk.visible()
                holder.vBpRisk.setText(R.string.normal)
                holder.vBpRisk.setTextColor(forColor(R.color.label_normal))
                holder.vBpRisk.setBackgroundResource(R.drawable.shape_normal_label)
            } else {
                holder.vBpRisk.invisible()
            }
            holder.vBpChart.visible()
            holder.vBpChart.setBloodPressure(
                entity.cardData!!.bpListVo ?: arrayListOf(),
                standard.maxSBp, standard.minDBp
            )
        }
    }

    /**
     * Has no analyseData check; the label comes only from the configured temperature bounds. The
     * reading is formatted with round() and followed by the degree Celsius sign, with "--" in
     * place of a value of 0 or less.
     */
    private fun fillTempHor(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.hTempIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.hTempCardBgImage)
            holder.hTempText1.text = ""
            holder.hTempTime.text = ""
            holder.hTempText2.text = entity.cardName
            holder.hTempText3.text = entity.cardSubName
            holder.hTempText3.visible()
            holder.hTempRisk.gone()
            holder.hTempChart.gone()
        } else {
            holder.hTempCardBgImage.setImageResource(0)
            holder.hTempText1.text = entity.cardName
            holder.hTempTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else {
                ""
            }
            val temperature = entity.cardData!!.value1
            holder.hTempText2.text = ""
            holder.hTempText2.append(forString(R.string.temperature))
            holder.hTempText2.append(" ")
            holder.hTempText2.append(createScaleFontSpan(if (temperature > 0) temperature.round() else "--"))
            holder.hTempText2.append("\u00b0C")
            holder.hTempText3.gone()
            // Three outcomes. Strictly between minTemperature and maxTemperature gives the normal
            // label. At or above maxTemperature gives temperature_too_high in error colors.
            // Anything else hides the label, including a missing reading of 0 when minTemperature
            // is not negative.
            if (temperature > standard.minTemperature && temperature < standard.maxTemperature) {
                holder.hTempRisk.visible()
                holder.hTempRisk.setText(R.string.normal)
                holder.hTempRisk.setTextColor(forColor(R.color.label_normal))
                holder.hTempRisk.setBackgroundResource(R.drawable.shape_normal_label)
            } else if (temperature >= standard.maxTemperature) {
                holder.hTempRisk.visible()
                holder.hTempRisk.setText(R.string.temperature_too_high)
                holder.hTempRisk.setTextColor(forColor(R.color.label_error))
                holder.hTempRisk.setBackgroundResource(R.drawable.shape_error_label)
            } else {
                // gone rather than invisible, unlike the other cards' unlabeled state, so the
                // label takes no space here.
                holder.hTempRisk.gone()
            }
            // The chart is always shown in the data branch and gets the raw value, even when it is
            // 0.
            holder.hTempChart.visible()
            holder.hTempChart.setCurrent(temperature.toFloat())
        }
    }

    /**
     * Same rules as fillTempHor; only the line break between the temperature label and the reading
     * differs.
     */
    private fun fillTempVer(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.vTempIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.vTempCardBgImage)
            holder.vTempText1.text = ""
            holder.vTempTime.text = ""
            holder.vTempText2.text = entity.cardName
            holder.vTempText3.text = entity.cardSubName
            holder.vTempText3.visible()
            holder.vTempRisk.gone()
            holder.vTempChart.gone()
        } else {
            holder.vTempCardBgImage.setImageResource(0)
            holder.vTempText1.text = entity.cardName
            holder.vTempTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else {
                ""
            }
            val temperature = entity.cardData!!.value1
            holder.vTempText2.text = ""
            holder.vTempText2.append(forString(R.string.temperature))
            holder.vTempText2.append("\n")
            holder.vTempText2.append(createScaleFontSpan(if (temperature > 0) temperature.round() else "--"))
            holder.vTempText2.append("\u00b0C")
            holder.vTempText3.gone()
            if (temperature > standard.minTemperature && temperature < standard.maxTemperature) {
                holder.vTempRisk.visible()
                holder.vTempRisk.setText(R.string.normal)
                holder.vTempRisk.setTextColor(forColor(R.color.label_normal))
                holder.vTempRisk.setBackgroundResource(R.drawable.shape_normal_label)
            } else if (temperature >= standard.maxTemperature) {
                holder.vTempRisk.visible()
                holder.vTempRisk.setText(R.string.temperature_too_high)
                holder.vTempRisk.setTextColor(forColor(R.color.label_error))
                holder.vTempRisk.setBackgroundResource(R.drawable.shape_error_label)
            } else {
                holder.vTempRisk.gone()
            }
            holder.vTempChart.visible()
            holder.vTempChart.setCurrent(temperature.toFloat())
        }
    }

    /**
     * Shows blood oxygen from value1 as a rounded percentage, or "--" for 0 or less, with the
     * percent string appended in both cases. The chart appears only when spo2hListVo has entries
     * and is also given minSpo2h.
     */
    private fun fillSpo2hHor(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.hSpo2hIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.hSpo2hCardBgImage)
            holder.hSpo2hText1.text = ""
            holder.hSpo2hTime.text = ""
            holder.hSpo2hText2.text = entity.cardName
            holder.hSpo2hText3.text = entity.cardSubName
            holder.hSpo2hText3.visible()
            holder.hSpo2hRisk.gone()
            holder.hSpo2hChart.gone()
        } else {
            holder.hSpo2hCardBgImage.setImageResource(0)
            holder.hSpo2hText1.text = entity.cardName
            holder.hSpo2hTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else {
                ""
            }
            val spo2h = entity.cardData!!.value1
            holder.hSpo2hText2.text = ""
            holder.hSpo2hText2.append(forString(R.string.spo2h))
            holder.hSpo2hText2.append(" ")
            if (spo2h > 0) {
                holder.hSpo2hText2.append(createScaleFontSpan(spo2h.round()))
            } else {
                holder.hSpo2hText2.append(createScaleFontSpan("--"))
            }
            holder.hSpo2hText2.append(forString(R.string.percent))
            holder.hSpo2hText3.gone()
            // The error label uses the shared analyseData rule. Otherwise the normal label needs
            // the truncated reading to be strictly above minSpo2h. With minSpo2h 94, a reading of
            // 94.9 truncates to 94 and gets no label.
            if (entity.cardData!!.analyseData.isNullOrEmpty().not() && entity.cardData!!.analyseData!!.contains(forString(R.string.normal), true).not()) {
                holder.hSpo2hRisk.visible()
                holder.hSpo2hRisk.text = entity.cardData!!.analyseData
                holder.hSpo2hRisk.setTextColor(forColor(R.color.label_error))
                holder.hSpo2hRisk.setBackgroundResource(R.drawable.shape_error_label)
            } else if (spo2h.toInt() > standard.minSpo2h) {
                holder.hSpo2hRisk.visible()
                holder.hSpo2hRisk.setText(R.string.normal)
                holder.hSpo2hRisk.setTextColor(forColor(R.color.label_normal))
                holder.hSpo2hRisk.setBackgroundResource(R.drawable.shape_normal_label)
            } else {
                holder.hSpo2hRisk.invisible()
            }
            // Null and empty lists both hide the chart.
            if (entity.cardData!!.spo2hListVo.isNullOrEmpty()) {
                holder.hSpo2hChart.gone()
            } else {
                holder.hSpo2hChart.visible()
                holder.hSpo2hChart.setSpo2List(
                    entity.cardData!!.spo2hListVo ?: arrayListOf(), standard.minSpo2h
                )
            }
        }
    }

    /**
     * Same rules as fillSpo2hHor, with a line break between the spo2h label and the reading.
     */
    private fun fillSpo2hVer(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.vSpo2hIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.vSpo2hCardBgImage)
            holder.vSpo2hText1.text = ""
            holder.vSpo2hTime.text = ""
            holder.vSpo2hText2.text = entity.cardName
            holder.vSpo2hText3.text = entity.cardSubName
            holder.vSpo2hText3.visible()
            holder.vSpo2hRisk.gone()
            holder.vSpo2hChart.gone()
        } else {
            holder.vSpo2hCardBgImage.setImageResource(0)
            holder.vSpo2hText1.text = entity.cardName
            holder.vSpo2hTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else {
                ""
            }
            val spo2h = entity.cardData!!.value1
            holder.vSpo2hText2.text = ""
            holder.vSpo2hText2.append(forString(R.string.spo2h))
            holder.vSpo2hText2.append("\n")
            if (spo2h > 0) {
                holder.vSpo2hText2.append(createScaleFontSpan(spo2h.round()))
            } else {
                holder.vSpo2hText2.append(createScaleFontSpan("--"))
            }
            holder.vSpo2hText2.append(forString(R.string.percent))
            holder.vSpo2hText3.gone()
            if (entity.cardData!!.analyseData.isNullOrEmpty().not() && entity.cardData!!.analyseData!!.contains(forString(R.string.normal), true).not()) {
                holder.vSpo2hRisk.visible()
                holder.vSpo2hRisk.text = entity.cardData!!.analyseData
                holder.vSpo2hRisk.setTextColor(forColor(R.color.label_error))
                holder.vSpo2hRisk.setBackgroundResource(R.drawable.shape_error_label)
            } else if (spo2h.toInt() > standard.minSpo2h) {
                holder.vSpo2hRisk.visible()
                holder.vSpo2hRisk.setText(R.string.normal)
                holder.vSpo2hRisk.setTextColor(forColor(R.color.label_normal))
                holder.vSpo2hRisk.setBackgroundResource(R.drawable.shape_normal_label)
            } else {
                holder.vSpo2hRisk.invisible()
            }
            if (entity.cardData!!.spo2hListVo.isNullOrEmpty()) {
                holder.vSpo2hChart.gone()
            } else {
                holder.vSpo2hChart.visible()
                holder.vSpo2hChart.setSpo2List(
                    entity.cardData!!.spo2hListVo ?: arrayListOf(), standard.minSpo2h
                )
            }
        }
    }

    /**
     * value1 is sleep duration in seconds. value2, truncated and compared with 1, becomes the
     * first argument of fillSleepDurationDailyChartData, and sleepListVo, or an empty list, gives
     * the chart its entries.
     */
    private fun fillSleepHor(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.hSleepIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.hSleepCardBgImage)
            holder.hSleepText1.text = ""
            holder.hSleepTime.text = ""
            holder.hSleepText2.text = entity.cardName
            holder.hSleepText3.text = entity.cardSubName
            holder.hSleepText3.visible()
            holder.hSleepRisk.gone()
            holder.hSleepChart.gone()
        } else {
            holder.hSleepCardBgImage.setImageResource(0)
            holder.hSleepText1.text = entity.cardName
            holder.hSleepTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else {
                ""
            }
            val sleepSecs = entity.cardData!!.value1
            holder.hSleepText2.text = ""
            holder.hSleepText2.append(forString(R.string.sleep_duration))
            holder.hSleepText2.append(" ")
            // Duration formatting. Above 3600 seconds it shows hours and remaining minutes: 27000
            // gives 7 hrs 30 mins, with seconds dropped. From 61 to 3600 it shows minutes only:
            // 1800 gives 30 mins. At 60 or less it shows "--" with the mins unit.
            if (sleepSecs > 3600) {
                val secs = sleepSecs.toInt()
                holder.hSleepText2.append(createScaleFontSpan((secs / 3600).toString()))
                holder.hSleepText2.append(forString(R.string.hrs))
                holder.hSleepText2.append(createScaleFontSpan((secs % 3600 / 60).toString()))
                holder.hSleepText2.append(forString(R.string.mins))
            } else if (sleepSecs > 60) {
                holder.hSleepText2.append(createScaleFontSpan((sleepSecs.toInt() % 3600 / 60).toString()))
                holder.hSleepText2.append(forString(R.string.mins))
            } else {
                holder.hSleepText2.append(createScaleFontSpan("--"))
                holder.hSleepText2.append(forString(R.string.mins))
            }
            holder.hSleepText3.gone()
            // Any non-empty analyseData is shown with error styling, even one that says normal,
            // unlike the other cards. Without it, the label is judged against maxSleepSecs and
            // minSleepSecs from the user config, and both bounds count as normal. The empty state
            // hides the label, so a recycled holder needs it shown again.
            holder.hSleepRisk.visible()
            if (entity.cardData!!.analyseData.isNullOrEmpty().not()) {
                holder.hSleepRisk.text = entity.cardData!!.analyseData
                holder.hSleepRisk.setTextColor(forColor(R.color.label_error))
                holder.hSleepRisk.setBackgroundResource(R.drawable.shape_error_label)
            } else {
                when {
                    sleepSecs > standard.maxSleepSecs -> {
                        holder.hSleepRisk.setText(R.string.too_high)
                        holder.hSleepRisk.setTextColor(forColor(R.color.label_error))
                        holder.hSleepRisk.setBackgroundResource(R.drawable.shape_error_label)
                    }
                    sleepSecs < standard.minSleepSecs -> {
                        holder.hSleepRisk.setText(R.string.too_low)
                        holder.hSleepRisk.setTextColor(forColor(R.color.label_error))
                        holder.hSleepRisk.setBackgroundResource(R.drawable.shape_error_label)
                    }
                    else -> {
                        holder.hSleepRisk.setText(R.string.normal)
                        holder.hSleepRisk.setTextColor(forColor(R.color.label_normal))
                        holder.hSleepRisk.setBackgroundResource(R.drawable.shape_normal_label)
                    }
                }
            }
            // The chart is hidden for a duration of 0 or less but still filled with data. If it
            // later becomes visible on a rebind, it is filled again anyway.
            holder.hSleepChart.isVisible = sleepSecs > 0
            fillSleepDurationDailyChartData(
                entity.cardData!!.value2.toInt() == 1,
                entity.cardData!!.sleepListVo ?: arrayListOf(),
                holder.hSleepChart
            )
        }
    }

    /**
     * Same text formatting as fillSleepHor. The label is decided in one when, in order. A
     * non-empty analyseData is shown in error colors whatever it says. Otherwise value1 is checked
     * against fixed bounds of 36000 and 21600 seconds (10 and 6 hours), not the config's sleep
     * bounds.
     */
    private fun fillSleepVer(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.vSleepIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.vSleepCardBgImage)
            holder.vSleepText1.text = ""
            holder.vSleepTime.text = ""
            holder.vSleepText2.text = entity.cardName
            holder.vSleepText3.text = entity.cardSubName
            holder.vSleepText3.visible()
            holder.vSleepRisk.gone()
            holder.vSleepChart.gone()
        } else {
            holder.vSleepCardBgImage.setImageResource(0)
            holder.vSleepText1.text = entity.cardName
            holder.vSleepTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else {
                ""
            }
            val sleepSecs = entity.cardData!!.value1
            holder.vSleepText2.text = ""
            holder.vSleepText2.append(forString(R.string.sleep_duration))
            holder.vSleepText2.append("\n")
            if (sleepSecs > 3600) {
                val secs = sleepSecs.toInt()
                holder.vSleepText2.append(createScaleFontSpan((secs / 3600).toString()))
                holder.vSleepText2.append(forString(R.string.hrs))
                holder.vSleepText2.append(createScaleFontSpan((secs % 3600 / 60).toString()))
                holder.vSleepText2.append(forString(R.string.mins))
            } else if (sleepSecs > 60) {
                holder.vSleepText2.append(createScaleFontSpan((sleepSecs.toInt() % 3600 / 60).toString()))
                holder.vSleepText2.append(forString(R.string.mins))
            } else {
                holder.vSleepText2.append(createScaleFontSpan("--"))
                holder.vSleepText2.append(forString(R.string.mins))
            }
            holder.vSleepText3.gone()
            holder.vSleepRisk.visible()
            when {
                entity.cardData!!.analyseData.isNullOrEmpty().not() -> {
                    holder.vSleepRisk.text = entity.cardData!!.analyseData
                    holder.vSleepRisk.setTextColor(forColor(R.color.label_error))
                    holder.vSleepRisk.setBackgroundResource(R.drawable.shape_error_label)
                }
                // Strict comparisons, so exactly 36000 or 21600 seconds counts as normal. For
                // example, 25200 (7 hours) is normal, while 20000 gets too_low.
                entity.cardData!!.value1 > 36000 -> {
                    holder.vSleepRisk.setText(R.string.too_high)
                    holder.vSleepRisk.setTextColor(forColor(R.color.label_error))
                    holder.vSleepRisk.setBackgroundResource(R.drawable.shape_error_label)
                }
                entity.cardData!!.value1 < 21600 -> {
                    holder.vSleepRisk.setText(R.string.too_low)
                    holder.vSleepRisk.setTextColor(forColor(R.color.label_error))
                    holder.vSleepRisk.setBackgroundResource(R.drawable.shape_error_label)
                }
                else -> {
                    holder.vSleepRisk.setText(R.string.normal)
                    holder.vSleepRisk.setTextColor(forColor(R.color.label_normal))
                    holder.vSleepRisk.setBackgroundResource(R.drawable.shape_normal_label)
                }
            }
            holder.vSleepChart.isVisible = sleepSecs > 0
            fillSleepDurationDailyChartData(
                entity.cardData!!.value2.toInt() == 1,
                entity.cardData!!.sleepListVo ?: arrayListOf(),
                holder.vSleepChart
            )
        }
    }

    /**
     * Has no risk label, so its placeholder hides only the chart. The data branch sets text3 but
     * never changes its visibility. Duration, target and total steps come from sportStatisticVo,
     * and each becomes 0.0 when that object or value is null.
     */
    private fun fillSportHor(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.hSportIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.hSportCardBgImage)
            holder.hSportText1.text = ""
            holder.hSportTime.text = ""
            holder.hSportText2.text = entity.cardName
            holder.hSportText3.text = entity.cardSubName
            holder.hSportText3.visible()
            holder.hSportChart.gone()
        } else {
            holder.hSportCardBgImage.setImageResource(0)
            holder.hSportText1.text = entity.cardName
            holder.hSportTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else {
                ""
            }
            val totalDuration = entity.cardData!!.sportStatisticVo?.totalDuration ?: 0.0
            holder.hSportText2.text = ""
            // totalDuration is read as seconds. Above 60 it shows whole minutes, truncated: 150
            // gives "2" minute. From just above 0 to 60 it shows seconds. At 0 it adds nothing,
            // and the step count starts the text directly.
            if (totalDuration > 60) {
                val minute = (totalDuration / 60).toInt().toString()
                holder.hSportText2.append(createScaleFontSpan(minute))
                holder.hSportText2.append(forString(R.string.minute))
            } else if (totalDuration > 0) {
                val second = totalDuration.toInt().toString()
                holder.hSportText2.append(createScaleFontSpan(second))
                holder.hSportText2.append(forString(R.string.second))
            }
            // value1 is the step count, truncated, or "--" when it is 0 or less, followed by a
            // space and the step string.
            holder.hSportText2.append(
                createScaleFontSpan(
                    if (entity.cardData!!.value1 > 0) entity.cardData!!.value1.toInt().toString() else "--"
                )
            )
            holder.hSportText2.append(" ")
            holder.hSportText2.append(forString(R.string.step))
            // value2 above 10000 is divided by 1000, truncated and shown with k_cal: 12500 gives
            // "12". From just above 0 to 10000 it is shown whole with cal. At 0 or less the
            // calorie part is an empty string.
            val calorieStr = run {
                (if (entity.cardData!!.value2 > 10000) {
                    forString(R.string.calorie_consumed) + " " + (entity.cardData!!.value2 / 1000).toInt()
                        .toString() + " " + forString(R.string.k_cal)
                } else if (entity.cardData!!.value2 > 0) {
                    forString(R.string.calorie_consumed) + " " + entity.cardData!!.value2.toInt()
                        .toString() + " " + forString(R.string.cal)
                } else {
                    ""
                })
            }
            // value3 above 1000 is divided by 1000.0 and passed to round(2) with the kilometer
            // string: 2345 becomes 2.345 before rounding. Up to 1000 it is shown as whole meters.
            // At 0 or less the distance part is an empty string.
            val distanceStr = run {
                (if (entity.cardData!!.value3 > 1000) {
                    forString(R.string.distance) + " " + (entity.cardData!!.value3 / 1000.0).round(2) +
                            " " + forString(R.string.kilometer)
                } else if (entity.cardData!!.value3 > 0) {
                    forString(R.string.distance) + " " + entity.cardData!!.value3.toInt()
                        .toString() + " " + forString(R.string.meter)
                } else {
                    ""
                })
            }
            // The calorie and distance parts are joined with combineString and a full-width comma.
            holder.hSportText3.text = combineString("\uff0c", calorieStr, distanceStr)
            val totalStep = entity.cardData!!.sportStatisticVo?.totalStep ?: 0.0
            val targetStep = entity.cardData!!.sportStatisticVo?.targetStep ?: 0.0
            // Progress is the truncated percentage of steps over target: 4500 of 6000 gives 75.
            // Above-target counts give more than 100, for example 9000 of 6000 gives 150. A
            // missing or zero total or target sets 0, which also rules out dividing by zero.
            if (totalStep > 0 && targetStep > 0) {
                holder.hSportChart.setProgress((totalStep / targetStep * 100.0).toInt())
            } else {
                holder.hSportChart.setProgress(0)
            }
            holder.hSportChart.visible()
        }
    }

    /**
     * Follows fillSportHor, except that the duration is followed by a line break and distance uses
     * the km string instead of kilometer. The step count has no "--" case, so a value1 of 0 shows
     * "0".
     */
    private fun fillSportVer(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.vSportIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.vSportCardBgImage)
            holder.vSportText1.text = ""
            holder.vSportTime.text = ""
            holder.vSportText2.text = entity.cardName
            holder.vSportText3.text = entity.cardSubName
            holder.vSportText3.visible()
            holder.vSportChart.gone()
        } else {
            holder.vSportCardBgImage.setImageResource(0)
            holder.vSportText1.text = entity.cardName
            holder.vSportTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else {
                ""
            }
            val totalDuration = entity.cardData!!.sportStatisticVo?.totalDuration ?: 0.0
            holder.vSportText2.text = ""
            if (totalDuration > 60) {
                val minute = (totalDuration / 60).toInt().toString()
                holder.vSportText2.append(createScaleFontSpan(minute))
                holder.vSportText2.append(forString(R.string.minute))
                holder.vSportText2.append("\n")
            } else if (totalDuration > 0) {
                val second = totalDuration.toInt().toString()
                holder.vSportText2.append(createScaleFontSpan(second))
                holder.vSportText2.append(forString(R.string.second))
                holder.vSportText2.append("\n")
            }
            holder.vSportText2.append(createScaleFontSpan(entity.cardData!!.value1.toInt().toString()))
            holder.vSportText2.append(" ")
            holder.vSportText2.append(forString(R.string.step))
            val calorieStr = run {
                (if (entity.cardData!!.value2 > 10000) {
                    forString(R.string.calorie_consumed) + " " + (entity.cardData!!.value2 / 1000).toInt()
                        .toString() + " " + forString(R.string.k_cal)
                } else if (entity.cardData!!.value2 > 0) {
                    forString(R.string.calorie_consumed) + " " + entity.cardData!!.value2.toInt()
                        .toString() + " " + forString(R.string.cal)
                } else {
                    ""
                })
            }
            val distanceStr = run {
                (if (entity.cardData!!.value3 > 1000) {
                    forString(R.string.distance) + " " + (entity.cardData!!.value3 / 1000.0).round(2) +
                            " " + forString(R.string.km)
                } else if (entity.cardData!!.value3 > 0) {
                    forString(R.string.distance) + " " + entity.cardData!!.value3.toInt()
                        .toString() + " " + forString(R.string.meter)
                } else {
                    ""
                })
            }
            holder.vSportText3.text = combineString("\uff0c", calorieStr, distanceStr)
            val totalStep = entity.cardData!!.sportStatisticVo?.totalStep ?: 0.0
            val targetStep = entity.cardData!!.sportStatisticVo?.targetStep ?: 0.0
            if (totalStep > 0 && targetStep > 0) {
                // coerceAtLeast(1) keeps any positive step count visible. 10 steps of 6000
                // computes to 0.16, truncates to 0 and is raised to 1. Only a missing or zero
                // total or target gives 0.
                holder.vSportChart.progress = (totalStep / targetStep * 100.0).toInt().coerceAtLeast(1)
            } else {
                holder.vSportChart.progress = 0
            }
            holder.vSportChart.visible()
        }
    }

    /**
     * Also renders every cardType not matched elsewhere. The reading is value2, formatted with
     * round() or shown as "--" for 0 or less, after the string from bsTypeStringRes and before the
     * mmolL unit. The chart gets the three values of bsDataByType as floats.
     */
    private fun fillBloodSugarHor(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.hBsIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.hBsCardBgImage)
            holder.hBsText1.text = ""
            holder.hBsTime.text = ""
            holder.hBsText2.text = entity.cardName
            holder.hBsText3.text = entity.cardSubName
            holder.hBsText3.visible()
            holder.hBsRisk.gone()
            holder.hBsChart.gone()
        } else {
            holder.hBsCardBgImage.setImageResource(0)
            holder.hBsText1.text = entity.cardName
            holder.hBsTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else {
                ""
            }
            val formatStr = entity.cardData!!.value2.run {
                if (this > 0) round() else "--"
            }
            holder.hBsText2.text = ""
            holder.hBsText2.append(forString(entity.cardData!!.bsTypeStringRes))
            holder.hBsText2.append(createScaleFontSpan(formatStr))
            holder.hBsText2.append(forString(R.string.mmolL))
            holder.hBsText3.gone()
            // Copying analyseData into a local val lets it be smart cast after the null-or-empty
            // test, so contains needs no !!. Unlike the other cards, the label always shows
            // analyseData. Only its color changes: normal colors when it contains the localized
            // normal string ignoring case, error colors otherwise. With no analyseData the label
            // is invisible.
            val analyseData = entity.cardData!!.analyseData
            when {
                analyseData.isNullOrEmpty() -> {
                    holder.hBsRisk.invisible()
                }
                analyseData.contains(forString(R.string.normal), true) -> {
                    holder.hBsRisk.visible()
                    holder.hBsRisk.text = entity.cardData!!.analyseData
                    holder.hBsRisk.setTextColor(forColor(R.color.label_normal))
                    holder.hBsRisk.setBackgroundResource(R.drawable.shape_normal_label)
                }
                else -> {
                    holder.hBsRisk.visible()
                    holder.hBsRisk.text = entity.cardData!!.analyseData
                    holder.hBsRisk.setTextColor(forColor(R.color.label_error))
                    holder.hBsRisk.setBackgroundResource(R.drawable.shape_error_label)
                }
            }
            holder.hBsChart.visible()
            entity.cardData!!.bsDataByType.run {
                holder.hBsChart.setCurrent(first.toFloat(), second.toFloat(), third.toFloat())
            }
        }
    }

    /**
     * Same rules as fillBloodSugarHor, with a line break between the type string and the reading.
     */
    private fun fillBloodSugarVer(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.vBsIcon)
        if (entity.cardData == null) {
            ImageKit.with(fragment).load(entity.cardBg).into(holder.vBsCardBgImage)
            holder.vBsText1.text = ""
            holder.vBsTime.text = ""
            holder.vBsText2.text = entity.cardName
            holder.vBsText3.text = entity.cardSubName
            holder.vBsText3.visible()
            holder.vBsRisk.gone()
            holder.vBsChart.gone()
        } else {
            holder.vBsCardBgImage.setImageResource(0)
            holder.vBsText1.text = entity.cardName
            holder.vBsTime.text = if (entity.cardData!!.recordTime > 0) {
                entity.cardData!!.recordTime.toPatternString("M/d")
            } else {
                ""
            }
            val formatStr = entity.cardData!!.value2.run {
                if (this > 0) round() else "--"
            }
            holder.vBsText2.text = ""
            holder.vBsText2.append(forString(entity.cardData!!.bsTypeStringRes))
            holder.vBsText2.append("\n")
            holder.vBsText2.append(createScaleFontSpan(formatStr))
            holder.vBsText2.append(forString(R.string.mmolL))
            holder.vBsText3.gone()
            val analyseData = entity.cardData!!.analyseData
            when {
                analyseData.isNullOrEmpty() -> {
                    holder.vBsRisk.invisible()
                }
                analyseData.contains(forString(R.string.normal), true) -> {
                    holder.vBsRisk.visible()
                    holder.vBsRisk.text = entity.cardData!!.analyseData
                    holder.vBsRisk.setTextColor(forColor(R.color.label_normal))
                    holder.vBsRisk.setBackgroundResource(R.drawable.shape_normal_label)
                }
                else -> {
                    holder.vBsRisk.visible()
                    holder.vBsRisk.text = entity.cardData!!.analyseData
                    holder.vBsRisk.setTextColor(forColor(R.color.label_error))
                    holder.vBsRisk.setBackgroundResource(R.drawable.shape_error_label)
                }
            }
            holder.vBsChart.visible()
            entity.cardData!!.bsDataByType.run {
                holder.vBsChart.setCurrent(first.toFloat(), second.toFloat(), third.toFloat())
            }
        }
    }

    /**
     * Inverse of getItemViewType: 1 to 7 give the horizontal layouts and 8 to 14 the vertical
     * ones, in the same card order. The else branch serves type 14 and any other number, so an
     * unexpected type inflates the vertical blood sugar layout.
     */
    override fun setViewLayout(type: Int) = when (type) {
        1 -> R.layout.item_rv_module_heart_h
        2 -> R.layout.item_rv_module_bp_h
        3 -> R.layout.item_rv_module_temp_h
        4 -> R.layout.item_rv_module_spo2h_h
        5 -> R.layout.item_rv_module_sleep_h
        6 -> R.layout.item_rv_module_sport_h
        7 -> R.layout.item_rv_module_bs_h
        8 -> R.layout.item_rv_module_heart_v
        9 -> R.layout.item_rv_module_bp_v
        10 -> R.layout.item_rv_module_temp_v
        11 -> R.layout.item_rv_module_spo2h_v
        12 -> R.layout.item_rv_module_sleep_v
        13 -> R.layout.item_rv_module_sport_v
        else -> R.layout.item_rv_module_bs_v
    }
}
