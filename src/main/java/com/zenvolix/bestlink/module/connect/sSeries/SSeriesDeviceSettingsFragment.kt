/*
 * Shows the settings screen of a bound S-series device: its image, name, MAC, connection state and
 * battery, and a list of function rows. The row order comes from entrancesKey, and each key is
 * looked up in the entrances SparseArray to get its SSeriesFunction. Rows with a sub-menu open
 * another fragment or remote photo capture. Rows with a toggle keep their state in an MMKV store
 * held by the companion object. initialize builds the views and adapter, and bindEvent needs that
 * adapter. Unbinding asks for confirmation, syncs the unbind to the cloud, unbinds the BLE service
 * and closes the activity.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.ProductType
import com.zenvolix.bestlink.entity.SSeriesFunction
import com.zenvolix.bestlink.image.GlideRequest
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.boolean_
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.CameraPreviewActivity
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.newAlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class SSeriesDeviceSettingsFragment : CommonFragment() {

    /**
     * Assigned in initialize; bindEvent reads it, so initialize must run first or the lateinit
     * access throws.
     */
    private lateinit var adapter: SSeriesFunctionAdapter

    companion object {

        /**
         * The companion object holds this store, so every instance of the fragment shares the
         * toggle state, and it persists across app launches.
         */
        private val sSeriesFunSetMMKV = MMKV.mmkvWithID("s_series_fun_set")
        /**
         * Both toggles default to off until a value has been written to the store.
         */
        private var callReminderOn: Boolean by sSeriesFunSetMMKV.boolean_("s_call_reminder", false)
        private var findPhoneOn: Boolean by sSeriesFunSetMMKV.boolean_("s_find_phone", false)

        /**
         * These getters are read-only, so other code can read the toggle state while only this
         * class can write it.
         */
        val callReminderSet get() = callReminderOn
        val findPhoneSet get() = findPhoneOn

        /**
         * Sets which rows show and in what order; each entry must also be a key in entrances,
         * because getItem looks rows up there.
         */
        val entrancesKey: ArrayList<Int> = arrayListOf(
            R.string.alarm_settings,
            R.string.call_remind,
            R.string.message_notification,
            R.string.sedentary_remind,
            R.string.raise_wrist_to_turn_on,
            R.string.not_disturb_mode_setting,
            R.string.hr_detection_setting,
            R.string.take_photo,
            R.string.find_phone,
        )

        /**
         * These entries are keyed by their own title string resource. Only call_remind and
         * find_phone have toggles; the rest open sub-menus.
         */
        val entrances = SparseArray<SSeriesFunction>().apply {

            put(R.string.alarm_settings, SSeriesFunction(R.string.alarm_settings, hasToggle = false, toggleState =  false, hasSubMenu = true, extraInfo = ""))
            put(R.string.call_remind, SSeriesFunction(R.string.call_remind, hasToggle = true, toggleState =  false, hasSubMenu = false, extraInfo = ""))
            put(R.string.message_notification, SSeriesFunction(R.string.message_notification, hasToggle = false, toggleState =  false, hasSubMenu = true, extraInfo = ""))
            put(R.string.sedentary_remind, SSeriesFunction(R.string.sedentary_remind, hasToggle = false, toggleState =  false, hasSubMenu = true, extraInfo = ""))
            put(R.string.raise_wrist_to_turn_on, SSeriesFunction(R.string.raise_wrist_to_turn_on, hasToggle = false, toggleState =  false, hasSubMenu = true, extraInfo = ""))
            put(R.string.not_disturb_mode_setting, SSeriesFunction(R.string.not_disturb_mode_setting, hasToggle = false, toggleState =  false, hasSubMenu = true, extraInfo = ""))
            put(R.string.hr_detection_setting, SSeriesFunction(R.string.hr_detection_setting, hasToggle = false, toggleState =  false, hasSubMenu = true, extraInfo = ""))
            put(R.string.take_photo, SSeriesFunction(R.string.take_photo, hasToggle = false, toggleState =  false, hasSubMenu = true, extraInfo = ""))
            put(R.string.find_phone, SSeriesFunction(R.string.find_phone, hasToggle = true, toggleState =  false, hasSubMenu = false, extraInfo = ""))
        }

        /**
         * The adapter's collection is the list of keys, not the functions, so each position maps
         * to a key and then to a function.
         */
        class SSeriesFunctionAdapter: BaseRecyclerAdapter<List<Int>, SSeriesFunction>(entrancesKey) {

            /**
             * Set by the fragment and called with the row's function and the switch's new checked
             * state.
             */
            var onToggleChange : ((SSeriesFunction, Boolean) -> Unit)? = null

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_complex_entrance

            /**
             * Example: position 1 gives key R.string.call_remind, which returns that row's
             * SSeriesFunction.
             */
            override fun getItem(position: Int): SSeriesFunction = entrances.get(collection!![position])

            override fun getItemCount(): Int = collection?.size ?: 0

            override fun fillContent(holder: Holder, position: Int, entity: SSeriesFunction) {
                holder.containerView!!.findViewById<TextView>(R.id.functionTitle).setText(entity.name)
                holder.containerView!!.findViewById<TextView>(R.id.functionDesc).text = entity.extraInfo
                // The two persisted toggles read live MMKV values instead of the static
                // toggleState, so a rebind shows the last saved choice.
                holder.containerView!!.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked = when (entity.name) {
                    R.string.call_remind -> callReminderOn
                    R.string.find_phone -> findPhoneOn
                    else -> entity.toggleState
                }
                holder.containerView!!.findViewById<View>(R.id.functionRightArrow).isVisible = entity.hasSubMenu
                holder.containerView!!.findViewById<View>(R.id.functionToggle).isVisible = entity.hasToggle
                // Only toggle rows get a click listener; other rows rely on the item click set in
                // bindEvent.
                if (entity.hasToggle) {
                    holder.containerView!!.findViewById<View>(R.id.functionToggle).setOnClickListener {
                        // CompoundButton flips its checked state before the click listener runs,
                        // so isChecked is already the new value here.
                        onToggleChange?.invoke(entity, holder.containerView!!.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked)
                    }
                }
            }

        }

    }

    override fun initialize() {
        // If no S-series device is bound, the screen closes before any view is filled in.
        if (!DeviceConfigMMKV.isSSeriesModelBound) {
            ToastKit.show(R.string.reconnect_required)
            supportActivity.finish()
            return
        }
        requireView().findViewById<TextView>(R.id.connectState).setText(
            // 139 is the connected state reported by the service
            if (BaseService.liveConnectingDeviceState.value == 139)
                R.string.connected
            else R.string.not_connected
        )
        val request: GlideRequest<Drawable> = ImageKit.run {
            ImageKit.with(this@SSeriesDeviceSettingsFragment).loadOssUrl(DeviceConfigMMKV.getDeviceInfo()?.picturePath)
        }
        request.into(requireView().findViewById<ImageView>(R.id.deviceFace))
        requireView().findViewById<TextView>(R.id.deviceModel).text = DeviceConfigMMKV.sSeriesDeviceName
        @Suppress("SetTextI18n")
        requireView().findViewById<TextView>(R.id.deviceExtraInfo).text = DeviceConfigMMKV.sSeriesDeviceMac

        // The local name shadows the field, and also assigns it so that bindEvent can use the same
        // instance.
        val adapter = SSeriesFunctionAdapter().also { this.adapter = it }
        requireView().findViewById<RecyclerView>(R.id.functionRecyclerView).addPaddingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.functionRecyclerView).adapter = adapter
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.disconnect).setOnClickListener {
            newAlertDialog(R.string.sure_to_unbind_device, {
                // The MAC is passed only while a device is still bound; otherwise the unbind goes
                // ahead with null.
                if (DeviceConfigMMKV.isSSeriesModelBound) {
                    guideToRemoveBond(mac = DeviceConfigMMKV.sSeriesDeviceMac)
                } else guideToRemoveBond(null)
            })
        }
        // The fragment is the lifecycle owner, so updates stop when it is destroyed; a value of 80
        // shows as "80%".
        BaseService.liveDeviceBattery.observe(this) {
            requireView().findViewById<TextView>(R.id.deviceBattery).text = "$it%"
        }
        // Clicks on toggle-only rows are ignored here; those rows react through onToggleChange.
        adapter.setOnItemClickBlock { _, position, _ ->
            val clickItem = adapter.getItem(position)
            if (clickItem.hasSubMenu) onMenuClick(clickItem)
        }
        adapter.onToggleChange = { menuItem, isOn ->
            onToggleChanged(menuItem, isOn)
        }
    }

    /**
     * Asks the service for a fresh battery value only when the device is ready; the answer arrives
     * through liveDeviceBattery.
     */
    override fun doExtra() {
        if (DeviceConfigMMKV.isConnectedDeviceReady) {
            SSeriesBleService.updateBattery()
        }
    }

    private fun onMenuClick(menu: SSeriesFunction) {
        when (menu.name) {
            R.string.alarm_settings -> start(SSeriesAlarmSettingFragment())
            R.string.sedentary_remind -> start(SSeriesLongSeatSettingFragment())
            R.string.message_notification -> start(SSeriesMessageNotificationFragment())
            R.string.raise_wrist_to_turn_on -> start(SSeriesRaiseWristWakeFragment())
            R.string.not_disturb_mode_setting -> start(SSeriesNotDisturbSettingFragment())
            R.string.hr_detection_setting -> start(SSeriesHeartRateMonitoring())
            // Unlike the other entries, this opens an activity rather than a child fragment.
            R.string.take_photo -> {
                CameraPreviewActivity.remoteTakingPicture(supportActivity, ProductType.SSeries)
            }
        }
    }

    /**
     * Titles without a case do nothing, so new toggle rows need a branch here.
     */
    private fun onToggleChanged(menu: SSeriesFunction, isOn: Boolean) {
        when (menu.name) {
            R.string.call_remind -> setCallReminder(isOn)
            R.string.find_phone -> {
                // Find-phone sends the new state to the device first and only then saves it
                // locally.
                SSeriesBleService.setFindPhoneOnOff(isOn)
                findPhoneOn = isOn
            }
        }
    }

    /**
     * The preference is saved before any permission check, so it stays on even if the user later
     * refuses the permission.
     */
    private fun setCallReminder(on: Boolean) {
        callReminderOn = on
        // Turning the reminder off needs no permission, so it stops here.
        if (!on) return
        if (ContextCompat.checkSelfPermission(supportActivity, Manifest.permission.READ_CALL_LOG)
            == PackageManager.PERMISSION_GRANTED) return
        // The positive button starts the generated permission request; the negative one does
        // nothing and leaves the saved value on.
        newAlertDialog(R.string.apply_call_log_permission, {
            applyReadCallLogWithPermissionCheck()
        }, {}, R.string.give_permission, R.string.denied_permission)
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @NeedsPermission(Manifest.permission.READ_CALL_LOG)
    fun applyReadCallLog() {

    }

    /**
     * The first lambda is the work; the third and fourth show and dismiss the progress dialog
     * around it.
     */
    private fun unbindDeviceFromCloud(mac: String?) {
        execute(rxLifeScope, {
            // Both the cloud sync and the service unbind run on the Default dispatcher, in order,
            // off the main thread.
            withContext(Dispatchers.Default) {
                DeviceConfigMMKV.syncUnbindStateToCloud(mac)
                SSeriesBleService.unbindDeviceService()
            }
            // The activity closes only after both steps above have returned.
            supportActivity.finish()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * Either dialog choice unbinds; only the positive one also opens the system Bluetooth settings
     * so the user can remove the bond.
     */
    fun guideToRemoveBond(mac: String?) {
        newAlertDialog(R.string.guide_to_remove_ble_bond, {
            // The unbind starts asynchronously, so the settings screen opens at once without
            // waiting for it.
            unbindDeviceFromCloud(mac)
            val intent = Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
            startActivity(intent)
        }, {
            unbindDeviceFromCloud(mac)
        }, R.string.to_remove)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Sends the result to the PermissionsDispatcher-generated handler, which calls
        // applyReadCallLog when READ_CALL_LOG is granted.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun setViewLayout(): Int = R.layout.fragment_device_settings

}
