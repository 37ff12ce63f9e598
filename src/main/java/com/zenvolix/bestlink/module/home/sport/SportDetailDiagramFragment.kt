/*
 * Lists per-metric line charts for a single sport session, reading the data from the host
 * SportDetailActivity on each access. initialize registers the RecyclerView with LoadSir and
 * builds the adapter, then doExtra switches between the empty-list callback and the success view
 * depending on whether any diagrams exist. Each row shows a diagram's name, unit, current value
 * and time. Tapping a point on its chart writes that point's value and time back into the
 * SportDiagram and refreshes the two matching text views.
 */
package com.zenvolix.bestlink.module.home.sport

import android.content.Context
import android.view.View

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.SportDiagram
import com.zenvolix.bestlink.entity.SportDiagramTouchPoint
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.tools.setDataToLineChart
import com.zenvolix.bestlink.tools.setSingleSportChartStyle
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir

class SportDetailDiagramFragment : CommonFragment() {

    /**
     * Re-evaluated on every access; it is null when the host is not a SportDetailActivity, and
     * doExtra then shows the empty state.
     */
    private val sportDiagrams: List<SportDiagram>?
        get() {
            return (supportActivity as? SportDetailActivity)?.singleSportDiagrams
        }

    private lateinit var loadService: LoadService<*>

    private lateinit var adapter: SportDiagramAdapter

    override fun setViewLayout(): Int {
        return R.layout.fragment_sport_detail_diagram
    }

    override fun initialize() {
        loadService = LoadSir.getDefault().register(requireView().findViewById<View>(R.id.diagramList))
        // The empty-state layout's action view is hidden, so the empty screen offers no action
        // here.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            UIKit.invisible(view.findViewById(R.id.action))
        }
        adapter = SportDiagramAdapter(supportActivity!!,sportDiagrams)
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.diagramList).apply {
            adapter = this@SportDetailDiagramFragment.adapter
        }
    }

    override fun doExtra() {
        if (sportDiagrams.isNullOrEmpty()) {
            loadService.showCallback(ListEmptyCallback::class.java)
        } else {
            loadService.showSuccess()
        }
    }



    companion object {
        class SportDiagramAdapter(context: Context,collection: List<SportDiagram>?):
            ListAdapter<SportDiagram>(context,collection) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SportDiagram) {
                holder.containerView?.findViewById<android.widget.TextView>(R.id.diagramTitle)!!.text = entity.dataName
                holder.containerView?.findViewById<android.widget.TextView>(R.id.diagramUnit)!!.text = entity.currentUnit
                holder.containerView?.findViewById<android.widget.TextView>(R.id.diagramValue)!!.text = entity.currentValue
                holder.containerView?.findViewById<android.widget.TextView>(R.id.diagramTime)!!.text = entity.currentTime
                holder.containerView!!.findViewById<LineChart>(R.id.diagram).run {
                    // The tag marks a chart as already styled, so a recycled chart view is styled
                    // only once; it keeps the first entity bound and is not updated on later
                    // binds.
                    if (tag == null) {
                        this@SportDiagramAdapter.context.setSingleSportChartStyle(this)
                        tag = entity
                    }
                    setDataToLineChart(entity.lineData,this)
                    // The listener is replaced on each bind so that it captures the current entity
                    // and holder rather than those of an earlier position.
                    holder.containerView!!.findViewById<LineChart>(R.id.diagram).setOnChartValueSelectedListener(object: OnChartValueSelectedListener {
                        override fun onValueSelected(e: Entry?, h: Highlight?) {
                            // Points without a SportDiagramTouchPoint payload, or with a null time
                            // or value, are ignored and leave the texts unchanged.
                            val time = (e?.data as? SportDiagramTouchPoint)?.time ?: return
                            val value = (e?.data as? SportDiagramTouchPoint)?.value ?: return
                            // Writing into the entity keeps the selected reading when the row is
                            // rebound, since fillContent reads currentValue and currentTime back
                            // into the text views.
                            entity.currentValue = value
                            entity.currentTime = time
                            holder.containerView?.findViewById<android.widget.TextView>(R.id.diagramValue)!!.text = entity.currentValue
                            holder.containerView?.findViewById<android.widget.TextView>(R.id.diagramTime)!!.text = entity.currentTime
                        }

                        override fun onNothingSelected() {}
                    })
                }
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_sport_line_chart
            }
        }
    }
}
