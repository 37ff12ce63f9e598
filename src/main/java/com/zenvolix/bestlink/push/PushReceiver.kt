/*
 * Turns passthrough text messages from the Tencent XG push SDK into local notifications; a tap on
 * one opens a screen chosen from the message's custom JSON. The SDK's other callbacks only log.
 * onTextMessage drops the message unless several checks pass, then hands the strings to
 * handleReceivedMsg. That method parses the custom content into PushContent and asks
 * buildNotificationIntent for a target, falling back to the splash screen. It then wraps the
 * target in a PendingIntent and passes everything to NotificationHelper.
 */
package com.zenvolix.bestlink.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.PushContent
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.data.bp.BloodPressureDataSummaryActivity
import com.zenvolix.bestlink.module.data.heart.HeartDataSummaryActivity
import com.zenvolix.bestlink.module.data.sleep.SleepDataSummaryActivity
import com.zenvolix.bestlink.module.data.spo2h.Spo2hDataSummaryActivity
import com.zenvolix.bestlink.module.data.sport.SportDataSummaryActivity
import com.zenvolix.bestlink.module.data.temperature.TemperatureDataSummaryActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.module.home.health.ExpertConsultActivity
import com.zenvolix.bestlink.module.launch.SplashScreenActivity
import com.zenvolix.bestlink.module.report.HealthReportActivity
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage
import org.json.JSONObject

class PushReceiver:XGPushBaseReceiver() {
    /**
     * This and the following result callbacks only log their own name; result codes, tags,
     * accounts and click or show results are not read.
     */
    override fun onRegisterResult(p0: Context?, p1: Int, p2: XGPushRegisterResult?) {
        LogKit.d(this.javaClass.simpleName,"onRegisterResult")
    }

    override fun onUnregisterResult(p0: Context?, p1: Int) {
        LogKit.d(this.javaClass.simpleName,"onUnregisterResult")
    }

    override fun onSetTagResult(p0: Context?, p1: Int, p2: String?) {
        LogKit.d(this.javaClass.simpleName,"onSetTagResult")
    }

    override fun onDeleteTagResult(p0: Context?, p1: Int, p2: String?) {
        LogKit.d(this.javaClass.simpleName,"onDeleteTagResult")
    }

    override fun onSetAccountResult(p0: Context?, p1: Int, p2: String?) {
        LogKit.d(this.javaClass.simpleName,"onSetAccountResult")
    }

    override fun onDeleteAccountResult(p0: Context?, p1: Int, p2: String?) {
        LogKit.d(this.javaClass.simpleName,"onDeleteAccountResult")
    }

    override fun onSetAttributeResult(p0: Context?, p1: Int, p2: String?) {
        LogKit.d(this.javaClass.simpleName,"onSetAttributeResult")
    }

    override fun onQueryTagsResult(p0: Context?, p1: Int, p2: String?, p3: String?) {
        LogKit.d(this.javaClass.simpleName,"onQueryTagsResult")
    }

    override fun onDeleteAttributeResult(p0: Context?, p1: Int, p2: String?) {
        LogKit.d(this.javaClass.simpleName,"onDeleteAttributeResult")
    }

    override fun onNotificationClickedResult(p0: Context?, p1: XGPushClickedResult?) {
        LogKit.d(this.javaClass.simpleName,"onNotificationClickedResult")
    }

    override fun onNotificationShowedResult(p0: Context?, p1: XGPushShowedResult?) {
        LogKit.d(this.javaClass.simpleName,"onNotificationShowedResult")
    }

    /**
     * Returns silently, with no notification, on the first failed check: null context or message,
     * notifications switched off, no stored user, or a missing title or content.
     */
    override fun onTextMessage(context: Context?, message: XGPushTextMessage?) {
        if (context == null){return}
        if (message == null){return}
        // Logging happens before the toggle and user checks, so messages that end up dropped are
        // still logged.
        LogKit.d(this.javaClass.simpleName,message.toString())
        if (!AppConfigMMKV.notificationToggle){return}
        if (UserConfigMMKV.user == null){return}
        // The elvis returns leave onTextMessage itself, so a message without a title or content is
        // discarded rather than shown blank.
        val title = message.title ?: return
        val content = message.content ?: return
        handleReceivedMsg(context,title,content,message.customContent)
    }

    companion object{
        /**
         * Public in the companion so callers that already hold the title, content and custom JSON
         * can show the same notification without an XGPushTextMessage.
         */
        fun handleReceivedMsg(context: Context,title:String,content:String,customContent:String?){
            LogKit.d("PushReceiver","收到的自定义内容：$customContent")
            var pushContent: PushContent? = null
            try {
                // A null customContent is parsed as an empty string, and any parser exception is
                // swallowed. When either leaves pushContent null, no notification is shown.
                pushContent = JsonKit.getInstance().fromJson(customContent?:"",PushContent::class.java)
            }catch (e:Exception){}
            if (pushContent == null)return
            val notificationIntent = buildNotificationIntent(context,pushContent)
            // FLAG_IMMUTABLE exists only from API 23, and Android 12 and later reject a
            // PendingIntent that states no mutability, so the flag is added whenever the platform
            // has it.
            val flag = if (Build.VERSION.SDK_INT >= 23) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            }else{
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            var pendingIntent:PendingIntent
            if (notificationIntent != null){
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)// 使用 FLAG_ACTIVITY_CLEAR_TOP 会在想要的Activity之上的其他Activity逐个finish，直到启动指定Activity
                // Each notification (its id is the pushType) gets its own request code, because
                // extras do not count toward a PendingIntent's identity and FLAG_UPDATE_CURRENT
                // would overwrite them.
                pendingIntent = PendingIntent.getActivity(context, pushContent.pushType, notificationIntent, flag)
            }else{
                // With no specific target, tapping the notification opens the splash screen under
                // the fixed request code 1.
                val intent = Intent(context, SplashScreenActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                pendingIntent = PendingIntent.getActivity(context, 1, intent, flag)
            }
            // The when has only an else branch, so every push type currently goes to the "high"
            // channel.
            val channel_id = when(pushContent.pushType){
                else->"high"
            }
            NotificationHelper.showNotification(context,title,content,pushContent.pushType,pendingIntent,channel_id)
        }


        /**
         * Maps pushType, then usually intParam1, to an activity intent. It returns null for
         * unknown combinations or missing parameters, and handleReceivedMsg turns null into the
         * splash-screen fallback. Example: pushType 4 with intParam1 2 gives
         * SleepDataSummaryActivity, while pushType 4 with intParam1 7 gives null and thus the
         * splash screen.
         */
        fun buildNotificationIntent(context: Context,pushContent:PushContent):Intent?{
            return when(pushContent.pushType){
                1->{
                    // For type 1, intParam1 1 uses stringParam1 as the complete page address.
                    // intParam1 0 instead inserts stringParam2 as the duid query value of a fixed
                    // article page.
                    when(pushContent.intParam1){
                        1->{
                            if (!pushContent.stringParam1.isNullOrEmpty()){
                                Intent(context, WebActivity::class.java).also{intent->
                                    intent.putExtra("arg1",pushContent.stringParam1)
                                    // arg2 carries the resolved article_detail string and arg3 is
                                    // 0, the same trio that the other web targets pass.
                                    intent.putExtra("arg2", R.string.article_detail.forString())
                                    intent.putExtra("arg3",0)
                                }
                            }else{
                                null
                            }
                        }
                        0->{
                            if (pushContent.stringParam2.isNullOrEmpty()){
                                null
                            }else{
                                Intent(context, WebActivity::class.java).also{intent->
                                    intent.putExtra("arg1","https://m.vendor.example/#/pages/newsDetail/newsDetail?type=1&duid=${pushContent.stringParam2}")
                                    intent.putExtra("arg2", R.string.article_detail.forString())
                                    intent.putExtra("arg3",0)
                                }
                            }
                        }
                        else->null
                    }
                }
                2->{
                    // Type 2 ignores every parameter and always opens the consultation screen.
                    Intent(context, ExpertConsultActivity::class.java)
                }
                3->{
                    // Type 3 opens only the duid-based article page, and only when intParam1 is 0
                    // and stringParam2 is non-empty; everything else yields null.
                    if (pushContent.intParam1 == 0){
                        if (pushContent.stringParam2.isNullOrEmpty()){
                            null
                        }else{
                            Intent(context, WebActivity::class.java).also{intent->
                                intent.putExtra("arg1","https://m.vendor.example/#/pages/newsDetail/newsDetail?type=1&duid=${pushContent.stringParam2}")
                                intent.putExtra("arg2", R.string.article_detail.forString())
                                intent.putExtra("arg3",0)
                            }
                        }
                    }else{
                        null
                    }
                }
                4->{
                    when(pushContent.intParam1){
                        1->{
                            Intent(context, HeartDataSummaryActivity::class.java)
                        }
                        2->{
                            Intent(context, SleepDataSummaryActivity::class.java)
                        }
                        3->{
                            // The temperature, SpO2 and sport screens get arg1 true and the
                            // current time in milliseconds as arg2. The heart, sleep and
                            // blood-pressure screens get no extras.
                            Intent(context, TemperatureDataSummaryActivity::class.java).also {
                                it.putExtra("arg1",true)
                                it.putExtra("arg2",System.currentTimeMillis())
                            }
                        }
                        4->{
                            Intent(context, BloodPressureDataSummaryActivity::class.java)
                        }
                        5->{
                            Intent(context, Spo2hDataSummaryActivity::class.java).also {
                                it.putExtra("arg1",true)
                                it.putExtra("arg2",System.currentTimeMillis())
                            }
                        }
                        9->{
                            Intent(context, SportDataSummaryActivity::class.java).also {
                                it.putExtra("arg1",true)
                                it.putExtra("arg2",System.currentTimeMillis())
                            }
                        }
                        else ->{
                            null
                        }
                    }
                }
                5->{
                    // A longParam1 of 0 counts as absent, so no questionnaire page is built for
                    // it.
                    if (pushContent.longParam1 == 0L){
                        null
                    }else{
                        Intent(context, WebActivity::class.java).also{intent->
                            intent.putExtra("arg1","https://m.vendor.example/#/pages/questionnaire/questionnaire?pid=${pushContent.longParam1}")
                            // Unlike the article pages, the questionnaire page gets an empty arg2.
                            intent.putExtra("arg2","")
                            intent.putExtra("arg3",0)
                        }
                    }
                }
                // The when has only an else branch, so type 8 always yields null and opens the
                // splash screen.
                8->{
                    when(pushContent.intParam1){
                        else ->null
                    }
                }
                9->{
                    // A null or malformed stringParam1 yields no intent.
                    pushContent.stringParam1?.let { jsonString ->
                        val jsonObject = try { JSONObject(jsonString) } catch (e: Exception) { return null }
                        // The return null in the catch above leaves buildNotificationIntent
                        // itself, because let is inline, rather than just ending the lambda.
                        when(pushContent.intParam1){
                            1->{
                                // optString returns an empty string for a missing key, so absent
                                // date or uid values produce empty query parameters instead of a
                                // null intent.
                                val monthString = jsonObject.optString("date")
                                val monthUid = jsonObject.optString("uid")
                                Intent(context, WebActivity::class.java).also{intent->
                                    intent.putExtra("operateAction",0)
                                    intent.putExtra("arg1","https://m.vendor.example/#/pages/healthReport/index?date=$monthString&uid=$monthUid")
                                    intent.putExtra("arg2", "")
                                    intent.putExtra("arg3",0)
                                }
                            }
                            2->{
                                Intent(context, HealthReportActivity::class.java).also {
                                    // This branch targets a native screen with operateAction 2 and
                                    // the duid in arg3 and sets no arg1, whereas the web branches
                                    // use operateAction 0.
                                    it.putExtra("operateAction",2)
                                    it.putExtra("arg2","")
                                    it.putExtra("arg3",jsonObject.optString("duid"))
                                }
                            }
                            3->{
                                // A missing duid key still builds the follow-up page, with an
                                // empty duid query value.
                                val docUid = jsonObject.optString("duid")
                                Intent(context, WebActivity::class.java).also{intent->
                                    intent.putExtra("operateAction",0)
                                    intent.putExtra("arg1","https://m.vendor.example/#/pages/followUp/detail?duid=$docUid")
                                    intent.putExtra("arg2", "")
                                    intent.putExtra("arg3",0)
                                }
                            }
                            else->null
                        }
                    }
                }
                else->null
            }
        }
    }
}
