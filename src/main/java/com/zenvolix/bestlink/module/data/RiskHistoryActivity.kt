/*
 * Shows a paged list of past risk assessments for one card type and opens a detail screen when a
 * row with data is tapped. The activity builds the list and empty-state handling in initialize,
 * wires refresh, load-more and re-evaluate clicks in bindEvent, and reloads the first page on
 * every onResume. Refresh replaces the adapter contents with page one, while load-more appends the
 * next page, using the last row's pid as the cursor. The companion holds the launch helper, shared
 * label maps and the row adapter that turns each HistoryRisk into title, description, time, level
 * and source labels.
 */
package com.zenvolix.bestlink.module.data

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.HistoryRisk
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.loadMoreOnFinally
import com.zenvolix.bestlink.tools.refreshOnEmpty
import com.zenvolix.bestlink.tools.refreshOnError
import com.zenvolix.bestlink.tools.refreshOnFinally
import com.google.android.material.appbar.MaterialToolbar
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class RiskHistoryActivity : CommonActivity() {

    /**
     * Read lazily from the "arg1" extra set by showRiskByType, and null if the activity was
     * started without it. It drives the re-evaluate button, the request parameters and the extra
     * passed on to the detail screen.
     */
    private val cardType by lazy { intent.getStringExtra("arg1") }

    private lateinit var adapter: RiskRecordHistoryAdapter
    /**
     * Wraps the refresh layout so the list area can switch between the empty callback and the
     * loaded content.
     */
    private lateinit var loadService: LoadService<Any>


    override fun initialize() {
        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        toolbar.setTitle(R.string.history_risk_record)
        infoShowFlag = true
        adapter = RiskRecordHistoryAdapter(this)
        findViewById<RecyclerView>(R.id.historyRecordList).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.historyRecordList).adapter = adapter
        // Registration must happen after the adapter is attached, because later calls to
        // showCallback and showSuccess act on this wrapper.
        loadService = LoadSir.getDefault().register(findViewById<SmartRefreshLayout>(R.id.refreshLayout))
        // On the empty screen, swaps in the no-history text and hides the action view.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, v ->
            v.findViewById<TextView>(R.id.emptyText).setText(R.string.no_history_risk)
            val action = v.findViewById<TextView>(R.id.action)
            UIKit.gone(action)
        }

        // Only the four listed card types can be re-evaluated. INVISIBLE rather than GONE keeps
        // the toolbar layout unchanged for other types.
        findViewById<TextView>(R.id.collapseAppBarRightText).visibility =
            when (cardType) {
                "BloodPressure", "BloodSugar", "Weight", "BloodLipids" -> View.VISIBLE
                else -> View.INVISIBLE
            }
        findViewById<TextView>(R.id.collapseAppBarRightText).setText(R.string.evaluate_again)

        // Rows whose data is null ignore taps. Otherwise the detail screen gets the same
        // space-joined risk names shown as the row title, the card type, and the row data.
        adapter.setOnItemClickBlock { _, position, _ ->
            val riskData = adapter.getItem(position).data
            riskData?.let {
                val intent = Intent(this@RiskHistoryActivity, RiskHistoryDetailActivity::class.java)
                intent.putExtra("arg1", adapter.getItem(position).riskList?.joinToString(" "))
                intent.putExtra("arg2", cardType)
                intent.putExtra("arg3", it)
                startActivity(intent)
            }
        }
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.collapseAppBarLeftButton).setOnClickListener { onBackPressedSupport() }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            refreshContent()
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            loadMoreContent()
        }

        findViewById<TextView>(R.id.collapseAppBarRightText).setOnClickListener {
            // Maps each card type to the number passed to showEvaluationDetail. Any other type
            // does nothing, which matches the button being invisible for those types.
            when(cardType) {
                "BloodPressure" -> {
                    WebActivity.showEvaluationDetail(this, 5)
                }
                "BloodSugar" -> {
                    WebActivity.showEvaluationDetail(this, 3)
                }
                "Weight" -> {
                    WebActivity.showEvaluationDetail(this, 4)
                }
                "BloodLipids" -> {
                    WebActivity.showEvaluationDetail(this, 2)
                }
            }
        }
    }

    /**
     * Reloads page one on every resume, including on return from the detail or evaluation screens,
     * so the list reflects any new assessment.
     */
    override fun onResume() {
        super.onResume()
        refreshContent()
    }

    /**
     * Loads the first page with the cache mode REQUEST_NETWORK_FAILED_READ_CACHE. The cache key
     * embeds the JSON of the params, so each card type and family member gets its own cached page.
     */
    private fun refreshContent() {
        val params = hashMapOf<String, Any?>()
        params["cardType"] = cardType
        params["familyUserId"] = UserConfigMMKV.selectedFamilyId
        // With no logged-in user the method returns before any request starts, so the loading and
        // refresh state are left unchanged.
        params["mainUserId"] = (UserConfigMMKV.getUser()?.uid ?: return)
        val smartRefreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        val loadService = loadService
        // Set only after await succeeds. The lambda given to refreshOnFinally reads it when the
        // finally step runs, not when the request is built.
        var hasLoadSuccess = false

        // A full page of 30 rows enables load-more. For example, 30 rows gives
        // setEnableLoadMore(true) and setNoMoreData(false), while 12 rows gives
        // setEnableLoadMore(false) and setNoMoreData(true). An empty result shows the empty
        // callback.
        rxLifeScope.execute(
            block = {
                params["pageSize"] = 30
                val data =
                    RxHttp.getEncrypt("/user/module/getGradeRecords").setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                        .setCacheKey("/user/module/getGradeRecords?json=${JsonKit.parseToJson(params)}")
                        .addAll(params).addHeader("decrypt", "1").setDecoderEnabled(true)
                        .toParser(object : BodyArrayParser<HistoryRisk>() {}).await()

                hasLoadSuccess = true
                adapter.setData(data)
                if (data.isEmpty()) {
                    loadService.showCallback(ListEmptyCallback::class.java)
                } else {
                    loadService.showSuccess()
                }
                smartRefreshLayout.setEnableLoadMore(data.size == 30)
                smartRefreshLayout.setNoMoreData(data.size != 30)
            },
            onError = refreshOnError(loadService),
            onStart = refreshOnEmpty(adapter, loadService),
            onFinally = refreshOnFinally(smartRefreshLayout) { hasLoadSuccess }
        )
    }

    private fun loadMoreContent() {
        // The pid of the last loaded row is the paging cursor. With no rows, or a last row without
        // a pid, no request is made.
        val lastCursor = adapter.collection?.lastOrNull()?.pid ?: return
        val params = hashMapOf<String, Any?>()
        params["cardType"] = cardType
        params["familyUserId"] = UserConfigMMKV.selectedFamilyId
        params["mainUserId"] = (UserConfigMMKV.getUser()?.uid ?: return)
        val smartRefreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        val adapter = adapter

        rxLifeScope.execute(
            {
                params["pageSize"] = 30
                // Sent as fieldIndex so the server returns rows after the cursor. This request
                // sets no cache mode, so only the first page is cached.
                params["fieldIndex"] = lastCursor
                val data = RxHttp.getEncrypt("/user/module/getGradeRecords")
                    .addAll(params).addHeader("decrypt", "1").setDecoderEnabled(true)
                    .toParser(object : BodyArrayParser<HistoryRisk>() {}).await()

                if (data.isNotEmpty()) {
                    // A full page of 30 keeps load-more on. A short page is still appended, but
                    // marks the end of the list.
                    if (data.size == 30) smartRefreshLayout.setEnableLoadMore(true) else smartRefreshLayout.setNoMoreData(true)
                    adapter.addData(data)
                } else {
                    // An empty page also marks the end, so the footer stops asking for more.
                    smartRefreshLayout.setNoMoreData(true)
                }
            },
            null,
            loadMoreOnFinally(smartRefreshLayout)
        )
    }

    override fun setViewLayout(): Int = R.layout.activity_risk_history

    companion object {
        /**
         * Starts the history screen for one card type, which is stored as "arg1" and read back
         * into cardType.
         */
        fun showRiskByType(context: Context, type: String) {
            val intent = Intent(context, RiskHistoryActivity::class.java)
            intent.putExtra("arg1", type)
            context.startActivity(intent)
        }

        /**
         * Shared by every adapter instance. When true, rows show the risk level and the first
         * source label; when false, they show only the second source label.
         */
        private var infoShowFlag = true

        /**
         * Maps a healthStatus string to its label. Statuses not listed fall back to the
         * no-risk-level text in fillContent.
         */
        private val infoValueMap = hashMapOf(
            "NORMAL" to forString(R.string.no_abnormal),
            "LOW" to forString(R.string.low_risk),
            "MIDDLE" to forString(R.string.middle_risk),
            "HIGH" to forString(R.string.high_risk)
        )

        /**
         * Built on each call because the colours come from theme attributes of the given context.
         */
        private fun getInfoColorMap(context: Context) = hashMapOf(
            "NORMAL" to forAttrColor(context, R.attr.label_normal),
            "LOW" to forAttrColor(context, R.attr.label_4),
            "MIDDLE" to forAttrColor(context, R.attr.label_warning),
            "HIGH" to forAttrColor(context, R.attr.label_error)
        )

        /**
         * Maps the numeric riskSource to a label. A value outside 0 to 4 gives null, and the
         * source text is then not set.
         */
        private val sourceMap = hashMapOf(
            0 to forString(R.string.system_classification),
            1 to forString(R.string.data_classification),
            2 to forString(R.string.report_classification),
            3 to forString(R.string.official_modification),
            4 to forString(R.string.questionnaire_classification)
        )

        class RiskRecordHistoryAdapter(context: Context) : ListAdapter<HistoryRisk>(context, null) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_risk_history
            // Binds one row by looking up each view by id. Visibility is set on every bind,
            // because recycled rows may still hold the previous row's state.
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HistoryRisk) {
                val riskTitle = entity.riskList?.joinToString(" ")
                val riskItemTitle = holder.itemView.findViewById<TextView>(R.id.riskTitle)
                riskItemTitle.text = riskTitle
                // The same riskDesc view is looked up twice, first to hide it when there is no
                // interpretation and then to set its text.
                val riskDesc = holder.itemView.findViewById<View>(R.id.riskDesc)
                riskDesc.visibility = if (entity.riskInterpret.isNullOrEmpty()) View.GONE else View.VISIBLE
                val riskInterpretContent = holder.itemView.findViewById<TextView>(R.id.riskDesc)
                riskInterpretContent.text = entity.riskInterpret
                val timeItem = holder.itemView.findViewById<TextView>(R.id.historyDate)
                // riskAssessmentTime is formatted as month/day and 24-hour time, for example
                // "03/07 14:05".
                timeItem.text = TimeKit.toPatternString(entity.riskAssessmentTime, "MM/dd HH:mm")
                val sourceText = sourceMap[entity.riskSource]
                holder.itemView.findViewById<View>(R.id.extraFlag).visibility = View.GONE
                // infoValue and infoSource follow the flag, and infoSource2 takes the opposite
                // state, so only one source label is visible at a time.
                holder.itemView.findViewById<View>(R.id.infoValue).visibility =
                    if (infoShowFlag) View.VISIBLE else View.GONE
                holder.itemView.findViewById<View>(R.id.infoSource).visibility =
                    if (infoShowFlag) View.VISIBLE else View.GONE
                holder.itemView.findViewById<View>(R.id.infoSource2).visibility =
                    if (infoShowFlag) View.GONE else View.VISIBLE
                if (infoShowFlag) {
                    val infoValueText = infoValueMap[entity.healthStatus] ?: forString(R.string.no_risk_level)
                    val infoValueItem = holder.itemView.findViewById<TextView>(R.id.infoValue)
                    infoValueItem.text = infoValueText
                    // An unknown or null healthStatus gets the text_4 theme colour, matching the
                    // no-risk-level label set above.
                    val infoValueColor = getInfoColorMap(context)[entity.healthStatus]
                        ?: forAttrColor(context, R.attr.text_4)
                    infoValueItem.setTextColor(infoValueColor)
                }
                if (sourceText != null) {
                    // The source goes to whichever source label is currently shown
                    if (infoShowFlag) {
                        val infoTitleItem = holder.itemView.findViewById<TextView>(R.id.infoSource)
                        infoTitleItem.text = "${forString(R.string.source)} : $sourceText"
                    } else {
                        val infoTitleItem = holder.itemView.findViewById<TextView>(R.id.infoSource2)
                        infoTitleItem.text = "${forString(R.string.source)} : $sourceText"
                    }
                }
            }
        }
    }

}
