/*
 * Registers the device with the XG push service and then binds the locally stored user's uid to it
 * as a push account. Binding runs automatically after registration succeeds, and it can also be
 * called on its own. Unbinding clears every account on the device. All calls use the application
 * context from CommonApp.obtain().
 */
package com.zenvolix.bestlink.push

import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.jstudio.jkit.LogKit
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager

object PushManager {

    fun initializePush() {

        // Set before registerPush, so that registration runs with this option already on.
        XGPushConfig.enableOtherPush(CommonApp.obtain(), true)
        // 注册信鸽推送消息
        XGPushManager.registerPush(CommonApp.obtain(), object : XGIOperateCallback {
            override fun onSuccess(data: Any, flag: Int) {
                LogKit.d("TPush", "注册成功，设备token为：$data")
                // Binding waits for registration to succeed, because upsertAccounts attaches the
                // uid to the registered device.
                bindPushTokenToUserId()
            }

            override fun onFail(data: Any, errCode: Int, msg: String) {
                LogKit.d("TPush", "注册失败，错误码：$errCode,错误信息：$msg")
            }
        })

    }

    /**
     * 将推送token和用户ID进行绑定
     */
    fun bindPushTokenToUserId() {
        // If no user is stored or the uid is empty, the method returns without calling the push
        // service.
        val user = UserConfigMMKV.user ?: return
        if (user.uid.isEmpty()){ return }
        // The uid is sent as a single account with AccountType UNKNOWN.
        val list = arrayListOf(
            XGPushManager.AccountInfo(XGPushManager.AccountType.UNKNOWN.value, user.uid)
        )
        XGPushManager.upsertAccounts(CommonApp.obtain(), list, object : XGIOperateCallback {
            override fun onSuccess(data: Any?, flag: Int) {
                LogKit.d("TPush", "绑定用户id成功")
            }

            override fun onFail(data: Any?, errCode: Int, msg: String?) {
                LogKit.d("TPush", "绑定失败，错误码：$errCode,错误信息：$msg")
            }
        })
    }

    /**
     * 推送token与用户ID解绑
     */
    fun unbindTokenOfUser(){
        // Clears all bound accounts, not only the current user's uid.
        XGPushManager.clearAccounts(CommonApp.obtain())
    }

}
