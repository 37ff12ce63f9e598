/*
 * Shows a blood-oxygen summary screen with day, week, month and year tabs, each backed by its own
 * Calendar so switching tabs keeps each period's chosen date. The two intent extras written by
 * showContent give hasHistoryData and the date that initialize copies into all four calendars.
 * bindEvent wires the tabs, date controls and chart taps, and tab changes end in onSetDate, which
 * calls fetchChartData for the selected tab, refreshes the date label and disables the next-date
 * arrow once the period reaches the present. onResume picks the load state and fills the risk
 * card, dynamic boxes and evaluation list from requests, hiding any section that comes back empty.
 */
package com.zenvolix.bestlink.module.data.spo2h

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.forEachIndexed
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.Spo2h
import com.zenvolix.bestlink.entity.Spo2hStatisticsVo
import com.zenvolix.bestlink.loadsir.HealthDataNoContentCallback
import com.zenvolix.bestlink.loadsir.HealthDataNoDeviceCallback
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.data.DynamicBoxAdapter
import com.zenvolix.bestlink.module.data.EvaluationAdapter
import com.zenvolix.bestlink.module.data.RiskHistoryActivity
import com.zenvolix.bestlink.module.data.getDynamicBoxCardInfo
import com.zenvolix.bestlink.module.data.getEvaluationList
import com.zenvolix.bestlink.module.data.getHealthRiskCardInfo
import com.zenvolix.bestlink.module.data.navigateFromJumpParams
import com.zenvolix.bestlink.module.data.setWarningCardInfo
import com.zenvolix.bestlink.module.data.showCorrectLoadSir
import com.zenvolix.bestlink.module.evaluate.EvaluationActivity
import com.zenvolix.bestlink.module.connect.DeviceScanQRCodeActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.buildReferenceMenu
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.isSameDay
import com.zenvolix.bestlink.tools.isSameWeek
import com.zenvolix.bestlink.tools.setSpo2hDailyChartStyle
import com.zenvolix.bestlink.tools.setSpo2hMultiDaysChartStyle
import com.github.mikephil.charting.charts.CandleStickChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.round
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir

import java.util.Calendar

import kotlinx.android.synthetic.main.item_rv_spo2h_data.*
import kotlinx.coroutines.Job

import rxhttp.tryAwait

class Spo2hDataSummaryActivity : CommonActivity() {

    companion object {
        /**
         * Launch entry point; the "arg1" and "arg2" keys must match the lazy reads of
         * hasHistoryData and latestDateWithData, and by default the screen assumes data exists and
         * opens on the current time.
         */
        fun showContent(context: Context, hasData: Boolean = true, dateMillis: Long = System.currentTimeMillis()) {
            val intent = Intent(context, Spo2hDataSummaryActivity::class.java)
            intent.putExtra("arg1", hasData)
            intent.putExtra("arg2", dateMillis)
            context.startActivity(intent)
        }

        /**
         * Fills one row of the statistics list with a title, value, unit and a warning icon.
         */
        class Spo2hDataAdapter(context: Context) : ListAdapter<Spo2hStatisticsVo>(context, null) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_spo2h_data
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Spo2hStatisticsVo) {
                // The value arrives as a string and is parsed here, so "88.5" gives 88.5 < 90.0
                // and shows ic_decrease, while "95" passes resource 0, which clears any icon left
                // from a recycled row.
                val isDecrease = entity.value.toDouble() < 90.0
                with(holder) {
                    itemTitle.text = entity.title
                    itemIcon.setImageResource(if (isDecrease) R.drawable.ic_decrease else 0)
                    itemData.text = entity.value
                    itemUnit.text = entity.unit
                }
            }
        }
    }

    /**
     * Lazy because the intent is only readable after the activity exists; a missing extra reads as
     * no history.
     */
    private val hasHistoryData: Boolean by lazy { intent.getBooleanExtra("arg1", false) }
    /**
     * Seeds all four period calendars in initialize; a missing extra yields 0.
     */
    private val latestDateWithData: Long by lazy { intent.getLongExtra("arg2", 0) }

    lateinit var loadService: LoadService<Any>
    lateinit var dynamicBoxAdapter: DynamicBoxAdapter
    lateinit var evaluationAdapter: EvaluationAdapter
    lateinit var adapter: Spo2hDataAdapter

    /**
     * Fixed when the activity is created and used as "now" when deciding whether the next-date
     * arrow may move forward.
     */
    private val nowCalendar: Calendar = Calendar.getInstance()
    /**
     * Each tab has its own calendar, so moving the week does not change the day, month or year
     * shown on the other tabs.
     */
    val dayCalendar: Calendar = Calendar.getInstance()
    val weekCalendar: Calendar = Calendar.getInstance()
    val monthCalendar: Calendar = Calendar.getInstance()
    val yearCalendar: Calendar = Calendar.getInstance()

    val dayStr: String get() = TimeKit.toPatternString(dayCalendar.timeInMillis, "yyyy-MM-dd")
    val weekStr: String
        get() {
            // Works on a clone so that setToMin and setToMax do not move weekCalendar itself; the
            // result has the form "yyyy-MM-dd ~ yyyy-MM-dd" for the bounds of the week holding
            // weekCalendar.
            val calendarClone = Calendar.getInstance().also { it.timeInMillis = weekCalendar.timeInMillis }
            val min = TimeKit.setToMin(calendarClone, 7).timeInMillis
            val max = TimeKit.setToMax(calendarClone, 7).timeInMillis
            return "${TimeKit.toPatternString(min, "yyyy-MM-dd")} ~ ${TimeKit.toPatternString(max, "yyyy-MM-dd")}"
        }
    val monthStr: String get() = TimeKit.toPatternString(monthCalendar, "yyyy-MM")
    val yearStr: String get() = TimeKit.toPatternString(yearCalendar, "yyyy")

    var loadChartJob: Job? = null
    override fun setViewLayout(): Int = R.layout.activity_spo2h_data_summary

    override fun initialize() {
        setAppBarTitle(R.string.spo2h)
        // Registering on chartAndDataLayout means the placeholder callbacks replace only the chart
        // and data area, leaving the app bar and the other cards in place.
        loadService = LoadSir.getDefault().register(findViewById<ConstraintLayout>(R.id.chartAndDataLayout))

        // Every chart is styled with the same NestedScrollView, which is handed to the style
        // helpers along with its chart.
        setSpo2hDailyChartStyle(this, findViewById<LineChart>(R.id.chartDaily), findViewById<NestedScrollView>(R.id.nestedScrollView))
        setSpo2hMultiDaysChartStyle(this, findViewById<CandleStickChart>(R.id.chartWeekly), findViewById<NestedScrollView>(R.id.nestedScrollView))
        setSpo2hMultiDaysChartStyle(this, findViewById<CandleStickChart>(R.id.chartMonthly), findViewById<NestedScrollView>(R.id.nestedScrollView))
        setSpo2hMultiDaysChartStyle(this, findViewById<CandleStickChart>(R.id.chartYearly), findViewById<NestedScrollView>(R.id.nestedScrollView))

        // Placeholder for a user with a device but no readings: its next-step button opens an
        // information page in WebActivity.
        loadService.setCallBack(HealthDataNoContentCallback::class.java) { _: Context, view: View ->
            view.findViewById<ImageView>(R.id.placeholderImage).setImageResource(R.mipmap.img_spo2h_placeholder)
            view.findViewById<TextView>(R.id.title).setText(R.string.no_spo2h_data)
            view.findViewById<TextView>(R.id.nextStep).setOnClickListener {
                WebActivity.loadUrl(this@Spo2hDataSummaryActivity, "https://info.example/news/detail.html?articleDuid=b01f285f236e4c90b741bdaddf6330d1")
            }
        }

        // Placeholder for a user without a supporting device: its next-step button goes straight
        // to scanning and binding one.
        loadService.setCallBack(HealthDataNoDeviceCallback::class.java) { _: Context, view: View ->
            view.findViewById<ImageView>(R.id.placeholderImage).setImageResource(R.mipmap.img_spo2h_placeholder)
            view.findViewById<TextView>(R.id.title).setText(R.string.no_spo2h_data)
            view.findViewById<TextView>(R.id.nextStep).setOnClickListener {
                DeviceScanQRCodeActivity.scanAndBindDirectly(this@Spo2hDataSummaryActivity)
            }
        }

        // All four periods start on the same date, the latest day reported as having data.
        dayCalendar.timeInMillis = latestDateWithData
        weekCalendar.timeInMillis = latestDateWithData
        monthCalendar.timeInMillis = latestDateWithData
        yearCalendar.timeInMillis = latestDateWithData

        dynamicBoxAdapter = DynamicBoxAdapter(this)
        findViewById<RecyclerView>(R.id.dynamicBoxList).adapter = dynamicBoxAdapter
        adapter = Spo2hDataAdapter(this)
        // The padding decoration is added before the adapter is set, and the same list then
        // receives the statistics adapter.
        findViewById<RecyclerView>(R.id.spo2hDataList).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.spo2hDataList).adapter = adapter
        evaluationAdapter = EvaluationAdapter(this)
        findViewById<RecyclerView>(R.id.evaluationList).adapter = evaluationAdapter
        findViewById<TextView>(R.id.references).buildReferenceMenu()
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        // Switching tabs shows that tab's chart, sets the label from that tab's calendar and
        // reloads.
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The child whose index equals the tab position is made visible and every other
                // child is hidden, so the container's children must be in tab order.
                findViewById<FrameLayout>(R.id.chartViewContainer).forEachIndexed { index, view ->
                    view.isVisible = tab.position == index
                }
                findViewById<TextView>(R.id.selectedDate).text = when (tab.position) {
                    0 -> dayStr
                    1 -> weekStr
                    2 -> monthStr
                    else -> yearStr
                }
                // Runs after the label update and reads the tab's own calendar, so each tab
                // reloads at its last chosen date and the next button matches that date.
                onSetDate()
            }

            // Reselecting the current tab does nothing, so tapping it again triggers no reload.
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        findViewById<ImageView>(R.id.previousDate).setOnClickListener { previous() }
        findViewById<TextView>(R.id.selectedDate).setOnClickListener { pickDate() }
        findViewById<ImageView>(R.id.nextDate).setOnClickListener { next() }

        // Each chart reports taps with a period code that setTouchInfo uses to choose its format;
        // the entry's data is cast to Spo2h, so every plotted entry must carry a Spo2h.
        findViewById<LineChart>(R.id.chartDaily).setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                val data: Spo2h = e.data as Spo2h
                setTouchInfo(data, 1)
            }

            override fun onNothingSelected() {
                setTouchInfo(null, 1)
            }
        })
        findViewById<CandleStickChart>(R.id.chartWeekly).setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                val data: Spo2h = e.data as Spo2h
                setTouchInfo(data, 7)
            }

            override fun onNothingSelected() {
                setTouchInfo(null, 7)
            }
        })
        findViewById<CandleStickChart>(R.id.chartMonthly).setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                val data: Spo2h = e.data as Spo2h
                setTouchInfo(data, 30)
            }

            override fun onNothingSelected() {
                setTouchInfo(null, 30)
            }
        })
        // The yearly chart passes 12, which setTouchInfo handles in its else branch.
        findViewById<CandleStickChart>(R.id.chartYearly).setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                val data: Spo2h = e.data as Spo2h
                setTouchInfo(data, 12)
            }

            override fun onNothingSelected() {
                setTouchInfo(null, 12)
            }
        })

        findViewById<LinearLayout>(R.id.healthCardLevLayout).setOnClickListener {
            RiskHistoryActivity.showRiskByType(this, "SpO2")
        }

        findViewById<ConstraintLayout>(R.id.healthCardInterruptLayout).setOnClickListener {
            WebActivity.showHealthPortrait(this)
        }

        findViewById<TextView>(R.id.moreEvaluations).setOnClickListener {
            startActivity(Intent(this, EvaluationActivity::class.java))
        }

        val activity: Spo2hDataSummaryActivity = this@Spo2hDataSummaryActivity
        // A dynamic box navigates only when it carries params; items without them ignore the
        // click.
        dynamicBoxAdapter.setOnItemClickBlock { _, position, _ ->
            val item = dynamicBoxAdapter.getItem(position)
            item.params?.let { activity.navigateFromJumpParams(item.jumpType, it) }
        }

        // An evaluation opens only when both its title and questionnaire id are present, though
        // only the id is passed on.
        evaluationAdapter.setOnItemClickBlock { _, position, _ ->
            val entity = evaluationAdapter.getItem(position)
            val title = entity.title
            val uuid = entity.params?.questionnaire
            if (title != null && uuid != null) {
                WebActivity.showEvaluationDetail(this, uuid)
            }
        }
    }

    /**
     * Runs every time the screen returns to the foreground, so the load state and cards are
     * refreshed after any child screen closes.
     */
    override fun onResume() {
        super.onResume()
        rxLifeScope.execute({
            // onSetDate is handed over as a callback, so whether the chart loads depends on
            // showCorrectLoadSir, which gets the history flag and whether the bound device
            // supports SpO2.
            showCorrectLoadSir(loadService, hasHistoryData, DeviceConfigMMKV.isSupportSpo2h()) { onSetDate() }
            // All three requests are obtained before any is awaited, and the risk card result is
            // handed to setWarningCardInfo before the other two are read.
            val healthRiskCardDeferred = getHealthRiskCardInfo("SpO2")
            val dynamicBoxDeferred = getDynamicBoxCardInfo("SpO2")
            val evaluationListDeferred = getEvaluationList("SpO2")
            setWarningCardInfo(healthRiskCardDeferred)

            val dynamicBoxList = findViewById<RecyclerView>(R.id.dynamicBoxList)
            // A null request, a failed tryAwait and an empty list are treated the same and hide
            // the dynamic box list.
            val dynamicBoxData = dynamicBoxDeferred?.tryAwait()
            if (dynamicBoxData.isNullOrEmpty()) {
                dynamicBoxList?.let { UIKit.gone(it) }
            } else {
                dynamicBoxList?.let { UIKit.visible(it) }
                dynamicBoxAdapter.setData(dynamicBoxData)
            }

            val evaluationTitleLayout = findViewById<LinearLayout>(R.id.evaluationTitleLayout)
            val evaluationList = findViewById<RecyclerView>(R.id.evaluationList)
            val evaluationData = evaluationListDeferred?.tryAwait()
            // The evaluation title row is hidden together with its list, so no header is left
            // above an empty section.
            if (evaluationData.isNullOrEmpty()) {
                evaluationTitleLayout?.let { UIKit.gone(it) }
                evaluationList?.let { UIKit.gone(it) }
            } else {
                evaluationTitleLayout?.let { UIKit.visible(it) }
                evaluationList?.let { UIKit.visible(it) }
                evaluationAdapter.setData(evaluationData)
            }
        }, {
            // Any exception in the block above is shown to the user as a toast with its error
            // message.
            ToastKit.show(it.getErrorMsg())
        })
    }

    /**
     * Reloads the selected tab's chart and re-evaluates its label and forward arrow after any date
     * or tab change.
     */
    fun onSetDate() {
        fetchChartData()
        when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
            0 -> {
                findViewById<TextView>(R.id.selectedDate).text = dayStr
                // Forward is blocked once the day calendar reaches today, so the user cannot step
                // into days with no readings yet.
                findViewById<ImageView>(R.id.nextDate).isEnabled = !nowCalendar.isSameDay(dayCalendar)
            }

            1 -> {
                findViewById<TextView>(R.id.selectedDate).text = weekStr
                findViewById<ImageView>(R.id.nextDate).isEnabled = !nowCalendar.isSameWeek(weekCalendar)
            }

            2 -> {
                findViewById<TextView>(R.id.selectedDate).text = monthStr
                // Month and year are both compared, so the same month of an earlier year still
                // allows moving forward.
                findViewById<ImageView>(R.id.nextDate).isEnabled = !(TimeKit.getMonth(nowCalendar) == TimeKit.getMonth(monthCalendar) && TimeKit.getYear(nowCalendar) == TimeKit.getYear(monthCalendar))
            }

            else -> {
                findViewById<TextView>(R.id.selectedDate).text = yearStr
                // The year tab allows moving forward unless the year calendar is in the current
                // year.
                findViewById<ImageView>(R.id.nextDate).isEnabled = !(TimeKit.getYear(nowCalendar) == TimeKit.getYear(yearCalendar))
            }
        }
    }

    // position: 1 = daily, 7 = weekly, 30 = monthly, anything else = yearly
    fun setTouchInfo(data: Spo2h?, position: Int) {
        // A cleared selection restores the placeholder time and value.
        if (data == null) {
            findViewById<TextView>(R.id.dataPointTime).text = "--:--"
            findViewById<TextView>(R.id.subModuleData1).text = "--"
            return
        }

        // Multi-day views show a min to max range dated MM/dd, the daily view shows the average at
        // HH:mm, and the yearly view formats its date with a string resource.
        when (position) {
            7 -> {
                findViewById<TextView>(R.id.dataPointTime).text = TimeKit.toPatternString(data.recordTime, "MM/dd")
                findViewById<TextView>(R.id.subModuleData1).text = "${data.minValue.round()} - ${data.maxValue.round()}"
            }

            30 -> {
                findViewById<TextView>(R.id.dataPointTime).text = TimeKit.toPatternString(data.recordTime, "MM/dd")
                findViewById<TextView>(R.id.subModuleData1).text = "${data.minValue.round()} - ${data.maxValue.round()}"
            }

            1 -> {
                findViewById<TextView>(R.id.dataPointTime).text = TimeKit.toPatternString(data.recordTime, "HH:mm")
                findViewById<TextView>(R.id.subModuleData1).text = "${data.avgValue.round()}"
            }

            else -> {
                findViewById<TextView>(R.id.dataPointTime).text = TimeKit.toPatternString(data.recordTime, forString(R.string.mm_date_format))
                findViewById<TextView>(R.id.subModuleData1).text = "${data.minValue.round()} - ${data.maxValue.round()}"
            }
        }
    }

    /**
     * Maps tab positions 0 to 3 to the matching fetch method; any other position, such as when no
     * tab is selected, loads nothing.
     */
    private fun fetchChartData() {
        when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
            0 -> fetchDailyData()
            1 -> fetchWeeklyData()
            2 -> fetchMonthlyData()
            3 -> fetchYearlyData()
        }
    }
}
