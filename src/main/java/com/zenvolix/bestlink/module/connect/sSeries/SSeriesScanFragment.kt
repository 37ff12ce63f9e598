/*
 * Shows a device-search screen for one supported watch model: it reads the target
 * PlatformSupportDevice from the arguments, gets location or Android 12 Bluetooth permissions, and
 * starts a scan through SSeriesBleService. Scan state arrives as an integer from
 * BaseService.liveScanDeviceState and drives the hint texts, the progress bar and the start/stop
 * button, while results from SSeriesBleService.liveScanResultList fill the list only during
 * scanning. Picking a list entry or resolving a scanned device replaces this screen with
 * SSeriesConnectingFragment, passing the device under "arg1". A running scan is stopped before
 * leaving, before QR scanning and when the view is destroyed.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.HandleScanResultCommonFragment
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.tools.checkBluetooth
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.isBluetoothTurnOn
import com.zenvolix.bestlink.tools.newAlertDialog
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.RuntimePermissions
import java.util.Locale

//s系列扫描
@RuntimePermissions
class SSeriesScanFragment : HandleScanResultCommonFragment() {

    companion object {
        /**
         * Binds each found BluetoothDevice to one row showing its name and address; the row's
         * connect button hands that device to onConnectClickBlock.
         */
        class BluetoothDeviceAdapter(context: Context) : ListAdapter<BluetoothDevice>(context) {

            /**
             * Set by the fragment in bindEvent after the adapter exists; while it is null, connect
             * clicks do nothing.
             */
            var onConnectClickBlock: ((BluetoothDevice) -> Unit)? = null

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_scan_result_device
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: BluetoothDevice) {
                holder.containerView!!.findViewById<TextView>(R.id.deviceName).text = entity.name
                holder.containerView!!.findViewById<TextView>(R.id.deviceMacAddress).text = entity.address
                // The listener is set again on every bind, so a recycled row always reports the
                // entity it currently shows.
                holder.containerView!!.findViewById<View>(R.id.actionConnect).setOnClickListener {
                    onConnectClickBlock?.invoke(entity)
                }
            }
        }
    }

    private lateinit var adapter: BluetoothDeviceAdapter

    /**
     * Read once on first access; if no parcelable is stored under "arg1", doExtra finishes the
     * host activity instead of scanning.
     */
    private val deviceInfo: PlatformSupportDevice? by lazy {
        arguments?.getParcelable("arg1")
    }

    // 21 空闲, 22 扫描中, 23 停止, 24 取消
    private var connectState = 21

    override fun setViewLayout(): Int {
        return R.layout.fragment_s_series_scan
    }

    /**
     * Starts in the idle look (prepare hint, hidden progress bar) before any scan state has been
     * observed.
     */
    override fun initialize() {
        adapter = BluetoothDeviceAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.scanResultDeviceList).adapter = adapter
        requireView().findViewById<TextView>(R.id.scanningHint).setText(R.string.prepare_to_connect)
        UIKit.gone(requireView().findViewById<View>(R.id.scanning))
        ImageKit.run { with(this@SSeriesScanFragment).loadOssUrl(deviceInfo?.picturePath) }
            .into(requireView().findViewById<ImageView>(R.id.watchImg))
    }

    override fun bindEvent() {
        //返回按钮
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        //获取帮助
        requireView().findViewById<View>(R.id.getHelpTips).setOnClickListener {
            WebActivity.loadUrl(supportActivity, deviceInfo?.helpLink ?: "https://help.example/news/detail.html?articleDuid=5eaa16b874144e07b8afd5a929f76031")
        }
        //主动搜索设备
        requireView().findViewById<View>(R.id.scanDevice).setOnClickListener {
            // The same button toggles: while scanning (22) it stops the scan, otherwise it starts
            // one through the permission-checked path.
            if (connectState == 22) {
                SSeriesBleService.stopScanService()
            } else {
                // From Android 12 (S) scanning also needs the runtime BLUETOOTH_SCAN and
                // BLUETOOTH_CONNECT permissions, so the scanForS variant is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    scanForSWithPermissionCheck()
                } else {
                    scanWithPermissionCheck()
                }
            }
        }

        //扫描二维码 添加设备
        requireView().findViewById<View>(R.id.scanQRCode).setOnClickListener {
            // The scan is stopped first so it does not keep running behind the code-scanning flow.
            if (connectState == 22) {
                SSeriesBleService.stopScanService()
            }
            scanToAddDevice()
        }
        //扫描结果列表
        SSeriesBleService.liveScanResultList.observe(this) {
            // Results are applied only while scanning; after a stop (23) or cancel (24) later
            // updates are ignored, so the list stays frozen at the last shown results and the user
            // can still pick from it.
            if (connectState == 22) {
                adapter.setData(it)
                LogKit.d(javaClass.simpleName, "adapter change")
            }
        }
        //扫描状态
        BaseService.liveScanDeviceState.observe(this) {
            // Stored before the UI update so the click handlers and the result observer see the
            // new state.
            connectState = it
            // Animates the visibility and text changes made in the branch below.
            TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.viewGroup))
            when (it) {
                21 -> {
                    LogKit.d(javaClass.simpleName, "scan state idle")
                    requireView().findViewById<TextView>(R.id.scanningHint).setText(R.string.prepare_to_connect)
                    UIKit.visible(requireView().findViewById(R.id.turnOnBluetoothHint))
                    requireView().findViewById<TextView>(R.id.turnOnBluetoothHint).setText(R.string.make_sure_to_turn_on_ble)
                    UIKit.gone(requireView().findViewById(R.id.scanning))
                    // Idle (21) and scanning (22) both clear the list, so every new scan starts
                    // empty; stop and cancel keep it.
                    adapter.clearData()
                    requireView().findViewById<TextView>(R.id.scanDevice)?.setText(R.string.start_scanning)
                }
                22 -> {
                    LogKit.d(javaClass.simpleName, "scan state scanning")
                    // The model is upper-cased with Locale.ROOT so the result does not depend on
                    // the device language.
                    requireView().findViewById<TextView>(R.id.scanningHint).text = forString(R.string.scanning_device).format(deviceInfo?.deviceModel?.uppercase(Locale.ROOT))
                    UIKit.visible(requireView().findViewById(R.id.turnOnBluetoothHint))
                    requireView().findViewById<TextView>(R.id.turnOnBluetoothHint).setText(R.string.make_sure_bt_is_ok)
                    UIKit.visible(requireView().findViewById(R.id.scanning))
                    adapter.clearData()
                    requireView().findViewById<TextView>(R.id.scanDevice).setText(R.string.stop_scanning)
                }
                23 -> {//停止
                    LogKit.d(javaClass.simpleName, "scan state stopped")
                    requireView().findViewById<TextView>(R.id.scanDevice)?.setText(R.string.start_scanning)
                    requireView().findViewById<TextView>(R.id.scanningHint)?.setText(R.string.scan_finish)
                    requireView().findViewById<TextView>(R.id.turnOnBluetoothHint)?.let { UIKit.gone(it) }
                    requireView().findViewById<TextView>(R.id.turnOnBluetoothHint)?.setText("")
                    requireView().findViewById<ProgressBar>(R.id.scanning)?.let { UIKit.gone(it) }
                }
                24 -> {//取消
                    LogKit.d(javaClass.simpleName, "scan state cancelled")
                    requireView().findViewById<TextView>(R.id.scanDevice)?.setText(R.string.start_scanning)
                    requireView().findViewById<TextView>(R.id.scanningHint)?.setText(R.string.scan_cancelled)
                    requireView().findViewById<TextView>(R.id.turnOnBluetoothHint)?.let { UIKit.gone(it) }
                    requireView().findViewById<TextView>(R.id.turnOnBluetoothHint)?.setText("")
                    requireView().findViewById<ProgressBar>(R.id.scanning)?.let { UIKit.gone(it) }
                }
            }
        }

        //选择连接设备
        adapter.onConnectClickBlock = {
            if (connectState == 22) {
                SSeriesBleService.stopScanService()
            }
            if (isBluetoothTurnOn()) {
                // pop() is called before start(), so the connecting screen takes the place of this
                // one.
                pop()
                // The chosen device's address and name are written into the argument object
                // itself, and that same object is passed on; without deviceInfo nothing is
                // started.
                deviceInfo?.let { old ->
                    //拿到新的mac地址与设备名
                    old.mac = it.address
                    old.name = it.name
                    start(SSeriesConnectingFragment().apply {
                        arguments = bundleOf("arg1" to old)
                    })
                }
            } else {
                ToastKit.show(R.string.bt_not_enable)
            }

        }
    }

    /**
     * Starts scanning right away when the screen opens, choosing the permission path by SDK level
     * as the scan button does.
     */
    override fun doExtra() {
        if (deviceInfo != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                scanForSWithPermissionCheck()
            } else {
                scanWithPermissionCheck()
            }
        } else {
            supportActivity.finish()
        }
    }

    /**
     * Unlike the list path, the resolved PlatformSupportDevice is passed on unchanged, with its
     * own mac and name.
     */
    override fun onResolveScanDeviceInfo(deviceInfo: PlatformSupportDevice) {
        val mac = deviceInfo.mac
        val deviceName = deviceInfo.deviceName

        LogKit.w(javaClass.simpleName, "${mac} & $deviceName")
        if (isBluetoothTurnOn()) {
            pop()
            start(SSeriesConnectingFragment().apply {
                arguments = bundleOf("arg1" to deviceInfo)
            })
        } else {
            ToastKit.show(R.string.bt_not_enable)
        }

    }

    /**
     * Stopping here keeps the scan from outliving the screen; it is done before super so the view
     * is still there.
     */
    override fun onDestroyView() {
        if (connectState == 22) {
            SSeriesBleService.stopScanService()
        }
        super.onDestroyView()
    }

    /**
     * Called through the scanWithPermissionCheck helper that PermissionsDispatcher generates from
     * this annotation, only after location access is granted.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun scan() {
        // Returns without scanning when the host is not a CommonActivity, since checkBluetooth
        // needs one.
        val commonActivity = (supportActivity as? CommonActivity) ?: kotlin.run {
            return
        }

        // checkBluetooth receives turnOnBleResult; when it returns true the scan starts at once.
        if (checkBluetooth(commonActivity, turnOnBleResult)) {
            startScan()
        }
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    fun scanForS() {
        val commonActivity = (supportActivity as? CommonActivity) ?: kotlin.run {
            return
        }

        if (checkBluetooth(commonActivity, turnOnBleResult)) {
            startScan()
        }
    }

    /**
     * Does nothing when deviceInfo is null.
     */
    private fun startScan() {
        deviceInfo?.let {
            SSeriesBleService.startScanService(it)
        }
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onShowLocationRationale() {
        // The first action opens the app settings page; the second closes the activity, since
        // scanning cannot go on without the permission.
        newAlertDialog(R.string.need_location_permission,  {
            IntentKit.toAppSettingPage(supportActivity)
        }, {
            supportActivity.finish()
        })
    }

    /**
     * A denied location permission ends the whole activity, not just this screen.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onDenyGrantLocationPermission() {
        ToastKit.show(R.string.lack_of_location_permission)
        supportActivity.finish()
    }

    /**
     * Only BLUETOOTH_CONNECT has rationale and denial handlers here; they behave like the location
     * ones.
     */
    @OnShowRationale(Manifest.permission.BLUETOOTH_CONNECT)
    fun onShowBluetoothRationale() {
        newAlertDialog(R.string.need_bluetooth_permission,  {
            IntentKit.toAppSettingPage(supportActivity)
        }, {
            supportActivity.finish()
        })
    }

    @OnPermissionDenied(Manifest.permission.BLUETOOTH_CONNECT)
    fun onDenyGrantBluetoothPermission() {
        ToastKit.show(R.string.lack_of_bluetooth_permission)
        supportActivity.finish()
    }

    /**
     * Registered as a field initializer so registration happens while the fragment is being
     * created, as the Activity Result API requires before the fragment starts.
     */
    private val turnOnBleResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // RESULT_OK starts the scan; any other result leaves it unstarted and tells the user to
        // turn Bluetooth on and try again.
        if (it.resultCode == Activity.RESULT_OK) {
            startScan()
        } else {
            requireView().findViewById<TextView>(R.id.scanningHint).setText(R.string.bt_not_enable)
            requireView().findViewById<TextView>(R.id.turnOnBluetoothHint).setText(R.string.turn_on_bt_and_retry)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the grant results to the PermissionsDispatcher-generated dispatcher, which then
        // calls scan, scanForS or the rationale and denial handlers.
        onRequestPermissionsResult(requestCode, grantResults)
    }
}
