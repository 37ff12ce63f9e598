/*
 * Shows the summary tab of a workout: start time, total calories, a list of per-metric rows and
 * either an intensity assessment or a prompt to take an evaluation. initialize reads the record
 * from the hosting SportDetailActivity, fills summaryContent through initData, and only then
 * attaches SummaryAdapter to that same list. The record's sportResult decides which of
 * intensityGroup and infoGroup is visible, and bindEvent wires the click targets in both groups to
 * web pages.
 */
package com.zenvolix.bestlink.module.home.sport

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.zenvolix.bestlink.entity.SportSummary
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.tools.formatCalorieNumber
import com.zenvolix.bestlink.tools.formatSportDurationToDigital
import com.zenvolix.bestlink.tools.formatSpeed
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.gone
import com.jstudio.jkit.round
import com.jstudio.jkit.toPatternString
import com.jstudio.jkit.visible
import kotlinx.android.synthetic.main.fragment_sport_detail_summary.*

class SportDetailSummaryFragment : CommonFragment() {
    override fun setViewLayout(): Int = R.layout.fragment_sport_detail_summary

    private lateinit var adapter: SummaryAdapter
    // Filled by initData and handed to SummaryAdapter as its backing collection.
    private val summaryContent = arrayListOf<SportSummary>()

    private fun getSportDetail(): SingleSportRecordData? {
        return (supportActivity as? SportDetailActivity)?.singleSportDataDetail
    }

    override fun initialize() {
        getSportDetail()?.let {
            sportTime.text = it.startTime.toPatternString("yyyy/MM/dd HH:mm")
            totalCalorieValue.text = formatCalorieNumber(it.calorie)
            totalCalorieUnit.setText(R.string.k_cal)
            initData(it)
        }
        // Built after initData, so the list already holds every row when the adapter is attached.
        adapter = SummaryAdapter(supportActivity, summaryContent)
        detailList.adapter = adapter

        // With a sportResult the intensity block replaces the info block; without one, the run
        // branch after the elvis shows the info block instead.
        getSportDetail()?.sportResult?.let {
            intensityGroup.visible()
            infoGroup.gone()
            // A null target grade name is formatted as an empty string rather than the text null.
            recommendGrade.text = String.format(
                forString(R.string.recommend_sport_grade),
                it.targetIntensityGradeName ?: ""
            )
            // factIntensityGrade becomes a bar position through getSportGradeProgress, for example
            // MED_GRADE gives 50.
            sportGradeProgress.progress = getSportGradeProgress(it.factIntensityGrade)
            vo2MaxLevelResult.text = it.sportResultAdvice
        } ?: run {
            intensityGroup.gone()
            infoGroup.visible()
        }
    }

    override fun bindEvent() {
        intensityGroup.setOnClickListener {
            //强度建议详情
            WebActivity.showSportStatisticDetail(supportActivity)
        }
        evaluateNow.setOnClickListener {
            // Opens the evaluation page and finishes this activity, so going back from the web
            // page does not return to this detail screen.
            WebActivity.showEvaluationDetail(supportActivity, 24L)
            supportActivity.finish()
        }
    }

    // Maps grade names to progress values spaced 20 apart, from 10 for VERY_LOW_GRADE up to 90 for
    // VERY_HIGH_GRADE; null or any other name yields 0.
    private fun getSportGradeProgress(gradeEnum: String?): Int {
        return when (gradeEnum) {
            "LOW_GRADE" -> 30
            "MED_GRADE" -> 50
            "HIGH_GRADE" -> 70
            "VERY_HIGH_GRADE" -> 90
            "VERY_LOW_GRADE" -> 10
            else -> 0
        }
    }

    private fun initData(source: SingleSportRecordData) {
        // Types 1 through 5 inclusive count as GPS workouts and also get distance, speed and step
        // rows: type 3 yields seven rows, type 6 only four.
        val gps = source.activityType in 1..5

        summaryContent.add(
            SportSummary(
                R.mipmap.ic_sports_duration,
                R.string.sport_duration,
                formatSportDurationToDigital(source.duration),
                0
            )
        )
        summaryContent.add(
            SportSummary(
                R.mipmap.ic_sports_heart_rate,
                R.string.avg_hr,
                source.heartRate.toString(),
                R.string.beats_per_min
            )
        )
        if (gps) {
            // Distance is held in meters here, so 5230 becomes 5.23 after round(2) and is labelled
            // in kilometers.
            summaryContent.add(
                SportSummary(
                    R.mipmap.ic_sports_distance,
                    R.string.distance,
                    (source.distance / 1000.0).round(2),
                    R.string.kilometer
                )
            )
        }
        if (gps) {
            summaryContent.add(
                SportSummary(
                    R.mipmap.ic_sports_speed,
                    R.string.speed,
                    formatSpeed(source.speed),
                    R.string.pace_unit
                )
            )
        }
        if (gps) {
            summaryContent.add(
                SportSummary(
                    R.mipmap.ic_sports_steps,
                    R.string.step_count,
                    source.step.toString(),
                    R.string.step
                )
            )
        }
        summaryContent.add(
            SportSummary(
                R.mipmap.ic_sports_pause,
                R.string.pause_count,
                source.pauseCount.toString(),
                R.string.times
            )
        )
        summaryContent.add(
            SportSummary(
                R.mipmap.ic_sports_duration,
                R.string.pause_duration,
                formatSportDurationToDigital(source.pauseTime),
                0
            )
        )
    }

    companion object {
        class SummaryAdapter(
            context: Context,
            collection: MutableList<SportSummary>
        ) : ListAdapter<SportSummary>(context, collection) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_sport_detail

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: SportSummary
            ) {
                val itemView = holder.containerView
                itemView.findViewById<ImageView>(R.id.sportDetailIcon).setImageResource(entity.icon)
                itemView.findViewById<TextView>(R.id.sportDetailTitle).setText(entity.title)
                itemView.findViewById<TextView>(R.id.sportDetailValue)
                    .apply {
                        val value = entity.value
                        // An empty value shows "--" so the row never appears blank.
                        text = if (value.isEmpty()) "--" else value
                    }
                // Unit 0 hides the label; otherwise the label is set and made visible again,
                // because a reused holder may have hidden it for an earlier row.
                if (entity.unit != 0) {
                    itemView.findViewById<TextView>(R.id.sportDetailUnit).setText(entity.unit)
                    itemView.findViewById<TextView>(R.id.sportDetailUnit).visible()
                } else {
                    itemView.findViewById<TextView>(R.id.sportDetailUnit).gone()
                }
            }
        }
    }
}
