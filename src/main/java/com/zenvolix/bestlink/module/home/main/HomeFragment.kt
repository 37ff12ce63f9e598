/*
 * Runs the home tab: it sets up the relative picker, the function entrances, the data glance, the
 * prediction list and the article list, sends their clicks to other screens, and loads each
 * section over the network in coroutines tied to the fragment's lifecycle. Adapters are built in
 * initialize, listeners and LiveData observers are attached in bindEvent, and doExtra does the
 * first load. After that, onResume, onHiddenChanged, EventBus RefreshHomeModule events and changes
 * to the selected family id reload parts of the page. Whose data is shown comes from
 * UserConfigMMKV: the signed-in user, or the relative whose id is selectedFamilyId.
 */
package com.zenvolix.bestlink.module.home.main

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import androidx.lifecycle.rxLifeScope
import androidx.transition.TransitionManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.HandleScanResultCommonFragment
import com.zenvolix.bestlink.basic.PopUpAdvertiseDialog
import com.zenvolix.bestlink.bus.Bus
import com.zenvolix.bestlink.database.AppDatabase
import com.zenvolix.bestlink.entity.AdInfo
import com.zenvolix.bestlink.entity.Article
import com.zenvolix.bestlink.entity.DynamicCardInfo
import com.zenvolix.bestlink.entity.Relative
import com.zenvolix.bestlink.event.RefreshHomeModule
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.cvd.CVDIntroActivity
import com.zenvolix.bestlink.module.cvd.CVDResultActivity
import com.zenvolix.bestlink.module.data.navigateFromJumpParams
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.module.home.HomeActivity
import com.zenvolix.bestlink.module.home.health.ExpertConsultActivity
import com.zenvolix.bestlink.module.home.personal.PersonalDetailActivity
import com.zenvolix.bestlink.module.listenDeviceState
import com.zenvolix.bestlink.module.getWarningCardInfo
import com.zenvolix.bestlink.module.onClickDeviceIcon
import com.zenvolix.bestlink.module.relative.RelativesManagerActivity
import com.zenvolix.bestlink.module.report.HealthReportActivity
import com.zenvolix.bestlink.module.syncData
import com.zenvolix.bestlink.module.toModuleDetail
import com.zenvolix.bestlink.module.uploadUserLocation
import com.zenvolix.bestlink.network.ResponseParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.push.NotificationHelper
import com.zenvolix.bestlink.tools.buildReferenceMenu
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.createPopupWindow
import com.jstudio.jkit.dp
import com.jstudio.jkit.gone
import com.jstudio.jkit.invisible
import com.jstudio.jkit.parseToJson
import com.jstudio.jkit.show
import com.jstudio.jkit.visible
import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.android.synthetic.main.item_rv_home_relative_avatar.*
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class HomeFragment : HandleScanResultCommonFragment() {

    override fun setViewLayout(): Int {
        return R.layout.fragment_home
    }

    /**
     * The popup is built on first access. showExtraInfoIfNeeded anchors it to the device icon
     * after a delay.
     */
    internal val connectHint by lazy {
        supportActivity.createPopupWindow(R.layout.view_pop_connect_device_hint)
    }

    /**
     * Set at the end of doExtra so that onResume only reloads after the first full load has been
     * started.
     */
    private var isLoaded = false

    private lateinit var predictAdapter: PredictAdapter
    internal lateinit var functionAdapter: HomeFunctionAdapter
    internal lateinit var moduleAdapter: MainModuleGlanceAdapter
    internal lateinit var articleAdapter: ArticleAdapter
    private lateinit var relativeAdapter: HomeRelativeAdapter

    /**
     * bindEvent reads these lateinit adapters, so it must run after this method or the access
     * throws UninitializedPropertyAccessException.
     */
    override fun initialize() {
        Bus(this)

        relativeAdapter = HomeRelativeAdapter(supportActivity)
        homeRelativeList.adapter = relativeAdapter

        // The click handler in bindEvent switches on the item position, not on these values, so
        // the order here must match its branches: position 0 is CVD, 1 is the health portrait, 2
        // is the expert consult and 3 is the report.
        functionAdapter = HomeFunctionAdapter(
            supportActivity, arrayListOf(
                0, // cvd
                1, // health portrait
                2, // doctor
                3, // report
            )
        )
        functionEntranceRecyclerView.adapter =
            functionAdapter

        moduleAdapter = MainModuleGlanceAdapter(this, supportActivity, null)
        dataGlanceRecyclerView.adapter = moduleAdapter

        // The click handler treats position 0 as C2HEST and every other position as CVD, so items
        // 1 to 3 all lead to the CVD screens.
        predictAdapter = PredictAdapter(
            this, supportActivity, arrayListOf(
                0,
                1,
                2,
                3,
            )
        )
        predictRecyclerView.adapter = predictAdapter

        articleAdapter = ArticleAdapter(this, supportActivity, R.layout.item_rv_article)
        articleRecyclerView.adapter = articleAdapter

        references.buildReferenceMenu()
    }

    override fun bindEvent() {
        // A vertical offset of exactly 0 means the bar is fully expanded. The flag is kept in the
        // companion object so that onSupportVisible can apply the same status bar colour again
        // later.
        appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            isAppBarExpanded = verticalOffset == 0
            (supportActivity as? CommonActivity)?.setStatusBarColor(if (isAppBarExpanded) R.attr.windowBg_2 else R.attr.windowBg_1)
        })

        homeCurrentAvatar.setOnClickListener {
            // When the header shows the user's own info, the personal detail screen opens.
            // Otherwise the detail of the currently selected relative opens.
            if (UserConfigMMKV.isShowingMyInfo()) {
                startActivity(Intent(supportActivity, PersonalDetailActivity::class.java))
            } else {
                RelativesManagerActivity.showDetail(supportActivity, UserConfigMMKV.selectedFamilyId)
            }
        }

        homeMemberName.setOnClickListener {
            expandCollapseList()
        }

        homeExpandRelativeList.setOnClickListener {
            expandCollapseList()
        }

        // Position 0 is the added entry with an empty familyUserId, so tapping it opens the
        // relative manager list. A real relative is stored as the selection only when it differs
        // from the current one, and the list folds up in both cases.
        relativeAdapter.setOnItemClickBlock { _, position, _ ->
            val relative = relativeAdapter.getItem(position)
            if (relative.familyUserId.isEmpty()) {
                RelativesManagerActivity.showList(supportActivity)
            } else {
                if (relative.familyUserId != UserConfigMMKV.selectedFamilyId) {
                    UserConfigMMKV.setCurrentFamilyId(relative.familyUserId)
                }
                expandCollapseList()
            }
        }

        familyHealthReport.setOnClickListener {
            WebActivity.showFamilyHealth(supportActivity)
        }

        homeDevice.setOnClickListener {
            onClickDeviceIcon()
        }
        // refresh
        homeRefreshLayout.setOnRefreshListener {
            refreshContent()
            // A pull-to-refresh reloads the home sections and also calls syncData with false.
            syncData(false)
        }

        homeWarningCardInfoLayout.setOnClickListener {
            WebActivity.showHealthPortrait(supportActivity)
        }

        healthDynamicCardLayout.setOnClickListener {
            // getDynamicHealthInfo puts a DynamicCardInfo in the tag. Before the first successful
            // load the tag is not that type, so a tap does nothing.
            val info = healthDynamicCardLayout.tag
            if (info is DynamicCardInfo) {
                supportActivity.navigateFromJumpParams(info.jumpType, info.params)
            }
        }

        // function entrance click event
        functionAdapter.setOnItemClickBlock { _, position, _ ->
            when (position) {
                // cvd result or cvd intro
                0 -> {
                    // A value in the host's liveCvdResult decides between the result screen and
                    // the intro. If the host is not a HomeActivity the value is null, so the intro
                    // opens.
                    val liveCvdResult = (supportActivity as? HomeActivity)?.liveCvdResult?.value
                    if (liveCvdResult == null) {
                        startActivity(Intent(supportActivity, CVDIntroActivity::class.java))
                    } else {
                        CVDResultActivity.showResult(supportActivity)
                    }
                }
                // health portrait
                1 -> {
                    WebActivity.showHealthPortrait(supportActivity)
                }
                // expert consult
                2 -> {
                    startActivity(Intent(supportActivity, ExpertConsultActivity::class.java))
                    // The unread badge on the consult entry is cleared once the screen has been
                    // opened.
                    functionAdapter.setUnread(0)
                }
                // health report
                3 -> {
                    // With no stored user, the tap does nothing.
                    UserConfigMMKV.getUser()?.let {
                        HealthReportActivity.loadReport(supportActivity, it.uid)
                    }
                }
            }
        }

        // main module glance click event
        moduleAdapter.setOnItemClickBlock { _, position, _ ->
            val info = moduleAdapter.getItem(position)
            supportActivity.toModuleDetail(info)
        }

        // predict item click
        predictAdapter.setOnItemClickBlock { _, position, _ ->
            // cvd result
            val liveCvdResult = (context as? HomeActivity)?.liveCvdResult?.value
            // Both results are read from the host's LiveData at tap time. For C2HEST the same 18
            // goes to either page, and a null evaluationBasis is sent as an empty string.
            val liveC2HESTResult = (context as? HomeActivity)?.liveC2HESTResult?.value
            when (position) {
                // C2HEST
                0 -> {
                    if (liveC2HESTResult == null) {
                        WebActivity.showEvaluationDetail(supportActivity, 18)
                    } else {
                        WebActivity.showEvaluationResult(
                            supportActivity,
                            18,
                            liveC2HESTResult.evaluationBasis ?: ""
                        )
                    }
                }
                // cvd or cvd intro
                else -> {
                    if (liveCvdResult == null) {
                        startActivity(Intent(supportActivity, CVDIntroActivity::class.java))
                    } else {
                        CVDResultActivity.showResult(supportActivity)
                    }
                }
            }
        }

        // article click
        articleAdapter.setOnItemClickBlock { _, position, _ ->
            val article = articleAdapter.getItem(position)
            // Type 0 needs a duid and type 1 needs a link. Any other type, or a missing field,
            // makes the tap do nothing.
            if (article.contentType == 0 && !article.duid.isNullOrEmpty()) {
                WebActivity.showArticleByDuid(supportActivity, article.duid!!)
            } else if (article.contentType == 1 && !article.link.isNullOrEmpty()) {
                WebActivity.loadUrl(supportActivity, article.link!!, forString(R.string.article_detail))
            }
        }

        discoveryEncyclopedia.setOnClickListener {
            WebActivity.showDiscoverHome(supportActivity)
        }

        moreArticle.setOnClickListener {
            // The pid of the last shown article is the paging cursor. If the list is empty or that
            // pid is null, nothing is requested. A loading dialog stays up while the request runs.
            articleAdapter.collection?.lastOrNull()?.let {
                it.pid?.let {
                    rxLifeScope.execute({ getMoreArticle(it) }, null, ShowLoadingDialogAction(this), DismissLoadingDialogAction(this))
                }
            }
        }

        moreData.setOnClickListener {
            (supportActivity as? HomeActivity)?.findViewById<TabLayout>(R.id.tabLayout)?.let {
                // Switches the host's TabLayout to its second tab.
                it.selectTab(it.getTabAt(1))
            }
        }

        // Each change of the selected id redraws the relative avatars so the selection stroke
        // moves, then reloads the header and all sections.
        UserConfigMMKV.liveSelectedFamilyId.observe(this) {
            relativeAdapter.notifyDataSetChanged()
            fetchContent()
        }

        // The DAO's LiveData delivers the list again whenever the stored relatives change, and the
        // adapter adds its leading add entry.
        AppDatabase.obtain().relativeDao().getRelatives().observe(this) {
            LogKit.d(javaClass.simpleName, "update relative list")
            relativeAdapter.setData(it)
        }
    }

    override fun doExtra() {
        // collapse user list
        homeExpandRelativeList.isSelected = true
        expandCollapseList(false)
        // set current member avatar and nick name
        fetchContent()

        getUnReadExpertMessageNum()

        // The loading, syncing and idle views of the device icon are handed over for device-state
        // updates.
        listenDeviceState(homeDeviceLoading, homeDeviceSyncing, homeDevice)
        isLoaded = true

        // upload user location
        (supportActivity as? CommonActivity)?.uploadUserLocation()

        showExtraInfoIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // Only the dynamic card and the unread count reload on resume. The full section refresh
        // runs through fetchContent and pull-to-refresh.
        if (isLoaded) {
            rxLifeScope.launch {
                getDynamicHealthInfo()
                getUnReadExpertMessageNum()
                LogKit.d("%%%", "HomeFragment refresh content")
            }
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        (supportActivity as? HomeActivity)?.setStatusBarColor(if (isAppBarExpanded) R.attr.windowBg_2 else R.attr.windowBg_1)
    }

    private fun showExtraInfoIfNeeded() {
        rxLifeScope.launch {
            // The connect hint wins. After a 4 s wait, if the fragment is still visible, the hint
            // is shown and the coroutine returns, so the ad and notification prompts are skipped
            // for this launch. If the fragment is no longer visible, the code falls through to the
            // ad.
            if (!AppConfigMMKV.hasShownConnectDeviceHint) {
                delay(4 * 1000)
                if (isVisible) {
                    // 显示提示气泡
                    connectHint.show(homeDevice, 0, 0, Gravity.END)
                    connectHint.containerView.setOnClickListener {
                        onConnectHintClick(this@HomeFragment)
                    }
                    return@launch
                }
            }
            if (AppConfigMMKV.shouldShowAD()) {
                val body = hashMapOf<String, Any?>("uid" to UserConfigMMKV.getUser()?.uid)
                // tryAwait yields null on failure, so a failed request simply skips the popup.
                val result: List<AdInfo>? = RxHttp.getEncrypt("/advert-popup/getPopup")
                    .addAll(body)
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : ResponseParser<List<AdInfo>>() {})
                    .tryAwait()
                if (!result.isNullOrEmpty()) {
                    delay(1 * 1000)
                    // One ad is picked at random. For example, three results give an index from 0
                    // to 2.
                    val pick = (result.indices).random()
                    PopUpAdvertiseDialog.show(parentFragmentManager, result[pick])
                }
            }

            delay(1 * 1000)
            // Nothing is shown if notifications are already enabled. Otherwise the prompt appears
            // when AppConfigMMKV allows it, and the time of showing is stored.
            if (NotificationHelper.isNotificationEnable()) {
                return@launch
            }
            if (AppConfigMMKV.shouldShowNotificationPopup()) {
                newAlertDialog(
                    R.string.enable_notification_tip,
                    {
                        notificationPopupCallback()
                    }, {}, R.string.go_to_open
                )
                AppConfigMMKV.setLastShowNotificationPopupTime(System.currentTimeMillis())
            }
        }
    }


    /**
     * Updates the header from the user or the selected relative, then starts refreshContent. That
     * call does not wait for the header coroutine.
     */
    private fun fetchContent() {
        rxLifeScope.launch {
            if (UserConfigMMKV.isShowingMyInfo()) {
                // show current user
                UserConfigMMKV.getUser()?.let {
                    homeCurrentAvatar.auto(it)
                    homeMemberName.text = it.nickName
                    // The device layout is visible only while the user's own data is shown.
                    homeDeviceLayout.visible()
                    collapseToolbarLayout.title = it.nickName
                }
            } else {
                // show current relative by id
                UserConfigMMKV.selectedFamilyId?.let {
                    AppDatabase.obtain().relativeDao().getRelative(it)?.let { relative ->
                        homeCurrentAvatar.auto(relative)
                        homeMemberName.text = relative.nickName
                        collapseToolbarLayout.title = relative.nickName
                    }
                    // The device layout is hidden whenever a relative id is set, even if the DAO
                    // finds no such relative.
                    homeDeviceLayout.invisible()
                }
            }
        }

        refreshContent()
    }

    fun refreshContent() {
        // Steps run one after another: the glance with fetchCache true, the warning card, the
        // glance again without cache, a 300 ms pause, the articles and the dynamic card. A thrown
        // exception ends the chain and onRefreshError shows a toast. The refresh spinner is
        // stopped in every case.
        rxLifeScope.execute({
            getHomeModuleGlance(fetchCache = true)
            getWarningCardInfo()
            getHomeModuleGlance()
            delay(300)
            getArticle()
            getDynamicHealthInfo()
        }, ::onRefreshError, onFinally = {
            homeRefreshLayout?.finishRefresh()
        })
    }

    private suspend fun getDynamicHealthInfo() = coroutineScope {
        // Both a user and a selected family id are needed. If either is missing, the card keeps
        // its previous state.
        val user = UserConfigMMKV.getUser() ?: return@coroutineScope
        val familyId = UserConfigMMKV.selectedFamilyId ?: return@coroutineScope
        val body = hashMapOf(
            "mainUserId" to user.uid,
            "familyUserId" to familyId
        )
        // The network is tried first and the cache is read only if the request fails. The cache
        // key holds the JSON body, so each user and family pair has its own entry. When both fail,
        // the result is null and the card is hidden.
        val result = RxHttp.getEncrypt("/user/home/getMessageBox")
            .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .setCacheKey("/user/home/getMessageBox?json=${parseToJson(body)}")
            .addAll(body)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : ResponseParser<DynamicCardInfo>() {})
            .async(this)
            .tryAwait()
        if (result == null) {
            healthDynamicCardLayout.gone()
        } else {
            healthDynamicCardLayout.visible()
            healthDynamicCardLayout.tag = result
            ImageKit.loadOssUrl(ImageKit.with(this@HomeFragment), result.iconImg)
                .error(R.mipmap.ic_dynamic_default)
                .placeholder(R.mipmap.ic_dynamic_default)
                .centerCrop()
                .into(healthDynamicCardIcon)
            if (result.bgImg.isNullOrEmpty()) {
                // Resource 0 clears any background left from an earlier card.
                healthDynamicCardBg.setImageResource(0)
            } else {
                ImageKit.loadOssUrl(ImageKit.with(this@HomeFragment), result.bgImg)
                    .centerCrop()
                    .into(healthDynamicCardBg)
            }
            if (result.title.isNullOrEmpty()) {
                healthDynamicCardTitle.gone()
            } else {
                healthDynamicCardTitle.text = result.title
                healthDynamicCardTitle.visible()
            }

            if (result.subTitle.isNullOrEmpty()) {
                healthDynamicCardSubTitle.gone()
            } else {
                healthDynamicCardSubTitle.text = result.subTitle
                healthDynamicCardSubTitle.visible()
            }

            // The arrow shows only when the card can navigate, meaning its params are non-null and
            // its jumpType is not 0. The click handler passes these same fields on.
            healthDynamicCardRightArrow.visibility =
                if (result.params == null || result.jumpType == 0) View.GONE else View.VISIBLE
        }
    }

    private suspend fun getHomeModuleGlance(fetchCache: Boolean = false) = coroutineScope {
        loadHomeModuleGlance(fetchCache, this@HomeFragment)
    }

    private suspend fun getArticle() = coroutineScope {
        val user = UserConfigMMKV.getUser() ?: return@coroutineScope
        // Three articles are requested. "More" appears only when exactly three come back; for
        // example, two results mean there is no further page. setData also gets a null or empty
        // result, which clears the list.
        val body = hashMapOf(
            "uid" to user.uid, "pageSize" to 3, "releaseStatus" to 0, "type" to 0
        )
        val result = RxHttp.getEncrypt("/find/article/list/base/article")
            .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .setCacheKey("/find/article/list/base/article?json=${parseToJson(body)}")
            .addAll(body)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : ResponseParser<List<Article>>() {})
            .async(this)
            .tryAwait()
        if (result.isNullOrEmpty()) {
            articleGroup.gone()
        } else {
            articleGroup.visible()
            if (result.size == 3) moreArticle.visible() else moreArticle.gone()
        }
        articleAdapter.setData(result)
    }

    /**
     * lastIndex is the pid of the last shown article, taken from the moreArticle click.
     */
    internal suspend fun getMoreArticle(lastIndex: Long) = coroutineScope {
        loadMoreArticles(lastIndex, this@HomeFragment)
    }

    /**
     * isSelected means the list is currently expanded. A true value collapses it and turns the
     * arrow to 0°, a false value expands it and turns the arrow to 180°. The flag is then
     * inverted. beginDelayedTransition animates the visibility changes that follow.
     */
    private fun expandCollapseList(animate: Boolean = true) {
        if (animate) {
            TransitionManager.beginDelayedTransition(homeLayout)
        }
        if (homeExpandRelativeList.isSelected) {
            homeExpandRelativeList.animate().setDuration(200).rotation(0f).setListener(
                ExpandCollapseAnimatorListener()
            )
            homeRelativeList.gone()
            familyHealthReport.gone()
        } else {
            homeExpandRelativeList.animate().setDuration(200).rotation(180f).setListener(
                ExpandCollapseAnimatorListener()
            )
            homeRelativeList.visible()
            familyHealthReport.visible()
        }
        homeExpandRelativeList.isSelected = !homeExpandRelativeList.isSelected
    }

    /** A failed pull-to-refresh tells the user why. */
    private fun onRefreshError(e: Throwable) {
        // getErrorMsg turns the throwable into the message shown in the toast.
        ToastKit.show(e.getErrorMsg())
    }

    /** A card refresh posted by another screen fails quietly. */
    private fun onRefreshModuleError(e: Throwable) {
        LogKit.w(javaClass.simpleName, e.getErrorMsg())
    }

    /** Notifications are switched on in the system settings of this app. */
    private fun notificationPopupCallback() {
        IntentKit.toAppSettingPage(supportActivity)
    }

    private fun getUnReadExpertMessageNum() {
        UserConfigMMKV.getUser()?.let {
            rxLifeScope.launch {
                it.loadUnReadExpertMessageNum(this@HomeFragment)
            }
        }
    }

    /**
     * When the fragment is shown again, only the unread expert count is reloaded.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            getUnReadExpertMessageNum()
        }
    }

    /**
     * The event arrives on the main thread and reloads only the glance cards. Failures are logged
     * instead of shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshModuleList(event: RefreshHomeModule) {
        rxLifeScope.execute({ getHomeModuleGlance() }, ::onRefreshModuleError, onFinally = {
            homeRefreshLayout.finishRefresh()
        })
    }

    companion object {
        /**
         * Kept in the companion, so the value is shared by all HomeFragment instances and outlives
         * any single instance in the process.
         */
        var isAppBarExpanded = true

        /**
         * Lists a fixed add entry followed by the stored relatives.
         */
        class HomeRelativeAdapter(
            context: Context,
        ) : ListAdapter<Relative>(context, null) {
            // leading "add relative" entry
            private val addRelative = Relative()

            /**
             * The extra item is the add entry, so an empty relative list still shows one item.
             */
            override fun getItemCount(): Int {
                return super.getItemCount() + 1
            }

            override fun getItem(position: Int): Relative {
                // Positions shift by one. Position 3, for example, returns data index 2.
                return if (position == 0) addRelative
                else super.getItem(position - 1)
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_home_relative_avatar
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Relative) {
                // An empty familyUserId marks the add entry, the same test the click handler uses.
                // It gets the add icon and no stroke.
                if (entity.familyUserId.isEmpty()) {
                    holder.relativeListAvatar.setImageResource(R.mipmap.ic_add_family)
                    holder.relativeListAvatar.setStrokeWidth(0f)
                    holder.unreadDot.invisible()
                } else {
                    holder.relativeListAvatar.auto(entity)
                    // A 2 dp stroke marks the relative that matches selectedFamilyId, and the
                    // others get none. The liveSelectedFamilyId observer redraws the list so the
                    // stroke follows the selection.
                    holder.relativeListAvatar.setStrokeWidth(
                        if (UserConfigMMKV.selectedFamilyId == entity.familyUserId) {
                            2f.dp
                        } else {
                            0f
                        }
                    )
                    holder.unreadDot.invisible()
                }
            }
        }
    }
}
