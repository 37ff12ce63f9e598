/*
 * Shows a paged list of ECG measurement records for the family member in
 * UserConfigMMKV.selectedFamilyId, optionally filtered by a grade passed in the launch intent.
 * Each onResume calls refresh, which reloads the first page of 30 records and sets the refresh
 * layout's load-more state from that page's size. loadMore then appends further pages, using the
 * number of items already shown as the offset. Every refresh also fetches VIP info into vipInfo,
 * which sets the analysis tip text and decides whether tapping the tip opens the VIP centre. The
 * adapter maps each record's ecgResult code to an icon and title and shows its time and unlocked
 * flag.
 */
package com.zenvolix.bestlink.module.data.heart

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.bus.Bus
import com.zenvolix.bestlink.entity.HeartEcgRecordWrapper
import com.zenvolix.bestlink.entity.HeartGradeEnum
import com.zenvolix.bestlink.entity.VipInfoEntity
import com.zenvolix.bestlink.event.RefreshMembershipStatus
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.h5.RechargeActivity
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.onLoadMoreFinish
import com.zenvolix.bestlink.tools.onRefreshEmpty
import com.zenvolix.bestlink.tools.onRefreshError
import com.zenvolix.bestlink.tools.onRefreshFinish
import com.zenvolix.bestlink.tools.setListRetry
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class HeartEcgDataRecordListActivity : CommonActivity(){

    /**
     * Set only through showListByType; when it is null or empty, no heartGradeEnum parameter is
     * sent and records of every grade are listed.
     */
    private val ecgGradeType: String? by lazy { intent.getStringExtra("arg1") }
    /**
     * Assigned in initialize; bindEvent and both loaders use it, so they must not run before
     * initialize.
     */
    private lateinit var loadService: LoadService<Any>
    private lateinit var adapter: RecordListAdapter

    override fun setViewLayout(): Int {
        return R.layout.activity_heart_ecg_record_list
    }

    override fun initialize() {
        setAppBarTitle(R.string.ecg_data_record)

        Bus(this)

        loadService = LoadSir.getDefault().register(findViewById<SmartRefreshLayout>(R.id.refreshLayout))
        // Overrides the shared empty view for this screen and hides its action button with
        // invisible, which keeps the button's layout space.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<ImageView>(R.id.emptyImage).setImageResource(R.mipmap.img_load_failed)
            view.findViewById<TextView>(R.id.emptyText).setText(R.string.have_no_ecg_data)
            UIKit.invisible(view.findViewById<TextView>(R.id.action))
        }
        adapter = RecordListAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.collapseAppBarLeftButton).setOnClickListener { onBackPressedSupport() }

        loadService.setListRetry { refresh() }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refresh() }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener { loadMore() }

        findViewById<TextView>(R.id.ecgAnalyzeServiceTip).setOnClickListener {
            // Does nothing until the first VIP response has arrived; only a vipState other than 1
            // leads to the VIP centre.
            vipInfo?.run {
                if (vipState != 1) {
                    RechargeActivity.showVipCenter(this@HeartEcgDataRecordListActivity)
                }
            }
        }

        adapter.setOnItemClickBlock { _, position, _ ->
            val entity = adapter.getItem(position)
            // Records without a duid cannot be opened; the detail screen gets isUnlock == 1 as a
            // boolean.
            entity.duid?.run {HeartEcgDetailActivity.viewEcgDetail(this@HeartEcgDataRecordListActivity, this, entity.isUnlock == 1)}
        }

    }

    /**
     * Builds a fresh parameter map on every call, so changing the selected family member takes
     * effect on the next refresh.
     */
    private fun refresh(){
        val param = hashMapOf<String, Any?>("measureItemType" to "heart_ecg",
            "uid" to UserConfigMMKV.selectedFamilyId)
        if (!ecgGradeType.isNullOrEmpty()) {
            param["heartGradeEnum"] = ecgGradeType!!
        }
        val refreshLayout: RefreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Becomes true only after the request has returned, so the finishing lambda passed to
        // execute can tell a returned page from a failed one.
        var hasLoadSuccess = false
        rxLifeScope.execute({
            // pageSize is added before the cache key is built, so the key's JSON includes it.
            param["pageSize"] = 30
            val list = RxHttp.getEncrypt("/measure/ecg/list").apply {
                // Tries the network first and falls back to the cached copy only when the request
                // fails.
                setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                // The key embeds the JSON of the parameters, so each family member and grade
                // filter keeps its own cached first page.
                setCacheKey("/measure/ecg/list?json=${JsonKit.parseToJson(param)}")
                addAll(param)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyArrayParser<HeartEcgRecordWrapper.HeartEcgRecord>() {}).await()
            hasLoadSuccess = true
            adapter.setData(list)
            if (list.isNullOrEmpty()) {
                loadService.showCallback(ListEmptyCallback::class.java)
            }else{
                loadService.showSuccess()
            }
            // A full page of 30 means more may exist: 30 items enables load more with no-more-data
            // off, while 12 items disables load more and marks no more data.
            refreshLayout.setEnableLoadMore( list.size==30)
            refreshLayout.setNoMoreData ( list.size != 30 )
        },
            { loadService.onRefreshError(it) },
            { onRefreshEmpty(adapter, loadService) },
            { refreshLayout.onRefreshFinish(hasLoadSuccess) })
        // Runs right after the list request is started, not after it finishes, so the list and VIP
        // requests run at the same time.
        genAnalyzeEcgTip()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the list every time the screen returns to the foreground, so changes made on
        // other screens, such as the detail screen, show up here.
        refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMembershipStatusChanged(event: RefreshMembershipStatus){
        genAnalyzeEcgTip()
    }

    private fun loadMore(){
        // The offset is the number of items already loaded; when the adapter has no collection
        // yet, no request is made.
        val currSize = adapter.collection?.size?: return
        val param = hashMapOf<String, Any?>("measureItemType" to "heart_ecg",
            "uid" to UserConfigMMKV.selectedFamilyId)
        if (!ecgGradeType.isNullOrEmpty()) {
            param["heartGradeEnum"] = ecgGradeType!!
        }

        val refreshLayout: RefreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        rxLifeScope.execute({
            param["pageSize"] = 30
            // For example, after two full pages the adapter holds 60 items, so fieldIndex 60 asks
            // for the third page.
            param["fieldIndex"] = currSize.toLong()
            // No cache mode or cache key is set here, unlike in refresh, so only the first page
            // can come from cache.
            val list = RxHttp.getEncrypt("/measure/ecg/list").apply {
                addAll(param)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyArrayParser<HeartEcgRecordWrapper.HeartEcgRecord>() {}).await()
            if (!list.isNullOrEmpty()) {
                // Exactly 30 keeps paging on; from 1 to 29 items are still appended but paging
                // stops.
                if (list.size == 30) {
                    refreshLayout.setEnableLoadMore(true)
                } else {
                    refreshLayout.setNoMoreData(true)
                }
                adapter.addData(list)
            } else {
                refreshLayout.setNoMoreData(true)
            }
        }, null, { refreshLayout.onLoadMoreFinish() })

    }

    /**
     * Stays null until the first VIP response and is overwritten on every refresh or membership
     * event.
     */
    private var vipInfo:VipInfoEntity? = null
    private fun genAnalyzeEcgTip() {
        rxLifeScope.launch {
            vipInfo = RxHttp.getEncrypt("/user/info/get/vip/info/" + UserConfigMMKV.selectedFamilyId).apply {
                addAll(hashMapOf<String, Any>())
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyDataParser<VipInfoEntity>() {}).await()
            vipInfo?.run {
                val tipText = findViewById<TextView>(R.id.ecgAnalyzeServiceTip)
                // Combines both fields into one key, with a null vipType counting as 0. For
                // example, vipState 1 with vipType 1 gives 11, the remaining-times text filled
                // with ecgNumber (null shows 0). vipState 1 with type 2 or 3 gives 12 or 13, the
                // automatic-analysis text. Any other pair, such as vipState 0 or 2, falls to the
                // free text.
                when (vipState * 10 + (vipType?: 0)) {
                    11 -> tipText.text = String.format(forString(R.string.tip_vip_analyze_ecg_times),ecgNumber?:0)
                    12, 13 -> tipText.text = forString(R.string.tip_vip_analyze_ecg_auto)
                    else -> tipText.text = forString(R.string.tip_vip_analyze_ecg_free)
                }
            }
        }
    }

    companion object {
        /**
         * The grade is stored under "arg1", the key that ecgGradeType reads.
         */
        fun showListByType(context: Context, ecgGradeType: String) {
            val intent = Intent(context, HeartEcgDataRecordListActivity::class.java)
            intent.putExtra("arg1", ecgGradeType)
            context.startActivity(intent)
        }

        /**
         * Every row uses the same layout, whatever the view type.
         */
        class RecordListAdapter(context: Context) : ListAdapter<HeartEcgRecordWrapper.HeartEcgRecord>(context, null) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_ecg_record
            }

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: HeartEcgRecordWrapper.HeartEcgRecord
            ) {
                holder.containerView!!.run {
                    // Branches are checked from top to bottom, so an exact match above wins over a
                    // range below. Each range includes both end codes and matches nothing if its
                    // first code is larger than its second. Every branch sets both the icon and
                    // the title, so a recycled row never keeps values from an earlier record.
                    when (entity.ecgResult) {
                        HeartGradeEnum.NORMAL.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_sinus)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.abnormal_unseen)
                        }
                        HeartGradeEnum.SINUS_RHYTHM.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_sinus)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.sinus_rhythm)
                        }
                        HeartGradeEnum.HIGH_RATE.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_sinus)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.high_hr)
                        }
                        HeartGradeEnum.LOW_RATE.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_sinus)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.low_hr)
                        }
                        HeartGradeEnum.SUPRAVENTRICULAR_PREMATURE_BEATS.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_pb1)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.supraventricular_premature_beats)
                        }
                        HeartGradeEnum.NOISE.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_uncertainty)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.ecg_noise)
                        }
                        HeartGradeEnum.IRREGULAR.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_uncertainty)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.irregular_heart_rate)
                        }
                        HeartGradeEnum.UNCERTAINTY.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_uncertainty)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.uncertainty)
                        }
                        HeartGradeEnum.ARRHYTHMIA.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_uncertainty)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(HeartGradeEnum.ARRHYTHMIA.gradeName)
                        }
                        in HeartGradeEnum.PREMATURE_BEATS_HIGH.gradeCode..HeartGradeEnum.PREMATURE_BEATS_LOW.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_pb1)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.pre_beat)
                        }
                        in HeartGradeEnum.ATRIAL_PREMATURE_BEATS.gradeCode..HeartGradeEnum.ATRIAL_PREMATURE_BEATS_LOW.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_pb1)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.atrial_premature_beats)
                        }
                        in HeartGradeEnum.AF.gradeCode..HeartGradeEnum.AF_HIGH.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_af)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.af)
                        }
                        in HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS.gradeCode..HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS_LOW.gradeCode -> {
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_pb2)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.ventricular_premature_beats)
                        }
                        else -> {
                            // Used for any code not matched above, including a record that has not
                            // been analysed yet.
                            findViewById<ImageView>(R.id.ecgIcon).setImageResource(R.mipmap.img_ecg_uncertainty)
                            findViewById<TextView>(R.id.ecgTypeTitle).setText(R.string.no_analyze_result_yet)
                        }
                    }

                    // recordTime is formatted with the pattern held in a string resource, so the
                    // date layout can differ between locales.
                    findViewById<TextView>(R.id.ecgDetectTime).text = TimeKit.toPatternString(entity.recordTime, forString(R.string.mm_dd_hh_mm_date_format))

                    // The flag is set in both cases, because a recycled row could otherwise keep
                    // VISIBLE from a previous unlocked record; GONE also frees its space.
                    findViewById<View>(R.id.analyzedFlag).visibility = if (entity.isUnlock == 1) View.VISIBLE else View.GONE
                }
            }

        }
    }
}
