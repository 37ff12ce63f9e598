/*
 * Shows one year of the selected family member's blood sugar records as an expandable list of
 * months. Setup wraps the adapter with an expandable-item manager and registers a load service for
 * the empty state. The year label opens a picker, and a pick or the first start triggers a fetch
 * for the calendar's year. Results are grouped by month, written into the list the adapter already
 * holds, and every group is expanded. The shared calendar carries the chosen year from the picker
 * to the query.
 */
package com.zenvolix.bestlink.module.data.bs

import android.view.View
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.SimpleItemAnimator

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.entity.BloodSugar
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.getYearFirstDayTime
import com.zenvolix.bestlink.tools.getYearLastDayTime
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit.gone
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_blood_sugar_history.*

import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class BloodSugarHistoryActivity : CommonActivity() {

    /**
     * Carries the selected year, which the picker sets and the query reads back as first-day and
     * last-day bounds.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Offers the current year and the two before it, so a current year Y yields Y, Y-1, Y-2 in
     * that order.
     */
    private val yearList =
        mutableListOf(TimeKit.getYear(calendar), TimeKit.getYear(calendar) - 1, TimeKit.getYear(calendar) - 2)
    private lateinit var expManager: RecyclerViewExpandableItemManager

    /**
     * The adapter keeps this same list instance, so it is cleared and refilled in place and never
     * reassigned.
     */
    private val bloodSugarHis = mutableListOf<MonthItem>()
    private lateinit var adapter: BloodSugarHistoryAdapter

    private lateinit var loadService: LoadService<Any>

    override fun initialize() {
        setAppBarTitle(R.string.history_blood_sugar)
        // Created with no saved state to restore.
        expManager = RecyclerViewExpandableItemManager(null)
        adapter = BloodSugarHistoryAdapter(bloodSugarHis)
        bloodSugarRecyclerView.adapter = expManager.createWrappedAdapter(adapter)
        (bloodSugarRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        expManager.attachRecyclerView(bloodSugarRecyclerView)
        year.text = TimeKit.getYear(calendar).toString()
        // Registering hands the recycler view to the load service, which swaps it for the empty
        // view when a callback is shown.
        loadService = LoadSir.getDefault().register(bloodSugarRecyclerView)
        // The empty view's action view is hidden, so the empty state shows no action.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view: View ->
            view.findViewById<TextView>(R.id.action).gone()
        }
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }
        year.setOnClickListener {
            ListDialog(yearList, {
                // The callback receives an index into yearList, and only the YEAR field of the
                // calendar is changed.
                calendar.set(Calendar.YEAR, yearList[it])
                year.text = TimeKit.getYear(calendar).toString()
                getBloodSugarDataByYear()
            }, {
                it.toString()
            }).apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            }.show(supportFragmentManager, javaClass.simpleName)
        }
    }

    override fun setViewLayout() = R.layout.activity_blood_sugar_history

    override fun doExtra() {
        getBloodSugarDataByYear()
    }

    private fun getBloodSugarDataByYear() {
        // With no selected family id the method returns before any request and the list stays as
        // it was.
        val uid = UserConfigMMKV.selectedFamilyId ?: return
        execute(rxLifeScope, {
            val params = hashMapOf<String, Any>()
            params["uid"] = uid
            params["minTime"] = calendar.getYearFirstDayTime()
            params["maxTime"] = calendar.getYearLastDayTime()
            // Sends uid and the year's time range, then parses the response body as a BloodSugar
            // array.
            val list = RxHttp
                .getEncrypt("/bs/getTimeRange")
                .apply {
                    addAll(params)
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }
                .toParser(object : BodyArrayParser<BloodSugar>() {})
                .await()
            if (list.isEmpty()) {
                bloodSugarHis.clear()
                adapter.notifyDataSetChanged()
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                // Grouping keeps months in the order they first appear in the response, and the
                // month key alone is enough because every record falls in one year. For example,
                // records in March, March and January make two MonthItems with indices 0 and 1.
                val data = list.groupBy {
                    TimeKit.toPatternString(it.recordTime, "MM")
                }.values.mapIndexed { index, subList ->
                    MonthItem(index,
                        TimeKit.toPatternString(subList.first().recordTime, "yyyy/MM"),
                        subList.mapIndexed { index, bloodSugar ->
                            BloodSugarItem(index,
                                bloodSugar.measureMode,
                                bloodSugar.recordTime,
                                bloodSugar.ghb,
                                bloodSugar.timePeriod,
                                bloodSugar.gradeCode)
                        }.toMutableList())
                }.toMutableList()
                // The success state is shown first so the recycler view is back in place before it
                // is refilled.
                loadService.showSuccess()
                bloodSugarHis.clear()
                bloodSugarHis.addAll(data)
                adapter.notifyDataSetChanged()
                // Expanding runs after the data change notice, so the new groups open.
                expManager.expandAll()
            }
        }, onStart = {
            showProgressDialog(R.string.loading)
        }, onFinally = {
            dismissProgressDialog()
        })
    }
}
