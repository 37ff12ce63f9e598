/*
 * Shows temperature history as day, week, month and year charts with a date stepper, along with
 * risk cards, suggestion boxes and evaluations for the "Temperature" type. initialize styles the
 * four charts, sets up the placeholder pages and points four separate Calendars at the latest date
 * with data. bindEvent wires the tabs, the date controls and the chart touch readouts. onResume
 * picks the right placeholder and reloads the cards and lists. onSetDate is the shared refresh
 * path: it fetches data for the selected tab, rewrites the date label and disables the forward
 * button once the shown period contains today.
 */
package com.zenvolix.bestlink.module.data.temperature

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.forEachIndexed
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.Temperature
import com.zenvolix.bestlink.entity.TemperatureStatisticVo
import com.zenvolix.bestlink.loadsir.HealthDataNoContentCallback
import com.zenvolix.bestlink.loadsir.HealthDataNoDeviceCallback
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.DeviceScanQRCodeActivity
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
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.buildReferenceMenu
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.isSameDay
import com.zenvolix.bestlink.tools.isSameWeek
import com.zenvolix.bestlink.tools.setTemperatureDailyChartStyle
import com.zenvolix.bestlink.tools.setTemperatureMultiDaysChartStyle
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.PopupWindowExt
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.createPopupWindow
import com.jstudio.jkit.gone
import com.jstudio.jkit.round
import com.jstudio.jkit.visible
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_temperature_data_summary.*
import kotlinx.android.synthetic.main.item_rv_temperature_data.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import rxhttp.tryAwait

class TemperatureDataSummaryActivity : CommonActivity() {

    /**
     * Defaults to false when the extra is absent; it is passed to showCorrectLoadSir to choose
     * between content and a placeholder.
     */
    private val hasHistoryData by lazy { intent.getBooleanExtra("arg1", false) }

    /**
     * Seeds all four period Calendars in initialize. If the extra is missing it falls back to 0
     * rather than to now, unlike the showContent default.
     */
    private val latestDateWithData by lazy { intent.getLongExtra("arg2", 0) }

    /**
     * Created lazily, so the popup layout is only inflated if the one-time hint is actually shown.
     */
    private val recordManuallyHint: PopupWindowExt by lazy {
        createPopupWindow(R.layout.view_pop_record_manually_grey_hint)
    }
    /**
     * This is registered as a property initializer because result launchers must be registered
     * before the activity is started. On success, only dayCalendar moves to the returned record
     * time, and then the normal resume refresh runs again. A cancelled result or missing data
     * changes nothing.
     */
    private val launchInputTemperature =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode != RESULT_OK) return@registerForActivityResult
            val inputTimeInMills = it.data?.getLongExtra("arg1", 0) ?: return@registerForActivityResult
            dayCalendar.timeInMillis = inputTimeInMills
            onResume()
        }

    /**
     * Captured once at creation and compared against in onSetDate to decide whether the forward
     * button is enabled.
     */
    private val nowCalendar = Calendar.getInstance()
    /**
     * Each tab has its own Calendar, so moving the week does not move the day, month or year.
     */
    val dayCalendar = Calendar.getInstance()
    val weekCalendar = Calendar.getInstance()
    val monthCalendar = Calendar.getInstance()
    val yearCalendar = Calendar.getInstance()
    lateinit var adapter: TemperatureDataAdapter
    lateinit var dynamicBoxAdapter: DynamicBoxAdapter
    lateinit var evaluationAdapter: EvaluationAdapter
    lateinit var loadService: LoadService<Any>
    /**
     * This holds a handle to a chart-loading coroutine. Nothing shown here assigns or cancels it.
     */
    var loadChartJob: Job? = null

    val dayStr: String
        get() = TimeKit.toPatternString(dayCalendar.timeInMillis, "yyyy-MM-dd")
    /**
     * Formats the week containing weekCalendar as "start ~ end" using TimeKit's bounds with
     * argument 7. The bounds are computed on a separate Calendar set to the same time, so these
     * TimeKit calls do not act on weekCalendar itself.
     */
    val weekStr: String
        get() {
            val instance = Calendar.getInstance()
            instance.timeInMillis = weekCalendar.timeInMillis
            val minMills = TimeKit.setToMin(instance, 7).timeInMillis
            val maxMills = TimeKit.setToMax(instance, 7).timeInMillis
            return TimeKit.toPatternString(
                minMills,
                "yyyy-MM-dd"
            ) + " ~ " + TimeKit.toPatternString(maxMills, "yyyy-MM-dd")
        }
    val monthStr: String
        get() = TimeKit.toPatternString(monthCalendar, "yyyy-MM")
    val yearStr: String
        get() = TimeKit.toPatternString(yearCalendar, "yyyy")

    override fun setViewLayout(): Int {
        return R.layout.activity_temperature_data_summary
    }

    /**
     * bindEvent reads dynamicBoxAdapter and evaluationAdapter. They must be assigned here before
     * it runs, otherwise the lateinit access throws.
     */
    override fun initialize() {
        appBarTitle.setText(R.string.temperature)
        // Wraps only the chart-and-data area, so placeholders replace that region while the app
        // bar and tabs stay usable.
        loadService = LoadSir.getDefault().register(chartAndDataLayout)
        // The daily chart gets its own style. Week, month and year share the multi-day style,
        // which fits their min~max readout.
        setTemperatureDailyChartStyle(this, chartDaily, nestedScrollView)
        setTemperatureMultiDaysChartStyle(this, chartWeekly, nestedScrollView)
        setTemperatureMultiDaysChartStyle(this, chartMonthly, nestedScrollView)
        setTemperatureMultiDaysChartStyle(this, chartYearly, nestedScrollView)

        // The "no content" placeholder links to a temperature article.
        loadService.setCallBack(HealthDataNoContentCallback::class.java) { _, view ->
            view.findViewById<ImageView>(R.id.placeholderImage)
                .setImageResource(R.mipmap.img_temperature_placeholder)
            view.findViewById<TextView>(R.id.title).setText(R.string.no_temperature_data)
            view.findViewById<TextView>(R.id.nextStep).setOnClickListener {
                WebActivity.loadUrl(
                    this,
                    "https://news.example/news/detail.html?articleDuid=24d511527b2f43fb97c367911038f6df"
                )
            }
        }
        // The "no device" placeholder reuses the same image and title, but its button starts
        // device scanning and binding.
        loadService.setCallBack(HealthDataNoDeviceCallback::class.java) { _, view ->
            view.findViewById<ImageView>(R.id.placeholderImage)
                .setImageResource(R.mipmap.img_temperature_placeholder)
            view.findViewById<TextView>(R.id.title).setText(R.string.no_temperature_data)
            view.findViewById<TextView>(R.id.nextStep).setOnClickListener {
                DeviceScanQRCodeActivity.scanAndBindDirectly(this)
            }
        }
        dayCalendar.timeInMillis = latestDateWithData
        weekCalendar.timeInMillis = latestDateWithData
        monthCalendar.timeInMillis = latestDateWithData
        yearCalendar.timeInMillis = latestDateWithData
        dynamicBoxAdapter = DynamicBoxAdapter(this)
        dynamicBoxList.adapter = dynamicBoxAdapter
        adapter = TemperatureDataAdapter(this)
        temperatureDataList.addPaddingItemDecoration()
        temperatureDataList.adapter = adapter
        evaluationAdapter = EvaluationAdapter(this)
        evaluationList.adapter = evaluationAdapter
        references.buildReferenceMenu()
    }

    override fun doExtra() {
        // The expanding notice only runs when a device is ready, the user is showing their own
        // info, and that device lacks temperature support.
        if (DeviceConfigMMKV.isConnectedDeviceReady() && UserConfigMMKV.isShowingMyInfo() && !DeviceConfigMMKV.isSupportTemperature()) {
            rxLifeScope.launch {
                delay(1500)
                // Slide the text open from zero height to its measured height
                val view: View = isSupportTemperatureText
                // The view is measured at the parent's exact width with unbounded height to learn
                // its natural height before collapsing it to 0.
                view.measure(
                    View.MeasureSpec.makeMeasureSpec((view.parent as View).width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                val targetHeight = view.measuredHeight
                view.layoutParams.height = 0
                view.visibility = View.VISIBLE
                val animation = object : Animation() {
                    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                        // At the final frame the height switches to WRAP_CONTENT so the view
                        // follows its content afterwards. Before that it grows linearly; for
                        // example, with a 90 px target the height is 45 px halfway through.
                        view.layoutParams.height = if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT
                        else (targetHeight * interpolatedTime).toInt()
                        view.requestLayout()
                    }

                    override fun willChangeBounds(): Boolean = true
                }
                // The duration is one millisecond per dp of height. For example, 96 px at density
                // 3 gives 32 dp, so 32 ms.
                animation.duration = (targetHeight / view.context.resources.displayMetrics.density).toLong()
                view.startAnimation(animation)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                    }

                    override fun onAnimationEnd(animation: Animation) {
                    }

                    override fun onAnimationRepeat(animation: Animation) {
                    }
                })
            }
        }
        // The manual-record hint is shown at most once. The flag is saved right after the popup
        // appears, so later visits skip it even if the user never tapped it.
        if (AppConfigMMKV.hasShowTempRecordManuallyHint) return
        rxLifeScope.launch {
            delay(2000)
            // Anchored under the right app-bar text, which is the button that opens manual input.
            recordManuallyHint.showAsDropDown(appBarRightText, 0, 0, Gravity.START)
            AppConfigMMKV.hasShowTempRecordManuallyHint = true
            recordManuallyHint.containerView.setOnClickListener {
                recordManuallyHint.dismiss()
            }
        }
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }
        appBarRightText.setOnClickListener {
            launchInputTemperature.launch(
                Intent(
                    this,
                    InputTemperatureActivity::class.java
                )
            )
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Only the chart whose index in chartViewContainer matches the tab position stays
                // visible. This relies on the container's child order matching the tab order.
                chartViewContainer.forEachIndexed { index, view ->
                    view.isVisible = tab.position == index
                }
                selectedDate.setText(
                    when (tab.position) {
                        0 -> dayStr
                        1 -> weekStr
                        2 -> monthStr
                        else -> yearStr
                    }
                )
                onSetDate()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        previousDate.setOnClickListener { previous() }
        selectedDate.setOnClickListener { pickDate() }
        nextDate.setOnClickListener { next() }
        chartDaily.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                // Only the daily chart turns markers on when a point is selected.
                chartDaily.setDrawMarkers(true)
                // A point without a Temperature payload shows the "--:--" / "--" placeholders
                // instead of stale values.
                val data = e.data as? Temperature ?: return setTouchInfo("--:--", "--")
                // The daily readout is the time of day and the average value. The other charts
                // show a date and a min ~ max range.
                setTouchInfo(
                    TimeKit.toPatternString(data.recordTime, "HH:mm"),
                    data.avgValue.round()
                )
            }

            override fun onNothingSelected() {
                setTouchInfo("--:--", "--")
            }
        })
        chartWeekly.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                val data = e.data as? Temperature ?: return setTouchInfo("--:--", "--")
                setTouchInfo(
                    TimeKit.toPatternString(data.recordTime, "MM/dd"),
                    data.minValue.round() + " ~ " + data.maxValue.round()
                )
            }

            override fun onNothingSelected() {
                setTouchInfo("--:--", "--")
            }
        })
        chartMonthly.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                val data = e.data as? Temperature ?: return setTouchInfo("--:--", "--")
                setTouchInfo(
                    TimeKit.toPatternString(data.recordTime, "MM/dd"),
                    data.minValue.round() + " ~ " + data.maxValue.round()
                )
            }

            override fun onNothingSelected() {
                setTouchInfo("--:--", "--")
            }
        })
        chartYearly.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                val data = e.data as? Temperature ?: return setTouchInfo("--:--", "--")
                setTouchInfo(
                    TimeKit.toPatternString(data.recordTime, R.string.mm_date_format.forString()),
                    data.minValue.round() + " ~ " + data.maxValue.round()
                )
            }

            override fun onNothingSelected() {
                setTouchInfo("--:--", "--")
            }
        })

        healthCardLevLayout.setOnClickListener {
            RiskHistoryActivity.showRiskByType(
                this,
                "Temperature"
            )
        }
        healthCardInterruptLayout.setOnClickListener {
            WebActivity.showHealthPortrait(this)
        }
        moreEvaluations.setOnClickListener {
            startActivity(Intent(this, EvaluationActivity::class.java))
        }
        // An item is only navigable when it has params. Items without params ignore the click.
        dynamicBoxAdapter.setOnItemClickBlock { _, position, _ ->
            val data = dynamicBoxAdapter.getItem(position)
            val params = data.params
            if (params != null) navigateFromJumpParams(data.jumpType, params)
        }
        evaluationAdapter.setOnItemClickBlock { _, position, _ ->
            val data = evaluationAdapter.getItem(position)
            // Opens the detail only when both the title and the questionnaire are present.
            if (data.title != null && data.params?.questionnaire != null) WebActivity.showEvaluationDetail(
                this,
                data.params.questionnaire
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Errors thrown inside this block are shown as a toast instead of updating the cards.
        rxLifeScope.execute({
            // onSetDate is passed as the block of the placeholder check, so the chart refresh goes
            // through that check.
            showCorrectLoadSir(loadService, hasHistoryData, DeviceConfigMMKV.isSupportTemperature()) {
                onSetDate()
            }
            val cardInfoParams = getHealthRiskCardInfo("Temperature")
            val dynamicBoxParams = getDynamicBoxCardInfo("Temperature")
            val evaluationParams = getEvaluationList("Temperature")
            // The warning card is filled before the two list requests are awaited.
            setWarningCardInfo(cardInfoParams)

            // Each section is shown only when it has data
            val boxListView: RecyclerView? = dynamicBoxList
            val boxAdapter = dynamicBoxAdapter
            val boxData = dynamicBoxParams?.tryAwait()
            // A null result and an empty list are treated the same: the section is hidden.
            if (boxData.isNullOrEmpty()) {
                boxListView?.gone()
            } else {
                boxListView?.visible()
                boxAdapter.setData(boxData)
            }

            val titleLayout: LinearLayout? = evaluationTitleLayout
            val evaluationListView: RecyclerView? = evaluationList
            val listAdapter = evaluationAdapter
            val evaluations = evaluationParams?.tryAwait()
            // The evaluation title row is hidden along with the list, so no header shows without
            // entries.
            if (evaluations.isNullOrEmpty()) {
                titleLayout?.gone()
                evaluationListView?.gone()
            } else {
                titleLayout?.visible()
                evaluationListView?.visible()
                listAdapter.setData(evaluations)
            }
        }, onError = {
            ToastKit.show(it.getErrorMsg())
        })
    }

    /**
     * This runs on tab change, after a date change and from onResume, so it both reloads data and
     * refreshes the stepper state.
     */
    fun onSetDate() {
        fetchChartData()
        when (tabLayout.selectedTabPosition) {
            0 -> {
                selectedDate.setText(dayStr)
                // Forward is disabled when the shown day is today, so the user cannot step into
                // the future.
                nextDate.isEnabled = !nowCalendar.isSameDay(dayCalendar)
            }
            1 -> {
                selectedDate.setText(weekStr)
                nextDate.isEnabled = !nowCalendar.isSameWeek(weekCalendar)
            }
            2 -> {
                selectedDate.setText(monthStr)
                // Both month and year must match to disable forward. For example, month 3 of two
                // different years gives equal months but unequal years, so forward stays enabled.
                nextDate.isEnabled = !(TimeKit.getMonth(nowCalendar) == TimeKit.getMonth(monthCalendar)
                        && TimeKit.getYear(nowCalendar) ==
                        TimeKit.getYear(monthCalendar))
            }
            else -> {
                selectedDate.setText(yearStr)
                nextDate.isEnabled = TimeKit.getYear(nowCalendar) != TimeKit.getYear(yearCalendar)
            }
        }
    }

    /**
     * Updates the selected-point time label and value label shared by all four charts.
     */
    fun setTouchInfo(time: String, content: String) {
        dataPointTime.setText(time)
        subModuleData1.setText(content)
    }

    /**
     * This dispatches on the same tab order as the visibility loop: 0 day, 1 week, 2 month, 3
     * year.
     */
    private fun fetchChartData() {
        when (tabLayout.selectedTabPosition) {
            0 -> fetchDailyData()
            1 -> fetchWeeklyData()
            2 -> fetchMonthlyData()
            3 -> fetchYearlyData()
        }
    }

    companion object {
        /**
         * Callers that omit the arguments open the screen as having history, anchored at the
         * current time.
         */
        fun showContent(context: Context, hasHistoryData: Boolean = true, latestDateWithData: Long = System.currentTimeMillis()) {
            val intent = Intent(context, TemperatureDataSummaryActivity::class.java)
            intent.putExtra("arg1", hasHistoryData)
            intent.putExtra("arg2", latestDateWithData)
            context.startActivity(intent)
        }

        /**
         * Binds each statistic's title and value into the temperature row layout used by
         * temperatureDataList.
         */
        class TemperatureDataAdapter(context: Context) :
            ListAdapter<TemperatureStatisticVo>(context, null) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: TemperatureStatisticVo) {
                holder.itemTitle.text = entity.title
                holder.itemData.text = entity.value
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_temperature_data
            }
        }
    }
}
