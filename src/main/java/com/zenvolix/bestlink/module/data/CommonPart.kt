/*
 * Fetches health-module data for the signed-in user and the selected family member, binds the
 * results to shared card and list views, and routes jump actions to the matching screens. Every
 * fetcher except getModuleArticle first reads the user and selectedFamilyId from UserConfigMMKV
 * and returns null without any request if either is missing. Otherwise it runs on Dispatchers.IO
 * and returns a Deferred. Callers hand that Deferred to setDynamicListContent,
 * setEvaluationListContent or setWarningCardInfo, which await it with tryAwait and show or hide
 * views based on whether a result arrived. showCorrectLoadSir picks the empty-state page when
 * there is nothing to show.
 */
package com.zenvolix.bestlink.module.data

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.entity.Article
import com.zenvolix.bestlink.entity.ControlTarget
import com.zenvolix.bestlink.entity.DynamicCardInfo
import com.zenvolix.bestlink.entity.Evaluation
import com.zenvolix.bestlink.entity.JumpParams
import com.zenvolix.bestlink.entity.SubModule
import com.zenvolix.bestlink.entity.WarningCardInfo
import com.zenvolix.bestlink.loadsir.HealthDataNoContentCallback
import com.zenvolix.bestlink.loadsir.HealthDataNoDeviceCallback
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.cvd.CVDIntroActivity
import com.zenvolix.bestlink.module.cvd.CVDResultActivity
import com.zenvolix.bestlink.module.data.bp.BloodPressureDataSummaryActivity
import com.zenvolix.bestlink.module.data.heart.HeartDataSummaryActivity
import com.zenvolix.bestlink.module.data.sleep.SleepDataSummaryActivity
import com.zenvolix.bestlink.module.data.spo2h.Spo2hDataSummaryActivity
import com.zenvolix.bestlink.module.data.sport.SportDataSummaryActivity
import com.zenvolix.bestlink.module.data.temperature.TemperatureDataSummaryActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.network.postRequest
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.gone
import com.jstudio.jkit.invisible
import com.jstudio.jkit.setCompoundDrawable
import com.jstudio.jkit.visible
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

/**
 * Returns the risk card for cardType. The cache key is the path plus the JSON of the parameters,
 * so each cardType, user and family combination gets its own cache entry.
 * REQUEST_NETWORK_FAILED_READ_CACHE falls back to that entry when the request fails.
 */
suspend fun getHealthRiskCardInfo(cardType: String): Deferred<WarningCardInfo?>? {
    return withContext(Dispatchers.IO) {
        val user = UserConfigMMKV.getUser() ?: return@withContext null
        val familyUserId = UserConfigMMKV.selectedFamilyId ?: return@withContext null
        val json = hashMapOf("cardType" to cardType, "mainUserId" to user.uid, "familyUserId" to familyUserId)
        RxHttp.getEncrypt("/user/module/getHealthBox")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setCacheKey("/user/module/getHealthBox?json=${JsonKit.parseToJson(json)}")
                .addAll(json).addHeader("decrypt", "1").setDecoderEnabled(true)
                .toParser(WarningCardInfoParser()).async(this)
    }
}

/**
 * Same pattern as getHealthRiskCardInfo, but calls getMessageBox and decodes a list of dynamic
 * cards.
 */
suspend fun getDynamicBoxCardInfo(cardType: String): Deferred<List<DynamicCardInfo>?>? {
    return withContext(Dispatchers.IO) {
        val user = UserConfigMMKV.getUser() ?: return@withContext null
        val familyUserId = UserConfigMMKV.selectedFamilyId ?: return@withContext null
        val json = hashMapOf("cardType" to cardType, "mainUserId" to user.uid, "familyUserId" to familyUserId)
        RxHttp.getEncrypt("/user/module/getMessageBox")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setCacheKey("/user/module/getMessageBox?json=${JsonKit.parseToJson(json)}")
                .addAll(json).addHeader("decrypt", "1").setDecoderEnabled(true)
                .toParser(DynamicCardInfoListParser()).async(this)
    }
}

/**
 * Same pattern as getHealthRiskCardInfo, but calls getMeasureBox and decodes a list of
 * sub-modules.
 */
suspend fun getSubModule(cardType: String): Deferred<List<SubModule>?>? {
    return withContext(Dispatchers.IO) {
        val user = UserConfigMMKV.getUser() ?: return@withContext null
        val familyUserId = UserConfigMMKV.selectedFamilyId ?: return@withContext null
        val json = hashMapOf("cardType" to cardType, "mainUserId" to user.uid, "familyUserId" to familyUserId)
        RxHttp.getEncrypt("/user/module/getMeasureBox")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setCacheKey("/user/module/getMeasureBox?json=${JsonKit.parseToJson(json)}")
                .addAll(json).addHeader("decrypt", "1").setDecoderEnabled(true)
                .toParser(SubModuleListParser()).async(this)
    }
}

/**
 * Same pattern as getHealthRiskCardInfo, but calls getEvaluationBox and decodes a list of
 * evaluations.
 */
suspend fun getEvaluationList(cardType: String): Deferred<List<Evaluation>?>? {
    return withContext(Dispatchers.IO) {
        val user = UserConfigMMKV.getUser() ?: return@withContext null
        val familyUserId = UserConfigMMKV.selectedFamilyId ?: return@withContext null
        val json = hashMapOf("cardType" to cardType, "mainUserId" to user.uid, "familyUserId" to familyUserId)
        RxHttp.getEncrypt("/user/module/getEvaluationBox")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setCacheKey("/user/module/getEvaluationBox?json=${JsonKit.parseToJson(json)}")
                .addAll(json).addHeader("decrypt", "1").setDecoderEnabled(true)
                .toParser(EvaluationListParser()).async(this)
    }
}

/**
 * Needs no user or family, so it never returns null before the request, and its cache key depends
 * only on measureItemType.
 */
suspend fun getModuleArticle(cardType: String): Deferred<List<Article>?>? {
    return withContext(Dispatchers.IO) {
        val json = hashMapOf("measureItemType" to cardType)
        RxHttp.getEncrypt("/measure/queryMaterialArticle")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setCacheKey("/measure/queryMaterialArticle?json=${JsonKit.parseToJson(json)}")
                .addAll(json).addHeader("decrypt", "1").setDecoderEnabled(true)
                .toParser(ArticleListParser()).async(this)
    }
}

/**
 * Awaits the request itself, unlike the other fetchers. It returns the first target whose type
 * equals the argument, or null when the user or family is missing, the request yields nothing, or
 * no type matches.
 */
suspend fun getControlTarget(type: String): ControlTarget? {
    return withContext(Dispatchers.IO) {
        val user = UserConfigMMKV.getUser() ?: return@withContext null
        val familyUserId = UserConfigMMKV.selectedFamilyId ?: return@withContext null
        val json = hashMapOf("mainUserId" to user.uid, "familyUserId" to familyUserId)
        RxHttp.getEncrypt("/user/health/getControlTargets")
            .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .setCacheKey("/user/health/getControlTargets?json=${JsonKit.parseToJson(json)}")
            .addAll(json)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(ControlTargetListParser())
            .async(this)
            .tryAwait()
            ?.firstOrNull { type == it.type }
    }
}

/**
 * Hides the list when the Deferred is null, yields null, or yields an empty list. In that case
 * setData is not called, so the adapter keeps whatever it held before.
 */
suspend fun <T> setDynamicListContent(result: Deferred<List<T>?>?, recyclerView: RecyclerView?, adapter: ListAdapter<T>) {
    val list = result?.tryAwait()
    if (list.isNullOrEmpty()) {
        recyclerView?.gone()
    } else {
        recyclerView?.visible()
        adapter.setData(list)
    }
}

/**
 * Like setDynamicListContent, but also shows or hides the surrounding viewGroup together with the
 * list.
 */
suspend fun <T> setEvaluationListContent(result: Deferred<List<T>?>?, viewGroup: ViewGroup?, recyclerView: RecyclerView?, adapter: ListAdapter<T>) {
    val list = result?.tryAwait()
    if (list.isNullOrEmpty()) {
        viewGroup?.gone()
        recyclerView?.gone()
    } else {
        viewGroup?.visible()
        recyclerView?.visible()
        adapter.setData(list)
    }
}

/**
 * Fills the shared risk card in the activity's layout and returns the card so the caller can use
 * it further, or null after hiding the card layout.
 */
suspend fun CommonActivity.setWarningCardInfo(
    deferred: Deferred<WarningCardInfo?>?,
    hasSubMenu: Boolean = true
): WarningCardInfo? {
    val warningCardInfo = deferred?.tryAwait()
    if (warningCardInfo == null) {
        findViewById<LinearLayout>(R.id.healthCardLevLayout)?.gone()
        return null
    } else {
        findViewById<LinearLayout>(R.id.healthCardLevLayout)?.visible()
    }
    // An empty or null riskList shows the normal_data text. Otherwise reduce joins the entries
    // with single spaces, e.g. ["A", "B"] becomes "A B".
    findViewById<TextView>(R.id.healthRiskCardLevTitle).text = if (warningCardInfo.riskList.isNullOrEmpty()) {
        forString(R.string.normal_data)
    } else {
        warningCardInfo.riskList?.reduce { acc, s -> "$acc $s" }
    }
    // The right arrow is drawn only when hasSubMenu is true; passing false removes it.
    findViewById<TextView>(R.id.healthRiskCardLevTitle)
            .setCompoundDrawable(right = if (hasSubMenu) R.drawable.ic_arrow_right else null)
    findViewById<TextView>(R.id.healthRiskCardLevTitle).requestFocus()
    // The description and the date are optional and are hidden when null or empty, so a card that
    // is reused drops stale text.
    if (warningCardInfo.riskInterpret.isNullOrEmpty()) {
        findViewById<TextView>(R.id.healthCardLevDesc)?.gone()
    } else {
        findViewById<TextView>(R.id.healthCardLevDesc)?.visible()
        findViewById<TextView>(R.id.healthCardLevDesc).text = warningCardInfo.riskInterpret
    }
    if (warningCardInfo.riskAssessmentDate.isNullOrEmpty()) {
        findViewById<TextView>(R.id.healthCardLevDate)?.gone()
    } else {
        findViewById<TextView>(R.id.healthCardLevDate)?.visible()
        findViewById<TextView>(R.id.healthCardLevDate).text = warningCardInfo.riskAssessmentDate
    }
    // These two views may be absent from a layout, so the safe calls skip them, and a null
    // messageBoxVo leaves both texts null.
    findViewById<TextView>(R.id.healthCardTitle)?.text = warningCardInfo.messageBoxVo?.title
    findViewById<TextView>(R.id.healthCardSubTitle)?.text = warningCardInfo.messageBoxVo?.subTitle
    return warningCardInfo
}

/**
 * With data, the page switches to success before showDataBlock runs. Without data, the order of
 * checks picks the page. Viewing a relative gives the no-content page with the relatives message.
 * A saved product type gives the no-content page. No saved product type gives the no-device page.
 */
fun showCorrectLoadSir(loadService: LoadService<Any>, hasData: Boolean, isSupport: Boolean? = null, showDataBlock: () -> Unit) {
    if (hasData) {
        loadService.showSuccess()
        showDataBlock.invoke()
    } else {
        // When another family member is being viewed, the device check is skipped entirely, and
        // the next-step control is hidden.
        if (!UserConfigMMKV.isShowingMyInfo()) {
            loadService.setCallBack(HealthDataNoContentCallback::class.java) { _, v ->
                v.findViewById<TextView>(R.id.loadSirDesc).setText(R.string.unable_to_analyse_relatives_health)
                v.findViewById<View>(R.id.nextStep).invisible()
            }
            loadService.showCallback(HealthDataNoContentCallback::class.java)
        } else if (DeviceConfigMMKV.getSavedProductType() != null) {
            // Only an explicit false changes the text to device-not-supported. A null or true
            // value shows the no-content callback without this customisation.
            if (isSupport == false) {
                loadService.setCallBack(HealthDataNoContentCallback::class.java) { _, v ->
                    v.findViewById<TextView>(R.id.loadSirDesc).setText(R.string.device_not_support_function_tip)
                    v.findViewById<View>(R.id.nextStep).invisible()
                }
            }
            loadService.showCallback(HealthDataNoContentCallback::class.java)
        } else {
            loadService.showCallback(HealthDataNoDeviceCallback::class.java)
        }
    }
}

/**
 * Returns without doing anything when no user or family is selected. The request runs in the
 * activity's rxLifeScope, and the last two lambdas show and dismiss a loading dialog around it.
 */
fun handleDynamicQuestionnaireNavigation(activity: CommonActivity, pid: Long, title: String) {
    val user = UserConfigMMKV.getUser() ?: return
    val familyUserId = UserConfigMMKV.selectedFamilyId ?: return
    activity.rxLifeScope.execute({
        // pid 1 is the CVD assessment, every other pid is a web questionnaire
        if (pid != 1L) {
            // For questionnaires that can have a result, a missing newest result (or a failed
            // request) opens the detail page, and a present result opens the result page with
            // title. Questionnaires without results always open the detail page.
            if (Constants.Questionnaire.isThisQuestionnaireHasResult(pid)) {
                val json = hashMapOf("questionnairePid" to pid, "mainUserId" to user.uid, "familyUserId" to familyUserId)
                val questionnaireResult = postRequest("/questionnaire/newest/result", json)
                        .toParser(QuestionnaireResultParser())
                        .tryAwait()
                if (questionnaireResult == null) {
                    WebActivity.showEvaluationDetail(activity, pid)
                } else {
                    WebActivity.showEvaluationResult(activity, pid, title)
                }
            } else {
                WebActivity.showEvaluationDetail(activity, pid)
            }
        } else {
            // The CVD calculation is requested for the current time, formatted as "yyyy-MM-dd
            // HH:mm:ss". A null result, whether from no data or a failure, sends the user to the
            // intro screen instead of the result screen.
            val json = hashMapOf("date" to TimeKit.toPatternString(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"), "mainUserId" to user.uid, "familyUserId" to familyUserId)
            val questionnaireResult = getRequest("/user/cvd/cvdCalculate", json)
                    .toParser(CvdResultParser())
                    .tryAwait()
            if (questionnaireResult == null) {
                IntentKit.start(activity, CVDIntroActivity::class.java)
            } else {
                CVDResultActivity.showResult(activity)
            }
        }
    }, null, {
        activity.showProgressDialog(R.string.loading)
    }, {
        activity.dismissProgressDialog()
    })
}

/**
 * Type 1 opens a questionnaire, type 4 a web page, and type 3 an in-app module. Null params, any
 * other jumpType and unknown module names do nothing.
 */
fun Activity.navigateFromJumpParams(jumpType: Int, params: JumpParams?) {
    if (params == null) return
    when (jumpType) {
        1 -> {
            // The questionnaire flow needs a CommonActivity for its scope and dialog, so other
            // activities ignore type 1.
            if (this is CommonActivity) {
                // No title is available from the jump params, so an empty one is passed to the
                // result page.
                handleDynamicQuestionnaireNavigation(this, params.questionnaire, "")
            }
        }
        4 -> {
            val url = params.url
            // A null or empty url shows a broken-link toast instead of opening an empty page.
            if (url.isNullOrEmpty()) {
                ToastKit.show(R.string.sorry_link_is_broken)
            } else {
                WebActivity.loadUrl(this, url, params.title ?: "")
            }
        }
        3 -> {
            // Read once, so the Temperature and SpO2 screens get the same timestamp.
            val now = System.currentTimeMillis()
            when (params.appModule) {
                "BloodPressure" -> startActivity(Intent(this, BloodPressureDataSummaryActivity::class.java))
                "Temperature" -> TemperatureDataSummaryActivity.showContent(this, true, now)
                "SpO2" -> Spo2hDataSummaryActivity.showContent(this, true, now)
                "Heart" -> startActivity(Intent(this, HeartDataSummaryActivity::class.java))
                "Exercise" -> startActivity(Intent(this, SportDataSummaryActivity::class.java))
                "Sleep" -> startActivity(Intent(this, SleepDataSummaryActivity::class.java))
                "Portrait" -> WebActivity.showHealthPortrait(this)
            }
        }
    }
}
