/*
 * Connects an S-series Bluetooth device that arrives as a fragment argument and shows the progress
 * of the connection. Tapping agree goes through the generated
 * SSeriesConnectingFragmentPermissionsDispatcher: on Android 12 and later it asks for the
 * Bluetooth scan and connect permissions, and on older versions it asks for location. It then
 * checks that Bluetooth is on and hands the device to SSeriesBleService. The fragment observes the
 * shared BaseService.liveConnectingDeviceState LiveData and, depending on the code posted, drives
 * a progress dialog with a countdown, moves on to MyDeviceActivity, or opens ConnectFailFragment.
 * Permission results must be forwarded to the dispatcher in onRequestPermissionsResult.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.ConnectFailFragment
import com.zenvolix.bestlink.module.connect.MyDeviceActivity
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
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class SSeriesConnectingFragment : CommonFragment() {

    /**
     * Only the generated dispatcher calls this, once both Bluetooth permissions are granted.
     * turnOnBleResult is passed to checkBluetooth so that a later Bluetooth-enable result can
     * still reach connect when the check returns false.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    @NeedsPermission(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    fun agreeToConnectDeviceForS() {
        val activity = supportActivity as? CommonActivity ?: return
        val checked = checkBluetooth(activity, turnOnBleResult)
        if (checked) {
            connect()
        }
    }

    /**
     * This is the pre-Android 12 path. It follows the same flow as the method above but is gated
     * on the location permissions.
     */
    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    fun agreeToConnectDevice() {
        val activity = supportActivity as? CommonActivity ?: return
        val checked = checkBluetooth(activity, turnOnBleResult)
        if (checked) {
            connect()
        }
    }

    /**
     * Returns without doing anything when there is no argument device or when its mac or name is
     * empty. The value -1 matches no branch of the observer in bindEvent, so posting it replaces
     * an earlier stored code, such as 201, without any UI reaction.
     */
    private fun connect() {
        val deviceInfo = deviceInfo ?: return
        if (!deviceInfo.mac.isNullOrEmpty() && !deviceInfo.name.isNullOrEmpty()) {
            BaseService.liveConnectingDeviceState.postValue(-1)
            SSeriesBleService.connectDeviceService(deviceInfo)
        }
    }


    @OnPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    fun onDenyGrantLocationPermission() {
        ToastKit.show(R.string.lack_of_location_permission)
    }

    @OnShowRationale(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    fun onShowRationale() {
        // The rationale dialog sends the user to the app settings page instead of continuing the
        // pending request.
        newAlertDialog(R.string.need_location_permission, {
            IntentKit.toAppSettingPage(supportActivity)
        })
    }

    @OnShowRationale(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    fun onShowBluetoothRationale() {
        newAlertDialog(R.string.need_bluetooth_permission, {
            IntentKit.toAppSettingPage(supportActivity)
        }, {
            // Declining the Bluetooth rationale closes the whole activity, whereas declining
            // location only shows a toast.
            supportActivity.finish()
        })
    }

    @OnPermissionDenied(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    fun onDenyGrantBluetoothPermission() {
        ToastKit.show(R.string.lack_of_bluetooth_permission)
        supportActivity.finish()
    }


    /**
     * The job is held so that the 137 and 134 branches can stop the countdown.
     */
    private var countDownJob: Job? = null
    private fun startConnectingCountDown() {
        // The job is bound to the fragment lifecycle. It waits 3 s and then shows 121 labels, from
        // "120s" down to "0s", one per second, and leaves "0s" showing when it ends.
        countDownJob = rxLifeScope.launch {
            delay(3000)
            var timeCount = 120
            while (timeCount >= 0) {
                setProgressDialogText("${timeCount}s")
                delay(1000)
                timeCount--
            }
        }
    }

    /**
     * The activity result launcher is registered during field initialization, as the Activity
     * Result API requires, so it exists before the fragment starts.
     */
    private val turnOnBleResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            connect()
        } else {
            ToastKit.show(R.string.unable_to_connect_without_bt)
        }
    }

    /**
     * The device is read once from the "arg1" Parcelable and is null when the fragment has no
     * arguments.
     */
    private val deviceInfo: PlatformSupportDevice? by lazy {
        arguments?.getParcelable("arg1")
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }
        agreeToConnect.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                SSeriesConnectingFragmentPermissionsDispatcher.agreeToConnectDeviceForSWithPermissionCheck(this@SSeriesConnectingFragment)
            }else{
                SSeriesConnectingFragmentPermissionsDispatcher.agreeToConnectDeviceWithPermissionCheck(this@SSeriesConnectingFragment)
            }
        }

        cancelConnect.setOnClickListener {
            disconnectDevice()
            supportActivity.onBackPressed()
        }

        // The observer is tied to this fragment's lifecycle. Codes that match no branch, such as
        // -1 and 201, are ignored.
        BaseService.liveConnectingDeviceState.observe(this) {
            when (it) {
                32 -> {
                    showProgressDialog(R.string.connecting)
                    startConnectingCountDown()
                }

                33 -> {
                    setProgressDialogText(forString(R.string.syncing_personal_info))
                }

                // The activity is finished and the progress dialog dismissed before
                // MyDeviceActivity is launched from the same activity context.
                139 -> {
                    showIconToast(R.string.connect_success, R.drawable.ic_done)
                    supportActivity.finish()
                    dismissProgressDialog()
                    startActivity(Intent(supportActivity, MyDeviceActivity::class.java))
                }

                // The user stays on this screen with the dialog closed and can tap agree again.
                137 -> {
                    countDownJob.safeCancel()
                    ToastKit.show(R.string.sync_personal_info_failed)
                    dismissProgressDialog()
                }

                38 -> {
                    setProgressDialogText(forString(R.string.updating_device_settings))
                }

                // Posting 201 afterwards replaces 134 as the stored value. Because of this, the
                // failure branch does not run again when the observer becomes active once more.
                134 -> {
                    countDownJob.safeCancel()
                    dismissProgressDialog()
                    showErrorToast(R.string.connect_failed)
                    start(ConnectFailFragment())
                    BaseService.liveConnectingDeviceState.postValue(201)
                }
            }
        }
    }


    override fun setViewLayout(): Int = R.layout.fragment_connecting


    /**
     * Without forwarding to the dispatcher, the annotated grant, denial and rationale methods
     * would never run.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        SSeriesConnectingFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }


    /**
     * The agree button is re-enabled before the service is told to disconnect.
     */
    private fun disconnectDevice() {
        agreeToConnect.setEnabled(true)
        SSeriesBleService.disconnectDeviceService()
    }
}
