/*
 * Shows a summary of ECG results for the selected family member. Each time the screen resumes, it
 * fetches per-grade counts from the server and fills a fixed list of rows, one for all data and
 * one for each result grade. Tapping a row opens the record list filtered by that row's key. The
 * start-measure button routes to a measure screen, a hint or the binding guide, depending on the
 * saved device configuration and the live connection state. The adapter is created in initialize
 * and then used by bindEvent and by each fetch.
 */
package com.zenvolix.bestlink.module.data.heart

import android.content.Context
import android.content.Intent
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.HeartEcgStatistic
import com.zenvolix.bestlink.entity.HeartEcgSummaryStatisticVo
import com.zenvolix.bestlink.entity.HeartGradeEnum
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import kotlinx.android.synthetic.main.activity_heart_ecg_summary.*
import kotlinx.android.synthetic.main.item_rv_ecg_summary_data.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class HeartEcgSummaryActivity : CommonActivity() {

    /**
     * Created in initialize, and both bindEvent and getStatistic read it, so calling either one
     * before initialize throws an uninitialized lateinit error.
     */
    private lateinit var adapter: RecordAdapter

    override fun setViewLayout() = R.layout.activity_heart_ecg_summary
    override fun initialize() {
        setAppBarTitle(R.string.electrocardiogram)
        setAppBarOptionButton(R.drawable.ic_info)

        // The statistics panel is forced visible here; the counts inside it stay empty until the
        // first fetch in onResume completes.
        UIKit.visible(statisticLayout)
        adapter = RecordAdapter(this)
        ecgDataList.addPaddingItemDecoration()
        ecgDataList.adapter = adapter
        // The start-measure area follows only UserConfigMMKV.isShowingMyInfo(). The "not
        // supported" note also needs a ready connected device that lacks ECG support, so it stays
        // hidden while nothing is connected.
        startMeasureLayout.isVisible = UserConfigMMKV.isShowingMyInfo()
        isSupportEcgText.isVisible =
            DeviceConfigMMKV.isConnectedDeviceReady() && UserConfigMMKV.isShowingMyInfo() && !DeviceConfigMMKV.isSupportECG()
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }
        // The info button opens a fixed article in the in-app web view.
        appBarRightButton.setOnClickListener {
            WebActivity.loadUrl(
                this,
                "https://information.vendor.example/news/detail.html?articleDuid=f70b0c2be13c461bb72d4cc09cf0a73f"
            )
        }

        // 139 is the connection state in which the bound device can start a measurement
        startDetect.setOnClickListener {
            // Branches are tested in order, so a missing product type or a device without ECG
            // support stops here before any series check. The G and A series open their own
            // measure screens only in the connection state noted above. The F6 series always gets
            // the hint to measure on the watch. Everything else, including a G or A device in any
            // other state, falls through to the binding guide.
            if (DeviceConfigMMKV.getSavedProductType() == null) {
                ToastKit.show(R.string.no_health_device)
            } else if (!DeviceConfigMMKV.isSupportECG()) {
                ToastKit.show(R.string.ecg_not_supported_on_this_device)
            } else if (DeviceConfigMMKV.isGSeriesModelBound() && BaseService.liveConnectingDeviceState.value == 139) {
                startActivity(Intent(this, HeartEcgMeasureActivity::class.java))
            } else if (DeviceConfigMMKV.isASeriesModelBound() && BaseService.liveConnectingDeviceState.value == 139) {
                startActivity(Intent(this, HeartEcgMeasureASeriesActivity::class.java))
            } else if (DeviceConfigMMKV.isF6SeriesModelBound()) {
                ToastKit.show(R.string.please_start_measure_with_watch)
            } else {
                startActivity(Intent(this, GuideBindEcgDeviceActivity::class.java))
            }
        }

        checkEcg.setOnClickListener {
            // An empty type key asks for records of every grade, which matches the key of the "all
            // data" row.
            HeartEcgDataRecordListActivity.showListByType(this, "")
        }
        adapter.setOnItemClickBlock { _, position, _ ->
            val entity = adapter.getItem(position)
            // A row's key is a HeartGradeEnum name, or empty for the first row, so the opened list
            // is filtered the same way the count was taken.
            HeartEcgDataRecordListActivity.showListByType(this, entity.key)
        }
    }

    override fun onResume() {
        super.onResume()
        // The counts are refetched on every resume, so returning from a measurement or a record
        // list reloads them.
        getStatistic()
    }

    private fun getStatistic() {
        // The first block does the work; the third and fourth blocks show and dismiss the progress
        // dialog around it.
        rxLifeScope.execute({
            val map = hashMapOf(
                "measureItemType" to "heart_ecg",
                "uid" to UserConfigMMKV.selectedFamilyId
            )
            // If the network request fails, the cached copy is used. The cache key embeds the JSON
            // of the parameters, so each selected family uid keeps its own cached statistics.
            val statistic = RxHttp.getEncrypt("/measure/ecg/getStatistic")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setCacheKey("/measure/ecg/getStatistic?json=${JsonKit.parseToJson(map)}")
                .addAll(map)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser<HeartEcgStatistic>(HeartEcgStatisticParser())
                .await()

            // Twelve rows are built in a fixed order. The first row uses totalCount with an empty
            // key, and each other row looks up its enum name in resultMap. A null map or a missing
            // key gives 0; for example, resultMap {"AF": 3} yields 3 on the AF row and 0 on every
            // other grade row.
            adapter.setData(
                arrayListOf(
                    HeartEcgSummaryStatisticVo(
                        forString(R.string.all_data),
                        "",
                        statistic.totalCount
                    ),
                    HeartEcgSummaryStatisticVo(
                        forString(R.string.no_abnormal),
                        HeartGradeEnum.NORMAL.name,
                        statistic.resultMap?.get(HeartGradeEnum.NORMAL.name) ?: 0
                    ),
                    HeartEcgSummaryStatisticVo(
                        forString(R.string.sinus_rhythm),
                        HeartGradeEnum.SINUS_RHYTHM.name,
                        statistic.resultMap?.get(HeartGradeEnum.SINUS_RHYTHM.name) ?: 0
                    ),
                    HeartEcgSummaryStatisticVo(
                        forString(R.string.af),
                        HeartGradeEnum.AF.name,
                        statistic.resultMap?.get(HeartGradeEnum.AF.name) ?: 0
                    ),
                    HeartEcgSummaryStatisticVo(
                        forString(R.string.ventricular_premature_beats),
                        HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS.name,
                        statistic.resultMap?.get(HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS.name)
                            ?: 0
                    ),
                    HeartEcgSummaryStatisticVo(
                        forString(R.string.atrial_premature_beats),
                        HeartGradeEnum.ATRIAL_PREMATURE_BEATS.name,
                        statistic.resultMap?.get(HeartGradeEnum.ATRIAL_PREMATURE_BEATS.name) ?: 0
                    ),
                    HeartEcgSummaryStatisticVo(
                        forString(R.string.supraventricular_premature_beats),
                        HeartGradeEnum.SUPRAVENTRICULAR_PREMATURE_BEATS.name,
                        statistic.resultMap?.get(HeartGradeEnum.SUPRAVENTRICULAR_PREMATURE_BEATS.name)
                            ?: 0
                    ),
                    HeartEcgSummaryStatisticVo(
                        forString(R.string.low_hr),
                        HeartGradeEnum.LOW_RATE.name,
                        statistic.resultMap?.get(HeartGradeEnum.LOW_RATE.name) ?: 0
                    ),
                    HeartEcgSummaryStatisticVo(
                        forString(R.string.high_hr),
                        HeartGradeEnum.HIGH_RATE.name,
                        statistic.resultMap?.get(HeartGradeEnum.HIGH_RATE.name) ?: 0
                    ),
                    HeartEcgSummaryStatisticVo(
                        forString(R.string.ecg_noise),
                        HeartGradeEnum.NOISE.name,
                        statistic.resultMap?.get(HeartGradeEnum.NOISE.name) ?: 0
                    ),
                    HeartEcgSummaryStatisticVo(
                        forString(R.string.irregular_heart_rate),
                        HeartGradeEnum.IRREGULAR.name,
                        statistic.resultMap?.get(HeartGradeEnum.IRREGULAR.name) ?: 0
                    ),
                    HeartEcgSummaryStatisticVo(
                        forString(R.string.uncertainty),
                        HeartGradeEnum.UNCERTAINTY.name,
                        statistic.resultMap?.get(HeartGradeEnum.UNCERTAINTY.name) ?: 0
                    ),
                )
            )
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    companion object {
        /**
         * Binds each summary row's title and count into the item layout; the row's key is used
         * only by the click handler.
         */
        class RecordAdapter(context: Context) :
            ListAdapter<HeartEcgSummaryStatisticVo>(context, null) {
            override fun setViewLayout(type: Int) = R.layout.item_rv_ecg_summary_data

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: HeartEcgSummaryStatisticVo
            ) {
                holder.itemTitle.text = entity.title
                // A zero count shows as blank text rather than "0"; a value of 5 shows as "5".
                holder.itemData.text =
                    if (entity.value == 0) "" else entity.value.toString()
            }
        }
    }
}
