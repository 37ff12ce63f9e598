/*
 * Shows one ECG recording, identified by the duid passed at launch, together with its health-risk
 * card and derived heart indices, and hides the interpretation behind a shade until the record is
 * unlocked. doExtra loads the card and then the ECG, filling the chart and list through setData.
 * getMemberInfo runs on every resume and on membership events; it decides which purchase buttons
 * appear, or reveals the result outright. Reveal state always flows through showOrHideResult,
 * which records it in isResultShown so that a later reload keeps an already revealed result.
 * Unlocking uses one endpoint, called silently from checkRecordUnlock or after confirmation from
 * unlockEcgRecord.
 */
package com.zenvolix.bestlink.module.data.heart

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.bus.Bus
import com.zenvolix.bestlink.entity.Ecg
import com.zenvolix.bestlink.entity.HeartEcgIndex
import com.zenvolix.bestlink.entity.HeartGradeEnum
import com.zenvolix.bestlink.entity.VipInfoEntity
import com.zenvolix.bestlink.entity.WarningCardInfo
import com.zenvolix.bestlink.event.RefreshMembershipStatus
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.data.setWarningCardInfo
import com.zenvolix.bestlink.module.h5.RechargeActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.setListRetry
import com.zenvolix.bestlink.tools.showErrorToast
import com.zenvolix.bestlink.view.EcgDiagram
import com.zenvolix.bestlink.wxapi.WXPayEntryActivity
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.isNullOrZero
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rxhttp.async
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class HeartEcgDetailActivity : CommonActivity() {

    /**
     * Registered in initialize; bindEvent and doExtra both use it, so they must run after
     * initialize.
     */
    private lateinit var loadService: LoadService<Any>
    /**
     * Record id from the launch intent; a missing extra becomes an empty string rather than null,
     * and every request on this screen uses this value.
     */
    private val duid by lazy {
        intent.getStringExtra("arg1").orEmpty()
    }

    /**
     * Set by the caller when the record is already unlocked; when true, doExtra's final step
     * reveals the result before any membership check.
     */
    private val isUnlock by lazy {
        intent.getBooleanExtra("arg2", false)
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_heart_ecg_detail
    }

    /**
     * Lists the heart indices built in setData; created in initialize.
     */
    private lateinit var adapter: IndexAdapter

    override fun initialize() {
        setAppBarTitle(R.string.electrocardiogram)

        Bus(this)

        // Wraps the activity content so that doExtra can swap in loading, error and success
        // states.
        loadService = LoadSir.getDefault().register(this)

        adapter = IndexAdapter(this)
        findViewById<RecyclerView>(R.id.ecgDataList).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.ecgDataList).adapter = adapter

        // The free-use tip is shown unconditionally, and nothing else here hides it.
        UIKit.visible(findViewById<TextView>(R.id.freeTip))

    }

    override fun bindEvent() {

        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        // Export is not available; tapping it only shows a notice.
        findViewById<TextView>(R.id.export).setOnClickListener {
            showErrorToast(R.string.stay_tune_for_new_function)
        }

        // The time label and the help icon open the same article in the in-app browser.
        findViewById<TextView>(R.id.dataPointTime).setOnClickListener {
            WebActivity.loadUrl(this, "https://news.vendor.example/news/detail.html?articleDuid=f70b0c2be13c461bb72d4cc09cf0a73f")
        }

        findViewById<ImageView>(R.id.heartHelpInfo).setOnClickListener {
            WebActivity.loadUrl(this, "https://news.vendor.example/news/detail.html?articleDuid=f70b0c2be13c461bb72d4cc09cf0a73f")
        }

        // The health card can only be tapped while it is visible, and showOrHideResult ties that
        // visibility to the revealed state.
        findViewById<ConstraintLayout>(R.id.healthCardInterruptLayout).setOnClickListener {
            WebActivity.showHealthPortrait(this@HeartEcgDetailActivity)
        }

        // Asks for confirmation before unlocking; the message differs for the user's own record
        // and a family member's, according to UserConfigMMKV.isShowingMyInfo().
        findViewById<TextView>(R.id.interpret).setOnClickListener {
            newAlertDialog(
                if (UserConfigMMKV.isShowingMyInfo())
                    R.string.confirm_unlock_my_ecg_record
                else
                    R.string.confirm_unlock_family_ecg_record,
                {
                    unlockEcgRecord()
                }
            )
        }

        // Single-purchase flow: builds a payment request and hands it to the payment screen.
        findViewById<TextView>(R.id.analyzeOnce).setOnClickListener {
            val intent = Intent(this@HeartEcgDetailActivity, WXPayEntryActivity::class.java)
            // Type 3 and the ecg duid tie the payment to this record; price falls back to 2.0 only
            // when the price field is null.
            val req = hashMapOf<String, Any?>(
                "paymentUid" to UserConfigMMKV.getUser()?.uid,
                "uid" to UserConfigMMKV.selectedFamilyId,
                "type" to 3,
                "ecgDuid" to duid,
                "price" to (price?:2.0)
            )
            // The request is serialized to JSON and nested as a string under jsonStr, then the
            // whole map is serialized again and passed as the payment screen's "arg1" extra.
            val map = hashMapOf<String, Any?>()
            map["payType"] = "HEALTH_DATA_APP_PAY"
            map["jsonStr"] = JsonKit.parseToJson(req)
            intent.putExtra("arg1", JsonKit.parseToJson(map))
            startActivity(intent)
        }
        findViewById<TextView>(R.id.openMember).setOnClickListener {
            RechargeActivity.showVipCenter(this@HeartEcgDetailActivity)
        }
        // The retry action on the error page reruns the full load.
        loadService.setListRetry {
            doExtra()
        }
    }

    /**
     * Of the four blocks passed to execute, the first is the body and the second the error
     * handler; the third, null here, is the slot unlockEcgRecord uses to open its progress dialog.
     */
    override fun doExtra() {
        rxLifeScope.execute({

            loadService.showCallback(ListLoadingCallback::class.java)

            // 健康卡信息
            getEcgHealthRiskCardInfo(duid).apply {
                setWarningCardInfo(this, false)
            }

            // ecg数据
            RxHttp.getEncrypt("/measure/ecg/getOne")
                .addAll(
                    hashMapOf(
                        "duid" to duid,
                        "uid" to UserConfigMMKV.selectedFamilyId
                    )
                )
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<Ecg>() {}).await().apply {
                    setData(this)

                    loadService.showSuccess()
                }
        }, {
            ToastKit.show(it.getErrorMsg())
            loadService.showCallback(ListErrorCallback::class.java)
        }, null, {
            // Runs after both success and failure, so the shade first follows the launch flag;
            // getMemberInfo and checkRecordUnlock may reveal the result, before or after this.
            showOrHideResult(isUnlock || isResultShown)
        })
    }

    /**
     * Membership may have changed while the screen was hidden, for example after returning from
     * the payment or VIP screens, so it is fetched again on each resume.
     */
    override fun onResume() {
        super.onResume()
        getMemberInfo()
    }

    /**
     * Delivered on the main thread; refetches membership the same way onResume does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMembershipStatusChanged(refreshMembershipStatus: RefreshMembershipStatus) {
        getMemberInfo()
    }


    /**
     * Fills the header, chart and index list from one Ecg response.
     */
    private fun setData(data: Ecg) {
        // originSign is a JSON array of samples; null, empty or unparsable input falls back to the
        // one-sample list [0], so the chart still receives data.
        val signList = try {
            val s = data.originSign
            if (s.isNullOrEmpty()) {
                arrayListOf<Int>(0)
            } else {
                JsonKit.getInstance().fromJson(s, ArrayList::class.java)
            }
        } catch (e: Exception) {
            arrayListOf<Int>(0)
        }

        findViewById<TextView>(R.id.dataPointTime).text = TimeKit.toPatternString(data.startTime, forString(R.string.mm_dd_hh_mm_date_format))
        // Some grades use localized strings and others show the enum's own gradeName; any code not
        // listed shows the no-result text.
        findViewById<TextView>(R.id.subModuleData1).text = when (data.ecgResult) {
            HeartGradeEnum.NORMAL.gradeCode -> forString(R.string.no_abnormal)
            HeartGradeEnum.HIGH_RATE.gradeCode -> forString(R.string.high_hr)
            HeartGradeEnum.LOW_RATE.gradeCode -> forString(R.string.low_hr)
            HeartGradeEnum.UNCERTAINTY.gradeCode -> forString(R.string.uncertainty)
            HeartGradeEnum.SINUS_RHYTHM.gradeCode -> forString(R.string.sinus_rhythm)
            HeartGradeEnum.ARRHYTHMIA.gradeCode -> HeartGradeEnum.ARRHYTHMIA.gradeName
            HeartGradeEnum.PREMATURE_BEATS_HIGH.gradeCode -> HeartGradeEnum.PREMATURE_BEATS_HIGH.gradeName
            HeartGradeEnum.PREMATURE_BEATS_MED.gradeCode -> HeartGradeEnum.PREMATURE_BEATS_MED.gradeName
            HeartGradeEnum.PREMATURE_BEATS_LOW.gradeCode -> HeartGradeEnum.PREMATURE_BEATS_LOW.gradeName
            HeartGradeEnum.SUPRAVENTRICULAR_PREMATURE_BEATS.gradeCode -> HeartGradeEnum.SUPRAVENTRICULAR_PREMATURE_BEATS.gradeName
            HeartGradeEnum.ATRIAL_PREMATURE_BEATS.gradeCode -> forString(R.string.atrial_premature_beats)
            HeartGradeEnum.ATRIAL_PREMATURE_BEATS_HIGH.gradeCode -> HeartGradeEnum.ATRIAL_PREMATURE_BEATS_HIGH.gradeName
            HeartGradeEnum.ATRIAL_PREMATURE_BEATS_MED.gradeCode -> HeartGradeEnum.ATRIAL_PREMATURE_BEATS_MED.gradeName
            HeartGradeEnum.ATRIAL_PREMATURE_BEATS_LOW.gradeCode -> HeartGradeEnum.ATRIAL_PREMATURE_BEATS_LOW.gradeName
            HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS.gradeCode -> forString(R.string.ventricular_premature_beats)
            HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS_HIGH.gradeCode -> HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS_HIGH.gradeName
            HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS_MED.gradeCode -> HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS_MED.gradeName
            HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS_LOW.gradeCode -> HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS_LOW.gradeName
            HeartGradeEnum.AF.gradeCode -> forString(R.string.af)
            HeartGradeEnum.AF_SUSPECT.gradeCode -> HeartGradeEnum.AF_SUSPECT.gradeName
            HeartGradeEnum.NOISE.gradeCode -> forString(R.string.ecg_noise)
            else -> forString(R.string.no_ecg_result_yet)
        }

        // Heart rate is truncated, not rounded: 72.9 is shown as 72.
        findViewById<TextView>(R.id.avgHeartRate).text = "${forString(R.string.avg_hr)} ${data.avgHeartRate.toInt()} ${forString(R.string.beats_per_min)}"

        // Cleared before setting, so a reload draws only this record's samples.
        findViewById<EcgDiagram>(R.id.ecgDiagram).clearData()
        findViewById<EcgDiagram>(R.id.ecgDiagram).setData(data.frequency, signList)

        // Paper-speed caption; for example, a frequency of 250 gives "25mm/s, 10mm/mV, 250Hz".
        findViewById<TextView>(R.id.ecgHint).text = "25mm/s, 10mm/mV, ${data.frequency}Hz"

        // The 400 ms delay lets the diagram be measured with its new data; scrolling to its full
        // width then lands at the right end, since the scroll view clamps to its range.
        findViewById<HorizontalScrollView>(R.id.scrollView).postDelayed({
            findViewById<HorizontalScrollView>(R.id.scrollView).smoothScrollTo(findViewById<EcgDiagram>(R.id.ecgDiagram).measuredWidth, 0)
        }, 400)


        // Average heart rate is always listed; HRV and QT only when above zero, so a record with
        // avgHrv 0 and avgQt 410 yields two rows.
        val indexList = ArrayList<HeartEcgIndex>()
        indexList.add(HeartEcgIndex(forString(R.string.avg_hr), data.avgHeartRate.toInt(), forString(R.string.beats_per_min)))

        if (data.avgHrv > 0) {
            indexList.add(HeartEcgIndex(forString(R.string.hrv), data.avgHrv.toInt(), forString(R.string.millis_sec)))
        }
        if (data.avgQt > 0) {
            indexList.add(HeartEcgIndex(forString(R.string.qt_title), data.avgQt.toInt(), forString(R.string.millis_sec)))
        }

        adapter.setData(indexList)

    }

    /**
     * Runs on the IO dispatcher and yields null when there is no user or no selected family. The
     * async job is a child of this withContext scope, so the call returns only once that request
     * completes, and a failure of that request fails this call too.
     */
    private suspend fun getEcgHealthRiskCardInfo(duid: String) = withContext(Dispatchers.IO) {
        UserConfigMMKV.getUser() ?: return@withContext null
        val selectedFamilyId = UserConfigMMKV.selectedFamilyId ?: return@withContext null
        val req = hashMapOf(
            "duid" to duid,
            "uid" to selectedFamilyId,
        )
        // On network failure the cached response is read; the cache key embeds the request JSON,
        // so each record and family member is cached separately.
        RxHttp.getEncrypt("/measure/ecg/getHealthBox")
            .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .setCacheKey("/measure/ecg/getHealthBox?json=${JsonKit.parseToJson(req)}")
            .addAll(req)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyDataParser<WarningCardInfo>() {})
            .async(this)
    }


    /**
     * Per-analysis price from the last membership response; read by the analyzeOnce handler.
     */
    private var price: Double? = 0.0

    /**
     * Fetches membership for the selected family id and sets the purchase controls to match.
     */
    private fun getMemberInfo() {
        rxLifeScope.launch {
            RxHttp.getEncrypt("/user/info/get/vip/info/${UserConfigMMKV.selectedFamilyId}")
                .addAll(hashMapOf<String, Any>())
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<VipInfoEntity>() {})
                .await().apply {
                    // vipType 2 or 3 with vipState 1 sees results directly, and the buttons are
                    // left as they are.
                    if ((vipType == 3 || vipType == 2) && vipState == 1) {
                        showOrHideResult(true)
                        return@apply
                    }

                    // vipState 1 hides the membership offer.
                    findViewById<View>(R.id.openMember).visibility = if ((vipState) == 1) View.GONE else View.VISIBLE

                    // Single purchase is offered when vipType or ecgNumber is null or zero; the
                    // interpret button takes the opposite state, so exactly one of the two shows.
                    findViewById<TextView>(R.id.analyzeOnce).visibility = if (vipType.isNullOrZero() || ecgNumber.isNullOrZero()) View.VISIBLE else View.GONE
                    findViewById<View>(R.id.interpret).visibility = if (findViewById<TextView>(R.id.analyzeOnce).visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    // The remaining-count tip is shown only for vipType 1.
                    findViewById<TextView>(R.id.shadeTip).visibility = if (vipType == 1) View.VISIBLE else View.GONE

                    price = ecgPrice?.toDouble()

                    if (findViewById<TextView>(R.id.analyzeOnce).visibility == View.VISIBLE) {
                        // The price is shown as an integer and defaults to 2; for example,
                        // ecgPrice 5.0 formats as 5.
                        findViewById<TextView>(R.id.analyzeOnce).text = forString(R.string.ecg_analyze_once_price).format(ecgPrice?.toInt()?:2)
                    }
                    if (findViewById<TextView>(R.id.shadeTip).visibility == View.VISIBLE) {
                        // ecgNumber 3 formats the count message with 3, and 0 selects the no-count
                        // message; null is not 0, so it formats the count message with 0.
                        findViewById<TextView>(R.id.shadeTip).text = if (ecgNumber != 0)
                            forString(R.string.tip_ecg_analyze_times).format(ecgNumber?:0)
                        else
                            forString(R.string.tip_no_ecg_analyze_times)
                    }

                    // 检查解锁情况，如果可以直接显示，则不需要解锁
                    checkRecordUnlock(this)

                }
        }
    }

    /**
     * Asks the server whether this record can be shown without a confirmed unlock; active vipType
     * 1 members skip this check and go through the interpret dialog.
     */
    private fun checkRecordUnlock(vipInfo: VipInfoEntity) {
        if (vipInfo.vipType == 1 && vipInfo.vipState == 1) {
            return
        }
        rxLifeScope.launch {

            RxHttp.getEncrypt("/measure/unlock/ecg/$duid")
                .addAll(hashMapOf<String, Any>())
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {})
                .await().apply {

                    // Any successful response reveals the result; the body is ignored.
                    showOrHideResult(true)

                }
        }
    }

    /**
     * Confirmed unlock from the interpret dialog; it calls the same endpoint as checkRecordUnlock,
     * but adds a progress dialog and a success toast.
     */
    internal fun unlockEcgRecord() {
        rxLifeScope.execute({

            RxHttp.getEncrypt("/measure/unlock/ecg/$duid")
                .addAll(hashMapOf<String, Any>())
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {})
                .await().apply {
                    ToastKit.show(R.string.interpret_successful)
                    showOrHideResult(true)
                }
        }, null, {
            // The start hook opens the progress dialog, and the final hook closes it whether the
            // call succeeded or failed.
            showProgressDialog(R.string.interpreting)
        }, {
            dismissProgressDialog()
        })
    }


    /**
     * Last state set by showOrHideResult; doExtra's final step reads it, so a reload does not
     * cover again a result that membership or unlocking already revealed.
     */
    private var isResultShown = false

    /**
     * Revealing shows the health card, the level description and the divider and hides the shade;
     * hiding does the reverse.
     */
    private fun showOrHideResult(isShow: Boolean) {
        isResultShown = isShow
        findViewById<ConstraintLayout>(R.id.healthCardInterruptLayout).visibility = if (isShow) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.healthCardLevDesc).visibility = if (isShow) View.VISIBLE else View.GONE
        findViewById<View>(R.id.divider).visibility = if (isShow) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.shadeLayout).visibility = if (isShow) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * Puts the extras under the keys that the lazy duid and isUnlock fields read.
         */
        fun viewEcgDetail(context: Context, duid: String, isUnlock: Boolean) {
            context.startActivity(Intent(context, HeartEcgDetailActivity::class.java).apply {
                putExtra("arg1", duid)
                putExtra("arg2", isUnlock)
            })
        }

        /**
         * Binds each HeartEcgIndex row to item_rv_ecg_data, with no click handling.
         */
        class IndexAdapter(context: Context) : ListAdapter<HeartEcgIndex>(context, null) {
            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: HeartEcgIndex
            ) {
                // The !! throws if the row layout lacks these views.
                holder.containerView?.findViewById<TextView>(R.id.itemTitle)!!.text = entity.title
                holder.containerView?.findViewById<View>(R.id.itemIcon)
                // Value and unit are joined without a space: value 45 with unit text "ms" shows
                // "45ms".
                holder.containerView?.findViewById<TextView>(R.id.itemValue)!!.text =
                    "${entity.value}${entity.unitText}"
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_ecg_data
            }
        }
    }
}
