/*
 * Shows a paged list of sport library items loaded from "/health/sports/selectPage", and opens a
 * sport detail web page when an item is tapped. The intensity and duration filters picked in a
 * dialog are stored in two fields. Both refresh and loadMore rebuild the request params from those
 * fields, so every page is asked for with the same filter. A filter change reloads the list from
 * the first page. bindEvent and refresh use the loadService and adapter that initialize creates.
 */
package com.zenvolix.bestlink.module.home.health

import android.content.Context
import android.content.Intent
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.SportLibraryItem
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.loadMore
import com.zenvolix.bestlink.tools.refresh
import com.zenvolix.bestlink.tools.setListRetry
import com.jstudio.jkit.StringKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.android.synthetic.main.activity_health_library.*
import kotlinx.android.synthetic.main.item_rv_health_library.*

class SportLibraryActivity : CommonActivity() {

    companion object {
        /**
         * Puts uId into the intent under the key "arg1", then starts this activity from the given
         * context.
         */
        fun showContentByUid(context: Context, uId: String) {
            Intent(context, SportLibraryActivity::class.java).also { intent ->
                intent.putExtra("arg1", uId)
            }.run(context::startActivity)
        }

        class Adapter(context: Context) : ListAdapter<SportLibraryItem>(context, null) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_health_library
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SportLibraryItem) {
                with(ImageKit) {
                    with(context)
                        .loadOssUrl(entity.picture)
                        .override(345, 120)
                        .centerCrop()
                        .placeHolder()
                        .into(holder.libraryItemCover)
                }
                holder.libraryItemTitle.text = entity.sportName
                // Maps the server's intensity code to a label; a null or unrecognised code falls
                // through to very high intensity.
                val intensity = when (entity.sportIntensity) {
                    "VERY_LOW_GRADE" -> R.string.very_low_intensity
                    "LOW_GRADE" -> R.string.low_intensity
                    "MED_GRADE" -> R.string.mid_intensity
                    "HIGH_GRADE" -> R.string.high_intensity
                    else -> R.string.very_high_intensity
                }.forString()
                // For example, a sportTime of 15 becomes "15" followed by the localised minute
                // string, and the next line joins it to the intensity label with " · ".
                val desc = "${entity.sportTime}${R.string.minute.forString()}"
                holder.libraryItemDesc.text = StringKit.combineString(" · ", intensity, desc)
            }
        }
    }

    private lateinit var adapter: Adapter
    // A null or empty value means no intensity filter is sent.
    private var desiredIntensityLev: String? = null
    private lateinit var loadService: LoadService<Any>

    //筛选
    private var desiredDurationLev = -1
    override fun setViewLayout(): Int = R.layout.activity_health_library

    override fun initialize() {
        setAppBarTitle(R.string.sport_library)
        setAppBarOptionButton(R.drawable.ic_filter)
        // Registering refreshLayout lets loadService show loading, empty and retry states in place
        // of the list.
        loadService = LoadSir.getDefault().register(refreshLayout)
        adapter = Adapter(this)
        libraryList.adapter = adapter
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener { onBackPressedSupport() }
        collapseAppBarRightButton.setOnClickListener {
            showFilterDialog()
        }
        loadService.setListRetry {
            refresh()
        }
        refreshLayout.setOnRefreshListener { refresh() }
        refreshLayout.setOnLoadMoreListener { loadMore() }
        // Tapping an item opens its detail page, looked up by the item's duid.
        adapter.setOnItemClickBlock { _, position, _ ->
            val item = adapter.getItem(position)
            WebActivity.showSportDetail(this, item.duid)
        }
    }

    override fun doExtra() {
        refresh()
    }

    private fun refresh() {
        val param = hashMapOf<String, Any>()
        if (desiredDurationLev >= 0) {
            setDurationByLev(desiredDurationLev, param)
        }
        // Copies the mutable property into a local so the null check below smart-casts it to
        // String.
        val intensityLev = desiredIntensityLev
        if (!intensityLev.isNullOrEmpty()) {
            param["sportIntensity"] = intensityLev
        }

        // Sends the filtered first-page request, and the helper fills the adapter and updates
        // refreshLayout and loadService.
        refresh<SportLibraryItem>(
            params = param,
            method = "/health/sports/selectPage",
            adapter = adapter,
            refreshLayout = refreshLayout,
            loadService = loadService
        )
    }

    private fun loadMore() {
        // The cursor for the next page is the pid of the last loaded item; if nothing is loaded
        // yet, no request is made.
        val index = adapter.collection?.lastOrNull()?.pid ?: return
        val param = hashMapOf<String, Any>()
        if (desiredDurationLev >= 0) {
            setDurationByLev(desiredDurationLev, param)
        }
        val intensityLev = desiredIntensityLev
        if (!intensityLev.isNullOrEmpty()) {
            param["sportIntensity"] = intensityLev
        }
        loadMore<SportLibraryItem>(
            params = param,
            fieldIndex = index,
            method = "/health/sports/selectPage",
            adapter = adapter,
            refreshLayout = refreshLayout
        )
    }

    private fun showFilterDialog() {
        // The dialog opens with the current selections, and its callback returns the new duration
        // level and intensity code.
        val dialog = FilterSportDialogFragment.newFilterDialog(
            desiredIntensityLev,
            desiredDurationLev
        ) { durationLev, intensityLev ->
            desiredDurationLev = durationLev
            desiredIntensityLev = intensityLev
            // Reloads from the first page so the list never mixes results from the old and new
            // filters.
            refresh()
        }
        dialog.show(supportFragmentManager, null)
    }

    // Level 0 adds 1 to 10, 1 adds 10 to 20, 2 adds 20 to 30 and 3 adds 30 to 40. Level 4 sets
    // only durationStart 40, leaving no upper bound. Any other level, such as the -1 meaning no
    // filter, adds nothing. For example, level 2 sends durationStart 20 and durationEnd 30.
    private fun setDurationByLev(durationLev: Int, params: HashMap<String, Any>) {
        when (durationLev) {
            0 -> {
                params["durationStart"] = 1
                params["durationEnd"] = 10
            }
            1 -> {
                params["durationStart"] = 10
                params["durationEnd"] = 20
            }
            2 -> {
                params["durationStart"] = 20
                params["durationEnd"] = 30
            }
            3 -> {
                params["durationStart"] = 30
                params["durationEnd"] = 40
            }
            4 -> {
                params["durationStart"] = 40
            }
        }
    }
}
