/*
 * Shows a two-tab screen for the selected family member: monthly health reports on tab 0 and
 * uploaded survey reports on tab 1. Both tabs share one RecyclerView, and switching tabs swaps its
 * adapter and load-state overlay. Both lists are refetched by doExtra, by onResume once isLoaded
 * is set, and by results from the family switch or upload screens. Each survey fetch ends by
 * requesting membership info, which sets vipInfo, the tip text and the title. Until vipInfo
 * arrives, upload taps do nothing and tab changes leave the tip unchanged.
 */
package com.zenvolix.bestlink.module.report

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.HealthMonthlyReport
import com.zenvolix.bestlink.entity.SurveyReport
import com.zenvolix.bestlink.entity.VipInfoEntity
import com.zenvolix.bestlink.bus.Bus
import com.zenvolix.bestlink.event.RefreshMembershipStatus
import com.zenvolix.bestlink.loadsir.HealthDataNoContentCallback
import com.zenvolix.bestlink.loadsir.SurveyReportNoContentCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.h5.RechargeActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.changeTimeToStamp
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forString
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit.invisible
import com.jstudio.jkit.UIKit.visible
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.android.synthetic.main.fragment_health_report.*
import kotlinx.android.synthetic.main.item_rv_health_report.*
import kotlinx.android.synthetic.main.item_rv_survey_report.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import java.util.Calendar

class HealthReportFragment : CommonFragment() {
    /**
     * Stays null until getUserMemberInfo completes, and is replaced on each later membership
     * fetch.
     */
    private var vipInfo: VipInfoEntity? = null

    override fun setViewLayout(): Int {
        return R.layout.fragment_health_report
    }

    private lateinit var healthReportAdapter: HealthReportAdapter
    private lateinit var surveyReportAdapter: SurveyReportAdapter

    private lateinit var healthLoadService: LoadService<Any>
    private lateinit var surveyLoadService: LoadService<Any>

    /**
     * Request code for the family switch list, whose result carries the family id in "arg1" and
     * the name in "arg2".
     */
    private val requestCodeX = 444
    /**
     * Request code for the upload screen; its result only triggers a reload of both lists.
     */
    private val uploadRequestCode = 333

    override fun initialize() {
        // Registers onMembershipStatusChanged for this fragment's lifetime.
        Bus(this)
        healthReportAdapter = HealthReportAdapter(supportActivity)
        surveyReportAdapter = SurveyReportAdapter(supportActivity)
        reportRecyclerView.adapter = healthReportAdapter
        // Both load services wrap the same reportRecyclerView, so the code always resets one
        // overlay to success before showing the other's empty state.
        healthLoadService = LoadSir.getDefault().register(reportRecyclerView)
        healthLoadService.setCallBack(HealthDataNoContentCallback::class.java) { _, view ->
            view.findViewById<LinearLayout>(R.id.noContentLayout)
                .setBackgroundColor(forAttrColor(supportActivity, R.attr.windowBg_2))
            view.findViewById<TextView>(R.id.title).setText(R.string.no_data)
            view.findViewById<ImageView>(R.id.placeholderImage).setImageResource(R.mipmap.img_no_health_report_data)
            view.findViewById<TextView>(R.id.loadSirDesc).setText(R.string.generate_report_once_month)
            // The health empty state has no action, so its nextStep button is hidden.
            view.findViewById<TextView>(R.id.nextStep).invisible()
        }
        surveyLoadService = LoadSir.getDefault().register(reportRecyclerView)
        surveyLoadService.setCallBack(SurveyReportNoContentCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.uploadReport).setOnClickListener {
                toUploadReport()
            }
        }
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        collapseAppBarRightText.setOnClickListener {
            startForResult(FamilySwitchListFragment(), requestCodeX)
        }
        uploadSurveyReport.setOnClickListener {
            toUploadReport()
        }
        healthReportTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Position 0 means health reports and every other position means survey reports; the
            // tip is refreshed from cached vipInfo only if it has already loaded.
            override fun onTabSelected(tab: TabLayout.Tab) {
                vipInfo?.run {
                    genMemberReportServiceTip(tab.position, vipType, repostInterpretNumber)
                }
                if (tab.position == 0) {
                    surveyLoadService.showSuccess()
                    reportRecyclerView.adapter = healthReportAdapter
                    // Lists filled while this tab was hidden never set the overlay, so the empty
                    // state is decided here from itemCount.
                    if (healthReportAdapter.itemCount <= 0) {
                        healthLoadService.showCallback(HealthDataNoContentCallback::class.java)
                    }
                    return
                }
                healthLoadService.showSuccess()
                reportRecyclerView.adapter = surveyReportAdapter
                if (surveyReportAdapter.itemCount <= 0) {
                    surveyLoadService.showCallback(SurveyReportNoContentCallback::class.java)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        healthReportAdapter.setOnItemClickBlock { v, i, vt ->
            val report = healthReportAdapter.getItem(i)
            // Unlocked reports open in the web view with the user's uid, and the tap is ignored if
            // no user is stored; locked reports open the paid monthly report page instead.
            if (report.isUnlock == 1){
                WebActivity.showHealthMonthlyReport(supportActivity, report.date, UserConfigMMKV.user?.uid ?: return@setOnItemClickBlock)
            } else {
                RechargeActivity.loadPayMonthReport(supportActivity, report.date)
            }
        }
        surveyReportAdapter.setOnItemClickBlock { v, i, vt ->
            val uid = surveyReportAdapter.getItem(i).duid ?: return@setOnItemClickBlock
            val fragment = ReportInterpretResultFragment::class.java.newInstance()
            fragment.arguments = bundleOf("arg1" to uid)
            start(fragment)
        }
    }

    override fun doExtra() {
        getHealthReportList()
        getSurveyReportList()
        // Set right after both requests are launched, not after they finish, so any later onResume
        // reloads both lists.
        isLoaded = true
    }

    private var isLoaded = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMembershipStatusChanged(event: RefreshMembershipStatus){
        getUserMemberInfo()
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        // Results for other request codes or with a non-OK result code are ignored.
        if (requestCode != requestCodeX && requestCode != uploadRequestCode) return
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == requestCodeX) {
            // Both extras are required; if either is missing, neither the family nor the lists
            // change.
            val familyId = data?.getString("arg1") ?: return
            val familyName = data.getString("arg2") ?: return
            UserConfigMMKV.currentFamilyId = familyId
            toolbarTitle.text = forString(R.string.report_for_someone).format(familyName)
        }
        // Both request codes reach this point, so a successful upload also reloads both lists.
        getHealthReportList()
        getSurveyReportList()
    }

    private fun getHealthReportList() {
        rxLifeScope.execute({
            // Without a stored user or selected family, the fetch stops quietly and the adapter
            // keeps its old data.
            val user = UserConfigMMKV.user ?: return@execute
            val familyId = UserConfigMMKV.selectedFamilyId ?: return@execute
            val params = hashMapOf<String, Any?>("familyUserId" to familyId, "mainUserId" to user.uid)
            val healthReportTotal =
                RxHttp.getEncrypt("/health/report/month/list").apply {
                    addAll(params)
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }
                    .toParser(HealthReportTotalParser())
                    .await()
            healthReportAdapter.setData(healthReportTotal.monthListVos.toMutableList())
            // The data is stored even when the survey tab is showing, but the overlay is left to
            // that tab.
            if (healthReportTabLayout.selectedTabPosition == 1) return@execute
            if (healthReportAdapter.itemCount > 0) {
                healthLoadService.showSuccess()
            } else {
                healthLoadService.showCallback(HealthDataNoContentCallback::class.java)
            }
        })
    }

    private fun getSurveyReportList() {
        rxLifeScope.execute({
            val familyId = UserConfigMMKV.selectedFamilyId ?: return@execute
            // Only the first page of at most 50 records is requested.
            val params = hashMapOf<String, Any?>("pageNum" to 1, "pageSize" to 50, "uid" to familyId)
            val reportsObs =
                RxHttp.getEncrypt("/check/report/page").apply {
                    addAll(params)
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }
                    .toParser(SurveyReportSummaryParser())
                    .await()
            // The records are shown in reverse of the server's order, so [a, b, c] is shown as c,
            // b, a.
            val records = reportsObs.records.reversed()
            surveyReportAdapter.setData(records.toMutableList())
            if (healthReportTabLayout.selectedTabPosition == 0) return@execute
            if (surveyReportAdapter.itemCount > 0) {
                surveyLoadService.showSuccess()
            } else {
                surveyLoadService.showCallback(SurveyReportNoContentCallback::class.java)
            }
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
            // Membership info is refreshed after every survey list load, and also on each
            // RefreshMembershipStatus event.
            getUserMemberInfo()
        })
    }

    private fun getUserMemberInfo(){
        rxLifeScope.launch {
            val vipInfoEntity = RxHttp.getEncrypt("/user/info/get/vip/info/${UserConfigMMKV.selectedFamilyId}").apply {
                addAll(hashMapOf<String, Any?>())
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
                .toParser(VipInfoEntityParser())
                .await()
            // The tip is recomputed for whichever tab is selected now, and the title uses the
            // userName from the response.
            vipInfo = vipInfoEntity
            vipInfo?.run {
                genMemberReportServiceTip(healthReportTabLayout.selectedTabPosition, vipType, repostInterpretNumber)
                toolbarTitle.text = forString(R.string.report_for_someone).format(userName)
            }
        }
    }

    companion object {
        class HealthReportAdapter(context: Context) : ListAdapter<HealthMonthlyReport>(
            context, null
        ) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_health_report
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HealthMonthlyReport) {
                //设置封面以及标题，还有描述
                holder.healthReportItemImg.setImageResource(healthReportCovers[position % 3])
                holder.healthReportItemTitle.text = healthReportTitle(entity.date)
                holder.healthReportItemDesc.text = healthReportDate(entity.date)
                // The lock flag is shown exactly when isUnlock is 1, which is the same value that
                // opens the report directly on tap.
                holder.lockFlag.visibility = if (entity.isUnlock == 1) View.VISIBLE else View.GONE
            }
        }

        class SurveyReportAdapter(context: Context) : ListAdapter<SurveyReport>(
            context, null
        ) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_survey_report
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SurveyReport) {
                holder.surveyReportItemTitle.setText(R.string.survey_report)
                // Holds the length of uploadTime; the fallback of 3 is only used when uploadTime
                // is null, and then removeRange is not called.
                val timeStamp = entity.uploadTime?.length ?: 3
                holder.surveyReportItemDate.text = "${
                    forString(
                        R.string.report_time
                    )
                }: ${entity.uploadTime?.removeRange(timeStamp - 3, timeStamp) ?: ""}"
                // Only isInterpret 0 counts as waiting for analysis; any other value shows the
                // expert-analyzed mark.
                if (entity.isInterpret == 0) {
                    holder.tobeAnalyzeMark.visible()
                    holder.expertAnalyzedMark.invisible()
                } else {
                    holder.tobeAnalyzeMark.invisible()
                    holder.expertAnalyzedMark.visible()
                }
            }
        }

        private fun healthReportTitle(date: String): String {
            // For a "yyyy-MM" value, the text after index 4 is the two-digit month, which toInt
            // turns from "07" into 7.
            val month = date.substring(5).toInt()
            return forString(R.string.health_month_report).format(month)
        }

        private fun healthReportDate(date: String): String {
            val calendar = Calendar.getInstance()
            // The month is parsed and then moved to its last day, so a February in a leap year
            // gives an end date ending in -29.
            calendar.timeInMillis = changeTimeToStamp(date, "yyyy-MM")
            val dayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val endTime = TimeKit.toPatternString(calendar.timeInMillis, "yyyy-MM-dd")
            return "${forString(R.string.report_time)}: $date-01 ~ $endTime"
        }

        private val healthReportCovers =
            arrayListOf(R.mipmap.img_health_report_cover1, R.mipmap.img_health_report_cover2, R.mipmap.img_health_report_cover3)
    }

    private fun genMemberReportServiceTip(
        reportType: Int,
        vipType: Int?,
        times: Int?,
    ) {
        // On tab 1, the branch depends on whether vipType is 3 and whether times is positive. For
        // example, with vipType 3, times 2 and 5 survey items, the tip is tip_vip_upload_times
        // filled with 5 and 2. On tab 0, the branch depends on whether vipType is 1, 2 or 3.
        // Between them these branches cover every case for tabs 0 and 1, so the empty string is
        // reached only for any other position.
        reportServeTip.text = if (reportType == 1 && (vipType == null || vipType != 3) && (times == null || times <= 0)) {
            forString(R.string.tip_vip_report_analyze_service)
        } else if (reportType == 1 && (vipType == null || vipType != 3) && (times != null && times > 0)) {
            forString(R.string.tip_upload_times_no_member)
        } else if (reportType == 1 && (vipType != null && vipType == 3) && (times != null && times > 0)) {
            forString(R.string.tip_vip_upload_times).format(surveyReportAdapter.itemCount, times)
        } else if (reportType == 1 && (vipType != null && vipType == 3) && (times == null || times <= 0)) {
            forString(R.string.tip_vip_upload_times_zero).format(surveyReportAdapter.itemCount)
        } else if (reportType == 0 && (vipType != null && (vipType == 1 || vipType == 2 || vipType == 3))) {
            forString(R.string.tip_unlock_report_monthly)
        } else if (reportType == 0 && (vipType == null || vipType != 1) && (vipType == null || vipType != 2) && (vipType == null || vipType != 3)) {
            forString(R.string.tip_method_read_report)
        } else {
            ""
        }
    }

    fun toUploadReport() {
        // Does nothing while vipInfo is null. With one or more interpretations remaining, it opens
        // the upload screen for a result; otherwise it opens the recharge page.
        vipInfo?.run {
            if (repostInterpretNumber != null && repostInterpretNumber!! > 0) {
                startForResult(UploadReportFragment(), uploadRequestCode)
            } else {
                RechargeActivity.loadPaySurveyReport(supportActivity)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // isLoaded is false until doExtra has run, so nothing is fetched here before then; after
        // that, every resume reloads both lists.
        if (!isLoaded) return
        getHealthReportList()
        getSurveyReportList()
    }
}
