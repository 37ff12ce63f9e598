/*
 * Lists the devices bound to the user's account, marks the one saved locally as the current
 * device, and sends taps to settings, reconnect, rebind or delete flows. Each onResume reloads the
 * list through fetchDeviceList, which hands the adapter, load service and refresh layout to the
 * shared refresh helper. fillContent decides per row whether the item is the current device by
 * comparing its MAC or IMEI with the values in DeviceConfigMMKV, ignoring case. Two BaseService
 * LiveData streams, battery and connection state, only trigger rebinds. bindEvent dereferences
 * adapter and loadService, which initialize assigns, so initialize must run first.
 */
package com.zenvolix.bestlink.module.connect

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.bus.Bus
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.entity.ProductType
import com.zenvolix.bestlink.event.FreeMemberGiveEvent
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesDeviceSettingsActivity
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesDeviceSettingsActivity
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesSwitchSettingDialog
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesDeviceSettingsActivity
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesDeviceSettingsActivity
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesDeviceSettingsActivity
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesSwitchSettingDialog
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesSwitchSettingDialog
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.refresh
import com.zenvolix.bestlink.tools.setListRetry
import com.zenvolix.bestlink.view.SwipeMenuLayout
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.invisible
import com.jstudio.jkit.onClick
import com.jstudio.jkit.visible
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.item_rv_connected_device.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows the devices bound to the user's account.
 */
class MyDeviceActivity : CommonActivity() {

    /**
     * Wraps the refresh layout so the list can switch between content, empty and retry states;
     * lateinit, assigned in initialize.
     */
    lateinit var loadService: LoadService<Any>
    /**
     * Lateinit and assigned in initialize; bindEvent installs its click callbacks and
     * fetchDeviceList fills it.
     */
    lateinit var adapter: ConnectedDeviceAdapter

    /**
     * Battery level of the connected device
     */
    private var currentDeviceBattery = 0
    /**
     * Read once on first access from the "arg1" extra; false when the extra is absent, which makes
     * doExtra return at once.
     */
    private val isFirstBind by lazy { intent.getBooleanExtra("arg1", false) }

    /**
     * Both lateinit fields are assigned here, before bindEvent and fetchDeviceList read them.
     */
    override fun initialize() {
        setAppBarTitle(R.string.my_smart_device)
        loadService = LoadSir.getDefault().register(findViewById<SmartRefreshLayout>(R.id.refreshLayout))
        // The empty-list state gets its own initializer; the retry action is attached later in
        // bindEvent.
        loadService.setCallBack(ListEmptyCallback::class.java, EmptyViewInitializer)

        adapter = ConnectedDeviceAdapter(this)
        findViewById<RecyclerView>(R.id.deviceList).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.deviceList).adapter = adapter

        Bus(this)

    }

    override fun bindEvent() {

        findViewById<ImageView>(R.id.collapseAppBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        // A new battery value changes only the text of the current device's row, but fillContent
        // reads the shared field, so every row is rebound rather than tracking which one is
        // current.
        BaseService.liveDeviceBattery.observe(this, Observer { battery ->
            currentDeviceBattery = battery
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
        })
        // fillContent and onDeviceClickLogic read this state again, so a full rebind keeps labels
        // and alpha in step with it.
        BaseService.liveConnectingDeviceState.observe(this, Observer {
            // refresh the list when the connection state changes
            adapter.notifyDataSetChanged()
        })
        findViewById<TextView>(R.id.addDevice).setOnClickListener {
            // A non-null saved product type means a device is already bound; that type is passed
            // on so the right kind is unbound.
            val connectedDeviceType = DeviceConfigMMKV.getSavedProductType()
            if (connectedDeviceType != null) {
                // a device is already bound, ask before unpairing it
                newAlertDialog(R.string.unpair_to_connect_new_device, {
                    // A null second argument unbinds the current device without choosing a
                    // replacement.
                    bindAnotherDevice(connectedDeviceType, null)
                })
            } else {
                // go straight to the scanner
                DeviceScanQRCodeActivity.scanAndBindDirectly(this)
                // The activity closes because the scanner flow binds the device itself.
                finish()
            }

        }
        // The position comes from the holder at click time, so the item is looked up in the
        // current list rather than the one seen at bind time.
        adapter.onContentClickBlock = { holder, position ->
            val item: PlatformSupportDevice = adapter.getItem(position)
            onDeviceClickLogic(holder, item)
        }
        // fillContent passes -1 for the current device's row, so position < 0 means "bound, refuse
        // delete"; a holder with no adapter position (RecyclerView.NO_POSITION, also -1) takes the
        // same branch.
        adapter.onDelClickBlock = { view, position ->
            if (position < 0) {
                // a bound device can't be deleted
                view.quickClose()
                // The swipe menu is closed before the toast so the row does not stay open.
                ToastKit.show(R.string.unbind_before_deleting)
            } else {
                // Every button on the confirm dialog closes the swipe menu, so the row never stays
                // half open.
                newAlertDialog(R.string.sure_to_delete_device, {
                    view.quickClose()
                    delDevice(position, adapter.getItem(position))
                }, {
                    view.quickClose()
                })
            }
        }
        // Both retry on the error view and pull-to-refresh run the same full reload.
        loadService.setListRetry {
            fetchDeviceList()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            fetchDeviceList()
        }
    }

    /**
     * Reloading on every resume picks up binds, unbinds and deletes made on the settings or scan
     * screens opened from here.
     */
    override fun onResume() {
        super.onResume()
        fetchDeviceList()
    }

    /**
     * Runs only right after a first bind; K series devices get no switch-settings prompt.
     */
    override fun doExtra() {
        if (!isFirstBind) return
        if (DeviceConfigMMKV.getSavedProductType() == ProductType.KSeries) return
        // first binding: offer the switch settings of the new device
        newAlertDialog(R.string.setting_for_new_device, {
            // The type is read again inside the callback, so it reflects storage when the user
            // taps OK; S series, K series and null fall to the empty else branch and show nothing.
            when (DeviceConfigMMKV.getSavedProductType()) {
                is ProductType.FSeries -> {
                    // Each series has its own switch-settings dialog, shown frameless with the
                    // shared dialog theme and no fragment tag.
                    FSeriesSwitchSettingDialog::class.java.newInstance().apply {
                        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                        show(supportFragmentManager, null)
                    }
                }
                is ProductType.ASeries -> {
                    ASeriesSwitchSettingDialog::class.java.newInstance().apply {
                        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                        show(supportFragmentManager, null)
                    }
                }
                is ProductType.GSeries -> {
                    GSeriesSwitchSettingDialog::class.java.newInstance().apply {
                        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                        show(supportFragmentManager, null)
                    }
                }
                else -> {}
            }

        }, {
            // free trial
            popUpFreeMemberDialog(FreeMemberGiveEvent())
        }, R.string.ok, R.string.next_time)
    }

    /**
     * Quietly does nothing when no user is stored, leaving the list and load state as they were.
     */
    private fun fetchDeviceList() {
        // load all devices bound to the user
        val user = UserConfigMMKV.getUser() ?: return
        // The user's uid is the only request parameter; the helper gets the adapter, load service
        // and refresh layout so it can fill the list and switch load states.
        refresh(
            hashMapOf("uid" to user.uid),
            30,
            "/user/device/getUserMatch",
            true, adapter, loadService, findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        )
    }

    /**
     * Handles a click on a device item
     */
    private fun onDeviceClickLogic(holder: BaseRecyclerAdapter.Holder, item: PlatformSupportDevice) {
        // Only the branch for the saved type can match; if no branch matches, the tap falls
        // through to the rebind prompt at the end.
        val connectedDeviceType = DeviceConfigMMKV.getSavedProductType()
        if (connectedDeviceType != null) {
            // a device is already bound
            if (connectedDeviceType is ProductType.GSeries) {
                // G, S and A series items are matched by MAC, F and K series by IMEI; comparison
                // ignores case, so values differing only in letter case still match.
                if (item.mac != null && item.mac.equals(DeviceConfigMMKV.getGSeriesDeviceMac(), true)) {
                    val state = BaseService.liveConnectingDeviceState.value
                    // Settings open only when the live connection state equals 139; a null state
                    // or any other value shows the offline prompt, whose confirm action unbinds
                    // the current device without a replacement.
                    if (state != null && state == 139) {
                        startActivity(Intent(this, GSeriesDeviceSettingsActivity::class.java))
                    } else {
                        newAlertDialog(R.string.device_is_offline_need_reconnect,
                            bindAnotherDevice@{ bindAnotherDevice(connectedDeviceType,null) })
                    }
                    // Returning here keeps the matched current device from reaching the rebind
                    // prompt below.
                    return
                }
            }
            // Same flow as the G series branch, against the saved S series MAC.
            if (connectedDeviceType is ProductType.SSeries) {
                if (item.mac != null && item.mac.equals(DeviceConfigMMKV.getSSeriesDeviceMac(), true)) {
                    val state = BaseService.liveConnectingDeviceState.value
                    if (state != null && state == 139) {
                        startActivity(Intent(this, SSeriesDeviceSettingsActivity::class.java))
                    } else {
                        newAlertDialog(R.string.device_is_offline_need_reconnect,
                            bindAnotherDevice@{ bindAnotherDevice(connectedDeviceType,null) })
                    }
                    return
                }
            }
            // F series settings open without checking the live connection state, unlike the
            // MAC-matched series.
            if (connectedDeviceType is ProductType.FSeries) {
                if (item.imei != null && item.imei.equals(DeviceConfigMMKV.getFSeriesDeviceIMEI(), true)) {
                    startActivity(Intent(this, FSeriesDeviceSettingsActivity::class.java))
                    return
                }
            }
            // Same as the F series branch, against the saved K series IMEI.
            if (connectedDeviceType is ProductType.KSeries) {
                if (item.imei != null && item.imei.equals(DeviceConfigMMKV.getKSeriesDeviceIMEI(), true)) {
                    startActivity(Intent(this, KSeriesDeviceSettingsActivity::class.java))
                    return
                }
            }
            // Same connection-state check and offline prompt as the G and S series branches.
            if (connectedDeviceType is ProductType.ASeries) {
                if (item.mac != null && item.mac.equals(DeviceConfigMMKV.getASeriesDeviceMac(), true)) {
                    val state = BaseService.liveConnectingDeviceState.value
                    if (state != null && state == 139) {
                        startActivity(Intent(this, ASeriesDeviceSettingsActivity::class.java))
                    } else {
                        newAlertDialog(R.string.device_is_offline_need_reconnect,
                            bindAnotherDevice@{ bindAnotherDevice(connectedDeviceType,null) })
                    }
                    return
                }
            }
            // only one device can be bound at a time
            newAlertDialog(R.string.unpair_to_connect_new_device,
                bindAnotherDevice@{ bindAnotherDevice(connectedDeviceType,item) })
        } else {
            // no device bound yet
            newAlertDialog(R.string.sure_to_connect_to_this_device,
                connectCallback@{ connectDevice(item) })
        }
    }

    /**
     * Deletes a device
     */
    fun delDevice(position: Int, device: PlatformSupportDevice) {
        // The progress dialog is shown when the job starts and dismissed when it ends; the null
        // argument is passed through to execute unchanged.
        rxLifeScope.execute({ deleteDevice(device, position) }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * Unbinds the current device and binds another one
     */
    fun bindAnotherDevice(unbindType: ProductType, device: PlatformSupportDevice?) {
        // Same progress handling as delDevice; a null device means unbind only.
        rxLifeScope.execute({ bindAnotherDeviceSuspend(unbindType, device) }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * Opens the reconnect page for the device
     */
    fun connectDevice(device: PlatformSupportDevice) {
        // Finishing leaves the reconnect screen in charge; this list reloads in onResume if the
        // user comes back to a new instance.
        AddNewDeviceActivity.reconnectDevice(this, device)
        finish()
    }

    /**
     * Called both through the event bus and directly from doExtra's second button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun popUpFreeMemberDialog(event: FreeMemberGiveEvent) {
    }

    override fun setViewLayout(): Int = R.layout.activity_my_connected_device

    /**
     * Inner class, so rows can read the activity's currentDeviceBattery.
     */
    inner class ConnectedDeviceAdapter(context: Context) : ListAdapter<PlatformSupportDevice>(context, null) {

        /**
         * Set by the activity in bindEvent; a null callback makes taps do nothing.
         */
        var onContentClickBlock: ((holder: BaseRecyclerAdapter.Holder, position: Int) -> Unit)? = null
        /**
         * Gets the row's SwipeMenuLayout so the handler can close it; the position is -1 for the
         * current device.
         */
        var onDelClickBlock: ((view: SwipeMenuLayout, position: Int) -> Unit)? = null

        /**
         * Every branch reassigns the click listeners and alpha, because recycled holders keep what
         * the last bound item set.
         */
        override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, item: PlatformSupportDevice) {
            holder.deviceName.text = item.name
            // The "in use" badge follows the server's state field: 1 shows it, any other value
            // hides it and frees its space.
            holder.isUsing.visibility = if (item.state == 1) View.VISIBLE else View.GONE
            // holder.adapterPosition is read when the tap happens, not when the row is bound, so
            // it stays right after inserts or removals.
            holder.contentLayout.onClick { onContentClickBlock?.invoke(holder, holder.adapterPosition) }
            ImageKit.loadOssUrl(ImageKit.with(context), item.getIconPath()).placeHolder().into(holder.deviceImg)
            // A row is the current device only if its type matches and its MAC or IMEI equals the
            // saved one; the rest are dimmed to 0.5 alpha and can be deleted.
            if (item.isGSeries) {
                holder.deviceId.text = "mac:${item.mac ?: ""}"
                if (item.mac != null && item.mac.equals(DeviceConfigMMKV.getGSeriesDeviceMac(), true)) {
                    holder.deviceBattery.visible()
                    // G, S and A series show the battery level from the live service value, not
                    // from the list item.
                    holder.deviceBattery.text = "${currentDeviceBattery}%"
                    holder.deviceStatus.setText(if (DeviceConfigMMKV.isConnectedDeviceReady()) R.string.connected else R.string.not_ready)
                    holder.contentLayout.alpha = 1.0f
                    // Passing -1 instead of the position tells the activity's delete handler this
                    // row is bound.
                    holder.delDevice.onClick { onDelClickBlock?.invoke(holder.itemView as SwipeMenuLayout, -1) }
                } else {
                    // invisible, not gone, so the row layout keeps its shape.
                    holder.deviceBattery.invisible()
                    holder.deviceStatus.setText(R.string.not_connected)
                    holder.contentLayout.alpha = 0.5f
                    holder.delDevice.onClick { onDelClickBlock?.invoke(holder.itemView as SwipeMenuLayout, holder.adapterPosition) }
                }
            } else if (item.isSSeries) {
                holder.deviceId.text = "mac:${item.mac ?: ""}"
                if (item.mac != null && item.mac.equals(DeviceConfigMMKV.getSSeriesDeviceMac(), true)) {
                    holder.deviceBattery.visible()
                    holder.deviceBattery.text = "${currentDeviceBattery}%"
                    holder.deviceStatus.setText(if (DeviceConfigMMKV.isConnectedDeviceReady()) R.string.connected else R.string.not_ready)
                    holder.contentLayout.alpha = 1.0f
                    holder.delDevice.onClick { onDelClickBlock?.invoke(holder.itemView as SwipeMenuLayout, -1) }
                } else {
                    holder.deviceBattery.invisible()
                    holder.deviceStatus.setText(R.string.not_connected)
                    holder.contentLayout.alpha = 0.5f
                    holder.delDevice.onClick { onDelClickBlock?.invoke(holder.itemView as SwipeMenuLayout, holder.adapterPosition) }
                }
            } else if (item.isFSeries) {
                holder.deviceId.text = "imei:${item.imei ?: ""}"
                if (item.imei != null && item.imei.equals(DeviceConfigMMKV.getFSeriesDeviceIMEI(), true)) {
                    holder.deviceBattery.visible()
                    // F and K series take their battery from the server's batteryPower field.
                    holder.deviceBattery.text = "${item.batteryPower}%"
                    // Online needs both local readiness and online == 1 from the server; either
                    // one failing shows offline.
                    holder.deviceStatus.setText(if (DeviceConfigMMKV.isConnectedDeviceReady() && item.online == 1) R.string.online else R.string.offline)
                    holder.contentLayout.alpha = 1.0f
                    holder.delDevice.onClick { onDelClickBlock?.invoke(holder.itemView as SwipeMenuLayout, -1) }
                } else {
                    holder.deviceBattery.invisible()
                    holder.deviceStatus.setText(R.string.not_connected)
                    holder.contentLayout.alpha = 0.5f
                    holder.delDevice.onClick { onDelClickBlock?.invoke(holder.itemView as SwipeMenuLayout, holder.adapterPosition) }
                }
            } else if (item.isKSeries) {
                holder.deviceId.text = "imei:${item.imei ?: ""}"
                if (item.imei != null && item.imei.equals(DeviceConfigMMKV.getKSeriesDeviceIMEI(), true)) {
                    holder.deviceBattery.visible()
                    holder.deviceBattery.text = "${item.batteryPower}%"
                    holder.deviceStatus.setText(if (DeviceConfigMMKV.isConnectedDeviceReady() && item.online == 1) R.string.online else R.string.offline)
                    holder.contentLayout.alpha = 1.0f
                    holder.delDevice.onClick { onDelClickBlock?.invoke(holder.itemView as SwipeMenuLayout, -1) }
                } else {
                    holder.deviceBattery.invisible()
                    holder.deviceStatus.setText(R.string.not_connected)
                    holder.contentLayout.alpha = 0.5f
                    holder.delDevice.onClick { onDelClickBlock?.invoke(holder.itemView as SwipeMenuLayout, holder.adapterPosition) }
                }
            } else if (item.isASeries) {
                holder.deviceId.text = "mac:${item.mac ?: ""}"
                if (item.mac != null && item.mac.equals(DeviceConfigMMKV.getASeriesDeviceMac(), true)) {
                    holder.deviceBattery.visible()
                    holder.deviceBattery.text = "${currentDeviceBattery}%"
                    holder.deviceStatus.setText(if (DeviceConfigMMKV.isConnectedDeviceReady()) R.string.connected else R.string.not_ready)
                    holder.contentLayout.alpha = 1.0f
                    holder.delDevice.onClick { onDelClickBlock?.invoke(holder.itemView as SwipeMenuLayout, -1) }
                } else {
                    holder.deviceBattery.invisible()
                    holder.deviceStatus.setText(R.string.not_connected)
                    holder.contentLayout.alpha = 0.5f
                    holder.delDevice.onClick { onDelClickBlock?.invoke(holder.itemView as SwipeMenuLayout, holder.adapterPosition) }
                }
            } else {
                // Rows of no known series get no delete action; a listener left from a recycled
                // row is removed.
                holder.delDevice.setOnClickListener(null)
            }

        }

        /**
         * Every row uses the same layout whatever the view type.
         */
        override fun setViewLayout(type: Int): Int = R.layout.item_rv_connected_device
    }
}
