/*
 * Shows the result of one PPG heart measurement. A companion launcher filters which records may
 * open the screen and passes the record's group id in the intent. The screen then styles a light
 * app bar and sets up a one-row average heart rate list and the chart. After setup it requests the
 * detail by group id and selected family id. The response fills the average row, picks a colour,
 * title and advice text by grade code, and draws the PPG waveform. fetchDetail relies on
 * initialize having already created the lateinit adapter.
 */
package com.zenvolix.bestlink.module.data.heart

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.HeartGradeEnum
import com.zenvolix.bestlink.entity.HeartRateStatisticsVo
import com.zenvolix.bestlink.entity.PPGDetail
import com.zenvolix.bestlink.entity.PPGList
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.fillPPGChartData
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.setPPGChartStyle
import com.zenvolix.bestlink.tools.transparentStatusBar
import com.github.mikephil.charting.charts.LineChart
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class HeartPpgDetailActivity : CommonActivity() {

    companion object {
        /**
         * Launches the screen only for records that have a group id and one of the four grade
         * codes this screen can render. A null group id returns with no feedback, and any other
         * grade shows a toast instead.
         */
        fun showDetail(context: Context, ppg: PPGList) {
            if (ppg.odsGroup == null) return
            if (ppg.gradeCode != HeartGradeEnum.NORMAL.gradeCode && ppg.gradeCode != HeartGradeEnum.IRREGULAR.gradeCode && ppg.gradeCode != HeartGradeEnum.HIGH_RATE.gradeCode && ppg.gradeCode != HeartGradeEnum.LOW_RATE.gradeCode) {
                ToastKit.show(R.string.no_content_to_see)
                return
            }
            context.startActivity(Intent(context, HeartPpgDetailActivity::class.java).apply {
                // The group id travels under the key arg1, which groupId reads back below.
                putExtra("arg1", ppg.odsGroup)
            })
        }

        /**
         * Binds each statistics row's title, value and unit into the item layout. All three views
         * must exist in that layout, because the non-null assertions throw otherwise.
         */
        class PpgHeartRateAdapter(context: Context, collection: MutableList<HeartRateStatisticsVo>) :
            ListAdapter<HeartRateStatisticsVo>(context, collection) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_heart_rate_data
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HeartRateStatisticsVo) {
                holder.containerView?.findViewById<TextView>(R.id.itemTitle)!!.text = entity.title
                holder.containerView?.findViewById<TextView>(R.id.itemData)!!.text = entity.value
                holder.containerView?.findViewById<TextView>(R.id.infoValue)!!.text = entity.unit
            }

        }
    }

    /**
     * Read lazily on first use, which is the request. A missing extra becomes an empty string, and
     * that empty string is still sent as the groupId parameter.
     */
    private val groupId: String by lazy { intent.getStringExtra("arg1") ?: "" }
    private lateinit var adapter: PpgHeartRateAdapter
    /**
     * Holds the last parsed detail and stays null until the request completes.
     */
    private var ppgDetail: PPGDetail? = null

    override fun setViewLayout(): Int = R.layout.activity_heart_ppg_detail

    override fun initialize() {
        transparentStatusBar(false)
        findViewById<View>(R.id.appBar).setBackgroundColor(R.color.transparent.forColor())
        findViewById<ImageView>(R.id.appBarLeftButton).setColorFilter(R.color.text_1_rev.forColor())
        findViewById<TextView>(R.id.appBarTitle).setTextColor(R.color.text_1_rev.forColor())
        setAppBarTitle(R.string.ppg_result)

        // Starts with a single average heart rate row whose value stays blank until the request
        // fills position 0.
        adapter = PpgHeartRateAdapter(
            this,
            arrayListOf(
                HeartRateStatisticsVo(
                    R.string.avg_hr.forString(),
                    "",
                    R.string.beats_per_min.forString()
                )
            )
        )
        findViewById<RecyclerView>(R.id.recyclerView).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Applies the chart styling before any data exists; the data is added later by
        // fillPPGChartData on the same chart.
        setPPGChartStyle(this, findViewById<LineChart>(R.id.ppgLineChart), findViewById<NestedScrollView>(R.id.nestedScrollView))

    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
    }

    override fun doExtra() {
        fetchDetail()
    }

    private fun fetchDetail() {
        // Runs the request in a coroutine tied to the activity lifecycle. The last two lambdas
        // show a loading dialog before the request and dismiss it afterwards.
        rxLifeScope.execute({
            // Encrypted request; the response body is decoded by the parser
            ppgDetail = RxHttp.getEncrypt("/ppg/ppg/datail")
                .addAll(hashMapOf("groupId" to groupId, "uid" to UserConfigMMKV.selectedFamilyId))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(PpgDetailParser())
                .await()

            // If the parser yields null, nothing on screen changes and the average row stays
            // blank.
            ppgDetail?.let {
                // toInt drops any fraction, so an average of 72.9 is shown as 72. Only that one
                // row is then redrawn.
                adapter.getItem(0).value = "${it.avgHeart.toInt()}"
                adapter.notifyItemChanged(0)

                // Each grade picks its own background gradient, title, title colour and fixed
                // advice text. A code outside these four leaves the header as laid out, while the
                // average and the chart are still filled.
                when (it.gradeCode) {
                    HeartGradeEnum.NORMAL.gradeCode -> {
                        findViewById<View>(R.id.ppgBackground).setBackgroundResource(R.drawable.gradient_ppg_status_green_bg)
                        findViewById<TextView>(R.id.ppgTitle).setText(R.string.normal)
                        findViewById<TextView>(R.id.ppgTitle).setTextColor(R.color.label_normal.forColor())
                        findViewById<TextView>(R.id.ppgContent).text =
                            "当前没有发现异常心率情况，建议佩戴腕带检测心律，建议日常保持平和稳定的情绪，精神放松，不过度紧张，科学安排作息时间、适当进行室内外运动。如有不适情况建议立即就医。"
                    }
                    HeartGradeEnum.IRREGULAR.gradeCode -> {
                        findViewById<View>(R.id.ppgBackground).setBackgroundResource(R.drawable.gradient_ppg_status_purple_bg)
                        findViewById<TextView>(R.id.ppgTitle).setText(R.string.irregular_heart_rate)
                        findViewById<TextView>(R.id.ppgTitle).setTextColor(R.color.label_1.forColor())
                        findViewById<TextView>(R.id.ppgContent).text = "偶尔的不规则心率可能是由于太过于疲劳、压力过大、情绪过激动等因素导致的。快步走、慢跑、游泳、瑜伽、爬山、听音乐等均有益于身心健康，请坚持佩戴设备，持续关注状况。如有不适请及时就医。"
                    }
                    HeartGradeEnum.HIGH_RATE.gradeCode -> {
                        findViewById<View>(R.id.ppgBackground).setBackgroundResource(R.drawable.gradient_ppg_status_yellow_bg)
                        findViewById<TextView>(R.id.ppgTitle).setText(R.string.high_rate_hb)
                        findViewById<TextView>(R.id.ppgTitle).setTextColor(R.color.label_4.forColor())
                        findViewById<TextView>(R.id.ppgContent).text = "心率相较于正常情况偏高"
                    }
                    HeartGradeEnum.LOW_RATE.gradeCode -> {
                        findViewById<View>(R.id.ppgBackground).setBackgroundResource(R.drawable.gradient_ppg_status_red_bg)
                        findViewById<TextView>(R.id.ppgTitle).setText(R.string.low_rate_hb)
                        findViewById<TextView>(R.id.ppgTitle).setTextColor(R.color.label_error.forColor())
                        findViewById<TextView>(R.id.ppgContent).text = "心率相较于正常情况偏低"
                    }
                }

                // Draws the waveform from ppg1Array onto the chart that was styled in initialize.
                fillPPGChartData(it.ppg1Array, this@HeartPpgDetailActivity, findViewById<LineChart>(R.id.ppgLineChart))
            }

        }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
    }

}
