// Stands in for Tencent push (com.tencent.android.tpush): registration answers at once with a generated token, the
// accounts bound to it are kept, and XGPushBaseReceiver turns a pass-through message broadcast (ACTION_PUSH_MESSAGE
// with extras title, content, custom_content) into onTextMessage. No other pushes arrive.
package com.tencent.android.tpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.UUID

/** Debug logs and vendor channels have nothing to switch here. */
object XGPushConfig {
    @JvmStatic
    fun enableDebug(context: Context, debug: Boolean) {}

    @JvmStatic
    fun enableOtherPush(context: Context, enable: Boolean) {}
}

object XGPushManager {
    enum class AccountType(val value: Int) { UNKNOWN(0) }

    data class AccountInfo(val accountType: Int, val accountName: String)

    /** Test-facing: the token registration answers with, and the accounts bound to it. */
    @JvmStatic
    val token = "standin-" + UUID.randomUUID().toString().replace("-", "")
    @JvmStatic
    val accounts = ArrayList<AccountInfo>()

    @JvmStatic
    fun registerPush(context: Context, callback: XGIOperateCallback) = callback.onSuccess(token, 0)

    @JvmStatic
    fun upsertAccounts(context: Context, accountInfoList: List<AccountInfo>, callback: XGIOperateCallback) {
        accountInfoList.forEach { info ->
            accounts.removeAll { it.accountType == info.accountType }
            accounts += info
        }
        callback.onSuccess(token, 0)
    }

    @JvmStatic
    fun clearAccounts(context: Context) = accounts.clear()
}

data class XGPushTextMessage(val title: String?, val content: String?, val customContent: String?)

class XGPushRegisterResult
class XGPushClickedResult
class XGPushShowedResult

abstract class XGPushBaseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != ACTION_PUSH_MESSAGE) return
        onTextMessage(context, XGPushTextMessage(
            intent.getStringExtra("title"), intent.getStringExtra("content"), intent.getStringExtra("custom_content")))
    }

    abstract fun onRegisterResult(context: Context?, errorCode: Int, result: XGPushRegisterResult?)
    abstract fun onUnregisterResult(context: Context?, errorCode: Int)
    abstract fun onSetTagResult(context: Context?, errorCode: Int, tagName: String?)
    abstract fun onDeleteTagResult(context: Context?, errorCode: Int, tagName: String?)
    abstract fun onSetAccountResult(context: Context?, errorCode: Int, account: String?)
    abstract fun onDeleteAccountResult(context: Context?, errorCode: Int, account: String?)
    abstract fun onSetAttributeResult(context: Context?, errorCode: Int, attributeName: String?)
    abstract fun onQueryTagsResult(context: Context?, errorCode: Int, data: String?, operateName: String?)
    abstract fun onDeleteAttributeResult(context: Context?, errorCode: Int, attributeName: String?)
    abstract fun onNotificationClickedResult(context: Context?, result: XGPushClickedResult?)
    abstract fun onNotificationShowedResult(context: Context?, result: XGPushShowedResult?)
    abstract fun onTextMessage(context: Context?, message: XGPushTextMessage?)

    companion object {
        const val ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE"
    }
}
