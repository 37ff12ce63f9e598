/*
 * Shows the sleep health summary screen: a risk warning card, dynamic box cards, a list of sleep
 * sub-modules and a list of evaluations, all requested under the Sleep type. initialize creates
 * the three adapters that bindEvent attaches click handlers to, so bindEvent relies on initialize
 * having run first. doExtra puts the screen in its loading state, and every onResume requests all
 * four data sets again, then shows success or, on failure, a toast and the error view. Taps route
 * by item type or jump params to detail, history, web or evaluation screens. When a ready device
 * lacks sleep support, a hint expands into view after a delay.
 */
package com.zenvolix.bestlink.module.data.sleep

import android.content.Intent
import android.view.View
import android.widget.LinearLayout

import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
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
import com.zenvolix.bestlink.module.data.spo2h.Spo2hDataSummaryActivity
import com.zenvolix.bestlink.module.evaluate.EvaluationActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.buildReferenceMenu
import com.zenvolix.bestlink.tools.forAttrColor
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir

import kotlinx.android.synthetic.main.activity_sleep_data_summary.*
import kotlinx.coroutines.delay

import rxhttp.tryAwait

class SleepDataSummaryActivity : CommonActivity() {
    /**
     * Wraps the activity content. doExtra sets it to the loading view, and each onResume request
     * switches it to success or error.
     */
    private lateinit var loadService: LoadService<Any>
    private lateinit var adapter: SubModuleAdapter
    private lateinit var dynamicBoxAdapter: DynamicBoxAdapter
    private lateinit var evaluationAdapter: EvaluationAdapter

    override fun setViewLayout(): Int {
        return R.layout.activity_sleep_data_summary
    }

    override fun initialize() {
        collapsingToolbar.setBackgroundColor(forAttrColor(this, R.attr.windowBg_2))
        // 标题
        setAppBarTitle(R.string.sleeping_health)

        // Registering the activity lets loadService swap its content between the loading, error
        // and success views.
        loadService = LoadSir.getDefault().register(this)

        // dynamic box info
        dynamicBoxAdapter = DynamicBoxAdapter(this)
        dynamicBoxList.adapter = dynamicBoxAdapter

        // list data
        adapter = SubModuleAdapter(this)
        sleepModuleList.adapter = adapter

        // evaluation
        evaluationAdapter = EvaluationAdapter(this)
        evaluationList.adapter = evaluationAdapter

        // references
        references.buildReferenceMenu()
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }

        // 报告等级
        healthCardLevLayout.setOnClickListener {
            // Opens risk history for the same Sleep type that onResume uses for its requests.
            RiskHistoryActivity.showRiskByType(this, "Sleep")
        }

        healthCardInterruptLayout.setOnClickListener {
            WebActivity.showHealthPortrait(this)
        }

        // list item click
        adapter.setOnItemClickBlock { v, pos, id ->
            val info = adapter.getItem(pos)
            (info.itemData?.recordTime ?: System.currentTimeMillis()).let { current ->
                when (info.itemDict.itemType) {
                    "sleep" -> SleepDurationDataActivity.showContent(
                        this,
                        info.itemData != null,
                        current
                    )
                    "sleep_hypoxia" -> SleepHypoxiaDataActivity.showContent(
                        this,
                        info.itemData != null,
                        current
                    )
                    "sleep_apnea" -> SleepApneaDataActivity.showContent(
                        this,
                        info.itemData != null,
                        current
                    )
                    "cardiac_load" -> SleepCardiacLoadActivity.showContent(
                        this, info.itemData != null, current
                    )
                    "sleep_gesture" -> SleepActivityGestureActivity.showContent(
                        this,
                        info.itemData != null,
                        current
                    )
                    "sleep_respiratory" -> SleepRespiratoryRateDataActivity.showContent(
                        this,
                        info.itemData != null,
                        current
                    )
                    "sleep_spo2" -> Spo2hDataSummaryActivity.showContent(
                        this, info.itemData != null, current
                    )
                }
            }
        }

        // dynamic box item click
        dynamicBoxAdapter.setOnItemClickBlock { v, pos, id ->
            dynamicBoxAdapter.getItem(pos).run {
                // Items without params do nothing when tapped; otherwise jumpType and the params
                // pick the destination.
                params?.run {
                    this@SleepDataSummaryActivity.navigateFromJumpParams(jumpType, this)
                }
            }
        }

        moreEvaluations.setOnClickListener {
            startActivity(Intent(this, EvaluationActivity::class.java))
        }

        // evaluation item click
        evaluationAdapter.setOnItemClickBlock { v, pos, id ->
            evaluationAdapter.getItem(pos).run {
                // Both title and questionnaire must be non-null before anything opens, though only
                // questionnaire is passed on.
                val title = this.title
                val questionnaire = params?.questionnaire
                if (null != title && null != questionnaire) {
                    WebActivity.showEvaluationDetail(this@SleepDataSummaryActivity, questionnaire)
                }
            }
        }

    }

    override fun doExtra() {
        // The loading view stays until the onResume request reaches showSuccess or the error
        // callback.
        loadService.showCallback(ListLoadingCallback::class.java)

        // The hint appears only when a connected device is ready, the user's info is being shown,
        // and that device does not support sleep.
        if (DeviceConfigMMKV.isConnectedDeviceReady() &&
            UserConfigMMKV.isShowingMyInfo() &&
            !DeviceConfigMMKV.isSupportSleep()
        ) {
            // Launched in the activity's rxLifeScope, so the delayed expansion is bound to the
            // activity lifecycle.
            rxLifeScope.launch {
                delay(1500)
                // expand the hint from zero height to its measured height
                isSupportSleepText.run {
                    // Measures at the parent's exact width with unbounded height, giving the
                    // height the wrapped text needs before it is shown.
                    measure(
                        View.MeasureSpec.makeMeasureSpec((parent as View).width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    val targetHeight = measuredHeight
                    // Zero height is set before the view becomes visible, so it does not appear at
                    // full size before the first animation frame.
                    layoutParams.height = 0
                    visibility = View.VISIBLE
                    val expandAnimation = ExpandAnimation(this, targetHeight)
                    // Duration is one millisecond per density-independent pixel; for example, 90
                    // px at density 3 gives 30 ms.
                    expandAnimation.duration =
                        (targetHeight / context.resources.displayMetrics.density).toLong()
                    startAnimation(expandAnimation)
                    // ExpandAnimationListener's callbacks are empty, so attaching it changes
                    // nothing on screen.
                    expandAnimation.setAnimationListener(ExpandAnimationListener())
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The second lambda receives the failure: it toasts its message and shows the error view
        // instead of success.
        rxLifeScope.execute({

            // Each request uses the Sleep type, and none of the deferred results is awaited until
            // all four have been requested.
            val healthRiskCardInfoDefer = getHealthRiskCardInfo("Sleep")
            val subModuleDefer = getSubModule("Sleep")  // module
            val dynamicBoxDefer = getDynamicBoxCardInfo("Sleep")  // dynamic box
            val evaluationDefer = getEvaluationList("Sleep")

            // 报告等级
            this@SleepDataSummaryActivity.setWarningCardInfo(healthRiskCardInfoDefer)

            // The view is looked up by id because this local name shadows the synthetic property;
            // the null-safe calls skip a view that is not found.
            val dynamicBoxList = findViewById<RecyclerView>(R.id.dynamicBoxList)
            // tryAwait yields null on failure, so a failed or empty result hides the box list
            // instead of reaching the error lambda.
            dynamicBoxDefer?.tryAwait().let {
                if (null == it || it.isEmpty()) {
                    dynamicBoxList?.let { view -> UIKit.gone(view) }
                } else {
                    dynamicBoxList?.let { view -> UIKit.visible(view) }
                    dynamicBoxAdapter.setData(it)
                }
            }

            // list data
            val subModuleList = subModuleDefer?.tryAwait()?.toMutableList()
            // Only the first sleep_apnea, sleep_gesture and sleep_hypoxia items are removed before
            // display, so a duplicate of one of these types would stay in the list.
            subModuleList?.find {
                it.itemDict.itemType == "sleep_apnea"
            }?.let {
                subModuleList.remove(it)
            }
            subModuleList?.find {
                it.itemDict.itemType == "sleep_gesture"
            }?.let {
                subModuleList.remove(it)
            }
            subModuleList?.find {
                it.itemDict.itemType == "sleep_hypoxia"
            }?.let {
                subModuleList.remove(it)
            }
            // A null list from a failed or absent request is passed straight to setData.
            adapter.setData(subModuleList)

            // evaluation
            val evaluationTitleLayout = findViewById<LinearLayout>(R.id.evaluationTitleLayout)
            val evaluationList = findViewById<RecyclerView>(R.id.evaluationList)
            // The box list rule applies here too: a null or empty result hides both the evaluation
            // title and the list.
            evaluationDefer?.tryAwait().let {
                if (null == it || it.isEmpty()) {
                    evaluationTitleLayout?.let { view -> UIKit.gone(view) }
                    evaluationList?.let { view -> UIKit.gone(view) }
                } else {
                    evaluationTitleLayout?.let { view -> UIKit.visible(view) }
                    evaluationList?.let { view -> UIKit.visible(view) }
                    evaluationAdapter.setData(it)
                }
            }

            // Reached even when some sections were hidden because tryAwait returned null; only
            // errors thrown elsewhere in the block reach the error lambda.
            loadService.showSuccess()
        }, {
            ToastKit.show(it.getErrorMsg())
            loadService.showCallback(ListErrorCallback::class.java)
        })

    }

}
