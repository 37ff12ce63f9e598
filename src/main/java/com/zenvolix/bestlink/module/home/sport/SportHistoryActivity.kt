/*
 * Shows the selected family member's single-sport records for one year as a paged list. initialize
 * sets up the loading-state wrapper and adapter, bindEvent wires the year dialog, pull-to-refresh,
 * load-more and item taps, and doExtra makes the first request. refreshList replaces the adapter's
 * data, while loadMore appends to it, using the last loaded record's pid as the cursor. Both
 * requests read the shared currentYear calendar, which the year dialog changes.
 */
package com.zenvolix.bestlink.module.home.sport

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.loadMoreFinish
import com.zenvolix.bestlink.tools.refreshEmpty
import com.zenvolix.bestlink.tools.refreshError
import com.zenvolix.bestlink.tools.setListRetry
import com.jstudio.jkit.getYear
import com.jstudio.jkit.setYear
import com.jstudio.jkit.toPatternString
import com.jstudio.loadinglayout.LoadSir
import com.jstudio.loadinglayout.LoadService
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_sport_history.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class SportHistoryActivity : CommonActivity() {
    private lateinit var loadService: LoadService<*>
    private lateinit var adapter: SportRecordAdapter
    /**
     * Only the year is ever changed here, so month and day keep their creation-time values and are
     * still sent in the yyyy-MM-dd date parameter.
     */
    val currentYear = Calendar.getInstance()
    /**
     * Captured once at creation, so the dialog offers the same three years whichever year is
     * currently selected.
     */
    private val cusYear = currentYear.getYear()

    override fun setViewLayout(): Int {
        return R.layout.activity_sport_history
    }

    override fun initialize() {
        setAppBarTitle(R.string.sport_history)
        // Registering refreshLayout lets loadService swap it for the empty, error or success state
        // views.
        loadService = LoadSir.getDefault().register(refreshLayout)
        yearFilter.text = "${currentYear.getYear()}${forString(R.string.yy_date_format)}"
        adapter = SportRecordAdapter(this, R.layout.item_rv_sport_record_rect)
        monthGroupRecyclerView.addItemDecoration()
        monthGroupRecyclerView.adapter = adapter
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }
        setListRetry(loadService){refreshList()}
        yearFilter.setOnClickListener {
            val dateList = mutableListOf<Int>()
            // If cusYear is Y, the choices are Y, Y-1 and Y-2 in that order, so tapping position 2
            // sets the calendar to Y-2 and reloads the list.
            dateList.add(cusYear)
            dateList.add(cusYear - 1)
            dateList.add(cusYear - 2)
            ListDialog(
                dateList,
                itemClickBlock = { position ->
                    currentYear.setYear(dateList[position])
                    yearFilter.text =
                        "${currentYear.getYear()}${forString(R.string.yy_date_format)}"
                    refreshList()
                },
                converterBlock = {
                    "${it}"
                }).apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                show(supportFragmentManager, this@SportHistoryActivity.javaClass.simpleName)
            }
        }
        refreshLayout.setOnRefreshListener {
            refreshList()
        }
        refreshLayout.setOnLoadMoreListener { loadMore() }
        // Records without a duid do not open the detail screen.
        adapter.setOnItemClickBlock { _, position, _ ->
            adapter.getItem(position).duid?.let { SportDetailActivity.viewDetail(this, it) }
        }
    }

    override fun doExtra() {
        refreshList()
    }

    fun refreshList() {
        val uid = UserConfigMMKV.selectedFamilyId
        // Without a selected family id, no request is made and the list is left as it is.
        if (uid == null) {
            return
        }

        val params = HashMap<String, Any>()
        params["uid"] = uid
        params["measureItemType"] = "sport_single"
        params["date"] = currentYear.toPatternString("yyyy-MM-dd")
        val pageSize = 30

        // Set only after the await returns. On a failed request it stays false, so the last block
        // passes false to finishRefresh.
        var loadSuccess = false
        rxLifeScope.execute({
            params["pageSize"] = pageSize
            val cachedService = "/sport/data/sport/single/list/year"
            val data =
                RxHttp.getEncrypt(cachedService)
                    .addAll(params)
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyArrayParser<SingleSportRecordData>() {})
                    .await()
            loadSuccess = true
            adapter.setData(data)
            if(data.isNullOrEmpty()){
                loadService.showCallback(ListEmptyCallback::class.java)
            }else{
                loadService.showSuccess()
            }
            // A full page hints that more records may exist. For example, 30 records enables load
            // more, while 12 disables it and marks the end of the data.
            refreshLayout.setEnableLoadMore(data.size == pageSize)
            refreshLayout.setNoMoreData(data.size != pageSize)
        }, loadService.refreshError(), adapter.refreshEmpty(loadService), {
            refreshLayout.finishRefresh(loadSuccess)
        })
    }

    private fun loadMore() {
        val uid = UserConfigMMKV.selectedFamilyId
        if (uid == null) {
            return
        }

        val params = HashMap<String, Any>()
        params["uid"] = uid
        params["measureItemType"] = "sport_single"
        params["date"] = currentYear.toPatternString("yyyy-MM-dd")
        val pageSize = 30
        // the next page starts after the last loaded record
        val pid: Long? = adapter.collection?.last()?.pid
        // With no pid to continue from, no page is requested.
        if (pid == null) return

        rxLifeScope.execute({
            params["pageSize"] = pageSize
            // Paging works from this record cursor rather than a page number, so a refresh or year
            // change restarts from the top.
            params["fieldIndex"] = pid
            val cachedService = "/sport/data/sport/single/list/year"
            val data =
                RxHttp.getEncrypt(cachedService)
                    .addAll(params)
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyArrayParser<SingleSportRecordData>() {})
                    .await()
            // An empty page ends paging without changing the list. A full page keeps load more
            // enabled. A shorter page is appended and also marks the end.
            if (data.isNullOrEmpty()) {
                refreshLayout.setNoMoreData(true)
            } else {
                if (data.size == pageSize) {
                    refreshLayout.setEnableLoadMore(true)
                } else {
                    refreshLayout.setNoMoreData(true)
                }
                adapter.addData(data)
            }
        }, null, null, refreshLayout.loadMoreFinish())
    }

}
