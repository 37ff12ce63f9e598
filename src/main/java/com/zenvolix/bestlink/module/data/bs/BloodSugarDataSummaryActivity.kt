/*
 * Shows a blood sugar management screen with a risk card, dynamic boxes, per-period readings, an
 * HbA1c block, control targets, a 30-day scatter chart and an evaluation list. initialize
 * registers the load service and creates the adapters, and bindEvent then attaches click handlers
 * to views and adapters. doExtra puts up the loading page, and every onResume refetches all
 * sections inside a lifecycle-bound scope. Each onResume starts its five loaders first and then
 * fills the views one section at a time. Any exception that escapes the block ends in a toast and
 * the list error page.
 */
package com.zenvolix.bestlink.module.data.bs

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.loadsir.NoDataAndEvaluationCallback
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.data.DynamicBoxAdapter
import com.zenvolix.bestlink.module.data.EvaluationAdapter
import com.zenvolix.bestlink.module.data.RiskHistoryActivity
import com.zenvolix.bestlink.module.data.getDynamicBoxCardInfo
import com.zenvolix.bestlink.module.data.getEvaluationList
import com.zenvolix.bestlink.module.data.getHealthRiskCardInfo
import com.zenvolix.bestlink.module.data.navigateFromJumpParams
import com.zenvolix.bestlink.module.data.setWarningCardInfo
import com.zenvolix.bestlink.module.evaluate.EvaluationActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.buildReferenceMenu
import com.zenvolix.bestlink.tools.createScaleFontSpan
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.setBloodSugarLast30DaysChartStyle
import com.github.mikephil.charting.charts.ScatterChart
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.createPopupWindow
import com.jstudio.jkit.gone
import com.jstudio.jkit.invisible
import com.jstudio.jkit.round
import com.jstudio.jkit.visible
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.skydoves.elasticviews.ElasticButton
import kotlinx.coroutines.delay
import rxhttp.tryAwait

class BloodSugarDataSummaryActivity : CommonActivity() {

    /**
     * Sent as "arg2" when the blood sugar summary block is tapped. It stays 0 until something
     * assigns it, because this file only reads it.
     */
    var bsLatestTime = 0L

    /**
     * Public lateinit that is set in initialize. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bsGoalAdapter: BsGoalAdapter

    /**
     * Sent as "arg1" to the HbA1c history screen. It stays 0 until it is assigned.
     */
    var gHbLatestTime: Long = 0

    /**
     * Its item click block in bindEvent reads rows back through getItem(index), so it must exist
     * before bindEvent runs.
     */
    lateinit var dataSummaryAdapter: BsDataSummaryAdapter

    private lateinit var dynamicBoxAdapter: DynamicBoxAdapter

    private lateinit var evaluationAdapter: EvaluationAdapter

    /**
     * Wraps the activity content so it can switch among the loading, error, no-data/evaluation and
     * success states. It must be registered in initialize before doExtra, onResume or the callback
     * buttons use it.
     */
    lateinit var loadService: LoadService<Any>

    /**
     * Built lazily on first use in onResume and then reused. The dismiss listener and later
     * dismiss calls therefore act on the same window.
     */
    private val recordManuallyHint by lazy {
        createPopupWindow(R.layout.view_pop_record_manually_hint)
    }

    override fun initialize() {
        findViewById<CollapsingToolbarLayout>(R.id.collapsingTextToolbar).apply {
            setBackgroundColor(forAttrColor(this@BloodSugarDataSummaryActivity, R.attr.windowBg_2))
        }
        findViewById<MaterialToolbar>(R.id.toolbar).run {
            setTitle(R.string.blood_sugar_management.forString())
        }
        findViewById<TextView>(R.id.collapseAppBarRightText).run {
            setText(R.string.record_manually)
        }
        loadService = LoadSir.getDefault().register(this)

        // Sets up the no-data/evaluation page each time it is shown. Both buttons mark the
        // evaluation prompt as shown for the selected family and then reveal the real content. The
        // !! throws if no family is selected.
        loadService.setCallBack(NoDataAndEvaluationCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.toEvaluateBs).run {
                setOnClickListener {
                    UserConfigMMKV.setUserShownBsEvaluate(UserConfigMMKV.selectedFamilyId!!)
                    // Uses the same questionnaire id as the health card action button in
                    // bindEvent.
                    WebActivity.showEvaluationDetail(
                        this@BloodSugarDataSummaryActivity,
                        3L
                    )
                    // Dismisses the evaluation page right away, so returning from the web screen
                    // lands on the normal content.
                    loadService.showSuccess()
                }
            }

            view.findViewById<TextView>(R.id.notToEvaluateBsYet).run {
                setOnClickListener {
                    UserConfigMMKV.setUserShownBsEvaluate(UserConfigMMKV.selectedFamilyId!!)
                    loadService.showSuccess()
                }
            }
        }
        // Adapters are created here because bindEvent installs their item click blocks and
        // onResume feeds them data.
        dataSummaryAdapter = BsDataSummaryAdapter(this)
        findViewById<RecyclerView>(R.id.bsDataList).apply {
            setAdapter(dataSummaryAdapter)
        }
        bsGoalAdapter = BsGoalAdapter(this)
        findViewById<RecyclerView>(R.id.controlTargetList).apply {
            setAdapter(bsGoalAdapter)
        }

        dynamicBoxAdapter = DynamicBoxAdapter(this)
        findViewById<RecyclerView>(R.id.dynamicBoxList).apply {
            setAdapter(dynamicBoxAdapter)
        }

        evaluationAdapter = EvaluationAdapter(this)
        findViewById<RecyclerView>(R.id.evaluationList).apply {
            setAdapter(evaluationAdapter)
        }
        // The scroll view is passed with the chart so the style helper can coordinate the chart
        // with the page scrolling.
        findViewById<ScatterChart>(R.id.bsChart).apply {
            setBloodSugarLast30DaysChartStyle(
                this@BloodSugarDataSummaryActivity,
                this,
                this@BloodSugarDataSummaryActivity.findViewById<NestedScrollView>(R.id.scrollView)
            )
        }
        findViewById<TextView>(R.id.references).apply {
            buildReferenceMenu()
        }

    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.collapseAppBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<TextView>(R.id.collapseAppBarRightText).setOnClickListener {
            startActivity(Intent(this, InputBloodSugarActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.healthCardLevLayout).setOnClickListener {
            RiskHistoryActivity.showRiskByType(this@BloodSugarDataSummaryActivity, "BloodSugar")
        }

        findViewById<ConstraintLayout>(R.id.healthCardInterruptLayout).setOnClickListener {
            WebActivity.showHealthPortrait(
                this@BloodSugarDataSummaryActivity
            )
        }

        findViewById<ElasticButton>(R.id.healthCardActionButton).setOnClickListener {
            WebActivity.showEvaluationDetail(
                this,
                3L
            )
        }

        // Passes 0 as "arg1" and the latest time as "arg2". A row click fills the same two keys
        // with that row's timePeriod and recordTime.
        findViewById<ConstraintLayout>(R.id.bsSummaryLayout).setOnClickListener {
            startActivity(Intent(this, BloodSugarDataActivity::class.java).apply {
                putExtra("arg1", 0)
                putExtra("arg2", bsLatestTime)
            })
        }

        findViewById<ConstraintLayout>(R.id.hb1AcSummaryLayout).setOnClickListener {
            startActivity(Intent(this, GHbDataHistoryActivity::class.java).apply {
                putExtra("arg1", gHbLatestTime)
            })
        }

        // index comes from the click. getItem is called twice, and both calls read the same row.
        dataSummaryAdapter.setOnItemClickBlock { _, index, _ ->
            startActivity(Intent(this, BloodSugarDataActivity::class.java).apply {
                putExtra("arg1", dataSummaryAdapter.getItem(index).timePeriod)
                putExtra("arg2", dataSummaryAdapter.getItem(index).recordTime)
            })
        }

        // Items whose params are null are ignored. Otherwise jumpType and params go to the shared
        // navigation helper.
        dynamicBoxAdapter.setOnItemClickBlock { _, position, _ ->
            val itemAtPosition = dynamicBoxAdapter.getItem(position)
            itemAtPosition.params?.run {
                this@BloodSugarDataSummaryActivity.navigateFromJumpParams(
                    itemAtPosition.jumpType, this
                )
            }
        }
        findViewById<TextView>(R.id.moreEvaluations).setOnClickListener {
            startActivity(Intent(this, EvaluationActivity::class.java))
        }

        // Opens the questionnaire only when both title and questionnaire id are non-null. The
        // title is only checked and is never displayed here.
        evaluationAdapter.setOnItemClickBlock { _, position, _ ->
            val item = evaluationAdapter.getItem(position)
            val title = item.title
            val questionnaireId = item.params?.questionnaire
            if (title != null && questionnaireId != null) {
                WebActivity.showEvaluationDetail(
                    this,
                    questionnaireId
                )
            }
        }
    }

    /**
     * The loading page stays up until onResume changes state. This file does that only through the
     * error branch or the evaluation buttons.
     */
    override fun doExtra() {
        loadService.showCallback(ListLoadingCallback::class.java)
    }

    /**
     * Runs on every resume, so data is reloaded after returning from the input or detail screens.
     * All five loaders are started before any result is consumed, which lets the requests overlap.
     * Their results are then applied in a fixed order.
     */
    override fun onResume() {
        super.onResume()
        rxLifeScope.execute({
            val deferRiskInfoList = getHealthRiskCardInfo("BloodSugar")
            val deferBoxInfoList = getDynamicBoxCardInfo("BloodSugar")
            val deferBsSummary = getBloodSugarSummary()
            val deferHbA1cSummary = getHbA1cSummary()
            val deferEvaluateList = getEvaluationList("BloodSugar")
            val riskInfo = setWarningCardInfo(
                deferred = deferRiskInfoList
            )
            // A null riskInfo makes riskList null through the safe call, so isNullOrEmpty is true.
            // The evaluation button therefore shows when there is no risk data or an empty risk
            // list, and hides only when at least one risk exists.
            if (riskInfo?.riskList.isNullOrEmpty()) {
                findViewById<ElasticButton>(R.id.healthCardActionButton).run {
                    setText(R.string.high_bs_evaluation)
                    visible()
                }
            } else {
                findViewById<ElasticButton>(R.id.healthCardActionButton).run {
                    gone()
                }
            }
            setBloodSugarDataMonitoring(deferBsSummary)
            setHbA1cDataMonitoring(deferHbA1cSummary)

            // The nullable lookup lets the block run even if the view is missing. this@apply? then
            // skips the visibility calls, but setData still runs.
            findViewById<RecyclerView?>(R.id.dynamicBoxList).apply {
                dynamicBoxAdapter.run {
                    // tryAwait yields null instead of throwing when the request fails. A failed
                    // box request therefore hides this list instead of sending the page to the
                    // error state.
                    val boxInfoList = deferBoxInfoList?.tryAwait()
                    if (boxInfoList.isNullOrEmpty()) {
                        this@apply?.gone()
                    } else {
                        this@apply?.visible()
                        setData(boxInfoList)
                    }
                }
            }

            // The title row is hidden or shown together with the list, so an empty list never
            // leaves a header without content.
            val evaluationTitleLayout = findViewById<LinearLayout?>(R.id.evaluationTitleLayout)
            findViewById<RecyclerView?>(R.id.evaluationList).apply {
                evaluationAdapter.run {
                    // Same tryAwait rule as the box list: a failure and an empty result both hide
                    // the section.
                    val evaluateList = deferEvaluateList?.tryAwait()
                    if (evaluateList.isNullOrEmpty()) {
                        evaluationTitleLayout?.gone()
                        this@apply?.gone()
                    } else {
                        evaluationTitleLayout?.visible()
                        this@apply?.visible()
                        setData(evaluateList)
                    }
                }
            }

            // Show the manual record hint once, unless the empty evaluation page is displayed
            if (
                !AppConfigMMKV.hasShowBsRecordManuallyHint &&
                loadService.currentCallback != NoDataAndEvaluationCallback::class.java
            ) {
                // The delay runs inside rxLifeScope. If the activity is destroyed during the wait,
                // the coroutine is cancelled and the popup never anchors to a dead view.
                delay(500)
                recordManuallyHint.showAsDropDown(
                    findViewById<TextView>(R.id.collapseAppBarRightText),
                    0,
                    0,
                    Gravity.START
                )
                // The flag is set as soon as the popup is shown, so the hint appears only once
                // even if the user never taps it.
                AppConfigMMKV.hasShowBsRecordManuallyHint = true
                recordManuallyHint.containerView.setOnClickListener {
                    recordManuallyHint.dismiss()
                }
            }
        }, {
            // Reached only for exceptions that escape the block, such as those thrown by the
            // summary or risk loaders. It replaces whatever state was showing with the error page.
            ToastKit.show(it.getErrorMsg())
            loadService.showCallback(ListErrorCallback::class.java)
        })
    }

    override fun setViewLayout(): Int = R.layout.activity_blood_sugar_data_summary

    companion object {

        /**
         * Each row shows a reading with its unit, the time period label and a grade badge.
         */
        class BsDataSummaryAdapter(context: Context) :
            ListAdapter<BsData>(context, null) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: BsData) {
                holder.containerView?.findViewById<TextView>(R.id.valueText)?.run {
                    // Clearing the text first is needed because holders are recycled, and append
                    // would otherwise add to the previous row's text.
                    text = ""
                    // A value of 0.0 or less shows "--" followed by the unit. For example, ghb 6.2
                    // is rounded and scaled, while ghb 0.0 shows "--".
                    append(
                        (if (entity.ghb > 0.0) entity.ghb.round() else "--").createScaleFontSpan()
                    )
                    append(R.string.mmolL.forString())
                }
                holder.containerView?.findViewById<TextView>(R.id.descText).run {
                    this?.setText(entity.timePeriodStringRes)
                }

                // Each known grade calls visible() again because a recycled holder may have been
                // made invisible by an unknown code. Unknown codes use invisible rather than gone,
                // which keeps the row layout stable.
                when (entity.gradeCode) {
                    "BS_LOW" -> holder.containerView?.findViewById<View>(R.id.labelText)?.run {
                        visible()
                        // View.findViewById also matches the view itself, so this returns the same
                        // labelText view as a TextView.
                        findViewById<TextView>(R.id.labelText).run {
                            setText(R.string.too_low)
                            setTextColor(forColor(R.color.label_warning))
                            setBackgroundResource(R.drawable.shape_warning_label)
                        }
                    }
                    "BS_HIGH" -> holder.containerView?.findViewById<View>(R.id.labelText)?.run {
                        visible()
                        findViewById<TextView>(R.id.labelText).run {
                            setText(R.string.too_high)
                            setTextColor(forColor(R.color.label_error))
                            setBackgroundResource(R.drawable.shape_error_label)
                        }
                    }
                    "BS_NORMAL" -> holder.containerView?.findViewById<View>(R.id.labelText)?.run {
                        visible()
                        findViewById<TextView>(R.id.labelText).run {
                            setText(R.string.normal)
                            setTextColor(forColor(R.color.label_normal))
                            setBackgroundResource(R.drawable.shape_normal_label)
                        }
                    }
                    else -> holder.containerView?.findViewById<View>(R.id.labelText)?.invisible()
                }
            }

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_bs_data_summary

        }

        /**
         * Shows each control target's title and target value as plain text.
         */
        class BsGoalAdapter(context: Context) :
            ListAdapter<BsGoal>(context, null) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: BsGoal) {
                holder.containerView?.findViewById<TextView>(R.id.targetName)?.text = entity.title
                holder.containerView?.findViewById<TextView>(R.id.targetValue)?.text =
                    entity.targetValue
            }

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_bs_control_target

        }

        /**
         * ghb is the value shown in the row, and gradeCode selects the badge. timePeriod and
         * recordTime are sent as "arg1" and "arg2" on click. timePeriodStringRes is a string
         * resource id for the description.
         */
        data class BsData(
            var ghb: Double,
            var gradeCode: String,
            var recordTime: Long,
            var timePeriodStringRes: Int,
            var timePeriod: Int
        )

        /**
         * Holds one control target row. Both fields are shown as they are.
         */
        data class BsGoal(
            val title: String,
            val targetValue: String
        )
    }

}
