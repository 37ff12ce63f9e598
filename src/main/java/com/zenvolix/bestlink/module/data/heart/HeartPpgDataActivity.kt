/*
 * Shows one selected family member's PPG heart-rhythm results as a pie chart of result counts for
 * a chosen period, plus a paged list of individual measurements. doExtra first makes a one-item
 * probe request. Its answer decides whether refresh and load-more are enabled and which load state
 * covers the content, and onSetData is passed in as the content callback. onSetData loads the
 * first list page and the statistics, and may slide in a notice about PPG support. Pull-to-refresh
 * reloads both, load-more pages by the last item's assessTime, and tab changes re-query only the
 * statistics. Each request path returns early when UserConfigMMKV.selectedFamilyId is null.
 */
package com.zenvolix.bestlink.module.data.heart

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.HeartGradeEnum
import com.zenvolix.bestlink.entity.PPGList
import com.zenvolix.bestlink.entity.PPGStatistic
import com.zenvolix.bestlink.loadsir.HealthDataNoContentCallback
import com.zenvolix.bestlink.loadsir.HealthDataNoDeviceCallback
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.DeviceScanQRCodeActivity
import com.zenvolix.bestlink.module.data.showCorrectLoadSir
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class HeartPpgDataActivity : CommonActivity() {
    /**
     * Holds the result rows; loadMoreContent reads the last row's assessTime from it as the paging
     * cursor, and refreshContent checks its item count to show or hide the statistic section.
     */
    lateinit var adapter: HeartPpgDataAdapter
    /**
     * Registered in initialize, so every later method that uses it must run after initialize.
     */
    private lateinit var loadService: LoadService<Any>

    override fun setViewLayout(): Int {
        return R.layout.activity_heart_ppg_data
    }

    override fun initialize() {
        setAppBarTitle(R.string.arrhythmia_statistics)
        setAppBarOptionButton(R.drawable.ic_info)
        adapter = HeartPpgDataAdapter(this)
        adapter.setData(null)
        findViewById<RecyclerView>(R.id.ppgDataList).adapter = adapter
        // Load states replace only the chart and data area, which keeps the app bar usable while a
        // placeholder is shown.
        loadService = LoadSir.getDefault().register(findViewById<ConstraintLayout>(R.id.chartAndDataLayout))
        // Both placeholder states share the same image and title and differ only in what the
        // next-step button does; this one opens the informational web page.
        loadService.setCallBack(HealthDataNoContentCallback::class.java) { _, view ->
            view.findViewById<ImageView>(R.id.placeholderImage).setImageResource(R.mipmap.img_hrv_placeholder)
            view.findViewById<TextView>(R.id.title).setText(R.string.no_ppg_data)
            val nextStep = view.findViewById<TextView>(R.id.nextStep)
            nextStep.setOnClickListener {
                WebActivity.loadUrl(
                        this,
                        "https://information.example/news/detail.html?articleDuid=253fa4bd7cb94fd5a1c6d7b70cc3eaf5"
                )
            }
        }
        // With no device, the next step starts QR scanning and binding directly.
        loadService.setCallBack(HealthDataNoDeviceCallback::class.java) { _, view ->
            view.findViewById<ImageView>(R.id.placeholderImage).setImageResource(R.mipmap.img_hrv_placeholder)
            view.findViewById<TextView>(R.id.title).setText(R.string.no_ppg_data)
            val nextStep = view.findViewById<TextView>(R.id.nextStep)
            nextStep.setOnClickListener {
                DeviceScanQRCodeActivity.scanAndBindDirectly(this)
            }
        }
        val pieChart = findViewById<PieChart>(R.id.chartDaily)
        // Sets only the static look of the chart; the slices are filled later by fillDataToChart.
        initPieChartStyle(pieChart)
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        findViewById<ImageView>(R.id.appBarRightButton).setOnClickListener {
            WebActivity.loadUrl(
                    this,
                    "https://information.example/news/detail.html?articleDuid=253fa4bd7cb94fd5a1c6d7b70cc3eaf5"
            )
        }
        // A manual refresh reloads both the list and the pie chart, because the chart counts can
        // change when new measurements arrive.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                .setOnRefreshListener {
                    refreshContent()
                    getStatistic()
                }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                .setOnLoadMoreListener { loadMoreContent() }
        // Changing the period tab reloads only the statistics; the list is not filtered by period.
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                getStatistic()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

        })
        adapter.setOnItemClickBlock { _, position, _ ->
            HeartPpgDetailActivity.showDetail(this, adapter.getItem(position))
        }
    }

    /**
     * Asks for a single item to check whether any result exists before deciding what to show.
     */
    override fun doExtra() {
        rxLifeScope.launch {
            // 检查是否有数据
            val familyId = UserConfigMMKV.selectedFamilyId ?: return@launch
            val param = hashMapOf<String, Any>()
            param["uid"] = familyId
            // A page size of 1 makes the cache key below differ from refreshContent's key, which
            // uses 30, so the probe and the full list are cached apart.
            param["pageSize"] = 1
            val result = RxHttp
                    .getEncrypt("/heart/ppg/result/list")
                    .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .setCacheKey("/heart/ppg/result/list?json=${JsonKit.parseToJson(param)}")
                    .addAll(param)
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyArrayParser<PPGList>() {})
                    .await()
            // True when at least one result exists, even an old one; a null or empty list gives
            // false.
            val todayHasData = !result.isNullOrEmpty()
            // 处理界面
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(todayHasData)
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(todayHasData)
            findViewById<TextView>(R.id.monitorTitle)
                    .visibility = if (todayHasData) View.VISIBLE else View.GONE
            // Gets whether data exists and whether the device supports PPG, and is given onSetData
            // as the block that loads content.
            showCorrectLoadSir(loadService, todayHasData, DeviceConfigMMKV.isSupportPPG()) {
                onSetData()
            }
        }
    }

    /**
     * Loads the first page and the statistics, and passes progress-dialog show and dismiss
     * callbacks to execute.
     */
    fun onSetData() {
        rxLifeScope.execute({
            refreshContent()
            getStatistic()
            // The support notice is only animated in when a device is connected and ready, the
            // user's own info is being shown, and the device lacks PPG support.
            if (DeviceConfigMMKV.isConnectedDeviceReady()
                && UserConfigMMKV.isShowingMyInfo()
                && !DeviceConfigMMKV.isSupportPPG()) {
                rxLifeScope.launch {
                    // The wait gives the layout time to settle so the parent's width read below is
                    // non-zero.
                    delay(1500)
                    val isSupportPpgText = findViewById<TextView>(R.id.isSupportPpgText)
                    // Measures the text at the parent's exact width with unbounded height, to
                    // learn how tall the wrapped text needs to be.
                    isSupportPpgText.measure(
                        View.MeasureSpec.makeMeasureSpec((isSupportPpgText.parent as View).width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    val targetHeight = isSupportPpgText.measuredHeight
                    // Height is set to 0 before the view is made visible, so it starts collapsed
                    // and grows open instead of appearing all at once.
                    isSupportPpgText.layoutParams.height = 0
                    isSupportPpgText.visibility = View.VISIBLE
                    val animation = object : Animation() {
                        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                            // Grows the height in step with the animation time; for example, with
                            // a target of 96 px, height is 48 px halfway through. At the end it
                            // switches to WRAP_CONTENT so later text or width changes still fit.
                            isSupportPpgText.layoutParams.height = if (interpolatedTime == 1f)
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            else (targetHeight * interpolatedTime).toInt()
                            isSupportPpgText.requestLayout()
                        }

                        override fun willChangeBounds(): Boolean {
                            return true
                        }
                    }
                    // The duration is one millisecond per dp of height; for example, 96 px at
                    // density 3 gives 32 ms.
                    animation.duration = (targetHeight / isSupportPpgText.context.resources.displayMetrics.density).toLong()
                    isSupportPpgText.startAnimation(animation)
                    animation.setAnimationListener(object : Animation.AnimationListener{
                        override fun onAnimationStart(animation: Animation) {

                        }

                        override fun onAnimationEnd(animation: Animation) {

                        }

                        override fun onAnimationRepeat(animation: Animation) {

                        }

                    })
                }
            }
        }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
    }

    /**
     * Maps the selected tab to the period sent to the count endpoint, then rebuilds the pie chart
     * from the returned counts.
     */
    private fun getStatistic() {
        val type = when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
            0 -> "DAY"
            1 -> "WEEK"
            2 -> "MONTH"
            else -> "YEAR"
        }
        val familyId = UserConfigMMKV.selectedFamilyId ?: return
        rxLifeScope.launch {
            val data = getRequest("/heart/ppg/result/count", hashMapOf("dateType" to type, "uid" to familyId))
                    .toParser(object : BodyDataParser<PPGStatistic>() {})
                    .tryAwait()
            val normal = data?.normal?.toFloat() ?: 0f
            val highRate = data?.highRate?.toFloat() ?: 0f
            val lowRate = data?.lowRate?.toFloat() ?: 0f
            val irregular = data?.irregular?.toFloat() ?: 0f
            val af = data?.af?.toFloat() ?: 0f
            val prematureBeats = data?.prematureBeats?.toFloat() ?: 0f
            // The entry order here must match the color order in fillDataToChart and the adapter's
            // colors: normal, irregular, high rate, then low rate.
            val pieList = arrayListOf(
                    PieEntry(normal, "${forString(R.string.normal)}: ${normal.toInt()} ${forString(R.string.times)}"),
                    PieEntry(irregular, "${forString(R.string.irregular_heart_rate)}: ${irregular.toInt()} ${forString(R.string.times)}"),
                    PieEntry(highRate, "${forString(R.string.high_rate_hb)}: ${highRate.toInt()} ${forString(R.string.times)}"),
                    PieEntry(lowRate, "${forString(R.string.low_rate_hb)}: ${lowRate.toInt()} ${forString(R.string.times)}"),
            )
            val pieChart = findViewById<PieChart>(R.id.chartDaily)
            // If all four counts are 0, for example after a failed request, the center text
            // switches to the no-record message.
            val showEnabledText = pieList.any { it.value > 0 }
            fillDataToChart(pieList, pieChart, showEnabledText)
        }
    }

    /**
     * Replaces the adapter's data with the newest 30 results; if the network fails, the cached
     * copy for the same parameters is read instead.
     */
    private fun refreshContent() {
        val familyId = UserConfigMMKV.selectedFamilyId ?: return
        rxLifeScope.execute({
            val param = hashMapOf<String, Any>()
            param["uid"] = familyId
            param["pageSize"] = 30
            val items = RxHttp
                    .getEncrypt("/heart/ppg/result/list")
                    .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .setCacheKey("/heart/ppg/result/list?json=${JsonKit.parseToJson(param)}")
                    .addAll(param)
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyArrayParser<PPGList>() {})
                    .await()
            adapter.setData(items)
        }, null, {}, {
            // The last lambda ends the refresh spinner and shows the statistic section only when
            // the adapter holds rows.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            findViewById<LinearLayout>(R.id.statisticLayout).visibility = if (adapter.itemCount > 0)
                View.VISIBLE else View.GONE
        })
    }

    /**
     * Fetches the next page of 30 results older than the last loaded row, using its assessTime as
     * the cursor in fieldIndex.
     */
    private fun loadMoreContent() {
        val familyId = UserConfigMMKV.selectedFamilyId ?: return
        // With no rows loaded there is no cursor, so nothing is requested.
        val cursor = adapter.collection?.lastOrNull()?.assessTime ?: return
        val param = hashMapOf<String, Any>()
        param["uid"] = familyId
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        rxLifeScope.execute({
            param["pageSize"] = 30
            param["fieldIndex"] = cursor
            // Unlike the first page, this request sets no cache mode or cache key.
            val items = RxHttp
                    .getEncrypt("/heart/ppg/result/list")
                    .addAll(param)
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyArrayParser<PPGList>() {})
                    .await()
            if (items.isNullOrEmpty()) {
                refreshLayout.setNoMoreData(true)
                return@execute
            }
            // A full page of 30 suggests more may follow; a shorter page, such as 12 items, marks
            // the end.
            if (items.size == 30) {
                refreshLayout.setEnableLoadMore(true)
            } else {
                refreshLayout.setNoMoreData(true)
            }
            adapter.addData(items)
        }, null, { refreshLayout.finishLoadMore() })
    }

    /**
     * Percent mode, the hole and the legend are set once here; the center text set here is
     * replaced on each fill.
     */
    private fun initPieChartStyle(pieChart: PieChart) {
        pieChart.setUsePercentValues(true)
        pieChart.setDrawEntryLabels(false)
        pieChart.setDrawCenterText(true)
        pieChart.setCenterTextSize(18f)
        pieChart.setCenterTextColor(forAttrColor(pieChart.context, R.attr.text_1))
        pieChart.setCenterText(forString(R.string.measured_data_ratio))
        pieChart.isDrawHoleEnabled = true
        pieChart.holeRadius = 60f
        pieChart.transparentCircleRadius = 70f
        pieChart.setTransparentCircleAlpha(200)
        pieChart.description.isEnabled = false
        pieChart.rotationAngle = 0f
        pieChart.isRotationEnabled = false
        pieChart.isHighlightPerTapEnabled = false
        pieChart.setHoleColor(forAttrColor(pieChart.context, R.attr.windowBg_1))
        // The larger bottom offset leaves room for the legend, which is drawn inside the chart
        // area at the bottom.
        pieChart.setExtraOffsets(5f, 5f, 5f, 40f)

        // 设置图例样式
        val legend: Legend = pieChart.legend
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        legend.orientation = Legend.LegendOrientation.HORIZONTAL
        legend.setDrawInside(true)
        legend.isWordWrapEnabled = true
        legend.textSize = 12f
        legend.textColor = forAttrColor(this, R.attr.text_1)
        legend.form = Legend.LegendForm.CIRCLE
        legend.formSize = 12f
        legend.isWordWrapEnabled = true
        legend.yEntrySpace = 5f
        legend.xEntrySpace = 20f
        legend.yOffset = 15f
    }

    /**
     * Builds a fresh data set each call, so earlier slices are discarded, then animates and
     * redraws the chart.
     */
    fun fillDataToChart(pieList: List<PieEntry>, pieChart: PieChart, showEnabledText: Boolean) {
        val dataSet = PieDataSet(pieList, "")
        dataSet.sliceSpace = 0f
        // The colors are applied to slices by position, in the same order as the entries built in
        // getStatistic.
        val colors = arrayListOf(
                forColor(R.color.label_normal),
                forColor(R.color.label_1),
                forColor(R.color.label_4),
                forColor(R.color.label_error),
        )
        dataSet.colors = colors
        val data = PieData(dataSet)
        // Slice values are not drawn; the counts appear only in the legend labels.
        data.setDrawValues(false)
        pieChart.setCenterText(forString(if (showEnabledText) R.string.measured_data_ratio else R.string.no_record_yet))
        pieChart.animateY(1000, Easing.EaseInOutQuad)
        pieChart.data = data
        // Clears any leftover highlight from the earlier data.
        pieChart.highlightValues(null)
        pieChart.invalidate()
    }

    companion object {
        fun showContent(context: Context) {
            context.startActivity(Intent(context, HeartPpgDataActivity::class.java))
        }

        /**
         * Binds each measurement row, choosing the marker color and labels from the row's
         * gradeCode.
         */
        class HeartPpgDataAdapter(context: Context) : ListAdapter<PPGList>(context, null) {
            override fun fillContent(holder: Holder, position: Int, entity: PPGList) {
                val itemView = holder.containerView!!
                // The four rhythm grades show the average heart rate in beats per minute, using
                // the same colors as the pie slices.
                if (entity.gradeCode == HeartGradeEnum.NORMAL.gradeCode) {
                    itemView.findViewById<ShapeableImageView>(R.id.resultTip).setBackgroundResource(R.color.label_normal)
                    itemView.findViewById<TextView>(R.id.resultText).setText(R.string.normal)
                    itemView.findViewById<TextView>(R.id.data).text = "${entity.avgHeart.toInt()} ${forString(R.string.beats_per_min)}"
                }
                else if (entity.gradeCode == HeartGradeEnum.IRREGULAR.gradeCode) {
                    itemView.findViewById<ShapeableImageView>(R.id.resultTip).setBackgroundResource(R.color.label_1)
                    itemView.findViewById<TextView>(R.id.resultText).setText(R.string.irregular_heart_rate)
                    itemView.findViewById<TextView>(R.id.data).text = "${entity.avgHeart.toInt()} ${forString(R.string.beats_per_min)}"
                }
                else if (entity.gradeCode == HeartGradeEnum.HIGH_RATE.gradeCode) {
                    itemView.findViewById<ShapeableImageView>(R.id.resultTip).setBackgroundResource(R.color.label_4)
                    itemView.findViewById<TextView>(R.id.resultText).setText(R.string.high_rate_hb)
                    itemView.findViewById<TextView>(R.id.data).text = "${entity.avgHeart.toInt()} ${forString(R.string.beats_per_min)}"
                }
                else if (entity.gradeCode == HeartGradeEnum.LOW_RATE.gradeCode) {
                    itemView.findViewById<ShapeableImageView>(R.id.resultTip).setBackgroundResource(R.color.label_error)
                    itemView.findViewById<TextView>(R.id.resultText).setText(R.string.low_rate_hb)
                    itemView.findViewById<TextView>(R.id.data).text = "${entity.avgHeart.toInt()} ${forString(R.string.beats_per_min)}"
                }
                else if (entity.gradeCode == HeartGradeEnum.NOISE.gradeCode) {
                    itemView.findViewById<ShapeableImageView>(R.id.resultTip).setBackgroundResource(R.color.label_5)
                    itemView.findViewById<TextView>(R.id.resultText).setText(R.string.ecg_noise)
                    itemView.findViewById<TextView>(R.id.data).setText(R.string.measure_data_quality_bad)
                }
                else {
                    itemView.findViewById<ShapeableImageView>(R.id.resultTip).setBackgroundResource(R.color.label_5)
                    itemView.findViewById<TextView>(R.id.resultText).setText(R.string.uncertainty)
                    itemView.findViewById<TextView>(R.id.data).setText(R.string.measure_data_quality_bad)
                }
                // Every row shows its assessment time as year-month-day hour:minute, whatever its
                // grade.
                itemView.findViewById<TextView>(R.id.time).text =
                        TimeKit.toPatternString(entity.assessTime, "yyyy-MM-dd HH:mm")
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_ppg_measure_result
            }
        }
    }
}
