/*
 * Shows the step, distance or duration history for one sport metric as weekly, monthly and yearly
 * charts, choosing the metric from the launch extras. Three Calendars start at the latest data
 * date and move the shown period, while onSetDate redraws the period label and reloads data for
 * the selected tab. Tapping a chart point fills the detail row through setTouchInfo, and LoadSir
 * placeholders take over the screen when there is no data or no device. initialize must run before
 * bindEvent, since bindEvent uses the adapter and views set up there.
 */
package com.zenvolix.bestlink.module.data.sport

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.forEachIndexed
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.Sport
import com.zenvolix.bestlink.entity.SportDataStatisticVo
import com.zenvolix.bestlink.loadsir.HealthDataNoContentCallback
import com.zenvolix.bestlink.loadsir.HealthDataNoDeviceCallback
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.data.showCorrectLoadSir
import com.zenvolix.bestlink.module.connect.DeviceScanQRCodeActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.module.settings.SettingsActivity
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.isSameWeek
import com.zenvolix.bestlink.tools.setSportMultiDaysChartStyle
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.getMonth
import com.jstudio.jkit.getYear
import com.jstudio.jkit.gone
import com.jstudio.jkit.round
import com.jstudio.jkit.setToMax
import com.jstudio.jkit.setToMin
import com.jstudio.jkit.toPatternString
import com.jstudio.jkit.visible
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.android.synthetic.main.activity_sport_data_detail.*
import kotlinx.android.synthetic.main.item_rv_sport_data.*
import kotlinx.coroutines.Job
import java.util.Calendar

class SportDataDetailActivity : CommonActivity() {
    /**
     * Defaults to false when the extra is absent; onResume passes it to showCorrectLoadSir to pick
     * content or a placeholder.
     */
    private val hasHistoryData: Boolean by lazy { intent.getBooleanExtra("arg1", false) }
    /**
     * Falls back to 0L if the extra is missing, so the three period Calendars would start at the
     * epoch; showContent fills it with the current time by default.
     */
    private val latestDateWithData: Long by lazy { intent.getLongExtra("arg2", 0L) }

    /**
     * 1 selects steps and 2 selects distance; 0, 3 and any other value fall through to the
     * duration handling in the title and in setTouchInfo.
     */
    val type: Int by lazy { intent.getIntExtra("arg3", 0) }
    lateinit var loadService: LoadService<Any>

    lateinit var adapter: SportDataAdapter

    companion object {
        /**
         * Puts the flag, date and metric under the same extra keys the lazy properties read back,
         * so keys here and there must stay in step.
         */
        fun showContent(
            context: Context,
            type: Int,
            hasHistoryData: Boolean = true,
            latestDate: Long = System.currentTimeMillis()
        ) {
            val intent = Intent(context, SportDataDetailActivity::class.java)
            intent.putExtra("arg1", hasHistoryData)
            intent.putExtra("arg2", latestDate)
            intent.putExtra("arg3", type)
            context.startActivity(intent)
        }

        class SportDataAdapter(context: Context) :
            ListAdapter<SportDataStatisticVo>(context, null) {
            override fun setViewLayout(viewType: Int): Int {
                return R.layout.item_rv_sport_data
            }

            /**
             * The description view is hidden when value2 is null or empty, so rows without a
             * second value take no space.
             */
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SportDataStatisticVo) {
                holder.itemTitle.text = entity.title
                holder.itemData.text = entity.value
                if (entity.value2.isNullOrEmpty()) {
                    holder.itemDesc.gone()
                } else {
                    holder.itemDesc.visible()
                    holder.itemDesc.text = entity.value2
                }
                holder.itemUnit.text = entity.unit
            }

            /**
             * Set by the activity in bindEvent to open target settings.
             */
            var onSetTargetClick: (() -> Unit)? = null
        }
    }

    /**
     * Runs before bindEvent, which needs the adapter created here.
     */
    override fun initialize() {
        setAppBarTitle(
            when (type) {
                1 -> R.string.step_count
                2 -> R.string.walk_and_sport_distance
                else -> R.string.sport_duration
            }
        )
        dataFromTip.visibility = View.GONE

        // Registration must come before the setCallBack calls below, which style the placeholder
        // views that this service owns.
        loadService = LoadSir.getDefault().register(this@SportDataDetailActivity)
        setSportMultiDaysChartStyle(this, chartWeekly, nestedScrollView)
        setSportMultiDaysChartStyle(this, chartMonthly, nestedScrollView)
        setSportMultiDaysChartStyle(this, chartYearly, nestedScrollView)
        // The no-content placeholder sends the user to a help article in a WebActivity.
        loadService.setCallBack(HealthDataNoContentCallback::class.java) { _, view ->
            view.findViewById<ImageView>(R.id.placeholderImage).setImageResource(R.mipmap.img_sport_placeholder)
            view.findViewById<TextView>(R.id.title).setText(R.string.no_sport_data)
            view.findViewById<TextView>(R.id.nextStep).setOnClickListener {
                WebActivity.loadUrl(
                    this@SportDataDetailActivity,
                    "https://news.example/news/detail.html?articleDuid=6d8748f2d51047f7bc55eb53261d309d"
                )
            }
        }
        // The no-device placeholder starts device scanning and binding instead.
        loadService.setCallBack(HealthDataNoDeviceCallback::class.java) { _, view ->
            view.findViewById<ImageView>(R.id.placeholderImage).setImageResource(R.mipmap.img_sport_placeholder)
            view.findViewById<TextView>(R.id.title).setText(R.string.no_sport_data)
            view.findViewById<TextView>(R.id.nextStep).setOnClickListener {
                DeviceScanQRCodeActivity.scanAndBindDirectly(this@SportDataDetailActivity)
            }
        }
        // All three periods open on the latest date with data, so each first view holds that date.
        weekCalendar.timeInMillis = latestDateWithData
        monthCalendar.timeInMillis = latestDateWithData
        yearCalendar.timeInMillis = latestDateWithData


        adapter = SportDataAdapter(this)
        sportDataList.addPaddingItemDecoration()
        sportDataList.adapter = adapter
    }


    /**
     * The three chart listeners differ only in the multiDayType they pass, 7, 30 or 12, which
     * picks the date format in setTouchInfo.
     */
    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }
        editTarget.setOnClickListener {
            SettingsActivity.openTargetSettings(this, true)
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Show only the chart of the selected tab; the target row belongs to the first tab
                chartViewContainer.forEachIndexed { index, view ->
                    view.visibility = if (tab.position == index) View.VISIBLE else View.GONE
                    targetGroup.visibility = if (tab.position == 0) View.VISIBLE else View.GONE
                }
                // Switching tabs reloads the new tab's period and updates its label and next
                // button.
                onSetDate()
            }
        })
        previousDate.setOnClickListener {
            previous()
        }
        selectedDate.setOnClickListener {
            pickDate()
        }
        nextDate.setOnClickListener {
            next()
        }
        chartWeekly.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                // Chart entries must carry a Sport as their data, or this cast throws.
                setTouchInfo(e.data as Sport, 7)
            }

            override fun onNothingSelected() {
                // Clearing a selection resets the detail row to dashes.
                setTouchInfo(null, 7)
            }

        })
        chartMonthly.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                setTouchInfo(e.data as Sport, 30)
            }

            override fun onNothingSelected() {
                setTouchInfo(null, 30)
            }

        })
        chartYearly.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                setTouchInfo(e.data as Sport, 12)
            }

            override fun onNothingSelected() {
                setTouchInfo(null, 12)
            }

        })
        adapter.onSetTargetClick = {
            SettingsActivity.openTargetSettings(this)
        }
    }

    /**
     * Nullable handle to a chart loading coroutine; it is null until a Job is assigned.
     */
    var loadChartJob: Job? = null

    override fun onResume() {
        super.onResume()
        // Hands onSetDate to showCorrectLoadSir together with the history flag and the device
        // support flag, so data loading runs from onResume each time the screen returns.
        showCorrectLoadSir(loadService, hasHistoryData, DeviceConfigMMKV.isSupportSport()) {
            onSetDate()
        }
    }

    /**
     * Fixed at creation; used to tell whether the shown period already contains the present.
     */
    private val nowCalendar: Calendar = Calendar.getInstance()
    val weekCalendar: Calendar = Calendar.getInstance()
    val monthCalendar: Calendar = Calendar.getInstance()
    val yearCalendar: Calendar = Calendar.getInstance()
    /**
     * Works on a copy of weekCalendar so setToMin and setToMax do not move the calendar that
     * tracks the shown week.
     */
    val weekStr: String
        get() {
            val startDate = Calendar.getInstance().apply {
                timeInMillis = weekCalendar.timeInMillis
            }
            val start = startDate.setToMin(7).timeInMillis
            val end = startDate.setToMax(7).timeInMillis

            return start.toPatternString("yyyy-MM-dd") + " ~ " + end.toPatternString("yyyy-MM-dd")
        }
    val monthStr: String
        get() = monthCalendar.toPatternString("yyyy-MM")
    val yearStr: String
        get() = yearCalendar.toPatternString("yyyy")


    /**
     * 设置选择日期
     */

    fun onSetDate() {
        // Data is fetched for the current tab before the label is set, both driven by
        // selectedTabPosition.
        fetchChartData()
        when (tabLayout.selectedTabPosition) {
            0 -> {
                selectedDate.text = weekStr
                // The next button is disabled while the period shown contains nowCalendar, so the
                // user cannot page into the future.
                nextDate.isEnabled = !nowCalendar.isSameWeek(weekCalendar)
            }
            1 -> {
                selectedDate.text = monthStr
                // Month and year must both match; the same month of an earlier year keeps next
                // enabled.
                nextDate.isEnabled = (!(nowCalendar.getMonth() == monthCalendar.getMonth() &&
                        nowCalendar.getYear() == monthCalendar.getYear()))
            }
            else -> {
                selectedDate.text = yearStr
                nextDate.isEnabled = nowCalendar.getYear() != yearCalendar.getYear()
            }
        }
    }

    fun setTouchInfo(sport: Sport?, multiDayType: Int) {
        // A zero value for the screen's own metric is shown as empty, like no selection; for type
        // 0 or another unknown type this check does not apply, yet the duration branch below still
        // shows minutes.
        if (sport == null || (type == 1 && sport.step == 0.0) || (type == 2 && sport.distance == 0.0)
            || (type == 3 && sport.duration == 0.0)
        ) {
            dataPointTime.text = "--:--"
            subModuleData1.text = "--"
            subModuleData2.text = "--"
        } else {
            // Week and month points show month and day, while the year chart, where 12 is passed,
            // uses the format from the mm_date_format string resource.
            dataPointTime.text = when (multiDayType) {
                7 -> {
                    sport.recordTime.toPatternString("MM/dd")
                }
                30 -> {
                    sport.recordTime.toPatternString("MM/dd")
                }
                else -> {
                    sport.recordTime.toPatternString(R.string.mm_date_format.forString())
                }
            }
            when (type) {
                1 -> {
                    subModuleData1.text = sport.step.toInt().toString()
                    subModuleData2.setText(R.string.step)
                }
                2 -> {
                    val distance = sport.distance
                    // Only values above 1000 switch to kilometres. For example, 2345 becomes 2.345
                    // and goes through round(2), while exactly 1000 stays as 1000 metres.
                    if (distance > 1000) {
                        subModuleData1.text = (distance / 1000).round(2)
                        subModuleData2.setText(R.string.kilometer)
                    } else {
                        subModuleData1.text = distance.toInt().toString()
                        subModuleData2.setText(R.string.meter)
                    }
                }
                else -> {
                    // Duration is divided by 60 and truncated, so 150 shows as 2 minutes and 59
                    // shows as 0.
                    subModuleData1.text = (sport.duration / 60).toInt().toString()
                    subModuleData2.setText(R.string.minute)
                }
            }
        }
    }

    private fun fetchChartData() {
        // Positions other than 0, 1 and 2, such as -1 when no tab is selected, fetch nothing.
        when (tabLayout.selectedTabPosition) {
            0 -> {
                fetchWeeklyData()
            }
            1 -> {
                fetchMonthlyData()
            }
            2 -> {
                fetchYearlyData()
            }
        }
    }


    /**
     * The layout supplies the views that the synthetic imports reach, including the three charts,
     * tabLayout and sportDataList.
     */
    override fun setViewLayout(): Int {
        return R.layout.activity_sport_data_detail
    }
}
