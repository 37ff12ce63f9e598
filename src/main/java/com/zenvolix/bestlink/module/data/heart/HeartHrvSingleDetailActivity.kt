/*
 * Shows the detail of one HRV measurement. A caller packs RR intervals, a timestamp and
 * min/avg/max heart rate into an Intent through showSingleData, and the activity reads them back
 * lazily under the same keys. initialize fills the text views and the Lorenz chart, and attaches
 * an adapter over a fixed list of reference images. bindEvent uses that lateinit adapter, so it
 * depends on initialize having run first. Tapping a reference image opens an explanation dialog
 * for its index, and a scroll listener toggles the arrows at the list ends.
 */
package com.zenvolix.bestlink.module.data.heart

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.tools.fillHrvLorenzChartData
import com.zenvolix.bestlink.tools.setHrvLorenzChartStyle
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import kotlinx.android.synthetic.main.activity_hrv_single_detail.*
import kotlinx.android.synthetic.main.item_rv_hrv_reference_img.*

class HeartHrvSingleDetailActivity : CommonActivity() {

    private lateinit var adapter: HrvReferImgAdapter

    // A missing extra falls back to an empty array, so the chart still receives a list rather than
    // null.
    private val rriList: IntArray by lazy { intent.getIntArrayExtra("arg1") ?: IntArray(0) }
    // Missing numeric extras default to zero, and a zero time is still formatted and shown as a
    // date.
    private val time: Long by lazy { intent.getLongExtra("arg2", 0L) }
    private val minHr: Double by lazy { intent.getDoubleExtra("arg3", 0.0) }
    private val avgHr: Double by lazy { intent.getDoubleExtra("arg4", 0.0) }
    private val maxHr: Double by lazy { intent.getDoubleExtra("arg5", 0.0) }

    companion object {
        /**
         * Each pair holds an image resource and a description string. List order is the index
         * passed to HrvImgExplainDialog on tap, so reordering changes which explanation each image
         * opens.
         */
        private val hrvReferImgAndDesc = mutableListOf<Pair<Int, Int>>().also {
            it.add(R.mipmap.img_sinus_rhythm to R.string.sinus_rhythm)
            it.add(R.mipmap.img_supraventricular_premature_beats to R.string.supraventricular_premature_beats)
            it.add(R.mipmap.img_ventricular_premature_beats to R.string.ventricular_premature_beats)
            it.add(R.mipmap.img_persistent_atrial_fibrillation to R.string.persistent_atrial_fibrillation)
            it.add(R.mipmap.img_paroxysmal_atrial_fibrillation to R.string.paroxysmal_atrial_fibrillation)
        }

        /**
         * The keys arg1 to arg5 must match the ones the lazy properties read. A mismatch silently
         * yields the empty or zero defaults.
         */
        fun showSingleData(context: Context, rriList: IntArray, time: Long, minHr: Double, avgHr: Double, maxHr: Double) {
            val intent = Intent(context, HeartHrvSingleDetailActivity::class.java)
            intent.putExtra("arg1", rriList)
            intent.putExtra("arg2", time)
            intent.putExtra("arg3", minHr)
            intent.putExtra("arg4", avgHr)
            intent.putExtra("arg5", maxHr)
            context.startActivity(intent)
        }

        class HrvReferImgAdapter(context: Context)
            :ListAdapter<Pair<Int, Int>>(context, hrvReferImgAndDesc) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_hrv_reference_img

            /**
             * The first element of the pair sets the image and the second sets the caption text.
             */
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Pair<Int, Int>) {
                holder.referImg.setImageResource(entity.first)
                holder.imgDesc.setText(entity.second)
            }
        }
    }

    override fun setViewLayout(): Int = R.layout.activity_hrv_single_detail

    override fun initialize() {
        setAppBarTitle(R.string.data_detail)
        adapter = HrvReferImgAdapter(this)
        hrvReferImgRecyclerView.adapter = adapter
        dateTime.text = TimeKit.toPatternString(time, "yyyy/MM/dd HH:mm")
        // toInt truncates rather than rounds, so 72.9 is shown as 72.
        minHrValue.text = minHr.toInt().toString()
        avgHrValue.text = avgHr.toInt().toString()
        maxHrValue.text = maxHr.toInt().toString()
        setHrvLorenzChartStyle(this, hrvLorenzChart)
        // The chart style is applied before the data is filled in.
        fillHrvLorenzChartData(this, rriList.toMutableList(), hrvLorenzChart)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }
        adapter.setOnItemClickBlock { _, index, _ ->
            HrvImgExplainDialog.show(supportFragmentManager, index)
        }
        hrvReferImgRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The cast requires the RecyclerView to use a LinearLayoutManager. Any other
                // layout manager would throw here.
                val layoutManager = hrvReferImgRecyclerView.layoutManager as LinearLayoutManager
                // Hide the scroll hint arrows once either end of the list is fully visible
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Returns NO_POSITION (-1) when no item is fully visible, which leaves both
                    // arrows visible. With five items, a lastPosition of 4 hides toEnd.
                    val lastPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                    val firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                    toEnd.visibility = if (lastPosition == adapter.itemCount - 1) View.INVISIBLE else View.VISIBLE
                    toHead.visibility = if (firstPosition == 0) View.INVISIBLE else View.VISIBLE
                }
            }
        })
    }
}
