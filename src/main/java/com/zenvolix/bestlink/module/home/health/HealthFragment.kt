package com.zenvolix.bestlink.module.home.health

import android.webkit.WebViewClient
import com.google.android.material.tabs.TabLayout
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.database.AppDatabase
import com.zenvolix.bestlink.entity.DynamicCardInfo
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.home.main.HomeFragment.Companion.HomeRelativeAdapter
import com.zenvolix.bestlink.module.relative.RelativesManagerActivity
import kotlinx.android.synthetic.main.fragment_health.*
import kotlinx.coroutines.Job

/**
 * The health tab (HomeActivity slot 2): the selected member's message cards in rotation, the
 * health page by topic (tabs), and the selected member's health plans and sport library.
 */
class HealthFragment : CommonFragment() {

    /** The message cards of the selected member, read by the rotation in HealthExt. */
    var dynamicBoxList: List<DynamicCardInfo>? = null

    /** The running card rotation, if any. */
    var autoSwitchContent: Job? = null

    private lateinit var relativeAdapter: HomeRelativeAdapter

    override fun setViewLayout() = R.layout.fragment_health

    override fun initialize() {
        relativeAdapter = HomeRelativeAdapter(supportActivity)
        healthRelativeList.adapter = relativeAdapter
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
    }

    override fun bindEvent() {
        healthExpandRelativeList.setOnClickListener { expandCollapseList() }
        relativeAdapter.setOnItemClickBlock { _, position, _ ->
            val relative = relativeAdapter.getItem(position)
            // The leading entry (empty familyUserId) opens the relatives list, as on the home tab.
            if (relative.familyUserId.isEmpty()) {
                RelativesManagerActivity.showList(supportActivity)
            } else {
                if (relative.familyUserId != UserConfigMMKV.selectedFamilyId) {
                    UserConfigMMKV.setCurrentFamilyId(relative.familyUserId)
                }
                expandCollapseList()
            }
        }
        healthTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = loadPageContent()
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        healthPlanEntrance.setOnClickListener {
            HealthPlanActivity.showPlanByUid(supportActivity, UserConfigMMKV.selectedFamilyId ?: return@setOnClickListener)
        }
        sportLibraryEntrance.setOnClickListener {
            SportLibraryActivity.showContentByUid(supportActivity, UserConfigMMKV.selectedFamilyId ?: return@setOnClickListener)
        }
        UserConfigMMKV.liveSelectedFamilyId.observe(this) {
            relativeAdapter.notifyDataSetChanged()
            loadPageContent()
        }
        AppDatabase.obtain().relativeDao().getRelatives().observe(this) {
            relativeAdapter.setData(it)
        }
    }

    override fun doExtra() {
        loadPageContent()
    }
}
