/*
 * Shows one on/off switch per notification source, read from
 * DeviceConfigMMKV.aSettings.socialSwitchs, and writes each toggle back to that stored setting.
 * initialize builds the adapter and checks whether the notification-listener service is enabled.
 * doExtra then fills the adapter and sets isLoaded, so that onResume re-checks the listener after
 * the user returns from system settings. While the listener is off, the settings prompt is shown
 * and every row is dimmed and locked. Turning on row 0 on Android 9+ without ANSWER_PHONE_CALLS
 * offers to request that permission.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.push.PushNotificationService
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.gone
import com.jstudio.jkit.visible
import permissions.dispatcher.NeedsPermission

class ASeriesSocialSettingFragment : CommonFragment() {

    override fun setViewLayout() = R.layout.fragment_a_series_social

    /**
     * Set only by checkNotificationListenerState and read by the adapter on every bind, so it must
     * change before the rows are rebound.
     */
    private var hasPermission: Boolean = false

    private lateinit var adapter: SwitchAdapter

    /**
     * Stays false until doExtra has filled the adapter, so onResume re-checks only after that;
     * initialize does the first check itself.
     */
    private var isLoaded = false

    override fun initialize() {
        setAppBarTitle(R.string.message_notification)
        adapter = SwitchAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        addPaddingItemDecoration(requireView().findViewById(R.id.recyclerView))
        // Uses the adapter, so it must run after the adapter is created above.
        checkNotificationListenerState()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.openNotificationListener).setOnClickListener {
            PushNotificationService.openNotificationListenSettings(supportActivity)
        }
        // pos indexes socialSwitchs directly, so row 0 is the incoming-call entry.
        adapter.onToggleChanged = { pos, isChecked ->
            // The incoming-call switch needs the permission to hang up calls on Android 9+
            if (pos == 0 && isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (ActivityCompat.checkSelfPermission(
                        supportActivity,
                        Manifest.permission.ANSWER_PHONE_CALLS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The positive button goes through the dispatcher's permission check and the
                    // negative one does nothing; the switch value below is stored whatever the
                    // user picks.
                    newAlertDialog(R.string.need_call_phone_permission, {
                        getHangUpFunWithPermissionCheck()
                    }, {

                    }, R.string.give_permission)
                }
            }
            DeviceConfigMMKV.aSettings = DeviceConfigMMKV.aSettings.apply { socialSwitchs[pos] = if(isChecked) 1 else 0 }
            adapter.notifyItemChanged(pos)
        }
    }

    /**
     * Called by the dispatcher once ANSWER_PHONE_CALLS is held, either right away or after a
     * granted request.
     */
    @SuppressLint("MissingPermission")
    @NeedsPermission(Manifest.permission.ANSWER_PHONE_CALLS)
    fun getHangUpFun() {

    }

    /**
     * Called by the dispatcher after a denial when the system would still show a rationale.
     */
    fun deniedHangUpFun() {

    }

    /**
     * Called by the dispatcher after a denial when no rationale would be shown.
     */
    fun neverAskHangUpFun() {

    }

    @SuppressLint("NotifyDataSetChanged")
    override fun doExtra() {
        // A mutable copy is required because the click handler writes into the adapter's
        // collection through a MutableList cast.
        adapter.setData(DeviceConfigMMKV.aSettings.socialSwitchs.toMutableList())
        isLoaded = true
    }

    override fun onResume() {
        super.onResume()
        if (isLoaded) checkNotificationListenerState()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun checkNotificationListenerState() {
        if (PushNotificationService.isNotificationListenerEnabled()) {
            hasPermission = true
            requireView().findViewById<View>(R.id.openSystemSettingLayout).gone()
        } else {
            hasPermission = false
            requireView().findViewById<View>(R.id.openSystemSettingLayout).visible()
        }
        // Rebinds all rows so each picks up the new hasPermission alpha and enabled state.
        adapter.notifyDataSetChanged()
    }

    inner class SwitchAdapter(context: Context) : ListAdapter<Int>(context) {

        var onToggleChanged:((pos: Int, isChecked: Boolean)->Unit)? = null

        override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Int) {
            holder.containerView.findViewById<TextView>(R.id.functionTitle).text =
                when(position) {
                    0 -> forString(R.string.incoming_call)
                    1 -> forString(R.string.sms)
                    2 -> forString(R.string.email)
                    4 -> "QQ"
                    5 -> forString(R.string.wechat)
                    6 -> forString(R.string.sina)
                    7 -> "Twitter"
                    8 -> "Facebook"
                    9 -> "Messenger"
                    10 -> "WhatsApp"
                    11 -> "LinkIn"
                    12 -> "Instagram"
                    13 -> "Skype"
                    14 -> "Line"
                    15 -> "Snapchat"
                    else -> forString(R.string.other)
                }
            // Only a stored 1 shows as on; 0 or any other value shows as off.
            holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked = entity == 1

            // A click listener is used because setting isChecked during bind does not fire clicks;
            // by the time onClick runs, the switch already holds its new state.
            holder.containerView.findViewById<View>(R.id.functionToggle).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    (collection as? MutableList<Int>)?.let {
                        it[position] = if(holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked) 1 else 0
                    }
                    onToggleChanged?.invoke(position, holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked)
                }
            })
            // With the listener service off, rows are half-transparent and their switches cannot
            // be toggled.
            if (hasPermission) {
                holder.containerView.alpha = 1f
                holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).isEnabled = true
            } else {
                holder.containerView.alpha = 0.5f
                holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).isEnabled = false
            }
        }

        override fun setViewLayout(type: Int) = R.layout.item_rv_function_toggle
    }
}
