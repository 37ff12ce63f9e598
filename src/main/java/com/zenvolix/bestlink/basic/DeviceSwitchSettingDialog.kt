/*
 * Shows a list of alert switches in a bottom dialog that takes 80% of the screen height, and lets
 * the user toggle them. Subclasses supply the list through getSwitchList and react through
 * onToggleChange and nextActionWithDismiss. initialize creates an empty adapter, and doExtra loads
 * the switches into it behind a progress dialog. bindEvent forwards each toggle and handles the
 * next-step button.
 */
package com.zenvolix.bestlink.basic

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.AlertSwitchConfig
import com.zenvolix.bestlink.module.connect.AlertReminderAdapter
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.jstudio.jkit.gone

abstract class DeviceSwitchSettingDialog : CommonDialogFragment() {

    /**
     * This must be assigned in initialize before bindEvent or doExtra use it, or they throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: AlertReminderAdapter

    override fun onStart() {
        super.onStart()
        // Touching outside the dialog does not close it, so the user must leave through the
        // next-step button.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.apply {
            // The dialog spans the full screen width, and its height is 80% of the screen,
            // truncated. For example, a 2000 px screen gives 1600 px.
            setLayout(GlobalVar.obtain().screenWith, (GlobalVar.obtain().screenHeight * 0.8).toInt())
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun initialize() {
        adapter = AlertReminderAdapter(requireContext(), arrayListOf())
        requireView().findViewById<RecyclerView>(R.id.switchRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.switchRecyclerView).addPaddingItemDecoration()
        // This reuses a shared layout, so the skip button and the titles are adjusted here.
        requireView().findViewById<View>(R.id.notSetYet).gone()
        requireView().findViewById<TextView>(R.id.settingTitle).setText(R.string.switch_setting)
        requireView().findViewById<TextView>(R.id.settingTip).setText(R.string.alert_setting_tip)
    }

    override fun bindEvent() {
        adapter.apply {
            setOnToggleChanged { t, u -> onToggleChange(t, u) }
        }

        requireView().findViewById<View>(R.id.nextStep).setOnClickListener {
            // The subclass action runs before the dialog is dismissed.
            nextActionWithDismiss()
            dismiss()
        }
    }

    override fun doExtra() {
        // The third lambda shows a loading dialog and the fourth dismisses it, framing the fetch.
        rxLifeScope.execute({
            val switches = getSwitchList()
            adapter.setData(switches)
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    override fun setViewLayout() = R.layout.dialog_fragment_init_device_setting

    protected abstract fun nextActionWithDismiss()

    /**
     * This is called with the toggled entry and its new state.
     */
    protected abstract fun onToggleChange(entity: AlertSwitchConfig, flag: Boolean)

    protected abstract suspend fun getSwitchList(): List<AlertSwitchConfig>
}
