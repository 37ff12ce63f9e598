/*
 * Shows a screen of fourteen on/off switches, one per notification source from incoming calls
 * through other apps, and sends every change to the device through GSeriesBleService. Device state
 * arrives through liveSocialState, is turned into rows by toStructList and handed to the adapter.
 * A switch click updates its row, and toggleState.toFunctionData rebuilds the whole configuration
 * before it is sent. hasPermission holds whether the notification listener is enabled, and the
 * adapter reads it on each bind to dim and disable the switches.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.GSeriesToggleState
import com.zenvolix.bestlink.push.PushNotificationService
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.evmero.protocol.model.datas.FunctionSocailMsgData
import com.evmero.protocol.model.enums.EFunctionStatus
import kotlinx.android.synthetic.main.fragment_g_series_social.*

class GSeriesSocialSettingFragment : CommonFragment() {

    // Stays false until doExtra runs, and onResume skips its refresh while it is false.
    private var isLoaded: Boolean = false
    // Changed only by checkNotificationListenerState and read by the adapter on every bind.
    private var hasPermission: Boolean = false
    private lateinit var adapter: SocialSettingAdapter

    override fun setViewLayout() = R.layout.fragment_g_series_social

    override fun initialize() {
        setAppBarTitle(R.string.message_notification)
        // Runs before the rows are first bound, so hasPermission already holds the current state.
        checkNotificationListenerState()
        adapter = SocialSettingAdapter(supportActivity)
        addPaddingItemDecoration(recyclerView)
        recyclerView.adapter = adapter
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }
        // Each emission replaces the whole row list with the device state, so any local toggle
        // values are dropped.
        GSeriesBleService.liveSocialState.observe(this, Observer {
            adapter.setData(it.toStructList())
        })

        // Row 0 is the incoming call entry. On API 28 and later, switching it on without
        // ANSWER_PHONE_CALLS shows a dialog whose confirm action starts the permission request.
        // The dialog does not block, so the new state is stored and sent to the device either way.
        adapter.onToggleChanged = { toggleState, newState ->
            if (toggleState.id == 0 && newState) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && ActivityCompat.checkSelfPermission(
                        supportActivity,
                        android.Manifest.permission.ANSWER_PHONE_CALLS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    newAlertDialog(
                        R.string.need_call_phone_permission,
                        {
                            // Going through the dispatcher means the system request is made only
                            // when the permission is still missing.
                            getHangUpFunWithPermissionCheck()
                        },
                        yesRes = R.string.give_permission,
                    )
                }
            }
            toggleState.toggleState = newState
            GSeriesBleService.configSocial(adapter.collection!!.toFunctionData())
        }
        // The outcome of the system settings screen is picked up in onResume.
        openNotificationListener.setOnClickListener {
            PushNotificationService.openNotificationListenSettings(supportActivity)

        }
    }

    override fun doExtra() {
        isLoaded = true
    }

    override fun onResume() {
        super.onResume()
        // Re-reading the listener state and rebinding every row here makes the switches update
        // after the user returns from the system settings.
        if (isLoaded) {
            checkNotificationListenerState()
            adapter.notifyDataSetChanged()
        }
    }

    private fun checkNotificationListenerState() {
        val enabled = PushNotificationService.isNotificationListenerEnabled()
        if (enabled) {
            hasPermission = true
            UIKit.gone(openSystemSettingLayout)
        } else {
            hasPermission = false
            UIKit.visible(openSystemSettingLayout)
        }
    }

    // Ids 0 to 13 equal the list positions, and toFunctionData relies on that. A field counts as
    // on only when it is exactly SUPPORT_OPEN; any other status gives false.
    private fun FunctionSocailMsgData.toStructList() = arrayListOf(
        GSeriesToggleState(0, forString(R.string.incoming_call), phone == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(1, forString(R.string.sms), msg == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(2, forString(R.string.wechat), wechat == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(3, "QQ", qq == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(4, "Facebook", facebook == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(5, "Twitter", twitter == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(6, "LinkedIn", linkin == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(7, "WhatsApp", whats == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(8, "Line", line == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(9, "Instagram", instagram == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(10, "Snapchat", snapchat == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(11, "Skype", skype == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(12, "G-Mail", gmail == EFunctionStatus.SUPPORT_OPEN),
        GSeriesToggleState(13, forString(R.string.other), other == EFunctionStatus.SUPPORT_OPEN),
    )

    // Reads rows strictly by index, so the list must follow toStructList order and hold at least
    // 14 entries, or an IndexOutOfBoundsException is thrown. Each row maps only to SUPPORT_OPEN or
    // SUPPORT_CLOSE; for example, row 1 switched on gives msg = SUPPORT_OPEN. Every field is
    // written on a fresh object, so each change sends the complete configuration.
    private fun List<GSeriesToggleState>.toFunctionData(): FunctionSocailMsgData {
        val functionData = FunctionSocailMsgData()
        functionData.phone = if (this[0].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.msg = if (this[1].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.wechat = if (this[2].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.qq = if (this[3].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.facebook = if (this[4].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.twitter = if (this[5].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.linkin = if (this[6].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.whats = if (this[7].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.line = if (this[8].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.instagram = if (this[9].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.snapchat = if (this[10].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.skype = if (this[11].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.gmail = if (this[12].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        functionData.other = if (this[13].toggleState) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        return functionData
    }

    inner class SocialSettingAdapter(context: Context) :
        ListAdapter<GSeriesToggleState>(context, null) {

        /**
         * Receives the bound row and the switch's new checked state; the adapter itself does not
         * change the row.
         */
        var onToggleChanged: ((GSeriesToggleState, Boolean) -> Unit)? = null

        override fun setViewLayout(type: Int) = R.layout.item_rv_function_toggle

        override fun fillContent(
            holder: BaseRecyclerAdapter.Holder,
            position: Int,
            entity: GSeriesToggleState
        ) {
            holder.containerView.findViewById<TextView>(R.id.functionTitle).text = entity.name
            holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked = entity.toggleState
            // This is a click listener rather than a change listener, so setting isChecked while
            // binding reports nothing. The switch has already flipped by the time onClick runs, so
            // isChecked holds the new value.
            holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).setOnClickListener {
                onToggleChanged?.invoke(entity,
                    holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked)
            }
            // Without notification access, the row is half transparent and its switch cannot be
            // used.
            if (hasPermission) {
                holder.containerView.alpha = 1F
                holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).isEnabled = true
            } else {
                holder.containerView.alpha = 0.5F
                holder.containerView.findViewById<SwitchMaterial>(R.id.functionToggle).isEnabled = false
            }

        }

    }

    // Dispatcher target, called once ANSWER_PHONE_CALLS is held or has just been granted.
    fun getHangUpFun() {
    }

    // Dispatcher target, called when the request is denied but a rationale would still be shown.
    fun deniedHangUpFun() {
    }

    // Dispatcher target, called when the request is denied and no rationale would be shown.
    fun neverAskHangUpFun() {
    }

}
