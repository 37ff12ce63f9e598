/*
 * Base fragment that opens the QR scan screen and hands the scanned device to hooks that
 * subclasses override. It also fetches the user's matched devices. The launcher is registered as a
 * field initializer because registerForActivityResult must be called before the fragment is
 * created. scanToAddDevice launches the scan screen.
 */
package com.zenvolix.bestlink.basic

import android.app.Activity
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContracts

import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.DeviceScanQRCodeActivity
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.getRequest
import rxhttp.toParser
import rxhttp.tryAwait

/**
 * 处理扫描结果的通用fragment
 */
abstract class HandleScanResultCommonFragment : CommonFragment() {
    private val scanQRCodeResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            val platformSupportDevice =
                result.data?.getParcelableExtra<PlatformSupportDevice>("arg1")
            // An IMEI takes priority. The whole device goes to onResolveScanDeviceInfo only when
            // the IMEI is empty and a MAC is present. When both are empty or the extra is missing,
            // nothing is called.
            if (!platformSupportDevice?.imei.isNullOrEmpty()) {
                onResolveScanImeiNumber(platformSupportDevice?.imei!!)
            } else if (!platformSupportDevice?.mac.isNullOrEmpty()) {
                onResolveScanDeviceInfo(platformSupportDevice!!)
            }
        }

    open fun onResolveScanDeviceInfo(deviceInfo: PlatformSupportDevice) {}

    open fun onResolveScanImeiNumber(imeiNumber: String) {}

    fun scanToAddDevice() {
        val intent = Intent(supportActivity, DeviceScanQRCodeActivity::class.java)
        intent.putExtra("operateAction", 0)
        scanQRCodeResult.launch(intent)
    }

    /**
     * Returns the first device with state 1 from the first page of up to 30. It returns null when
     * no user is stored, the request fails (tryAwait yields null), or no device matches.
     */
    suspend fun fetchDeviceList(): PlatformSupportDevice? {
        val user = UserConfigMMKV.getUser() ?: return null
        getRequest("/user/device/getUserMatch", hashMapOf(
            "uid" to user.uid, "pageSize" to 30, "pageNumber" to 1
        )).toParser(object : BodyArrayParser<PlatformSupportDevice>() {}).tryAwait()
            ?.forEach {
                if (it.state == 1) {
                    return it
                }
            }
        return null
    }
}
