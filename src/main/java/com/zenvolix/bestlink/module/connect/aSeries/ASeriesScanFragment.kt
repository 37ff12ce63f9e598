/*
 * Shows a scan screen for one supported watch model, lists the Bluetooth devices found, and starts
 * binding the one the user taps. On start, doExtra runs a permission check. It then runs a
 * Bluetooth check and hands deviceInfo to ASeriesBleService to begin scanning. The service reports
 * its state through BaseService.liveScanDeviceState and its device list through
 * liveScanResultList. The fragment copies that state into connectState and redraws the hints,
 * buttons and list from it. When a device is tapped, any running scan is stopped and the server is
 * asked whether the MAC is known. A known MAC goes straight to ASeriesConnectingFragment; an
 * unknown one first needs an activation code.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import androidx.transition.TransitionManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.InputActiveCodeDialog
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.checkBluetooth
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.isBluetoothTurnOn
import com.zenvolix.bestlink.tools.newAlertDialog
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.yucheng.ycbtsdk.bean.ScanDeviceBean
import kotlinx.android.synthetic.main.fragment_g_series_scan.*
import kotlinx.android.synthetic.main.item_rv_scan_result_device.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class ASeriesScanFragment : CommonFragment() {

    /**
     * Read from the "arg1" argument. If it is null, doExtra finishes the activity, and startScan
     * and the bind paths do nothing.
     */
    val deviceInfo by lazy { arguments?.getParcelable<PlatformSupportDevice>("arg1") }

    // scan states: 21 idle, 22 scanning, 23 finished, 24 cancelled
    private var connectState = 21

    /**
     * Registered as a field so the launcher exists before the fragment starts, as AndroidX
     * requires. It is passed to checkBluetooth; an OK result starts the scan, and any other result
     * leaves hints asking the user to retry.
     */
    private val turnOnBleResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            startScan()
        } else {
            scanningHint.setText(R.string.bt_not_enable)
            turnOnBluetoothHint.setText(R.string.turn_on_bt_and_retry)
        }
    }

    /**
     * Assigned in initialize; bindEvent sets its click callback, so initialize has to run first.
     */
    private lateinit var adapter: ScanResultAdapter

    override fun setViewLayout() = R.layout.fragment_g_series_scan

    /**
     * Hides the scanning indicator until the service reports state 22, and loads the model picture
     * from deviceInfo.
     */
    override fun initialize() {
        adapter = ScanResultAdapter(supportActivity)
        scanResultDeviceList.adapter = adapter
        scanningHint.setText(R.string.prepare_to_connect)
        UIKit.gone(scanning)
        with(ImageKit) {
            with(this@ASeriesScanFragment)
                .loadOssUrl(deviceInfo?.picturePath)
                .into(watchImg)
        }
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }
        getHelpTips.setOnClickListener {
            WebActivity.loadUrl(supportActivity, deviceInfo?.helpLink ?: "https://help.example/news/detail.html?articleDuid=5eaa16b874144e07b8afd5a929f76031")
        }
        // One button both stops and starts. Its label changes only when the service reports a new
        // state below, not here.
        scanAgain.setOnClickListener {
            if (connectState == 22) {
                ASeriesBleService.Companion.stopScanService()
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    scanForSWithPermissionCheck()
                } else {
                    scanWithPermissionCheck()
                }
            }
        }
        // Lists are shown only while scanning, so a list that arrives after a stop or cancel does
        // not replace what is on screen. Entering state 21 or 22 clears the list.
        ASeriesBleService.liveScanResultList.observe(this, { result ->
            if (connectState == 22) {
                adapter.setData(result)
            }
        })
        // connectState is written only here, so the other checks of 22 follow whatever the service
        // last reported. beginDelayedTransition animates the show and hide changes made in this
        // pass.
        BaseService.Companion.liveScanDeviceState.observe(this, {
            connectState = it
            TransitionManager.beginDelayedTransition(viewGroup)
            when (connectState) {
                // Branches 24 and 23 reach views through safe calls, so a missing view is skipped;
                // branches 21 and 22 do not.
                24 -> {
                    LogKit.d(javaClass.simpleName, "scan state cancelled")
                    scanAgain?.setText(R.string.start_scanning)
                    scanningHint?.setText(R.string.scan_cancelled)
                    // Hides the hint and also clears its text.
                    turnOnBluetoothHint?.apply { UIKit.gone(this) }?.text = ""
                    scanning?.apply { UIKit.gone(this) }
                }
                21 -> {
                    LogKit.d(javaClass.simpleName, "scan state idle")
                    scanningHint.setText(R.string.prepare_to_connect)
                    UIKit.visible(turnOnBluetoothHint)
                    turnOnBluetoothHint.setText(R.string.make_sure_to_turn_on_ble)
                    UIKit.gone(scanning)
                    adapter.clearData()
                    scanAgain?.setText(R.string.start_scanning)
                }
                22 -> {
                    LogKit.d(javaClass.simpleName, "scan state scanning")
                    // Fills the scanning text with the model name in upper case. With no
                    // deviceInfo the argument is null.
                    scanningHint.text = String.format(forString(R.string.scanning_device), deviceInfo?.deviceModel?.uppercase())
                    UIKit.visible(turnOnBluetoothHint)
                    turnOnBluetoothHint.setText(R.string.make_sure_bt_is_ok)
                    UIKit.visible(scanning)
                    adapter.clearData()
                    scanAgain.setText(R.string.stop_scanning)
                }
                23 -> {
                    LogKit.d(javaClass.simpleName, "scan state stopped")
                    scanAgain?.setText(R.string.start_scanning)
                    scanningHint?.setText(R.string.scan_finish)
                    turnOnBluetoothHint?.apply { UIKit.gone(this) }?.text = ""
                    scanning?.apply { UIKit.gone(this) }
                }
            }
        })
        // Stops an active scan before binding, so results do not keep arriving while the bind
        // dialogs or the next screen are open.
        adapter.onConnectClickBlock = {scanResult ->
            if (connectState == 22) {
                ASeriesBleService.Companion.stopScanService()
            }
            bindWithMacCheck(scanResult)
        }
    }

    /**
     * Needs Bluetooth to be on; otherwise it shows a toast and makes no request. The server answer
     * decides the path: true hands off to the connecting screen, and false opens the activation
     * code dialog.
     */
    private fun bindWithMacCheck(scanResult: ScanDeviceBean) {
        if (!isBluetoothTurnOn()) {
            ToastKit.show(R.string.bt_not_enable)
            return
        }

        rxLifeScope.execute {
            // Encrypted GET request with a "decrypt" header and the decoder enabled; the body is
            // parsed as a Boolean.
            val macExist = RxHttp.getEncrypt("/device/existMac")
                .addAll(hashMapOf(
                    "mac" to scanResult.deviceMac
                ))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<Boolean>() {})
                .await()
            if (macExist) {
                // Writes the scanned MAC, name and fixed password into the same deviceInfo object
                // taken from the arguments, then passes it as "arg1" with "arg2" set to false.
                deviceInfo?.apply device@{
                    mac = scanResult.deviceMac
                    name = scanResult.deviceName
                    password = "0000" //for yc
                    startWithPop(ASeriesConnectingFragment::class.java.newInstance().apply {
                        arguments = bundleOf(
                            "arg1" to this@device,
                            "arg2" to false
                        )
                    })
                }
            } else {
                //input active code, then start fragment
                InputActiveCodeDialog.input(parentFragmentManager, scanResult.deviceMac) { code, dialog ->
                    activateDevice(code, scanResult, dialog)
                }
            }
        }
    }

    /**
     * Redeems the code for this MAC. The third and fourth lambdas show a progress dialog when the
     * request starts and dismiss it when it ends. On true it shows a toast and hands off exactly
     * like bindWithMacCheck. On false it only closes the dialog, with no message.
     */
    fun activateDevice(code: String, scanResult: ScanDeviceBean, dialog: InputActiveCodeDialog) {
        rxLifeScope.execute({
            RxHttp.getEncrypt("/device/redeemMacBindDevice")
                .addAll(hashMapOf(
                    "mac" to scanResult.deviceMac,
                    "activationCode" to code
                ))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<Boolean>() {})
                .await().also {
                    if (it) {
                        ToastKit.show(R.string.activate_successful)
                        dialog.dismiss()
                        deviceInfo?.apply device@{
                            mac = scanResult.deviceMac
                            name = scanResult.deviceName
                            password = "0000" //for yc
                            startWithPop(ASeriesConnectingFragment::class.java.newInstance().apply {
                                arguments = bundleOf(
                                    "arg1" to this@device,
                                    "arg2" to false
                                )
                            })
                        }
                    } else {
                        dialog.dismiss()
                    }
                }
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * Runs the first scan. On Android 12 (S) and later, the request also covers BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT.
     */
    override fun doExtra() {
        deviceInfo?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                scanForSWithPermissionCheck()
            } else {
                scanWithPermissionCheck()
            }
        } ?: supportActivity.finish()
    }

    /**
     * Stops a running scan when the view goes away, so the service does not keep scanning for a
     * screen that is gone.
     */
    override fun onDestroyView() {
        if (connectState == 22) {
            ASeriesBleService.Companion.stopScanService()
        }
        super.onDestroyView()
    }

    /**
     * Runs only once location permission is granted, and does nothing if the host is not a
     * CommonActivity. startScan runs here only when checkBluetooth returns true. The launcher
     * passed in sends the enable-Bluetooth result to turnOnBleResult.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun scan() {
        (supportActivity as? CommonActivity)?.apply {
            if (checkBluetooth(this, turnOnBleResult)) {
                startScan()
            }
        }
    }

    /**
     * Same as scan, but it also waits for the Android 12 Bluetooth permissions.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    fun scanForS() {
        (supportActivity as? CommonActivity)?.apply {
            if (checkBluetooth(this, turnOnBleResult)) {
                startScan()
            }
        }
    }

    /**
     * Passes the model description to the service, which then reports state and results through
     * the LiveData observed in bindEvent.
     */
    private fun startScan() {
        deviceInfo?.apply {
            ASeriesBleService.Companion.startScanService(this@apply)
        }
    }

    /**
     * The positive choice opens the app settings page; the negative choice closes the activity.
     */
    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun onShowRationale() {
        newAlertDialog(R.string.need_location_permission, {
            IntentKit.toAppSettingPage(supportActivity)
        }, {
            supportActivity.finish()
        })
    }

    /**
     * Location permission refused: toast, then close the activity.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun onDenyGrantLocationPermission() {
        ToastKit.show(R.string.lack_of_location_permission)
        supportActivity.finish()
    }

    /**
     * Same dialog flow as onShowRationale, with Bluetooth wording.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    @OnShowRationale(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    fun onShowBluetoothRationale() {
        newAlertDialog(R.string.need_bluetooth_permission, {
            IntentKit.toAppSettingPage(supportActivity)
        }, {
            supportActivity.finish()
        })
    }

    /**
     * Any of the four permissions refused on Android 12 or later: toast, then close the activity.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    fun onDenyGrantBluetoothPermission() {
        ToastKit.show(R.string.lack_of_bluetooth_permission)
        supportActivity.finish()
    }

    /**
     * Passes the result to the PermissionsDispatcher dispatcher, which calls the annotated methods
     * above.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    companion object {
        /**
         * Binds one row per ScanDeviceBean, showing its name, RSSI and MAC.
         */
        class ScanResultAdapter(context: Context): ListAdapter<ScanDeviceBean>(context, null) {

            /**
             * Set by bindEvent and called with the tapped row's device.
             */
            var onConnectClickBlock: ((scanDeviceBean: ScanDeviceBean) -> Unit)? = null

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: ScanDeviceBean) {
                holder.deviceName.text = entity.deviceName
                holder.deviceSignal.text = entity.deviceRssi.toString()
                // Signal colour threshold: -75 gives the normal colour, while -80 or -90 gives the
                // warning colour, because the test is strictly greater than -80.
                holder.deviceSignal.setTextColor(forColor(if (entity.deviceRssi > -80) R.color.label_normal else R.color.label_warning))
                holder.deviceMacAddress.text = entity.deviceMac
                // The listener is set again on every bind, so a recycled holder always reports the
                // entity it currently shows.
                holder.actionConnect.setOnClickListener {
                    onConnectClickBlock?.invoke(entity)
                }
            }

            override fun setViewLayout(type: Int) = R.layout.item_rv_scan_result_device
        }
    }

}
