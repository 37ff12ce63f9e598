/*
 * Shows one relative's detail screen: avatar, relation label and a list of function entrances
 * whose enabled state, extra text and toggles come from the server. `initialize` wraps the shared
 * `entrances` list in the adapter, and `bindEvent` routes row clicks and toggle changes by each
 * entry's name resource. `doExtra` calls `refreshFamilyInfo`, which fetches the relative's basic
 * data and fills `relativeInfo`, `deviceInfo`, `familyAlertConfig` and `autoPushSetting`; the
 * click handlers read these fields and do nothing until they are set. The follow and care writes
 * refresh again after they succeed, and so does any child screen started for a result that returns
 * OK.
 */
package com.zenvolix.bestlink.module.relative

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.database.Repository
import com.zenvolix.bestlink.entity.AlertConfig
import com.zenvolix.bestlink.entity.AutoPushSetting
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.entity.RelativeDetail
import com.zenvolix.bestlink.entity.RelativeDetailEntrance
import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesAlertSettingFragment
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesFootPrintMapFragment
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesNetworkService
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesAlertSettingFragment
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesAlertSettingFragment
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesFootPrintMapFragment
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.newAlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.gson.JsonElement
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.setCompoundDrawable
import kotlinx.android.synthetic.main.fragment_relative_detail.*
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class RelativeDetailFragment : CommonFragment() {

    companion object {

        /**
         * Binds one `RelativeDetailEntrance` per row. Disabled rows still render, but they cannot
         * be clicked and are drawn at half opacity.
         */
        class RelativeDetailEntranceAdapter(context: Context, collection: MutableList<RelativeDetailEntrance>) :
            ListAdapter<RelativeDetailEntrance>(context, collection) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: RelativeDetailEntrance) {
                holder.containerView?.run {

                    val functionTitle: TextView = findViewById(R.id.functionTitle)
                    functionTitle.setText(entity.name)
                    functionTitle.setCompoundDrawable(entity.icon)

                    val functionDesc: TextView = findViewById(R.id.functionDesc)
                    // Hides the description line when the entry has no extra text, so rows without
                    // extra text stay single-line.
                    functionDesc.isGone = entity.extraInfo.isNullOrEmpty()
                    functionDesc.text = entity.extraInfo

                    val functionToggle: SwitchMaterial = findViewById(R.id.functionToggle)
                    functionToggle.isVisible = entity.hasToggle
                    functionToggle.isChecked = entity.toggleState
                    // The listener fires after the switch has already flipped, so `isChecked` is
                    // the new state. Reporting the position lets the fragment look up which entry
                    // changed.
                    functionToggle.setOnClickListener {
                        onToggleStateChanged?.invoke(position, functionToggle.isChecked)
                    }

                    val functionRightArrow: View = findViewById(R.id.functionRightArrow)
                    functionRightArrow.isVisible = entity.hasSubMenu

                    isEnabled = entity.enable
                    alpha = if (entity.enable) 1f else 0.5f
                }
            }

            /**
             * Set by the fragment in `bindEvent`; while it is null, toggle clicks only change the
             * switch on screen.
             */
            var onToggleStateChanged: ((position: Int, state: Boolean) -> Unit)? = null

            override fun setViewLayout(type: Int) = R.layout.item_rv_complex_entrance

        }
    }


    /**
     * Initial state of every entrance. The same objects are mutated in place by
     * `refreshFamilyInfo`, so changes to `enable`, `extraInfo` or `toggleState` show up after
     * `notifyDataSetChanged`.
     */
    private val entrances = arrayListOf(
        RelativeDetailEntrance(R.drawable.ic_user_profile, R.string.relative_data, null, false, false, true, true),
        RelativeDetailEntrance(R.drawable.ic_wearing_state, R.string.wearing_status, null, false, false, false, true),
        RelativeDetailEntrance(R.drawable.ic_device_state, R.string.device_detail, null, false, false, true, false),
        RelativeDetailEntrance(R.drawable.ic_alert_reminder, R.string.alert_reminder, null, false, false, true, true),
        RelativeDetailEntrance(R.drawable.ic_settings, R.string.device_setting, null, false, false, true, true),
        RelativeDetailEntrance(R.drawable.ic_special_attention, R.string.pay_attention_to, null, true, false, false, true),
        RelativeDetailEntrance(R.drawable.ic_moving_path, R.string.check_foot_print, null, false, false, true, true),
        RelativeDetailEntrance(R.drawable.ic_notification, R.string.auto_push_care_msg, null, true, false, true, true),
    )

    override fun initialize() {
        // `adapter` is lateinit, so this must run before `bindEvent` touches it.
        adapter = RelativeDetailEntranceAdapter(supportActivity, entrances)
        relativeFunctions.adapter = adapter
    }

    private var relativeInfo: User? = null
    private var familyAlertConfig: AlertConfig? = null
    private var deviceInfo: PlatformSupportDevice? = null
    private var autoPushSetting: AutoPushSetting? = null

    /**
     * Relative's user id passed in as "arg1"; if the argument is missing it becomes an empty
     * string.
     */
    private val familyUserId by lazy { arguments?.getString("arg1") ?: "" }

    /**
     * Both codes are treated alike in `onFragmentResult`: any OK result triggers a refresh.
     */
    private val requestChangeInfoCode = 1000
    private val requestModifyCareTimeCode = 1001


    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }

        // Ignored until the first refresh has stored `relativeInfo`, since the current nickname is
        // passed to the next screen.
        relationLayout.setOnClickListener {
            if (relativeInfo != null) {
                val fragment = SetRelativeRelationFragment::class.java.newInstance()
                fragment.arguments = bundleOf("arg1" to familyUserId, "arg2" to relativeInfo?.nickName)
                startForResult(fragment, requestChangeInfoCode)
            }
        }

        // Dispatches on the entry's name resource rather than its position, because
        // `refreshFamilyInfo` removes an entry and shifts positions.
        adapter.setOnItemClickBlock { _, position, _ ->
            when (adapter.getItem(position).name) {
                R.string.alert_reminder -> {
                    startAlertSettingByDeviceSeries()
                }
                R.string.auto_push_care_msg -> {
                    if (relativeInfo != null) {
                        val fragment = RelativeCareNotifySettingFragment::class.java.newInstance()
                        // Uses the stored care times, falling back to "1800" and "2100" when no
                        // setting has been loaded yet.
                        fragment.arguments = bundleOf("arg1" to familyUserId, "arg2" to (autoPushSetting?.careStartTime ?: "1800"), "arg3" to (autoPushSetting?.careEndTime ?: "2100"))
                        startForResult(fragment, requestModifyCareTimeCode)
                    }
                }
                R.string.check_foot_print -> {
                    // Nothing opens without device info; only F and K series have a footprint
                    // screen, so other series fall through silently.
                    deviceInfo?.run {
                        if (isFSeries()) {
                            val fragment = FSeriesFootPrintMapFragment::class.java.newInstance()
                            fragment.arguments = bundleOf("arg1" to familyUserId, "arg2" to relativeInfo!!.relation, "arg3" to deviceInfo?.imei)
                            start(fragment)
                        } else if (isKSeries()) {
                            val fragment = KSeriesFootPrintMapFragment::class.java.newInstance()
                            fragment.arguments = bundleOf("arg1" to familyUserId, "arg2" to relativeInfo!!.relation, "arg3" to deviceInfo?.imei)
                            start(fragment)
                        }
                    }
                }
                R.string.device_detail -> {
                    deviceInfo?.run {
                        // Passes an empty string when the device has no introduction text.
                        RelativesDeviceDialog.showDeviceDetail(parentFragmentManager, deviceModel, deviceIntroduce ?: "")
                    }
                }
                R.string.device_setting -> {
                    deviceInfo?.run {
                        if (isFSeries()) {
                            val fragment = FamilyFDeviceSetFragment::class.java.newInstance()
                            // Prefers `deviceAlias` and falls back to `alias` when it is null.
                            fragment.arguments = bundleOf("arg1" to familyUserId, "arg2" to deviceInfo?.imei, "arg3" to (deviceInfo?.deviceAlias ?: deviceInfo?.alias))
                            start(fragment)
                        } else if (isKSeries()) {
                            val fragment = FamilyKDeviceSetFragment::class.java.newInstance()
                            fragment.arguments = bundleOf("arg1" to familyUserId, "arg2" to deviceInfo?.imei, "arg3" to (deviceInfo?.deviceAlias ?: deviceInfo?.alias))
                            start(fragment)
                        }

                    }
                }
                R.string.relative_data -> {
                    if (relativeInfo != null) {
                        val fragment = RelativeDataFragment::class.java.newInstance()
                        fragment.arguments = bundleOf("arg1" to familyUserId)
                        startForResult(fragment, requestChangeInfoCode)
                    }
                }
            }
        }
        adapter.onToggleStateChanged = { position, state ->
            val entrance = adapter.getItem(position)
            when (entrance.name) {
                R.string.pay_attention_to -> { //特别关注
                    submitSpecialFollowSetting(state)
                }
                R.string.auto_push_care_msg -> { //关怀提醒
                    // The toggle changes only the switch value; the stored times, or the same
                    // defaults as the settings screen, are sent along with it.
                    val startTime = autoPushSetting?.careStartTime ?: "1800"
                    val endTime = autoPushSetting?.careEndTime ?: "2100"
                    submitCareSetting(state, startTime, endTime)
                }
            }
        }
        cancelBinding.setOnClickListener {
            // The unbind request runs only after the user confirms the dialog.
            newAlertDialog(R.string.confirm_unbind_relative, { unbind() })
        }
    }


    override fun doExtra() {
        refreshFamilyInfo()
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Any child screen that reports success may have changed server data, so the whole detail
        // is reloaded.
        if (resultCode == Activity.RESULT_OK) {
            refreshFamilyInfo()
        }
    }

    //特别关注
    private fun submitSpecialFollowSetting(isFollow: Boolean) {
        // Without a logged-in user the request is skipped, and the switch keeps its new on-screen
        // state.
        val user = UserConfigMMKV.getUser() ?: return
        rxLifeScope.execute(
            {
                // The server takes the follow flag as 1 or 0 rather than a boolean.
                val params = hashMapOf("mainUserId" to user.uid, "familyUserId" to familyUserId, "isFollow" to if (isFollow) 1 else 0)
                RxHttp.postEncryptJson("/family/updateFmRelation").addAll(JsonKit.parseToJson(params)).addHeader("decrypt", 1.toString())
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
                // Reloads so the toggle reflects the server's value.
                refreshFamilyInfo()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            }
        )
    }

    //关怀提醒
    private fun submitCareSetting(isCareOpen: Boolean?, startTime: String?, endTime: String?) {
        val user = UserConfigMMKV.getUser() ?: return
        rxLifeScope.execute(
            {
                // Only the values given are sent. For example, a null switch with start "1800" and
                // an empty end sends `mainUserId`, `familyUserId` and `careStartTime` only.
                val params = hashMapOf<String, Any?>("mainUserId" to user.uid, "familyUserId" to familyUserId)
                isCareOpen?.let {
                    params["careSwitch"] = if (it) 1 else 0
                }
                if (!startTime.isNullOrEmpty()) {
                    params["careStartTime"] = startTime
                }
                if (!endTime.isNullOrEmpty()) {
                    params["careEndTime"] = endTime
                }
                RxHttp.postEncryptJson("/family/updateFmRelation").addAll(JsonKit.parseToJson(params)).addHeader("decrypt", 1.toString())
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
                refreshFamilyInfo()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            }
        )
    }

    private fun refreshFamilyInfo() {
        val user = UserConfigMMKV.getUser() ?: return
        rxLifeScope.execute(
            {
                val params = hashMapOf("mainUserId" to user.uid, "familyUserId" to familyUserId)
                // Both ids go as query parameters, and the response body's data element is kept as
                // raw JSON so it can be read as two types.
                val json = RxHttp.getEncrypt("/family/getFmBasic").addAll(params).addHeader("decrypt", 1.toString())
                    .setDecoderEnabled(true)
                    .toParser(object : BodyDataParser<JsonElement>() {})
                    .await()
                // The same JSON is mapped twice: once as the relative's detail and once for the
                // alert switch values read by `startAlertSettingByDeviceSeries`.
                val detail = JsonKit.getInstance().fromJson(json, RelativeDetail::class.java)
                familyAlertConfig = JsonKit.getInstance().fromJson(json, AlertConfig::class.java)

                ImageKit.with(this@RelativeDetailFragment).load(detail.avatar).avatar().into(relativeAvatar)
                relationship.text = detail.relation
                val wearingState = entrances.find {
                    it.name == R.string.wearing_status
                }
                wearingState?.extraInfo = detail.wearStateStr


                // The device object's `imei` is overwritten with the top-level `imei` from the
                // detail response before being stored.
                deviceInfo = detail.deviceInfo?.apply {
                    imei = detail.imei
                }
                // The entrance updates below run only after this one-second wait.
                delay(1000)
                val footPrint = entrances.find {
                    it.name == R.string.check_foot_print
                }
                // Footprint depends only on whether a device exists, not on whether it is online.
                footPrint?.enable = deviceInfo != null
                //如果设备不为空，并且在线 才允许跳转
                if (deviceInfo != null && detail.online == 1) {
                    entrances.run {
                        find { it.name == R.string.device_detail }?.apply {
                            enable = true
                            extraInfo = deviceInfo?.deviceName
                        }
                        find { it.name == R.string.alert_reminder }?.apply {
                            enable = true
                        }
                        find { it.name == R.string.device_setting }?.apply {
                            enable = true
                        }
                    }
                    // Applied after the three entries above were enabled, so for these series only
                    // detail and alert stay enabled. For example, an online G-series device gets
                    // detail and alert enabled and setting disabled, an online F-series device
                    // gets all three enabled, and an offline device gets all three disabled.
                    if (deviceInfo!!.run { isGSeries() || isSSeries() || isASeries() }) {
                        val deviceSet = entrances.find {
                            it.name == R.string.device_setting
                        }
                        deviceSet?.enable = false
                    }
                    val imei = detail.imei
                    if (!imei.isNullOrEmpty()) {
                        // This suspend call runs inside the refresh coroutine, so the list is
                        // redrawn only after the activation status request finishes.
                        checkBindRelativeDeviceActiveStatus(imei)
                    }
                } else {
                    entrances.run {
                        find { it.name == R.string.device_detail }?.apply {
                            enable = false
                        }
                        find { it.name == R.string.alert_reminder }?.apply {
                            enable = false
                        }
                        find { it.name == R.string.device_setting }?.apply {
                            enable = false
                        }
                    }
                }

                //特别关注的开关
                val specialAttentionToggle = entrances.find {
                    it.name == R.string.pay_attention_to
                }
                specialAttentionToggle?.toggleState = detail.isFollow == 1
                // Drops the care-notification entrance from the shared list on every refresh.
                entrances.find { it.name == R.string.auto_push_care_msg }?.run {
                    entrances.remove(this)
                }
                adapter.notifyDataSetChanged()


                // When the server omits the times, the same "1800" and "2100" defaults are stored
                // as in the click handlers.
                autoPushSetting = AutoPushSetting(detail.careSwitch, detail.careStartTime ?: "1800", detail.careEndTime ?: "2100")
                // Set last, so handlers gated on `relativeInfo` unlock only after a refresh
                // completes without failing earlier.
                relativeInfo = detail
            }, null, {
                showProgressDialog(R.string.loading)
            }, {
                dismissProgressDialog()
            }
        )
    }

    private suspend fun checkBindRelativeDeviceActiveStatus(imei: String) {
        // A null status ends the check without any prompt.
        val status = FSeriesNetworkService.getCardActiveStatus(imei) ?: return
        // The prompt appears only when the status code is 1 and the data equals this exact fixed
        // text.
        if (status.status == 1 && status.data == "未激活") {
            newAlertDialog(R.string.activate_relative_watch, {
                // Runs in its own coroutine after the user confirms; the toast is shown only once
                // `activateCard` returns.
                rxLifeScope.launch({
                    FSeriesNetworkService.activateCard(imei)
                    ToastKit.show(R.string.activating_sim_card)
                }, null, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            })
        }
    }

    private fun startAlertSettingByDeviceSeries() {
        // Both the device and the alert config must be loaded, otherwise the click does nothing.
        deviceInfo ?: return
        familyAlertConfig ?: return
        // Order is fixed: heart, tw, spo2, bp, fence, with missing values sent as 0. For example,
        // heartSwitch 1 and everything else null gives [1,0,0,0,0].
        val switches = intArrayOf(
            familyAlertConfig?.heartSwitch ?: 0,
            familyAlertConfig?.twSwitch ?: 0,
            familyAlertConfig?.spo2Switch ?: 0,
            familyAlertConfig?.bpSwitch ?: 0,
            familyAlertConfig?.fenceSwitch ?: 0,
        )
        deviceInfo?.run {
            // Only F, K and G series have an alert settings screen; for any other series nothing
            // opens.
            if (isFSeries()) {
                val fragment = FSeriesAlertSettingFragment::class.java.newInstance()
                fragment.arguments = bundleOf("arg1" to switches, "arg2" to familyUserId)
                startForResult(fragment, requestChangeInfoCode)
            } else if (isKSeries()) {
                val fragment = KSeriesAlertSettingFragment::class.java.newInstance()
                fragment.arguments = bundleOf("arg1" to switches, "arg2" to familyUserId)
                startForResult(fragment, requestChangeInfoCode)
            } else if (isGSeries()) {
                val fragment = GSeriesAlertSettingFragment::class.java.newInstance()
                fragment.arguments = bundleOf("arg1" to switches, "arg2" to familyUserId)
                startForResult(fragment, requestChangeInfoCode)
            }
        }
    }

    private fun unbind() {
        val user = UserConfigMMKV.getUser() ?: return
        // Returns without a request when the id being unbound is the logged-in user's own uid.
        if (familyUserId == user.uid) {
            return
        }
        rxLifeScope.execute(
            {
                val map = hashMapOf("familyUserId" to familyUserId, "mainUserId" to user.uid)
                RxHttp.postEncryptJson("/family/unbind").addAll(JsonKit.parseToJson(map)).addHeader("decrypt", 1.toString())
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
                // If the unbound relative was the selected family member, the selection falls back
                // to the user's own uid.
                if (familyUserId == UserConfigMMKV.getSelectedFamilyId()) {
                    UserConfigMMKV.setCurrentFamilyId(user.uid)
                }
                Repository.updateRelative()
                // Leaves the screen once the relative data has been updated, since this relative
                // is no longer bound.
                pop()
            },
            null,
            {
                showProgressDialog(getString(R.string.operating))
            },
            {
                dismissProgressDialog()
            }
        )
    }


    /**
     * Declared lateinit and assigned in `initialize`; any access before that throws.
     */
    private lateinit var adapter: Companion.RelativeDetailEntranceAdapter

    override fun setViewLayout() = R.layout.fragment_relative_detail
}
