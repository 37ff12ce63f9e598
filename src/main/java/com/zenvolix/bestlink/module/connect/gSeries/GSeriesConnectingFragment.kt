/*
 * Drives the screen that connects a G-series watch over Bluetooth. The agree button goes through a
 * runtime-permission check chosen by SDK level, then a Bluetooth-enabled check, then connect(),
 * which hands the parcelled device to GSeriesBleService. From then on the fragment only reacts to
 * numeric states posted on BaseService.liveConnectingDeviceState, updating one shared progress
 * dialog, running or cancelling a countdown job, and moving to the password, failure or my-device
 * screens. A password typed on the password screen is written back into the parcelled device and
 * connect() runs again.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.Manifest.permission
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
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
import com.jstudio.jkit.ResKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.then
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class GSeriesConnectingFragment : CommonFragment() {

    companion object {
        fun build(device: PlatformSupportDevice, isComeFormSavedDevicePage: Boolean): GSeriesConnectingFragment {
            // Arguments go in a bundle under "arg1" (device) and "arg2" (the saved-device flag),
            // the keys the lazy properties below read back.
            val fragment = GSeriesConnectingFragment::class.java.newInstance()
            fragment.arguments = bundleOf("arg1" to device, "arg2" to isComeFormSavedDevicePage)
            return fragment
        }
    }

    /**
     * Set only by startConnectingCountDown; calling it again overwrites the reference without
     * cancelling the earlier job.
     */
    var countDownJob: Job? = null

    /**
     * Built on first use by any dialog method, including a plain text update. Dismissal is
     * reported to this fragment as the dismiss listener.
     */
    private val progressDialog by lazy {
        val progressView = View.inflate(supportActivity, R.layout.dialog_loading_progress_with_action, null)
        val progressDialog = Dialog(supportActivity, R.style.LoadingDialogTheme)
        progressDialog.setContentView(progressView)
        progressDialog.setCanceledOnTouchOutside(true)
        progressDialog.setOnDismissListener(this)
        val layoutParams = progressDialog.window?.attributes
        layoutParams?.gravity = Gravity.CENTER
        progressDialog.window?.attributes = layoutParams

        // The action button abandons the attempt: it stops the countdown so the text is not
        // rewritten, then disconnects the service.
        progressView.findViewById<TextView>(R.id.actionProgress).setOnClickListener {
            progressDialog.dismiss()
            countDownJob.safeCancel()
            GSeriesBleService.disconnectDeviceService()
        }

        progressDialog
    }

    /**
     * Read once and cached, so the password assigned in onFragmentResult persists for later
     * connect() calls on the same instance.
     */
    private val deviceInfo: PlatformSupportDevice? by lazy {
        arguments?.getParcelable("arg1")
    }

    private val isConnectFromSavedDevice: Boolean by lazy {
        arguments?.getBoolean("arg2", false) ?: false
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_connecting
    }

    /**
     * Registered as a property initializer so the launcher exists before the fragment is started.
     * It is passed to checkBluetooth and, if the user turns Bluetooth on, retries connect().
     */
    private val turnOnBleResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                connect()
            } else ToastKit.show(R.string.unable_to_connect_without_bt)
        }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }

        requireView().findViewById<View>(R.id.agreeToConnect).setOnClickListener {
            // Android 12 (S) and later use the BLUETOOTH_CONNECT/BLUETOOTH_SCAN permission set,
            // while earlier versions use BLUETOOTH/BLUETOOTH_ADMIN; both sets also include the
            // location permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                agreeToConnectDeviceForSWithPermissionCheck()
            } else {
                agreeToConnectDeviceWithPermissionCheck()
            }
        }

        requireView().findViewById<View>(R.id.cancelConnect).setOnClickListener {
            disconnectDevice()
            supportActivity.onBackPressed()
        }

        // The observer is tied to this fragment's lifecycle. Values with no branch here, such as
        // -1 and 201, are ignored.
        BaseService.liveConnectingDeviceState.observe(this) {
            when (it) {
                // connecting
                32 -> {
                    showProgressDialog(R.string.connecting)
                    // The countdown is stopped by states 33, 134 and 135 and by the dialog's
                    // action button.
                    startConnectingCountDown()
                }
                // checking password
                33 -> {
                    countDownJob.safeCancel()
                    setProgressDialogText(forString(R.string.checking_password))
                }
                // password required
                135 -> {
                    countDownJob.safeCancel()
                    dismissProgressDialog()
                    startForResult(GSeriesInputPasswordFragment(), 112)
                }
                // syncing personal info
                36 -> setProgressDialogText(forString(R.string.syncing_personal_info))
                // syncing personal info failed
                137 -> {
                    ToastKit.show(R.string.sync_personal_info_failed)
                    dismissProgressDialog()
                }
                // updating device settings
                38 -> setProgressDialogText(forString(R.string.updating_device_settings))
                // connect finished
                139 -> {
                    showIconToast(R.string.connect_success, R.drawable.ic_done)
                    // The hosting activity is finished before MyDeviceActivity starts; "arg1" is
                    // true when the connection did not come from the saved-device page.
                    supportActivity.finish()
                    dismissProgressDialog()
                    startActivity(Intent(supportActivity, MyDeviceActivity::class.java).apply {
                        putExtra("arg1", !isConnectFromSavedDevice)
                    })
                }
                // connect failed
                134 -> {
                    countDownJob.safeCancel()
                    dismissProgressDialog()
                    showErrorToast(R.string.connect_failed)
                    start(ConnectFailFragment())
                    // Replacing the failure value with 201, which has no branch, stops a later
                    // observer from being handed 134 again and reopening the failure screen.
                    BaseService.liveConnectingDeviceState.postValue(201)
                }
            }
        }
    }

    @NeedsPermission(
        permission.ACCESS_BACKGROUND_LOCATION, permission.ACCESS_FINE_LOCATION,
        permission.ACCESS_COARSE_LOCATION, permission.BLUETOOTH_CONNECT, permission.BLUETOOTH_SCAN
    )
    fun agreeToConnectDeviceForS() {
        // Returns quietly if the host is not a CommonActivity, since checkBluetooth needs one.
        val activity = supportActivity as? CommonActivity ?: return
        // A true result means Bluetooth is already usable; otherwise the result of turnOnBleResult
        // decides whether connect() runs.
        if (checkBluetooth(activity, turnOnBleResult)) {
            connect()
        }
    }


    @NeedsPermission(
        permission.BLUETOOTH, permission.BLUETOOTH_ADMIN,
        permission.ACCESS_BACKGROUND_LOCATION, permission.ACCESS_FINE_LOCATION,
        permission.ACCESS_COARSE_LOCATION
    )
    fun agreeToConnectDevice() {
        val activity = supportActivity as? CommonActivity ?: return
        if (checkBluetooth(activity, turnOnBleResult)) {
            connect()
        }
    }


    private fun connect() {
        // Every guard returns without any message, so a device missing its MAC, name or password
        // never starts connecting.
        val deviceInfo = deviceInfo ?: return
        val mac = deviceInfo.mac
        if (mac.isNullOrEmpty()) return
        val name = deviceInfo.name
        if (name.isNullOrEmpty()) return
        val password = deviceInfo.password
        if (password.isNullOrEmpty()) return

        // Posting -1 before the service call replaces whatever state the last attempt left.
        BaseService.liveConnectingDeviceState.postValue(-1)
        GSeriesBleService.connectDeviceService(deviceInfo, isConnectFromSavedDevice)
    }

    @OnPermissionDenied(permission.ACCESS_BACKGROUND_LOCATION, permission.ACCESS_FINE_LOCATION)
    fun onDenyGrantLocationPermission() {
        ToastKit.show(R.string.lack_of_location_permission)
    }

    @OnNeverAskAgain(permission.ACCESS_BACKGROUND_LOCATION, permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
    fun onShowRationale() {
        // Both never-ask-again handlers offer the app settings page; only the Bluetooth one also
        // gives a second action that finishes the activity.
        newAlertDialog(R.string.need_location_permission, { IntentKit.toAppSettingPage(supportActivity) })
    }

    @OnNeverAskAgain(permission.ACCESS_BACKGROUND_LOCATION, permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION, permission.BLUETOOTH_CONNECT, permission.BLUETOOTH_SCAN)
    fun onShowBluetoothRationale() {
        newAlertDialog(
            R.string.need_bluetooth_permission,
            { IntentKit.toAppSettingPage(supportActivity) },
            { supportActivity.finish() })
    }

    @OnPermissionDenied(permission.ACCESS_BACKGROUND_LOCATION, permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION, permission.BLUETOOTH_CONNECT, permission.BLUETOOTH_SCAN)
    fun onDenyGrantBluetoothPermission() {
        ToastKit.show(R.string.lack_of_bluetooth_permission)
        // Denying the Bluetooth set closes the whole activity, whereas denying location only shows
        // a toast.
        supportActivity.finish()
    }

    private fun startConnectingCountDown() {
        // Launched in rxLifeScope, so the job ends with the fragment's lifecycle as well as
        // through countDownJob.
        countDownJob = rxLifeScope.launch {
            // The dialog keeps showing "connecting" for the first 3 seconds before any numbers
            // appear.
            delay(3000)
            // counts down from 120 to 0, one step per second
            var remaining = 120
            // Runs 121 times: the text goes "120s", "119s" … "0s", one second apart, about 124
            // seconds in all after launch. The job then ends and leaves "0s" shown.
            repeat(remaining + 1) {
                setProgressDialogText("${remaining}s")
                delay(1000)
                remaining--
            }
        }
    }

    override fun setProgressDialogText(content: String) {
        progressDialog.findViewById<TextView>(R.id.progressText)?.text = content
    }

    override fun showProgressDialog(stringId: Int, cancelable: Boolean) {
        // An id of 0 shows nothing.
        if (stringId != 0) showProgressDialog(ResKit.strRes(this, stringId), cancelable)
    }

    override fun showProgressDialog(message: String, cancelable: Boolean) {
        try {
            progressDialog.setCancelable(cancelable)
            // The dialog is shown before its text is set; any exception from showing it is printed
            // and swallowed.
            progressDialog.show()
            progressDialog.findViewById<TextView>(R.id.progressText)?.text = message
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An IllegalStateException raised while dismissing is printed rather than thrown.
     */
    override fun dismissProgressDialog() = try {
        progressDialog.isShowing.then(progressDialog.dismiss())
    } catch (e: IllegalStateException) {
        e.printStackTrace()
    }

    /**
     * The password typed on GSeriesInputPasswordFragment (request 112) replaces the one the watch
     * refused, and connecting starts again with it.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == 112 && resultCode == RESULT_OK) {
            // If data is null or has no "arg1", the password becomes null and connect() returns at
            // its password check.
            deviceInfo?.password = data?.getString("arg1")
            connect()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the code PermissionsDispatcher generates for @RuntimePermissions.
        // Without this call the annotated methods would never run after the permission dialog
        // closes.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    private fun disconnectDevice() {
        // Re-enables the agree button before disconnecting, so a connection can be requested
        // again.
        requireView().findViewById<TextView>(R.id.agreeToConnect).isEnabled = true
        GSeriesBleService.disconnectDeviceService()
    }
}
