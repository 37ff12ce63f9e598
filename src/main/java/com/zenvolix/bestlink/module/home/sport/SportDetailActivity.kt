/*
 * Shows the detail screen for one sport record, identified by the ID passed through viewDetail.
 * fetchDetail runs in rxLifeScope: it starts the record request and the per-minute list request
 * together, awaits both, and then looks up the device type using the record's deviceTypeDuid. It
 * then derives chart data with resolveData and picks one to three tab pages from the device series
 * and activity type, fetching the footprint when a path tab is shown. The results are stored in
 * the public fields before the pager is attached. loadService switches between loading, error and
 * success, and a retry from the error page calls fetchDetail again.
 */
package com.zenvolix.bestlink.module.home.sport

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.rxLifeScope
import androidx.viewpager.widget.ViewPager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.zenvolix.bestlink.entity.SportDiagram
import com.zenvolix.bestlink.entity.SportMinute
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.resolveData
import com.zenvolix.bestlink.tools.setListRetry
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.ToastKit
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.param.RxHttp

class SportDetailActivity : CommonActivity() {

    companion object {

        /**
         * @param sportRecordId 运动详情ID
         */
        fun viewDetail(context: Context, sportRecordId: String) {
            val intent = Intent(context, SportDetailActivity::class.java)
            intent.putExtra("arg1", sportRecordId)
            context.startActivity(intent)
        }

        /**
         * fragments and titles are parallel lists, and titles holds string resource IDs that
         * forString turns into text. A titles list shorter than fragments makes getPageTitle throw
         * IndexOutOfBoundsException.
         */
        class PagerAdapter(
            private val fragments: List<Fragment>,
            private val titles: List<Int>,
            fm: FragmentManager
        ) :
            FragmentPagerAdapter(fm) {

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return forString(titles[position])
            }
        }
    }

    /**
     * Read lazily from the "arg1" extra, and null if the activity was started without it.
     */
    val sportRecordId by lazy { intent.getStringExtra("arg1") }

    /**
     * This field and the two below stay null until fetchDetail gets past the null check, and they
     * are set before the pager adapter is created.
     */
    var singleSportDataDetail: SingleSportRecordData? = null

    var singleSportDiagrams: List<SportDiagram>? = null

    var platformDevice: PlatformSupportDevice? = null

    private lateinit var loadService: LoadService<Any>

    override fun initialize() {
        // Registration must come before fetchDetail runs, because all three of its callbacks use
        // loadService and the lateinit field would otherwise throw.
        loadService = LoadSir.getDefault().register(this)
        loadService.setListRetry {
            fetchDetail()
        }
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
    }

    override fun doExtra() {
        fetchDetail()
    }

    override fun setViewLayout(): Int = R.layout.activity_sport_detail

    private fun fetchDetail() {
        // The first lambda does the loading, the second shows the error page when it throws, and
        // the third shows the loading page.
        rxLifeScope.execute({
            // Both requests are started with async before either is awaited, so they run
            // concurrently rather than one after the other.
            val singleSportRecordDataTask = RxHttp.getEncrypt("/sport/data/sport/single/detail")
                .addAll(hashMapOf("duid" to sportRecordId))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(SingleSportRecordParser())
                .async(this)
            val minuteSportListTask = RxHttp.getEncrypt("/sport/data/minute/list")
                .addAll(hashMapOf("sportSingleDuid" to sportRecordId))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(SportMinuteListParser())
                .async(this)

            // tryAwait gives null instead of throwing when a request fails.
            val singleSportRecordData: SingleSportRecordData? = singleSportRecordDataTask.tryAwait()
            val sportMinutes: List<SportMinute>? = minuteSportListTask.tryAwait()

            // Without both record and minutes no tabs are built; a toast and the retry page show.
            if (singleSportRecordData == null || sportMinutes == null) {
                ToastKit.show(R.string.no_detail_found)
                loadService.showCallback(ListErrorCallback::class.java)
                return@execute
            }

            singleSportRecordData.sportMinutes = sportMinutes

            // This request needs deviceTypeDuid from the record, so it can only run after the
            // first await. A null result is not fatal: neither series check matches, and only the
            // detail tab is built.
            val sportPlatformDevice =
                RxHttp.getEncrypt("/client/device/" + singleSportRecordData.deviceTypeDuid)
                    .addAll(hashMapOf<String, Any>())
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(PlatformSupportDeviceParser())
                    .async(this)
                    .tryAwait()
            platformDevice = sportPlatformDevice

            //运动数据
            singleSportDataDetail = singleSportRecordData
            // A null activityName leaves an empty title.
            setAppBarTitle(singleSportRecordData.activityName ?: "")
            //对数据进一步处理获取图表所需数据集合
            singleSportDiagrams = resolveData(this@SportDetailActivity, singleSportRecordData, sportMinutes)

            val fragments = mutableListOf<Fragment>()
            val titles = mutableListOf<Int>()

            val detailFragment = SportDetailSummaryFragment()

            // Branches are tried in order. A G-series device with activity type 1, 2, 5 or 7 gets
            // path, diagram and detail tabs. An A-series device with type 1 or 7 gets path and
            // detail tabs. Any other case, for example an A-series device with type 2, gets the
            // detail tab only. If the footprint request fails, sportLocusList is null but the path
            // tab is still added.
            when {
                sportPlatformDevice?.isGSeries() == true && when (singleSportRecordData.activityType) {
                    1, 2, 5, 7 -> true
                    else -> false
                } -> {
                    //G系列
                    singleSportRecordData.sportLocusList = RxHttp.getEncrypt("/sport/data/sport/single/footprint")
                        .addAll(hashMapOf("duid" to sportRecordId))
                        .addHeader("decrypt", "1")
                        .setDecoderEnabled(true)
                        .toParser(GSeriesFootprintParser())
                        .async(this)
                        .tryAwait()

                    fragments.add(SportDetailPathFragment())
                    fragments.add(SportDetailDiagramFragment())
                    fragments.add(detailFragment)
                    titles.add(R.string.path)
                    titles.add(R.string.diagram)
                    titles.add(R.string.detail)
                }
                sportPlatformDevice?.isASeries() == true && when (singleSportRecordData.activityType) {
                    1, 7 -> true
                    else -> false
                } -> {
                    //A系列
                    singleSportRecordData.sportLocusList = RxHttp.getEncrypt("/sport/data/sport/single/footprint")
                        .addAll(hashMapOf("duid" to sportRecordId))
                        .addHeader("decrypt", "1")
                        .setDecoderEnabled(true)
                        .toParser(ASeriesFootprintParser())
                        .async(this)
                        .tryAwait()

                    fragments.add(SportDetailPathFragment())
                    fragments.add(detailFragment)
                    titles.add(R.string.path)
                    titles.add(R.string.detail)
                }
                else -> {
                    fragments.add(detailFragment)
                    titles.add(R.string.detail)
                }
            }

            val adapter = PagerAdapter(fragments, titles, supportFragmentManager)
            findViewById<ViewPager>(R.id.viewPager).run {
                // At most three pages exist, so a limit of 3 keeps every page alive once it has
                // been created.
                offscreenPageLimit = 3
                setAdapter(adapter)
            }

            // This runs after the adapter is set, so the tabs take their text from getPageTitle.
            findViewById<TabLayout>(R.id.sportTabLayout).setupWithViewPager(findViewById(R.id.viewPager))

            loadService.showSuccess()
        }, {
            // Any exception thrown in the loading block lands here and shows the retry page.
            loadService.showCallback(ListErrorCallback::class.java)
        }, {
            loadService.showCallback(ListLoadingCallback::class.java)
        })
    }

}
