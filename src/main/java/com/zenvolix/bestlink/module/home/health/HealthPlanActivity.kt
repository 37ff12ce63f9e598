/*
 * Shows health plans in two tabs that share one adapter, with a separate cached list for each tab
 * (tab 0 is the diet list, tab 1 the sport list). Switching tabs shows the cached list, or fetches
 * from the server when that cache is empty. Refresh and load-more both call "/scheme/selectPage"
 * with the selected tab position as "type", then copy the adapter's collection back into that
 * tab's cache. bindEvent uses the adapter and loadService that initialize creates.
 */
package com.zenvolix.bestlink.module.home.health

import android.content.Context
import android.content.Intent
import androidx.core.view.isVisible
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.HealthPlan
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.loadMore
import com.zenvolix.bestlink.tools.refresh
import com.zenvolix.bestlink.tools.setListRetry
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.formatLargeNum
import com.jstudio.jkit.invisible
import com.jstudio.jkit.visible
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.android.synthetic.main.activity_health_plan.*
import kotlinx.android.synthetic.main.item_rv_health_plan.*

class HealthPlanActivity :CommonActivity(){

    companion object{
        /**
         * Fills one row per HealthPlan.
         */
        class HealthPlanAdapter(context:Context):ListAdapter<HealthPlan>(context, null){
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_health_plan

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HealthPlan) {
                // Loads the cover from its OSS URL at a fixed 330x240 size, with a placeholder
                // shown until it arrives.
                ImageKit.loadOssUrl(ImageKit.with(context), entity.pictureUrl).override(330,240)
                    .placeHolder()
                    .into(holder.articleCover)
                // The label shows only when isUse equals 1; any other value hides it.
                holder.planUnderGoingLabel.isVisible = entity.isUse == 1
                holder.planTitle.text = entity.title
                holder.planDesc.text = entity.subTitle
                // invisible() keeps the row's layout space. For example, useNum 0 hides the text;
                // otherwise the text is the formatted count followed by the localized
                // people_are_using string.
                if(entity.useNum == 0) holder.planExtraDesc.invisible()
                else{
                    holder.planExtraDesc.visible()
                    holder.planExtraDesc.text = "${entity.useNum.formatLargeNum()} ${forString(R.string.people_are_using)}"
                }
            }
        }

        /**
         * Starts this screen with uId stored under the key "arg1".
         */
        fun showPlanByUid(context:Context,uId:String){
            context.startActivity(Intent(context,HealthPlanActivity::class.java).apply {
                putExtra("arg1",uId)
            })
        }
    }

    // Each tab's cache is replaced by a new list reference after every refresh or load-more.
    private var dietPlanContentList = mutableListOf<HealthPlan>()
    private var sportPlanContentList = mutableListOf<HealthPlan>()
    private lateinit var adapter:HealthPlanAdapter
    private lateinit var loadService:LoadService<Any>

    override fun setViewLayout(): Int = R.layout.activity_health_plan

    override fun initialize() {
        setAppBarTitle(R.string.health_plan)
        adapter = HealthPlanAdapter(this)
        healthPlanList.addPaddingItemDecoration()
        healthPlanList.adapter = adapter
        loadService = LoadSir.getDefault().register(refreshLayout)
        // Binds the diet cache, which is still empty here, and marks the load as successful, so no
        // loading view shows before onResume fetches data.
        adapter.setData(dietPlanContentList)
        loadService.showSuccess()
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }

        healthPlanTabLayout.addOnTabSelectedListener(object :TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab) = Unit

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit

            override fun onTabSelected(tab: TabLayout.Tab) {
                when(tab.position){
                    0 ->{
                        // An empty cache triggers a fetch for the tab just selected; a filled
                        // cache is shown without a network call.
                        if(dietPlanContentList.isEmpty()) refreshContent()
                        else adapter.setData(dietPlanContentList)
                    }
                    1 ->{
                        if(sportPlanContentList.isEmpty()) refreshContent()
                        else adapter.setData(sportPlanContentList)
                    }
                }
            }

        })
        loadService.setListRetry { refreshContent() }
        refreshLayout.setOnRefreshListener { refreshContent() }
        refreshLayout.setOnLoadMoreListener { loadMoreContent() }
        // Opens the clicked plan's detail page in WebActivity.
        adapter.onItemClickBlock = {_,position,_->
            val plan = adapter.getItem(position)
            WebActivity.showPlanDetail(this,plan)
        }
    }


    override fun onResume() {
        super.onResume()
        // Refetches the current tab every time the activity resumes, including the first start.
        refreshContent()
    }

    // Tab positions other than 0 and 1 trigger no request.
    private fun refreshContent(){
        val type = healthPlanTabLayout.selectedTabPosition
        when(type){
            0 ->refreshPage(type)
            1 ->refreshPage(type)
        }
    }

    private fun loadMoreContent(){
        val type = healthPlanTabLayout.selectedTabPosition
        when(type){
            0 ->loadMorePage(type)
            1 ->loadMorePage(type)
        }
    }

    private fun refreshPage(type:Int){
        val map = hashMapOf<String,Any>()
        map["type"] = type
        refresh<HealthPlan>(method = "/scheme/selectPage", params = map, adapter = adapter,
            refreshLayout = refreshLayout, loadService = loadService){
            // Stores the result in the cache for its type; a null collection becomes a new empty
            // list.
            if(type == 0) dietPlanContentList = adapter.collection ?:mutableListOf()
            else sportPlanContentList = adapter.collection ?:mutableListOf()
            // When the user switched tabs while the request was running, the adapter now holds the
            // wrong type, so the other tab's cache is restored. For example, a type 0 refresh
            // finishes while tab 1 is selected: the diet list is cached, then the sport list is
            // shown.
            if(healthPlanTabLayout.selectedTabPosition != type)
                adapter.setData(if(type == 0) sportPlanContentList else dietPlanContentList)
        }
    }

    private fun loadMorePage(type:Int){
        // The last item's pid is the paging cursor; with no items, load-more returns without a
        // request.
        val lastId = adapter.collection?.lastOrNull()?.pid ?:return
        val map = hashMapOf<String,Any>()
        map["type"] = type
        loadMore<HealthPlan>(method = "/scheme/selectPage", params = map, fieldIndex = lastId,
            adapter = adapter, refreshLayout = refreshLayout){
            // Copies the adapter's grown collection back into the cache for this type.
            if(type == 0) dietPlanContentList = adapter.collection ?:mutableListOf()
            else sportPlanContentList = adapter.collection ?:mutableListOf()
        }
    }


}
