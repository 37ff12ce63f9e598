/*
 * Runs the connection flow for a device passed in the fragment arguments. Tapping agree goes
 * through the permission-check extension for the running SDK level, then checkBluetooth, then
 * connect(). connect() posts -1 to BaseService.liveConnectingDeviceState and hands the device to
 * ASeriesBleService. Progress comes back through that same shared LiveData. The observer in
 * bindEvent maps each state code to dialog text, starting or cancelling the countdown, the failure
 * screen, or finishing the host and opening MyDeviceActivity. Cancelling unbinds through execute
 * and leaves without waiting for the result.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.rxLifeScope

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.ConnectFailFragment
import com.zenvolix.bestlink.module.connect.MyDeviceActivity
import com.zenvolix.bestlink.module.connect.unbindASeries
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.checkBluetooth
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.safeCancel
import com.zenvolix.bestlink.tools.showErrorToast
import com.zenvolix.bestlink.tools.showIconToast
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.ToastKit

import kotlinx.android.synthetic.main.fragment_connecting.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * A系列系列设备的连接操作
 * A系列设备连接上后可以进行个人资料配置=连接设备
 */
class ASeriesConnectingFragment : CommonFragment() {

    /**
     * Parcelable read from the "arg1" argument; null when there are no arguments or no such entry,
     * in which case connect() does nothing.
     */
    private val deviceInfo: PlatformSupportDevice? by lazy {
        arguments?.getParcelable("arg1")
    }

    /**
     * Falls back to false when there are no arguments, so the success screen is then told to show
     * the newly connected message.
     */
    private val isConnectFromSavedDevice by lazy { arguments?.getBoolean("arg2", false) ?: false }
    /**
     * Holds the running countdown so that the connecting-failed and profile-sync states can cancel
     * it.
     */
    private var countDownJob: Job? = null

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is started. A RESULT_OK from the enable-Bluetooth screen is one of the
     * two routes into connect().
     */
    private val turnOnBleResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) connect() else ToastKit.show(R.string.unable_to_connect_without_bt)
    }

    private val connectResult = registerForActivityResult(ActivityResultContracts.RequestPermission()) { result ->
        if (result) turnOnBleResult.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        else ToastKit.show(R.string.unable_to_connect_without_bt)
    }

    /**
     * The observer is bound with this fragment as lifecycle owner, so state codes posted while the
     * fragment is not active are not delivered until it becomes active again.
     */
    override fun bindEvent() {

        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }

        agreeToConnect.setOnClickListener {
            // On API 31 (S) and above, the check also needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
            // below that, only fine location is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                agreeToConnectDeviceForSWithPermissionCheck() // 检查 Android12 蓝牙权限 后连接设备
            } else {
                agreeToConnectDeviceWithPermissionCheck() // 检查权限后连接设备 Android 12以下只需要位置权限
            }
        }
        cancelConnect.setOnClickListener {
            disconnectDevice()
            // Navigates back right after the unbind is started; its progress dialog and outcome
            // are not awaited.
            supportActivity.onBackPressed()
        }

        /**
         * 设备连接状态变更
         */
        BaseService.liveConnectingDeviceState.observe(this) {
            when (it) {
                // 连接中
                32 -> {

                    showProgressDialog(R.string.connecting)

                    // 开始倒计时自动放弃
                    startConnectingCountDown()
                }

                // 连接失败
                134 -> {
                    // The countdown is cancelled first so it stops writing seconds into a dialog
                    // that is being dismissed.
                    countDownJob.safeCancel()
                    dismissProgressDialog()
                    showErrorToast(R.string.connect_failed)
                    start(ConnectFailFragment())
                    // 将状态还原为未连接
                    BaseService.liveConnectingDeviceState.postValue(201)
                }

                // 同步个人资料
                33 -> {
                    // 个人资料开始同步时取消倒计时
                    countDownJob.safeCancel()
                    setProgressDialogText(forString(R.string.syncing_personal_info))
                }

                // 同步个人资料失败
                137 -> {
                    ToastKit.show(R.string.sync_personal_info_failed)
                    dismissProgressDialog()
                }

                // 更新设备设置
                38 -> {
                    setProgressDialogText(forString(R.string.updating_device_settings))
                }

                // 连接并同步成功
                139 -> {
                    showIconToast(R.string.connect_success, R.drawable.ic_done)
                    supportActivity.finish()
                    dismissProgressDialog()
                    val intent = Intent(supportActivity, MyDeviceActivity::class.java)

                    // 从手机连接过来的需要显示设备连接成功
                    intent.putExtra("arg1", !isConnectFromSavedDevice)
                    startActivity(intent)
                }
            }

        }

    }

    /**
     * 同意连接设备
     * 检测蓝牙状态后再连接
     */
    @android.annotation.SuppressLint("NeedOnRequestPermissionsResult", "MissingPermission")
    fun agreeToConnectDevice() {
        // If the host is not a CommonActivity the call returns silently, with no toast and no
        // connection attempt.
        val activity = (supportActivity as? CommonActivity) ?: return
        // 首先检测蓝牙状态
        val bluetoothState = checkBluetooth(activity, turnOnBleResult)
        // Only a true result connects here; otherwise connecting waits on the turnOnBleResult
        // callback.
        if (bluetoothState) {
            connect()
        }
    }

    /**
     * Same body as agreeToConnectDevice; it is the entry point the API 31+ permission path calls
     * once its wider permission set is granted.
     */
    @android.annotation.SuppressLint("NeedOnRequestPermissionsResult", "MissingPermission")
    fun agreeToConnectDeviceForS() {
        val activity = (supportActivity as? CommonActivity) ?: return
        // 首先检测蓝牙状态
        val bluetoothState = checkBluetooth(activity, turnOnBleResult)
        if (bluetoothState) {
            connect()
        }
    }

    /**
     * 连接设备
     */
    private fun connect() {
        // Copied into a local because a lazy-delegated property cannot be smart-cast after the
        // null check.
        val deviceInfo = this.deviceInfo
        // A missing device, or an empty mac or name, ends the call without any message or state
        // change.
        if (deviceInfo != null
                && !deviceInfo.mac.isNullOrEmpty()
                && !deviceInfo.name.isNullOrEmpty()) {

            // Posted before the service call, so observers see this state before any state the
            // service reports.
            BaseService.liveConnectingDeviceState.postValue(-1)

            ASeriesBleService.connectDeviceService(deviceInfo)
        }
    }

    fun onDenyGrantLocationPermission() {
        ToastKit.show(R.string.lack_of_location_permission)
    }

    /**
     * Offers the app settings page, where the location permission can be granted by hand.
     */
    fun onShowRationale() {
        newAlertDialog(R.string.need_location_permission, {
            IntentKit.toAppSettingPage(supportActivity)
        })
    }

    /**
     * The second lambda finishes the host activity, so declining the dialog leaves the whole
     * connect screen.
     */
    fun onShowBluetoothRationale() {
        newAlertDialog(R.string.need_bluetooth_permission, {
            IntentKit.toAppSettingPage(this@ASeriesConnectingFragment.supportActivity)
        }, {
            this@ASeriesConnectingFragment.supportActivity.finish()
        })
    }

    /**
     * Finishes the host activity as well, since no connection can be made without the permission.
     */
    fun onDenyGrantBluetoothPermission() {
        ToastKit.show(R.string.lack_of_bluetooth_permission)
        supportActivity.finish()
    }

    /**
     * 连接倒计时，实际上等同于超时倒计时，倒计时期间连接上了就要取消
     */
    private fun startConnectingCountDown() {
        // Launched in rxLifeScope, so it ends with the lifecycle if it is not cancelled. After a 2
        // s delay, repeat runs 31 times with leftTime going 30 → 0. That shows "30s" down to "0s"
        // one second apart, about 33 s in total, and it only updates the text.
        countDownJob = rxLifeScope.launch {
            delay(2000)
            var leftTime = 30
            repeat(leftTime + 1) {
                setProgressDialogText("${leftTime}s")
                delay(1000)
                leftTime--
            }
        }
    }

    /**
     * Forwards the results to the two-argument dispatcher extension, which picks the follow-up by
     * request code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    private fun disconnectDevice() {
        // Re-enables the agree button before the unbind runs, so a new attempt can be started.
        agreeToConnect.isEnabled = true
        // unbindASeries runs through execute in rxLifeScope, with lambdas that show and dismiss
        // the operating dialog.
        execute(rxLifeScope, { unbindASeries() }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_connecting
    }
}
