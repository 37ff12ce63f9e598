/*
 * Binds home and data screens to the shared device state, loads their health content from the
 * server, and decides where the user goes next. Two LiveData streams,
 * BaseService.liveConnectingDeviceState and WorkerController.liveSyncState, drive the toolbar
 * connection and sync views. Several functions here also read or post to the connection stream.
 * Persistent inputs come from the MMKV config objects: the current user, the selected family
 * member and the saved product type. Per-series behaviour is picked by comparing the saved product
 * type with each ProductType subtype. The network loaders take a fetchCache flag: when true they
 * read only the cache, otherwise they try the network first and read the cache if that fails.
 */
package com.zenvolix.bestlink.module

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.HandleScanResultCommonFragment
import com.zenvolix.bestlink.entity.CardModule
import com.zenvolix.bestlink.entity.ProductType
import com.zenvolix.bestlink.entity.SportTargetDuration
import com.zenvolix.bestlink.entity.UserBasicInfo
import com.zenvolix.bestlink.entity.VipInfoEntity
import com.zenvolix.bestlink.entity.WarningCardInfo
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.AddNewDeviceActivity
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.DeviceScanQRCodeActivity
import com.zenvolix.bestlink.module.connect.MyDeviceActivity
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleService
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesDeviceSettingsActivity
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesDeviceSettingsActivity
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesNetworkService
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesDeviceSettingsActivity
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesDeviceSettingsActivity
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesNetworkService
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesBleService
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesDeviceSettingsActivity
import com.zenvolix.bestlink.module.connect.unbindASeries
import com.zenvolix.bestlink.module.connect.unbindGSeries
import com.zenvolix.bestlink.module.connect.unbindSSeries
import com.zenvolix.bestlink.module.data.bp.BloodPressureDataSummaryActivity
import com.zenvolix.bestlink.module.data.bs.BloodSugarDataSummaryActivity
import com.zenvolix.bestlink.module.data.heart.HeartDataSummaryActivity
import com.zenvolix.bestlink.module.data.sleep.SleepDataSummaryActivity
import com.zenvolix.bestlink.module.data.spo2h.Spo2hDataSummaryActivity
import com.zenvolix.bestlink.module.data.sport.SportDataSummaryActivity
import com.zenvolix.bestlink.module.data.temperature.TemperatureDataSummaryActivity
import com.zenvolix.bestlink.module.guide.SetPersonalInfoActivity
import com.zenvolix.bestlink.module.home.HomeActivity
import com.zenvolix.bestlink.module.home.data.DataFragment
import com.zenvolix.bestlink.module.home.data.DataModuleAdapter
import com.zenvolix.bestlink.module.home.main.ChooseConnectTypeActivity
import com.zenvolix.bestlink.module.home.main.ChooseConnectTypeDialog
import com.zenvolix.bestlink.module.home.main.HomeFragment
import com.zenvolix.bestlink.module.home.sport.SelectSportTypeDialogByDevice
import com.zenvolix.bestlink.module.home.sport.TrainingActivity
import com.zenvolix.bestlink.module.login.LoginActivity
import com.zenvolix.bestlink.module.relative.BindRelativeActivity
import com.zenvolix.bestlink.module.settings.SettingsActivity
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getCacheOnly
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.network.toResultArray
import com.zenvolix.bestlink.network.toResultBody
import com.zenvolix.bestlink.tools.createScaleFontSpan
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.getCurrentLocation
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.worker.WorkerController
import com.google.android.material.imageview.ShapeableImageView
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.SecurityKit.toMD5
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import com.evmero.protocol.model.enums.EFunctionStatus
import kotlinx.coroutines.coroutineScope
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

/**
 * Both observers use the fragment as lifecycle owner, so they stop receiving updates when it is
 * destroyed. Each call registers another pair of observers, so calling it twice on one fragment
 * would duplicate icon updates and syncData calls.
 */
fun CommonFragment.listenDeviceState(connectingView: View, syncingView: View, iconImage: ImageView) {
    // Only the listed codes change the views. Any other value hits the empty else and leaves the
    // overlays and icon as they were.
    BaseService.liveConnectingDeviceState.observe(this) {
        when (it) {
            // connecting
            32 -> {
                UIKit.invisible(syncingView)
                UIKit.visible(connectingView)
                iconImage.setImageResource(R.drawable.ic_device_not_connected)
            }

            // Both overlays are hidden. The icon then separates a saved device that is not
            // connected (error icon) from having no saved device at all (not-connected icon).
            201 -> {
                UIKit.invisible(connectingView)
                UIKit.invisible(syncingView)
                if (DeviceConfigMMKV.savedProductType != null) {
                    iconImage.setImageResource(R.drawable.ic_device_connect_error)
                } else {
                    UIKit.invisible(connectingView)
                    UIKit.invisible(syncingView)
                    iconImage.setImageResource(R.drawable.ic_device_not_connected)
                }
            }

            // device connected and ready
            139 -> {
                UIKit.invisible(connectingView)
                UIKit.invisible(syncingView)
                iconImage.setImageResource(R.drawable.ic_device_connected)
                // A sync with hasTimeLimit true starts every time this observer receives 139.
                // LiveData hands its current value to a newly registered observer, so registering
                // while 139 is already current also starts a sync.
                syncData(true)
            }

            // These three codes get exactly the same handling as 201.
            134, 135, 137 -> {
                UIKit.invisible(connectingView)
                UIKit.invisible(syncingView)
                if (DeviceConfigMMKV.savedProductType != null) {
                    iconImage.setImageResource(R.drawable.ic_device_connect_error)
                } else {
                    UIKit.invisible(connectingView)
                    UIKit.invisible(syncingView)
                    iconImage.setImageResource(R.drawable.ic_device_not_connected)
                }
            }

            else -> {

            }
        }
    }
    // Sync updates are ignored unless the latest connection value is 139. This keeps a late sync
    // event from replacing the error or not-connected icon. The connection observer never re-reads
    // the sync state, so the two streams are combined only here.
    WorkerController.liveSyncState.observe(this) {
        val syncState = it
        val connectionState = BaseService.liveConnectingDeviceState.value
        // sync state only matters while the device is ready
        if (connectionState == 139) {
            // State 3 hides the syncing overlay and shows the connected icon. State 4 and every
            // other value show the syncing overlay and icon, and 4 also reloads the fragment's
            // content.
            when (syncState) {
                3 -> {
                    UIKit.invisible(syncingView)
                    iconImage.setImageResource(R.drawable.ic_device_connected)
                }
                // sync finished, reload the page content
                4 -> {
                    UIKit.visible(syncingView)
                    iconImage.setImageResource(R.drawable.ic_device_syncing_data)
                    // The receiver is typed as the CommonFragment base, so the type checks are
                    // needed to reach refreshContent. Other fragments get only the view changes.
                    if (this is HomeFragment) refreshContent()
                    if (this is DataFragment) refreshContent()
                }
                else -> {
                    UIKit.visible(syncingView)
                    iconImage.setImageResource(R.drawable.ic_device_syncing_data)
                }
            }
        }
    }
}

/**
 * A tap leads to one of three outcomes. With a ready device it opens the settings screen for that
 * device's series. With no saved product type it offers three binding paths in a dialog. With a
 * saved device that is not ready it asks whether to bind a new device or reconnect the last one.
 */
fun HandleScanResultCommonFragment.onClickDeviceIcon() {
    val connectType = DeviceConfigMMKV.savedProductType
    // If the device is ready but the saved type matches none of the five series, the tap does
    // nothing.
    if (DeviceConfigMMKV.isConnectedDeviceReady()) {
        if (connectType == ProductType.GSeries) {
            GSeriesDeviceSettingsActivity.goSetting(supportActivity)
        } else if (connectType == ProductType.SSeries) {
            SSeriesDeviceSettingsActivity.goSetting(supportActivity)
        } else if (connectType == ProductType.FSeries) {
            FSeriesDeviceSettingsActivity.goSetting(supportActivity)
        } else if (connectType == ProductType.KSeries) {
            KSeriesDeviceSettingsActivity.goSetting(supportActivity)
        } else if (connectType == ProductType.ASeries) {
            ASeriesDeviceSettingsActivity.goSetting(supportActivity)
        }
    } else {
        if (connectType == null) {
            val dialog = ChooseConnectTypeDialog()
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.onBindHuaweiBlock = {
                AddNewDeviceActivity.bindNewDeviceManually(supportActivity)
            }
            dialog.onBindMySelfBlock = {
                DeviceScanQRCodeActivity.scanAndBindDirectly(supportActivity)
            }
            dialog.onBindFamilyBlock = {
                BindRelativeActivity.bindRelativeViaIMEI(supportActivity)
            }
            // The dialog is shown with parentFragmentManager, the manager that holds this
            // fragment, rather than the fragment's child manager.
            dialog.show(parentFragmentManager, null)
        } else {
            // The two lambdas run clearAndBindNewDevice for the saved type or doReconnectLogic.
            // The saved type is non-null in this branch, so it can be passed without a check.
            newAlertDialog(
                R.string.detect_device_offline_options,
                { clearAndBindNewDevice(connectType) },
                { doReconnectLogic() },
                R.string.connect_new_device,
                R.string.reconnect_last_device
            )
        }
    }
}

/**
 * Runs in rxLifeScope through execute, with the progress dialog shown before the block and
 * dismissed after it. Binding opens only after the unbind or disconnect call returns, because both
 * sit in the same block. If that call throws, AddNewDeviceActivity is not opened.
 */
fun CommonFragment.clearAndBindNewDevice(unbindType: ProductType) {
    execute(rxLifeScope, {
        // Used as a statement, this `when` need not be exhaustive. A type outside these five
        // unbinds nothing but still goes on to open manual binding.
        when (unbindType) {
            is ProductType.GSeries -> unbindGSeries()
            is ProductType.SSeries -> unbindSSeries()
            is ProductType.ASeries -> unbindASeries()
            is ProductType.FSeries -> FSeriesNetworkService.disconnectDevice()
            is ProductType.KSeries -> KSeriesNetworkService.disconnectDevice()
        }
        AddNewDeviceActivity.bindNewDeviceManually(supportActivity)
    }, null, {
        showProgressDialog(R.string.operating)
    }, {
        dismissProgressDialog()
    })
}

/**
 * Loads the health cards for the selected family member into the adapter. If there is no user or
 * no selected family id, it returns without touching the adapter. Otherwise setData is always
 * called, with null when the request or cache read fails, because tryAwait turns failures into
 * null.
 */
suspend fun getDataModuleList(adapter: DataModuleAdapter, fetchCache: Boolean = false) {
    coroutineScope {
        val user = UserConfigMMKV.user ?: return@coroutineScope
        val familyId = UserConfigMMKV.selectedFamilyId ?: return@coroutineScope
        val param = hashMapOf<String, Any?>()
        param["fetchHealth"] = true
        param["visible"] = 1
        param["mainUserId"] = user.uid
        param["familyUserId"] = familyId
        val entity: List<CardModule>?
        if (fetchCache) {
            entity = getCacheOnly("/user/home/getHealthCards", param)
                .toResultArray<CardModule>().tryAwait()
        } else {
            // The cache key is the path plus the JSON of the parameters, so each user and family
            // pair has its own entry. REQUEST_NETWORK_FAILED_READ_CACHE makes RxHttp request the
            // network first and serve that entry only if the request fails. async(this) starts the
            // request in the surrounding coroutineScope.
            entity = RxHttp.getEncrypt("/user/home/getHealthCards")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setCacheKey("/user/home/getHealthCards?json=${JsonKit.parseToJson(param)}")
                .addAll(param)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toResultArray<CardModule>()
                .async(this)
                .tryAwait()
        }
        adapter.setData(entity)
    }
}

/**
 * Fetches the warning card with the same cache options as the health cards. A null result, whether
 * from failure or no data, hides the whole warning layout. Otherwise healthStatus picks the
 * background, the level text and the subtitle, and the date line is always rewritten.
 */
suspend fun HomeFragment.getWarningCardInfo(fetchCache: Boolean = false) {
    coroutineScope {
        val user = UserConfigMMKV.user ?: return@coroutineScope
        val familyId = UserConfigMMKV.selectedFamilyId ?: return@coroutineScope
        val param = hashMapOf<String, Any?>()
        param["mainUserId"] = user.uid
        param["familyUserId"] = familyId
        val warningCardInfo: WarningCardInfo?
        if (fetchCache) {
            warningCardInfo = getCacheOnly("/user/home/getHealthBox", param)
                .toParser(object : BodyDataParser<WarningCardInfo>() {}).tryAwait()
        } else {
            warningCardInfo = RxHttp.getEncrypt("/user/home/getHealthBox")
                .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .setCacheKey("/user/home/getHealthBox?json=${JsonKit.parseToJson(param)}")
                .addAll(param)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<WarningCardInfo>() {})
                .async(this)
                .tryAwait()
        }
        if (warningCardInfo == null) {
            UIKit.gone(requireView().findViewById(R.id.homeWarningCardInfoLayout))
            return@coroutineScope
        } else {
            UIKit.visible(requireView().findViewById(R.id.homeWarningCardInfoLayout))
            // A healthStatus string outside these five matches no branch. The layout is still made
            // visible, keeping its earlier background and texts, and only the date line changes.
            when (warningCardInfo.healthStatus) {
                "NONE" -> {
                    requireView().findViewById<ShapeableImageView>(R.id.healthWarningCardBg)
                        .setImageResource(R.drawable.gradient_health_card_status_none_bg)
                    requireView().findViewById<TextView>(R.id.healthWarningCardLevel).setText(R.string.not_detect_yet)
                    // NONE and NORMAL fall back to a string resource when riskInterpret is null.
                    // The three warning levels below have no such fallback.
                    requireView().findViewById<TextView>(R.id.healthWarningCardSubTitle).text = warningCardInfo.riskInterpret
                        ?: forString(R.string.no_analysis_yet)
                }
                "NORMAL" -> {
                    requireView().findViewById<ShapeableImageView>(R.id.healthWarningCardBg)
                        .setImageResource(R.drawable.gradient_health_card_status_normal_bg)
                    requireView().findViewById<TextView>(R.id.healthWarningCardLevel).setText(R.string.no_abnormal)
                    requireView().findViewById<TextView>(R.id.healthWarningCardSubTitle).text = warningCardInfo.riskInterpret
                        ?: forString(R.string.no_abnormal_issue)
                }
                "LOW" -> {
                    requireView().findViewById<ShapeableImageView>(R.id.healthWarningCardBg)
                        .setImageResource(R.drawable.gradient_health_card_status_warning_1_bg)
                    if (warningCardInfo.riskList.isNullOrEmpty().not()) {
                        // reduce joins the risks with "; ", for example ["A","B","C"] gives "A; B;
                        // C". The isNullOrEmpty guard matters because reduce throws on an empty
                        // list. When the list is empty the level text keeps whatever it showed
                        // before.
                        requireView().findViewById<TextView>(R.id.healthWarningCardLevel).text = warningCardInfo.riskList?.reduce { acc, s -> "$acc; $s" }
                    }
                    // With no fallback, a null riskInterpret clears the subtitle for this level.
                    requireView().findViewById<TextView>(R.id.healthWarningCardSubTitle).text = warningCardInfo.riskInterpret
                }
                "MIDDLE" -> {
                    requireView().findViewById<ShapeableImageView>(R.id.healthWarningCardBg)
                        .setImageResource(R.drawable.gradient_health_card_status_warning_2_bg)
                    if (warningCardInfo.riskList.isNullOrEmpty().not()) {
                        requireView().findViewById<TextView>(R.id.healthWarningCardLevel).text = warningCardInfo.riskList?.reduce { acc, s -> "$acc; $s" }
                    }
                    requireView().findViewById<TextView>(R.id.healthWarningCardSubTitle).text = warningCardInfo.riskInterpret
                }
                "HIGH" -> {
                    requireView().findViewById<ShapeableImageView>(R.id.healthWarningCardBg)
                        .setImageResource(R.drawable.gradient_health_card_status_warning_3_bg)
                    if (warningCardInfo.riskList.isNullOrEmpty().not()) {
                        requireView().findViewById<TextView>(R.id.healthWarningCardLevel).text = warningCardInfo.riskList?.reduce { acc, s -> "$acc; $s" }
                    }
                    requireView().findViewById<TextView>(R.id.healthWarningCardSubTitle).text = warningCardInfo.riskInterpret
                }
            }
            requireView().findViewById<TextView>(R.id.healthWarningCardLevel).requestFocus()
            // With a date the line reads the current_state text, a space and the date. Without one
            // it shows just the current_state text.
            if (warningCardInfo.riskAssessmentDate.isNullOrEmpty().not()) {
                requireView().findViewById<TextView>(R.id.healthWarningCardDate).text = "${forString(R.string.current_state)} ${warningCardInfo.riskAssessmentDate}"
            } else {
                requireView().findViewById<TextView>(R.id.healthWarningCardDate).text = forString(R.string.current_state)
            }
        }
    }
}

/**
 * The cached targetFlagSet skips the network when the target is already known. Otherwise it
 * fetches basic info with await, which throws on failure, so startSport is not reached in that
 * case. It returns quietly when there is no user.
 */
fun CommonActivity.onStartSportLogic() {
    rxLifeScope.launch {
        if (UserConfigMMKV.targetFlagSet) {
            startSport()
        } else {
            val userId = UserConfigMMKV.user?.uid ?: return@launch
            val param = hashMapOf(
                "uid" to userId
            )
            val info = RxHttp.getEncrypt("/user/info/getBasic")
                .addAll(param)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<UserBasicInfo>() {})
                .await()
            // Only a targetFlag of exactly 1 counts as set. The result is saved so later calls
            // take the fast path.
            UserConfigMMKV.targetFlagSet = info.targetFlag == 1
            if (UserConfigMMKV.targetFlagSet.not()) {
                SettingsActivity.openTargetSettings(this@onStartSportLogic, false)
            } else {
                startSport()
            }
        }
    }
}

/**
 * The checks run in order and each one ends the call. First the device must be in state 139. F and
 * K devices are refused, S devices show a hint to start the sport on the device, and A devices get
 * the sport picker. Every remaining type falls through to the G-series function check below.
 */
fun CommonActivity.startSport() {
    val state = BaseService.liveConnectingDeviceState.value
    // 139: device connected and ready
    if (state == null || state != 139) {
        newAlertDialog(
            R.string.need_to_connect_device_for_sport,
            { startActivity(Intent(this, MyDeviceActivity::class.java)) },
            yesRes = R.string.to_connect
        )
        return
    }
    if (DeviceConfigMMKV.savedProductType == ProductType.FSeries) {
        newAlertDialog(
            R.string.current_device_not_support_sport,
            { startActivity(Intent(this, MyDeviceActivity::class.java)) },
            yesRes = R.string.bind_other_device
        )
        return
    }
    if (DeviceConfigMMKV.savedProductType == ProductType.KSeries) {
        newAlertDialog(
            R.string.current_device_not_support_sport,
            { startActivity(Intent(this, MyDeviceActivity::class.java)) },
            yesRes = R.string.bind_other_device
        )
        return
    }
    if (DeviceConfigMMKV.savedProductType == ProductType.SSeries) {
        newAlertDialog(
            R.string.start_sport_mode_on_s_device
        )
        return
    }
    if (DeviceConfigMMKV.savedProductType == ProductType.ASeries) {
        val dialog = SelectSportTypeDialogByDevice()
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        dialog.onSelectSportTypeBlock = { id, name ->
            TrainingActivity.startSport(this, id, name)
        }
        dialog.show(supportFragmentManager, null)
        return
    }
    // A null function state gives null from the safe call, which is not SUPPORT. So a missing
    // state is treated as unsupported.
    val functionSupport = GSeriesBleService.liveFunctionState.value
    if (functionSupport?.multSportModel != EFunctionStatus.SUPPORT) {
        newAlertDialog(
            R.string.current_device_not_support_sport,
            { startActivity(Intent(this, MyDeviceActivity::class.java)) },
            yesRes = R.string.bind_other_device
        )
    } else {
        val dialog = SelectSportTypeDialogByDevice()
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        // For G-series devices, stopSportMode is called before TrainingActivity starts.
        dialog.onSelectSportTypeBlock = { id, name ->
            GSeriesBleService.stopSportMode()
            TrainingActivity.startSport(this, id, name)
        }
        dialog.show(supportFragmentManager, null)
    }
}

/**
 * The date is used only by the SpO2 and Temperature screens, along with a flag saying whether
 * cardData exists. With no cardData they get the current time and false. An unknown cardType opens
 * nothing.
 */
fun Activity.toModuleDetail(cardModule: CardModule) {
    val date = cardModule.cardData?.recordTime ?: System.currentTimeMillis()
    when (cardModule.cardType) {
        "Exercise" -> {
            startActivity(Intent(this, SportDataSummaryActivity::class.java))
        }
        "BloodPressure" -> {
            startActivity(Intent(this, BloodPressureDataSummaryActivity::class.java))
        }
        "Heart" -> {
            startActivity(Intent(this, HeartDataSummaryActivity::class.java))
        }
        "SpO2" -> {
            Spo2hDataSummaryActivity.showContent(this, cardModule.cardData != null, date)
        }
        "BloodSugar" -> {
            startActivity(Intent(this, BloodSugarDataSummaryActivity::class.java))
        }
        "Temperature" -> {
            TemperatureDataSummaryActivity.showContent(this, cardModule.cardData != null, date)
        }
        "Sleep" -> {
            startActivity(Intent(this, SleepDataSummaryActivity::class.java))
        }
    }
}

/**
 * Returns early when there is no user. The upload runs only when the location lookup reports
 * errorCode 0, and the cached location is updated first. Both the family and main user ids are set
 * to the user's own uid.
 */
fun CommonActivity.uploadUserLocation() {
    val user = UserConfigMMKV.user ?: return
    rxLifeScope.launch {
        // 上传最近的位置信息
        val locationAMap = getCurrentLocation(this@uploadUserLocation)
        if (locationAMap.errorCode == 0) {
            AppConfigMMKV.updateLocation(locationAMap.latitude, locationAMap.longitude)
            val param = hashMapOf<String, Any?>()
            param["familyUserId"] = user.uid
            param["mainUserId"] = user.uid
            param["lat"] = locationAMap.latitude.toFloat()
            param["lon"] = locationAMap.longitude.toFloat()
            // The uuid is the MD5 of the IMEI for F and K devices and of the MAC for G, S and A
            // devices. If deviceInfo or that field is null, the safe calls make it null.
            param["uuid"] = if (DeviceConfigMMKV.isFSeriesModelBound()) {
                DeviceConfigMMKV.deviceInfo?.imei?.toMD5()
            } else if (DeviceConfigMMKV.isKSeriesModelBound()) {
                DeviceConfigMMKV.deviceInfo?.imei?.toMD5()
            } else if (DeviceConfigMMKV.isGSeriesModelBound()) {
                DeviceConfigMMKV.deviceInfo?.mac?.toMD5()
            } else if (DeviceConfigMMKV.isSSeriesModelBound()) {
                DeviceConfigMMKV.deviceInfo?.mac?.toMD5()
            } else if (DeviceConfigMMKV.isASeriesModelBound()) {
                DeviceConfigMMKV.deviceInfo?.mac?.toMD5()
            } else {
                ""
            }
            // The parameter map is serialized to a JSON string and posted as the body. Because
            // await is used, a failed request throws inside the launched coroutine.
            RxHttp.postEncryptJson("/geography/fence/upload/location")
                .addAll(JsonKit.parseToJson(param))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toResultBody<Any>()
                .await()
        }
    }
}


/**
 * The saved product type is passed as is, and it can be null when no device is saved.
 */
fun syncData(hasTimeLimit: Boolean) {
    WorkerController.syncNow(DeviceConfigMMKV.savedProductType, hasTimeLimit)
}

fun navigateToHome(context: Context, isFromGuidance: Boolean = false) {
    val user = UserConfigMMKV.user
    // A null user gives a null uid, which isNullOrEmpty treats as empty, so a missing user also
    // goes to login.
    if (user?.uid.isNullOrEmpty()) {
        context.startActivity(Intent(context, LoginActivity::class.java))
    } else if (user?.userName.isNullOrEmpty()
        || user?.userName?.contains("*") == true
        || user?.nickName.isNullOrEmpty()
        || user?.nickName?.contains("*") == true
        || user?.height == 0.0
        || user?.weight == 0.0
        || user?.m62 == 0.0
        || user?.birthday.isNullOrEmpty()
    ) {
        // This screen opens when any name field is empty or contains "*", or when birthday is
        // empty. It also opens when height, weight or m62 is exactly 0.0. For example, a userName
        // of "Jo*" leads here.
        context.startActivity(Intent(context, SetPersonalInfoActivity::class.java))
    } else {
        context.startActivity(Intent(context, HomeActivity::class.java))
        if (isFromGuidance) {
            // ChooseConnectTypeActivity is started right after HomeActivity, so it opens on top of
            // it.
            context.startActivity(Intent(context, ChooseConnectTypeActivity::class.java))
        }
    }
}

/**
 * For the G, S and A series, the saved device reconnects only when the state is not already 139.
 * For the F and K series, 139 is posted directly with no reconnect call. postValue delivers on the
 * main thread later, after which listenDeviceState observers react to the ready state and start a
 * sync.
 */
fun doReconnectLogic() {
    val connectType = DeviceConfigMMKV.savedProductType
    // 139: device connected and ready
    if (connectType == ProductType.GSeries) {
        if (BaseService.liveConnectingDeviceState.value == null
            || BaseService.liveConnectingDeviceState.value != 139
        ) {
            GSeriesBleService.reconnectSavedDevice()
        }
    } else if (connectType == ProductType.SSeries) {
        if (BaseService.liveConnectingDeviceState.value == null
            || BaseService.liveConnectingDeviceState.value != 139
        ) {
            SSeriesBleService.reconnectSavedDevice()
        }
    } else if (connectType == ProductType.FSeries) {
        BaseService.liveConnectingDeviceState.postValue(139)
    } else if (connectType == ProductType.ASeries) {
        if (BaseService.liveConnectingDeviceState.value == null
            || BaseService.liveConnectingDeviceState.value != 139
        ) {
            ASeriesBleService.reconnectSavedDevice()
        }
    } else if (connectType == ProductType.KSeries) {
        BaseService.liveConnectingDeviceState.postValue(139)
    }
}

/**
 * Builds this week's sport summary for the selected family member from today's date. Because await
 * is used, a failed request throws to the caller. The request is made even when statusTextView is
 * null, in which case the result is dropped.
 */
suspend fun getTarget(statusTextView: TextView?) {
    coroutineScope {
        val familyId = UserConfigMMKV.selectedFamilyId ?: return@coroutineScope
        val param = hashMapOf<String, Any?>()
        param["date"] = TimeKit.toPatternString(System.currentTimeMillis(), "yyyy-MM-dd")
        param["measureItemType"] = "sport_single"
        param["uid"] = familyId
        val target = getRequest("/sport/data/user/week/target", param, enableEncrypt = true)
            .toResultBody<SportTargetDuration>().await().data
        // Missing fields count as 0. A sportDuration of 0 shows no_exercise_record, and a
        // targetDuration of 0 drops the "/target" part.
        val sportDuration: Int = target?.sportDuration ?: 0
        val targetDuration: Int = target?.targetDuration ?: 0
        if (statusTextView != null) {
            // The text is cleared first because everything after this point is appended. For
            // example, 30 and 150 give "30" enlarged 1.4 times, minute, "/", "150" enlarged,
            // minute, a newline and sport_duration_this_week.
            statusTextView.text = ""
            if (sportDuration > 0) {
                statusTextView.append(
                    sportDuration.toString().createScaleFontSpan(1.4f)
                )
                statusTextView.append(forString(R.string.minute))
                if (targetDuration > 0) {
                    statusTextView.append("/")
                    statusTextView.append(
                        targetDuration.toString().createScaleFontSpan(1.4f)
                    )
                    statusTextView.append(forString(R.string.minute))
                }
                statusTextView.append("\n")
                statusTextView.append(forString(R.string.sport_duration_this_week))
            } else {
                statusTextView.append(forString(R.string.no_exercise_record))
            }
        }
    }
}

/**
 * Returns null when there is no user, and also when the request fails, because tryAwait turns
 * failures into null. The uid goes in the path and the parameter map is empty.
 */
suspend fun fetchVipStatus(): VipInfoEntity? {
    val user = UserConfigMMKV.user ?: return null
    return getRequest("/user/info/get/vip/info/" + user.uid, HashMap(), enableEncrypt = true)
        .toParser(object : BodyDataParser<VipInfoEntity>() {})
        .tryAwait()
}
