/*
 * Shows a four-tab home screen where each tab swaps between four root fragments held in one array,
 * and loads a CVD calculation result, a questionnaire result and membership info into LiveData.
 * The saved tab index `checkPosition` picks the tab that `configTab` highlights first and the
 * fragment that `initialize` shows first. `initialize` either creates the fragments or finds them
 * again after the activity is recreated. Selecting a tab shows its fragment and sets the status
 * bar colour, and the first two tabs also post a refresh event. `onResume`, a change of selected
 * family and membership events each start network loads on `rxLifeScope`.
 */
package com.zenvolix.bestlink.module.home

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.bus.Bus
import com.zenvolix.bestlink.database.Repository
import com.zenvolix.bestlink.entity.CVDResult
import com.zenvolix.bestlink.entity.QuestionnaireResult
import com.zenvolix.bestlink.entity.VipInfoEntity
import com.zenvolix.bestlink.event.RefreshDataModule
import com.zenvolix.bestlink.event.RefreshHomeModule
import com.zenvolix.bestlink.event.RefreshMembershipStatus
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.doReconnectLogic
import com.zenvolix.bestlink.module.fetchVipStatus
import com.zenvolix.bestlink.module.syncData
import com.zenvolix.bestlink.module.home.data.DataFragment
import com.zenvolix.bestlink.module.home.health.HealthFragment
import com.zenvolix.bestlink.module.home.main.HomeFragment
import com.zenvolix.bestlink.module.home.personal.PersonalFragment
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.network.postRequest
import com.zenvolix.bestlink.push.PushManager
import com.zenvolix.bestlink.view.CustomTab
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.TimeKit
import kotlinx.coroutines.delay
import me.yokeyword.fragmentation.ISupportFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rxhttp.toParser
import rxhttp.tryAwait

class HomeActivity : CommonActivity() {

    /**
     * Slots match tab positions 0 to 3 and are filled in `initialize`; a slot stays null if its
     * fragment is not found after recreation.
     */
    private val fragments = arrayOfNulls<CommonFragment>(4)

    /**
     * Index of the shown tab, kept under the key "arg6". `configTab` reads it to pick the starting
     * tab, so it must be restored before `configTab` runs.
     */
    private var checkPosition = 0

    override fun handleSavedInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            checkPosition = it.getInt("arg6")
        }
    }

    private fun configTab() {
        findViewById<TabLayout>(R.id.tabLayout).run {
            val homeTab = newTab().apply {
                // Each tab starts highlighted only when its index equals `checkPosition`, so at
                // most one tab starts highlighted.
                customView = CustomTab(this@HomeActivity, R.drawable.ic_tab_home, R.string.home_tab, checkPosition == 0).view
            }

            val dataTab = newTab().apply {
                customView = CustomTab(this@HomeActivity, R.drawable.ic_tab_data, R.string.data, checkPosition == 1).view
            }

            val serviceTab = newTab().apply {
                customView = CustomTab(this@HomeActivity, R.drawable.ic_tab_health, R.string.health_tab, checkPosition == 2).view
            }

            val personalTab = newTab().apply {
                customView = CustomTab(this@HomeActivity, R.drawable.ic_tab_personal, R.string.personal_tab, checkPosition == 3).view
            }

            addTab(homeTab)
            addTab(dataTab)
            addTab(serviceTab)
            addTab(personalTab)

            // A saved index outside 0 to 3 falls back to the personal tab; for example, 7 selects
            // it. The listener is added only afterwards, so this first selection neither switches
            // fragments nor posts refresh events.
            selectTab(
                when (checkPosition) {
                    0 -> homeTab
                    1 -> dataTab
                    2 -> serviceTab
                    3 -> personalTab
                    else -> personalTab
                }
            )

            addOnTabSelectedListener(clickListener)
        }
    }

    private val clickListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            tab ?: return
            tab.customView?.let {
                CustomTab.setSelected(it, true)
            }

            // Both the page switch and the status bar choice read the TabLayout's current selected
            // position rather than `tab.position`.
            setCurrentPage(findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
            when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
                0 -> {
                    // When the fragment's app bar is expanded the bar uses `windowBg_2`, otherwise
                    // `windowBg_1`.
                    setStatusBarColor(if (HomeFragment.isAppBarExpanded) R.attr.windowBg_2 else R.attr.windowBg_1)
                    EventBus.getDefault().post(RefreshHomeModule())
                }
                1 -> {
                    setStatusBarColor(if (DataFragment.isAppBarExpanded) R.attr.windowBg_2 else R.attr.windowBg_1)
                    EventBus.getDefault().post(RefreshDataModule())
                }
                2 -> {
                    setStatusBarColor(R.attr.windowBg_1)
                }
                else -> {
                    setStatusBarColor(R.attr.windowBg_2)
                }
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            tab ?: return
            tab.customView?.let {
                CustomTab.setSelected(it, false)
            }
        }

        // Reselecting the current tab does nothing.
        override fun onTabReselected(tab: TabLayout.Tab?) {

        }

        private fun setCurrentPage(checkPosition: Int) {
            // Skips the switch when the index is already shown or lies outside the array. Only
            // after a real switch is the activity's `checkPosition` updated, so
            // `onSaveInstanceState` keeps the last shown tab.
            if (this@HomeActivity.checkPosition != checkPosition && checkPosition >= 0 && checkPosition < fragments.size) {
                showHideFragment(fragments[checkPosition])
                this@HomeActivity.checkPosition = checkPosition
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Must use the same key that `handleSavedInstanceState` reads.
        outState.putInt("arg6", checkPosition)
        super.onSaveInstanceState(outState)
    }

    override fun initialize() {
        Bus(this)

        configTab()

        // Finding `HomeFragment` means the fragment manager already holds the restored fragments,
        // so they are only looked up again. Loading them a second time would add duplicates.
        val homeFragment = findFragment(HomeFragment::class.java)
        if (homeFragment == null) {
            fragments[0] = HomeFragment()
            fragments[1] = DataFragment()
            fragments[2] = HealthFragment()
            fragments[3] = PersonalFragment()

            // `requireNoNulls` throws if any slot is null; all four are set just above.
            // `checkPosition` picks which of them starts visible.
            loadMultipleRootFragment(
                R.id.fragmentContainer,
                checkPosition,
                *fragments.requireNoNulls()
            )
        } else {
            fragments[0] = homeFragment
            fragments[1] = findFragment(DataFragment::class.java)
            fragments[2] = findFragment(HealthFragment::class.java)
            fragments[3] = findFragment(PersonalFragment::class.java)
        }
    }

    /**
     * These are filled with `postValue`, which can be called from any thread; a new value replaces
     * the old one only when one is posted.
     */
    val liveCvdResult = MutableLiveData<CVDResult>()
    val liveC2HESTResult = MutableLiveData<QuestionnaireResult>()
    val liveMyVipInfo = MutableLiveData<VipInfoEntity>()

    override fun bindEvent() {
        // Each change of the selected family id reloads both results for that family.
        UserConfigMMKV.liveSelectedFamilyId.observe(this) {
            rxLifeScope.launch {
                checkPredict()
            }
        }
    }

    override fun doExtra() {
        PushManager.initializePush()
        setStatusBarColor(R.attr.windowBg_2)
        (CommonApp.obtain() as App).configCrashAndUpgrade()
    }

    override fun onResume() {
        super.onResume()

        rxLifeScope.launch {
            // A null status leaves the previous membership value in place.
            fetchVipStatus()?.let {
                liveMyVipInfo.postValue(it)
            }
            delay(500L)
            // Waits 500 ms after the membership fetch, then runs the sync, the relative update and
            // the result reload in that order.
            syncData(true)
            Repository.updateRelative()
            checkPredict()
        }

        // Runs at once and does not wait for the coroutine above.
        doReconnectLogic()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMembershipStatusChanged(event: RefreshMembershipStatus) {
        rxLifeScope.launch {
            fetchVipStatus()?.let {
                liveMyVipInfo.postValue(it)
            }
        }
    }

    private suspend fun checkPredict() {
        // Returns without a request when no user or no selected family is stored.
        val user = UserConfigMMKV.user ?: return
        val familyId = UserConfigMMKV.selectedFamilyId ?: return
        HashMap<String, Any>().apply {
            put("date", TimeKit.toPatternString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
            put("mainUserId", user.uid)
            put("familyUserId", familyId)
            // `tryAwait` returns null when the request fails, so a failed call posts null to
            // observers.
            liveCvdResult.postValue(
                getRequest("/user/cvd/cvdCalculate", this)
                    .toParser(object : BodyDataParser<CVDResult>() {})
                    .tryAwait()
            )
        }

        // Starts only after the first request finishes, because both awaits run in sequence in one
        // coroutine.
        HashMap<String, Any>().apply {
            put("questionnairePid", 18L)
            put("mainUserId", user.uid)
            put("familyUserId", familyId)
            liveC2HESTResult.postValue(
                postRequest("/questionnaire/newest/result", this)
                    .toParser(object : BodyDataParser<QuestionnaireResult>() {})
                    .tryAwait()
            )
        }
    }

    override fun onBackPressedSupport() {
        // Back sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true)
    }

    override fun setViewLayout() = R.layout.activity_home
}
