/*
 * Scans for a Bluetooth watch and lists what it finds. The device template comes from the fragment
 * arguments, and the scan itself runs in GSeriesBleService. The fragment reacts to two shared
 * LiveData streams from the service layer. BaseService.liveScanDeviceState drives connectState and
 * the hint texts, while GSeriesBleService.liveScanResultList fills the list only while the state
 * is scanning. Before a scan starts, runtime permissions are checked (Bluetooth ones on Android
 * 12+, location ones before that), then Bluetooth itself is checked. Tapping a result stops any
 * running scan and replaces this screen with the connecting screen for that address.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.tools.checkBluetooth
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.isBluetoothTurnOn
import com.zenvolix.bestlink.tools.newAlertDialog
import com.inuker.bluetooth.library.search.SearchResult
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.gone
import com.jstudio.jkit.visible
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class GSeriesScanFragment : CommonFragment() {

    /**
     * Created in initialize; bindEvent assigns its click block afterwards, so initialize must run
     * first.
     */
    private lateinit var adapter: ScanResultAdapter
    /**
     * Read once from the "arg1" parcelable argument. If it is null, doExtra finishes the activity,
     * and startScan and the click handler do nothing.
     */
    private val deviceInfo by lazy { arguments?.getParcelable<PlatformSupportDevice>("arg1") }

    // scan states: 21 idle, 22 scanning, 23 stopped, 24 cancelled
    private var connectState = 21

    /**
     * Registered at construction, as the activity-result API requires before the fragment is
     * started. checkBluetooth receives this launcher, and this callback resumes the scan when the
     * user enables Bluetooth.
     */
    private val turnOnBleResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            startScan()
        } else {
            // On refusal, the hints ask the user to enable Bluetooth and retry through the scan
            // button.
            requireView().findViewById<TextView>(R.id.scanningHint).setText(R.string.bt_not_enable)
            requireView().findViewById<TextView>(R.id.turnOnBluetoothHint)
                .setText(R.string.turn_on_bt_and_retry)
        }
    }

    override fun setViewLayout() = R.layout.fragment_g_series_scan

    override fun initialize() {
        adapter = ScanResultAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.scanResultDeviceList).adapter = adapter
        requireView().findViewById<TextView>(R.id.scanningHint).setText(R.string.prepare_to_connect)
        requireView().findViewById<View>(R.id.scanning).gone()
        // Loads the product picture from deviceInfo's picturePath, which is null when the argument
        // is missing.
        ImageKit.run { with(this@GSeriesScanFragment).loadOssUrl(deviceInfo?.picturePath) }
            .into(requireView().findViewById<ImageView>(R.id.watchImg))
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.getHelpTips).setOnClickListener {
            // Opens deviceInfo's help link, or a fixed help page when there is none.
            WebActivity.loadUrl(
                supportActivity,
                deviceInfo?.helpLink
                    ?: "https://help.example/news/detail.html?articleDuid=5eaa16b874144e07b8afd5a929f76031"
            )
        }

        requireView().findViewById<View>(R.id.scanAgain).setOnClickListener {
            // The same button acts as a toggle. While scanning (22) it stops the service; in any
            // other state it starts a new permission-checked scan.
            if (connectState == 22) {
                GSeriesBleService.stopScanService()
            } else {
                // From Android 12 (S), BLE scanning needs the BLUETOOTH_SCAN and BLUETOOTH_CONNECT
                // runtime permissions; earlier versions need location permission instead. The
                // WithPermissionCheck wrappers request them and call scanForS or scan once they
                // are granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    scanForSWithPermissionCheck()
                } else {
                    scanWithPermissionCheck()
                }
            }
        }

        // Results published after the state leaves 22 are ignored, so a stopped or cancelled scan
        // keeps the list it had.
        GSeriesBleService.liveScanResultList.observe(this) {
            if (connectState == 22) {
                adapter.setData(it)
            }
        }
        BaseService.liveScanDeviceState.observe(this) {
            // Stored before the when block so that the result observer, the scan button and the
            // connect click all see the latest state.
            connectState = it
            // Animates the visibility and text changes made below inside viewGroup.
            TransitionManager.beginDelayedTransition(requireView().findViewById<ViewGroup>(R.id.viewGroup))
            when (connectState) {
                21 -> {
                    LogKit.d(javaClass.simpleName, "scan state idle")
                    requireView().findViewById<TextView>(R.id.scanningHint)
                        .setText(R.string.prepare_to_connect)
                    requireView().findViewById<View>(R.id.turnOnBluetoothHint).visible()
                    requireView().findViewById<TextView>(R.id.turnOnBluetoothHint)
                        .setText(R.string.make_sure_to_turn_on_ble)
                    requireView().findViewById<View>(R.id.scanning).gone()
                    // Clears stale results when returning to idle.
                    adapter.clearData()
                    requireView().findViewById<TextView?>(R.id.scanAgain)
                        ?.setText(R.string.start_scanning)
                }
                22 -> {
                    LogKit.d(javaClass.simpleName, "scan state scanning")
                    requireView().findViewById<TextView>(R.id.scanningHint).text =
                        forString(R.string.scanning_device)
                            .format(deviceInfo?.deviceModel?.uppercase())
                    requireView().findViewById<View>(R.id.turnOnBluetoothHint).visible()
                    requireView().findViewById<TextView>(R.id.turnOnBluetoothHint)
                        .setText(R.string.make_sure_bt_is_ok)
                    requireView().findViewById<View>(R.id.scanning).visible()
                    // Empties the list at the start of each scan; results then arrive through
                    // liveScanResultList.
                    adapter.clearData()
                    requireView().findViewById<TextView>(R.id.scanAgain)
                        .setText(R.string.stop_scanning)
                }
                23 -> {
                    LogKit.d(javaClass.simpleName, "scan state stopped")
                    // States 23 and 24 differ only in the hint text. Both hide the spinner and the
                    // Bluetooth hint and leave the found devices on screen.
                    requireView().findViewById<TextView?>(R.id.scanAgain)
                        ?.setText(R.string.start_scanning)
                    requireView().findViewById<TextView?>(R.id.scanningHint)
                        ?.setText(R.string.scan_finish)
                    requireView().findViewById<TextView?>(R.id.turnOnBluetoothHint)?.gone()
                    requireView().findViewById<TextView?>(R.id.turnOnBluetoothHint)?.setText("")
                    requireView().findViewById<ProgressBar?>(R.id.scanning)?.gone()
                }
                24 -> {
                    LogKit.d(javaClass.simpleName, "scan state cancelled")
                    requireView().findViewById<TextView?>(R.id.scanAgain)
                        ?.setText(R.string.start_scanning)
                    requireView().findViewById<TextView?>(R.id.scanningHint)
                        ?.setText(R.string.scan_cancelled)
                    requireView().findViewById<TextView?>(R.id.turnOnBluetoothHint)?.gone()
                    requireView().findViewById<TextView?>(R.id.turnOnBluetoothHint)?.setText("")
                    requireView().findViewById<ProgressBar?>(R.id.scanning)?.gone()
                }
            }
        }

        // Stops the scan only if one is running, then checks Bluetooth again, since it may have
        // been turned off after the scan.
        adapter.onConnectClickBlock = { scanResult ->
            if (connectState == 22) {
                GSeriesBleService.stopScanService()
            }
            if (isBluetoothTurnOn()) {
                // pop() runs before start(), so this scan screen is removed first and the
                // connecting screen is pushed in its place.
                pop()
                deviceInfo?.let {
                    // Writes the chosen device into the argument object itself, so the same
                    // PlatformSupportDevice instance goes to the connecting fragment.
                    it.mac = scanResult.address
                    it.name = scanResult.name
                    it.password = "0000"
                    // The false flag is passed unchanged to GSeriesConnectingFragment.build.
                    start(GSeriesConnectingFragment.build(it, false))
                }
            } else ToastKit.show(R.string.bt_not_enable)
        }
    }

    /**
     * Runs the first scan automatically when a device template is present, picking the permission
     * set by SDK level as the scan button does.
     */
    override fun doExtra() {
        if (deviceInfo != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                scanForSWithPermissionCheck()
            } else {
                scanWithPermissionCheck()
            }
        } else supportActivity.finish()
    }

    override fun onDestroyView() {
        // Stops a scan still in progress when the view goes away.
        if (connectState == 22) {
            GSeriesBleService.stopScanService()
        }
        super.onDestroyView()
    }

    @NeedsPermission(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    fun scanForS() {
        // startScan runs only when checkBluetooth returns true. If the activity is not a
        // CommonActivity, the safe call yields null, which is not true, so no scan starts.
        if ((supportActivity as? CommonActivity)?.let { checkBluetooth(it, turnOnBleResult) } == true) {
            startScan()
        }
    }

    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    fun scan() {
        // Same flow as scanForS, but reached after location permissions are granted on pre-12
        // devices.
        if ((supportActivity as? CommonActivity)?.let { checkBluetooth(it, turnOnBleResult) } == true) {
            startScan()
        }
    }

    private fun startScan() {
        // GSeriesBleService receives the device template; does nothing if deviceInfo is null.
        deviceInfo?.let {
            GSeriesBleService.startScanService(it)
        }
    }

    /**
     * Shown when location permission needs a rationale. The first action opens the app settings
     * page and the second finishes the activity.
     */
    @OnShowRationale(value = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    fun onShowRationale() {
        newAlertDialog(R.string.need_location_permission, {
            IntentKit.toAppSettingPage(supportActivity)
        }, {
            supportActivity.finish()
        })
    }

    /**
     * Without location permission the screen cannot scan, so it shows a toast and closes.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    fun onDenyGrantLocationPermission() {
        ToastKit.show(R.string.lack_of_location_permission)
        supportActivity.finish()
    }

    /**
     * Bluetooth counterpart of onShowRationale for Android 12+, with the same two choices.
     */
    @OnShowRationale(value = [Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT])
    fun onShowBluetoothRationale() {
        newAlertDialog(R.string.need_bluetooth_permission, {
            IntentKit.toAppSettingPage(supportActivity)
        }, {
            supportActivity.finish()
        })
    }

    @OnPermissionDenied(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    fun onDenyGrantBluetoothPermission() {
        ToastKit.show(R.string.lack_of_bluetooth_permission)
        supportActivity.finish()
    }

    /**
     * Forwards the grant results to the permission library's dispatcher, which calls the annotated
     * methods above. Without this call, the scan and denial callbacks would never run.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    companion object {

        /**
         * Nested in the companion object, so it holds no reference to the fragment. Its only way
         * back is onConnectClickBlock.
         */
        class ScanResultAdapter(context: Context) :
            ListAdapter<SearchResult>(context, null) {
            /**
             * Set by the fragment in bindEvent; while it is null, connect taps do nothing.
             */
            var onConnectClickBlock: ((SearchResult) -> Unit)? = null
            override fun setViewLayout(type: Int) = R.layout.item_rv_scan_result_device

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SearchResult) {
                holder.containerView!!.findViewById<TextView>(R.id.deviceName).text = entity.name
                holder.containerView!!.findViewById<TextView>(R.id.deviceSignal).text =
                    entity.rssi.toString()
                // Colours the signal value by strength. For example, -75 (above -80) uses
                // label_normal, while -80 or -85 uses label_warning.
                holder.containerView!!.findViewById<TextView>(R.id.deviceSignal).setTextColor(
                    forColor(if (entity.rssi > -80) R.color.label_normal else R.color.label_warning)
                )
                holder.containerView!!.findViewById<TextView>(R.id.deviceMacAddress).text = entity.address
                // The listener is replaced on each bind, so a recycled row always reports the
                // SearchResult it currently shows.
                holder.containerView!!.findViewById<View>(R.id.actionConnect).setOnClickListener {
                    onConnectClickBlock?.invoke(entity)
                }
            }
        }
    }
}
