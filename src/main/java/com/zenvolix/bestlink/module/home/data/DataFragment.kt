/*
 * Shows the home data screen for either the signed-in user or a selected family member, with the
 * member's avatar and name, a device area, a sport entry and a list of data modules. initialize
 * builds the relatives and module adapters, bindEvent wires clicks and observers onto them, and
 * doExtra loads content and marks the fragment loaded. The selected family id in UserConfigMMKV is
 * the shared state: its live value triggers a reload, and setAvatarInfo reads it to choose what to
 * show. Content reaches the screen through coroutines on rxLifeScope, and both refresh paths end
 * the pull-to-refresh spinner.
 */
package com.zenvolix.bestlink.module.home.data

import android.animation.Animator
import android.content.Intent
import androidx.lifecycle.rxLifeScope
import androidx.transition.TransitionManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.HandleScanResultCommonFragment
import com.zenvolix.bestlink.bus.Bus
import com.zenvolix.bestlink.database.AppDatabase
import com.zenvolix.bestlink.entity.ProductType
import com.zenvolix.bestlink.event.RefreshDataModule
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.getDataModuleList
import com.zenvolix.bestlink.module.getTarget
import com.zenvolix.bestlink.module.home.HomeActivity
import com.zenvolix.bestlink.module.home.main.HomeFragment.Companion.HomeRelativeAdapter
import com.zenvolix.bestlink.module.home.main.ModuleCombinationActivity
import com.zenvolix.bestlink.module.home.personal.PersonalDetailActivity
import com.zenvolix.bestlink.module.home.sport.SportHistoryActivity
import com.zenvolix.bestlink.module.listenDeviceState
import com.zenvolix.bestlink.module.onClickDeviceIcon
import com.zenvolix.bestlink.module.onStartSportLogic
import com.zenvolix.bestlink.module.relative.RelativesManagerActivity
import com.zenvolix.bestlink.module.syncData
import com.zenvolix.bestlink.module.toModuleDetail
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.buildReferenceMenu
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.UIKit
import kotlinx.android.synthetic.main.fragment_data.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DataFragment : HandleScanResultCommonFragment() {

    companion object {
        /**
         * Held in the companion, so it is shared by every instance and outlives a single fragment;
         * onSupportVisible reuses the last value to restore the status bar color.
         */
        var isAppBarExpanded = true
    }

    private lateinit var relativeAdapter: HomeRelativeAdapter
    private lateinit var moduleAdapter: DataModuleAdapter
    /**
     * Set only in doExtra after the first fetch, so onResume does no refresh until the initial
     * load has been started.
     */
    private var isLoaded = false

    override fun setViewLayout(): Int {
        return R.layout.fragment_data
    }

    /**
     * Both adapters are lateinit and bindEvent attaches click blocks to them, so bindEvent must
     * run after this.
     */
    override fun initialize() {
        Bus(this)
        relativeAdapter = HomeRelativeAdapter(supportActivity)
        dataRelativeList.adapter = relativeAdapter
        moduleAdapter = DataModuleAdapter(this@DataFragment, dataModuleList, supportActivity, null)
        dataModuleList.adapter = moduleAdapter
        references.buildReferenceMenu()
    }

    override fun bindEvent() {
        // An offset of exactly 0 means fully expanded; any collapse, for example an offset of -1,
        // sets false and switches the status bar to windowBg_1.
        appBar.addOnOffsetChangedListener { _, verticalOffset ->
            isAppBarExpanded = (verticalOffset == 0)
            (supportActivity as? CommonActivity)?.setStatusBarColor(if (isAppBarExpanded) R.attr.windowBg_2 else R.attr.windowBg_1)
        }
        dataCurrentAvatar.setOnClickListener {
            if (UserConfigMMKV.isShowingMyInfo()) {
                startActivity(
                    Intent(
                        supportActivity,
                        PersonalDetailActivity::class.java
                    )
                )
            } else {
                RelativesManagerActivity.showDetail(
                    supportActivity,
                    UserConfigMMKV.selectedFamilyId
                )
            }
        }
        dataMemberName.setOnClickListener { expandCollapseList() }
        dataExpandRelativeList.setOnClickListener { expandCollapseList() }
        dataDevice.setOnClickListener { onClickDeviceIcon() }
        // A pull reloads the screen and also calls syncData(false); refreshContent ends the
        // spinner.
        dataRefreshLayout.setOnRefreshListener {
            refreshContent()
            syncData(false)
        }
        dataEditModule.setOnClickListener {
            startActivity(Intent(supportActivity, ModuleCombinationActivity::class.java))
        }
        relativeAdapter.setOnItemClickBlock { _, position, _ ->
            val item = relativeAdapter.getItem(position)
            // An entry with an empty familyUserId opens the relatives list instead of selecting a
            // member.
            if (item.familyUserId.isEmpty()) {
                RelativesManagerActivity.showList(supportActivity)
            } else {
                // The new id is written only when it differs from selectedFamilyId, and the list
                // is collapsed either way.
                if (item.familyUserId != UserConfigMMKV.selectedFamilyId) {
                    UserConfigMMKV.currentFamilyId = item.familyUserId
                }
                expandCollapseList()
            }
        }
        moduleAdapter.setOnItemClickBlock { _, position, _ ->
            supportActivity.toModuleDetail(moduleAdapter.getItem(position))
        }
        // Any change of the selected family id redraws the relatives list and reloads the avatar
        // and content.
        UserConfigMMKV.liveSelectedFamilyId.observe(this) {
            relativeAdapter.notifyDataSetChanged()
            fetchContent()
        }
        // The relatives list follows the database query, so saved relatives appear without a
        // manual refresh.
        AppDatabase.obtain().relativeDao().getRelatives().observe(this) {
            LogKit.d(javaClass.simpleName, "update relative list")
            relativeAdapter.setData(it)
        }
    }

    override fun doExtra() {
        fetchContent()
        isLoaded = true
        listenDeviceState(
            dataDeviceLoading,
            dataDeviceSyncing,
            dataDevice
        )
    }

    override fun onResume() {
        super.onResume()
        // Before doExtra has run, the resume does nothing; afterwards it refreshes only the target
        // and avatar, not the module list.
        if (isLoaded) {
            rxLifeScope.launch {
                getTarget(sportStatus)
                setAvatarInfo()
                LogKit.d("%%%", "DataFragment refresh content")
            }
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        (supportActivity as? HomeActivity)?.setStatusBarColor(if (isAppBarExpanded) R.attr.windowBg_2 else R.attr.windowBg_1)
    }

    private fun fetchContent() {
        // refreshContent launches its own coroutine, so this block does not wait for the modules
        // to load.
        rxLifeScope.launch {
            setAvatarInfo()
            refreshContent()
        }
    }

    private suspend fun setAvatarInfo() {
        // When showing the user's own info and UserConfigMMKV.user is null, the branch does
        // nothing and the views keep their previous content.
        if (UserConfigMMKV.isShowingMyInfo()) {
            UserConfigMMKV.user?.let { user ->
                dataCurrentAvatar.auto(user)
                dataMemberName.text = user.nickName
                UIKit.visible(dataDeviceLayout)
                collapseToolbarLayout.title = user.nickName
                // The saved product type picks the sport area: null hides it, FSeries sends both
                // the background and the button to CheckFootPrintActivity, and any other type
                // opens the sport history or starts a sport.
                when (DeviceConfigMMKV.savedProductType) {
                    null -> {
                        UIKit.gone(sportLayoutGroup)
                    }
                    is ProductType.FSeries -> {
                        sportStatus.setText(R.string.check_foot_path)
                        sportBackground.setOnClickListener {
                            startActivity(Intent(supportActivity, CheckFootPrintActivity::class.java))
                        }
                        startSportButton.setImageResource(R.drawable.ic_navigate)
                        startSportButton.setOnClickListener {
                            startActivity(Intent(supportActivity, CheckFootPrintActivity::class.java))
                        }
                        UIKit.visible(sportLayoutGroup)
                    }
                    else -> {
                        sportBackground.setOnClickListener {
                            startActivity(Intent(supportActivity, SportHistoryActivity::class.java))
                        }
                        startSportButton.setImageResource(R.drawable.ic_play)
                        startSportButton.setOnClickListener {
                            (supportActivity as? CommonActivity)?.onStartSportLogic()
                        }
                        UIKit.visible(sportLayoutGroup)
                    }
                }
            }
        } else {
            // If selectedFamilyId is null, the return exits the whole function, so the device
            // layout and sport group keep their current visibility.
            AppDatabase.obtain().relativeDao()
                .getRelative(UserConfigMMKV.selectedFamilyId ?: return)?.let { relative ->
                    dataCurrentAvatar.auto(relative)
                    dataMemberName.text = relative.nickName
                    collapseToolbarLayout.title = relative.nickName
                }
            // invisible keeps the device layout's space in the header, while the sport group is
            // removed with gone.
            UIKit.invisible(dataDeviceLayout)
            UIKit.gone(sportLayoutGroup)
        }
    }

    fun refreshContent() {
        // Runs target, avatar and both module-list loads in order; the trailing block ends the
        // spinner, and ?. skips it when the view is no longer found.
        rxLifeScope.execute({
            getTarget(sportStatus)
            setAvatarInfo()
            getDataModuleList(moduleAdapter, true)
            getDataModuleList(moduleAdapter)
        }, {}) {
            dataRefreshLayout?.finishRefresh()
        }
    }

    /**
     * The selected state of dataExpandRelativeList records whether the list is open: selected
     * means expanded.
     */
    private fun expandCollapseList() {
        // The visibility change below is animated inside dataLayout by this delayed transition.
        TransitionManager.beginDelayedTransition(dataLayout)
        // Expanded case: rotate the arrow back to 0° and hide the list; otherwise rotate to 180°
        // and show it.
        if (dataExpandRelativeList.isSelected) {
            dataExpandRelativeList.animate()
                .setDuration(200)
                .rotation(0f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {

                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {

                    }

                })
            UIKit.gone(dataRelativeList)
        } else {
            dataExpandRelativeList.animate()
                .setDuration(200)
                .rotation(180f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {

                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {

                    }

                })
            UIKit.visible(dataRelativeList)
        }
        // The toggle comes last so the check above reads the state from before this click.
        dataExpandRelativeList.isSelected = !dataExpandRelativeList.isSelected
    }

    /**
     * EventBus calls this on the main thread when a RefreshDataModule is posted; it reloads only
     * the module list, not the avatar or target.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshModuleList(refreshDataModule: RefreshDataModule) {
        rxLifeScope.execute({
            getDataModuleList(moduleAdapter)
        }, {}) {
            dataRefreshLayout?.finishRefresh()
        }
    }

}
