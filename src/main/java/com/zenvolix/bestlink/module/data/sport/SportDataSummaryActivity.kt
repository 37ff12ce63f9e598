/*
 * Builds an exercise summary screen with a warning card, dynamic boxes, sub-module tiles, recent
 * sport records and evaluations, each list backed by its own adapter. initialize registers the
 * load-state service and creates the adapters, and bindEvent attaches click handlers to those
 * lateinit adapters, so it needs initialize to have run first. doExtra shows the loading overlay,
 * and every onResume reloads all sections. Each section is filled from its own request result, and
 * empty record or evaluation sections are hidden.
 */
package com.zenvolix.bestlink.module.data.sport

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.module.data.DynamicBoxAdapter
import com.zenvolix.bestlink.module.data.EvaluationAdapter
import com.zenvolix.bestlink.module.data.RiskHistoryActivity
import com.zenvolix.bestlink.module.data.SubModuleAdapter
import com.zenvolix.bestlink.module.data.getDynamicBoxCardInfo
import com.zenvolix.bestlink.module.data.getEvaluationList
import com.zenvolix.bestlink.module.data.getHealthRiskCardInfo
import com.zenvolix.bestlink.module.data.getSubModule
import com.zenvolix.bestlink.module.data.navigateFromJumpParams
import com.zenvolix.bestlink.module.data.setWarningCardInfo
import com.zenvolix.bestlink.module.evaluate.EvaluationActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.module.home.sport.SportDetailActivity
import com.zenvolix.bestlink.module.home.sport.SportHistoryActivity
import com.zenvolix.bestlink.module.home.sport.SportRecordAdapter
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.buildReferenceMenu
import com.zenvolix.bestlink.tools.forAttrColor
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.gone
import com.jstudio.jkit.visible
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir

import rxhttp.tryAwait

class SportDataSummaryActivity : CommonActivity() {

    /**
     * Registered on the whole activity in initialize; it switches between the loading, error and
     * success states used by doExtra and onResume.
     */
    lateinit var loadService: LoadService<Any>

    lateinit var dynamicBoxAdapter: DynamicBoxAdapter

    lateinit var adapter: SubModuleAdapter

    lateinit var sportRecordAdapter: SportRecordAdapter

    lateinit var evaluationAdapter: EvaluationAdapter

    override fun initialize() {
        // The collapsing toolbar takes its background from the theme attribute windowBg_2 rather
        // than a fixed color.
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).setBackgroundColor(forAttrColor(R.attr.windowBg_2))
        setAppBarTitle(R.string.sport)
        // Must be assigned before doExtra and onResume touch loadService, or the lateinit access
        // throws.
        loadService = LoadSir.getDefault().register(this)

        dynamicBoxAdapter = DynamicBoxAdapter(this).also {
            findViewById<RecyclerView>(R.id.dynamicBoxList).adapter = it
        }

        adapter = SubModuleAdapter(this)
        findViewById<RecyclerView>(R.id.sportModuleList).adapter = adapter

        sportRecordAdapter = SportRecordAdapter(this).also {
            findViewById<RecyclerView>(R.id.sportRecordList).adapter = it
        }

        evaluationAdapter = EvaluationAdapter(this).also {
            findViewById<RecyclerView>(R.id.evaluationList).adapter = it
        }


        findViewById<TextView>(R.id.references).buildReferenceMenu()
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.collapseAppBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<LinearLayout>(R.id.healthCardLevLayout).setOnClickListener {
            RiskHistoryActivity.showRiskByType(this, "Exercise")
        }

        findViewById<ConstraintLayout>(R.id.healthCardInterruptLayout).setOnClickListener {
            WebActivity.showHealthPortrait(this)
        }

        // Maps a tile's itemType to the content kind 1 (steps), 2 (distance) or 3 (duration); any
        // other itemType does nothing on click.
        adapter.setOnItemClickBlock { _, position, _ ->
            adapter.getItem(position).run {
                // Null whenever itemData is null. The boolean passed below is true only when data
                // exists, and for steps it also needs a non-zero recordTime. A step tile with
                // recordTime 0 therefore passes false with timestamp 0, while a null recordTime
                // falls back to the current time.
                val recordTime = itemData?.recordTime
                when (itemDict.itemType) {
                    "sport_step" ->
                        SportDataDetailActivity.showContent(
                            this@SportDataSummaryActivity,
                            1,
                            itemData != null && recordTime != null && recordTime != 0L,
                            recordTime ?: System.currentTimeMillis()
                        )
                    "sport_distance" ->
                        SportDataDetailActivity.showContent(
                            this@SportDataSummaryActivity,
                            2,
                            itemData != null,
                            recordTime ?: System.currentTimeMillis()
                        )
                    "sport_duration" ->
                        SportDataDetailActivity.showContent(
                            this@SportDataSummaryActivity,
                            3,
                            itemData != null,
                            recordTime ?: System.currentTimeMillis()
                        )
                }
            }
        }

        findViewById<TextView>(R.id.moreEvaluations).setOnClickListener {
            startActivity(Intent(this, EvaluationActivity::class.java))
        }
        findViewById<TextView>(R.id.moreSportRecord).setOnClickListener {
            startActivity(Intent(this, SportHistoryActivity::class.java))
        }

        // A dynamic box without params is not clickable in effect; its jumpType is only used
        // together with params.
        dynamicBoxAdapter.setOnItemClickBlock { _, position, _ ->
            val dynamicCardInfo = dynamicBoxAdapter.getItem(position)
            dynamicCardInfo.params?.let {
                navigateFromJumpParams(dynamicCardInfo.jumpType, it)
            }
        }

        // Records lacking a duid cannot open a detail page, so their clicks are ignored.
        sportRecordAdapter.setOnItemClickBlock { _, position, _ ->
            sportRecordAdapter.getItem(position).duid?.let {
                SportDetailActivity.viewDetail(this, it)
            }
        }
        evaluationAdapter.setOnItemClickBlock { _, position, _ ->
            val evaluation = evaluationAdapter.getItem(position)
            // Opens the detail only when the evaluation has both a title and a questionnaire in
            // its params.
            if (evaluation.title != null) {
                evaluation.params?.questionnaire?.let {
                    WebActivity.showEvaluationDetail(this, it)
                }
            }

        }
    }

    override fun doExtra() {
        // The loading overlay stays until the onResume block reaches showSuccess or the error
        // handler shows the error state.
        loadService.showCallback(ListLoadingCallback::class.java)
    }

    override fun onResume() {
        super.onResume()
        // The first block loads the data and the second handles any failure. Since this runs on
        // every resume, returning to the screen refreshes all sections without showing the loading
        // overlay again.
        rxLifeScope.execute({

            // All five request objects are obtained before any result is awaited, so the requests
            // do not wait on one another.
            val healthRiskCardDeferred = getHealthRiskCardInfo("Exercise")
            val dynamicBoxCardInfoDeferred = getDynamicBoxCardInfo("Exercise")
            val subModuleDeferred = getSubModule("Exercise")
            val sportRecordDeferred = getWeeklySportRecord()
            val evaluationListDeferred = getEvaluationList("Exercise")

            // Receives the pending risk-card request itself rather than an awaited value.
            setWarningCardInfo(healthRiskCardDeferred)

            // A null or empty result hides the dynamic box list. Otherwise the list is shown and
            // filled, so it can reappear on a later resume.
            findViewById<RecyclerView>(R.id.dynamicBoxList).apply {
                val data = dynamicBoxCardInfoDeferred?.tryAwait()
                if (data.isNullOrEmpty()) {
                    gone()
                } else {
                    visible()
                    dynamicBoxAdapter.setData(data)
                }
            }

            // Unlike the other sections, the sub-module list is never hidden; a null result is
            // passed straight to the adapter.
            adapter.setData(subModuleDeferred?.tryAwait())

            // The record title and list are hidden or shown together, so a heading never appears
            // over an empty list.
            val sportRecords = sportRecordDeferred?.tryAwait()
            if (sportRecords.isNullOrEmpty()) {
                findViewById<LinearLayout>(R.id.recordTitleLayout).gone()
                findViewById<RecyclerView>(R.id.sportRecordList).gone()
            } else {
                findViewById<LinearLayout>(R.id.recordTitleLayout).visible()
                findViewById<RecyclerView>(R.id.sportRecordList).visible()
                sportRecordAdapter.setData(sportRecords)
            }

            val evaluationTitleLayout = findViewById<LinearLayout>(R.id.evaluationTitleLayout)
            val evaluationList = findViewById<RecyclerView>(R.id.evaluationList)
            val evaluations = evaluationListDeferred?.tryAwait()
            if (evaluations.isNullOrEmpty()) {
                // Safe calls guard these two views in case the layout lacks them; the other
                // sections look up their views without this guard.
                evaluationTitleLayout?.gone()
                evaluationList?.gone()
            } else {
                evaluationTitleLayout?.visible()
                evaluationList?.visible()
                evaluationAdapter.setData(evaluations)
            }

            // Reached only after every section has been applied, so partial content is never
            // marked successful.
            loadService.showSuccess()
        }, {
            // Any failure in the block shows its message and replaces the content with the list
            // error state.
            ToastKit.show(it.getErrorMsg())
            loadService.showCallback(ListErrorCallback::class.java)
        })
    }

    /**
     * Supplies the layout that the base activity inflates, which holds every view looked up here.
     */
    override fun setViewLayout(): Int = R.layout.activity_sport_data_summary
}
