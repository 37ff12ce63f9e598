/*
 * Heart-health summary screen: initialize attaches three list adapters to their views and
 * registers a load-state wrapper, bindEvent routes taps to other screens, and doExtra shows the
 * loading state. Every onResume fetches the "Heart" risk card, header boxes, sub-modules and
 * evaluations, fills the views, then shows success or, on an error, a toast and the error state.
 * The adapters are lateinit, so the click bindings and the reload rely on initialize having run
 * first.
 */
package com.zenvolix.bestlink.module.data.heart

import android.content.Intent
import androidx.lifecycle.rxLifeScope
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
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.buildReferenceMenu
import com.zenvolix.bestlink.tools.forAttrColor
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.android.synthetic.main.activity_heart_data_summary.*
import rxhttp.tryAwait

class HeartDataSummaryActivity : CommonActivity() {

    //多头header
    private lateinit var dynamicBoxAdapter: DynamicBoxAdapter

    //测量数据列表--心率
    private lateinit var adapter: SubModuleAdapter

    //测量数据列表--测评
    private lateinit var evaluationAdapter: EvaluationAdapter

    /**
     * Switches this screen between loading, error and success; doExtra sets loading and each
     * onResume ends in success or error.
     */
    private lateinit var loadService: LoadService<Any>

    /**
     * Creating each adapter inside apply also hands it to its list view, so the adapter and its
     * list are set up together.
     */
    override fun initialize() {

        //设置折叠头部背景色
        collapsingToolbar.setBackgroundColor(forAttrColor(R.attr.windowBg_2))
        setAppBarTitle(R.string.heart_health)
        setAppBarOptionButton(R.drawable.ic_info)

        // Must be assigned before doExtra or onResume calls showCallback or showSuccess, or the
        // lateinit access throws.
        loadService = LoadSir.getDefault().register(this)

        dynamicBoxAdapter = DynamicBoxAdapter(context = this).apply {
            dynamicBoxList.adapter = this
        }

        adapter = SubModuleAdapter(context = this).apply {
            heartModuleList.adapter = this
        }

        evaluationAdapter = EvaluationAdapter(context = this).apply {
            evaluationList.adapter = this
        }

        references.buildReferenceMenu()
    }

    /**
     * Click blocks are set on the adapters created in initialize; taps on list items look up the
     * item by position at tap time, so they see the latest data set in onResume.
     */
    override fun bindEvent() {

        //返回
        collapseAppBarLeftButton.setOnClickListener { onBackPressedSupport() }
        //详情
        collapseAppBarRightButton.setOnClickListener { 
            //详情
            WebActivity.loadUrl(this,"https://info.example/news/detail.html?articleDuid=b3ba49df93d04a2a8824bc445ff778fa")
        }
        //点击查看风险历史列表
        healthCardLevLayout.setOnClickListener { RiskHistoryActivity.showRiskByType(this, "Heart") }
        //健康画像
        healthCardInterruptLayout.setOnClickListener { WebActivity.showHealthPortrait(this) }
        //点击查看ECG报告列表
        checkEcg.setOnClickListener { HeartEcgDataRecordListActivity.showListByType(this, "") }
        //测量数据列表点击操作
        adapter.setOnItemClickBlock { _, position, v ->
            val item = adapter.getItem(position)
            // Item types other than these four do nothing on tap. For HRV and heart rate, an item
            // with data opens with autoExecuteNow true at its record time; without data,
            // autoExecuteNow is false and initAt is the current time.
            when (item.itemDict.itemType) {
                "heart_ecg" -> startActivity(Intent(this, HeartEcgSummaryActivity::class.java))
                "heart_hrv" -> HeartHrvDataActivity.showContext(
                    context = this,
                    autoExecuteNow = item.itemData != null,
                    initAt = item.itemData?.recordTime ?: System.currentTimeMillis()
                )
                "heart_ppg" -> HeartPpgDataActivity.showContent(this)//PPG
                "heart_rate" -> HeartRateDataActivity.showContent(
                    context = this,
                    autoExecuteNow = item.itemData != null,
                    initAt = item.itemData?.recordTime ?: System.currentTimeMillis()
                )//实时心率
            }
        }
        //多头header-跳转
        dynamicBoxAdapter.setOnItemClickBlock { _, position, v ->
            val item = dynamicBoxAdapter.getItem(position)
            // A header box without params is ignored; otherwise its jumpType and params choose the
            // target.
            val params = item.params
            if (params != null) {
                navigateFromJumpParams(item.jumpType, params)
            }
        }
        //更多测评
        moreEvaluations.setOnClickListener { startActivity(Intent(this, EvaluationActivity::class.java)) }
        //测评列表点击操作
        evaluationAdapter.setOnItemClickBlock { _, position, v ->
            val item = evaluationAdapter.getItem(position)
            // Only an item whose params and questionnaire are both non-null opens the evaluation
            // detail; any other tap does nothing.
            val params = item.params
            if (params != null) {
                params.questionnaire?.let {
                    WebActivity.showEvaluationDetail(this, it)
                }
            }
        }

    }

    override fun doExtra() {
        // Loading stays visible until the first onResume load finishes.
        loadService.showCallback(ListLoadingCallback::class.java)
    }

    override fun onResume() {
        super.onResume()
        // All four requests are obtained before any result is awaited. With rxhttp, tryAwait gives
        // null when a request fails, so a failed list goes to the empty branch; onError handles
        // exceptions thrown elsewhere in the block and replaces the whole screen with the error
        // state.
        rxLifeScope.execute(
            block = {

                val async = getHealthRiskCardInfo("Heart")
                val dynamicAsync = getDynamicBoxCardInfo("Heart")
                val moduleAsync = getSubModule("Heart")
                val evaluAsync = getEvaluationList("Heart")

                //加载风险卡片数据
                setWarningCardInfo(async)
                //加载多头header和子模块内容
                val dynamicBoxData = dynamicAsync?.tryAwait()
                if (dynamicBoxData.isNullOrEmpty()) {
                    // Views are reached null-safely, so a missing view is skipped instead of
                    // throwing when the result arrives.
                    dynamicBoxList?.let { UIKit.gone(it) }
                } else {
                    dynamicBoxList?.let { UIKit.visible(it) }
                    // The header list is filled only when it has at least one box; otherwise it
                    // stays hidden.
                    dynamicBoxAdapter.setData(dynamicBoxData)
                }
                adapter.setData(moduleAsync?.tryAwait())
                //加载测评，无数据时隐藏标题和列表
                val evaluationData = evaluAsync?.tryAwait()
                if (evaluationData.isNullOrEmpty()) {
                    // Null or empty evaluations hide both the title and the list, so no empty
                    // section heading is left behind.
                    evaluationTitleLayout?.let { UIKit.gone(it) }
                    evaluationList?.let { UIKit.gone(it) }
                } else {
                    evaluationTitleLayout?.let { UIKit.visible(it) }
                    evaluationList?.let { UIKit.visible(it) }
                    evaluationAdapter.setData(evaluationData)
                }

                loadService.showSuccess()

            }, onError = {
                ToastKit.show(it.getErrorMsg())
                loadService.showCallback(ListErrorCallback::class.java)
            }
        )
    }

    /**
     * Supplies the layout that the synthetic view properties used above are read from.
     */
    override fun setViewLayout() = R.layout.activity_heart_data_summary
}
