/*
 * Runs as an Android service that drives an A-series watch through the YCBTClient SDK. Callers go
 * through the companion helpers, which start the service with an "operateAction" code, and
 * onStartCommand turns each code into a scan, a bind, a disconnect, a profile sync or a reconnect.
 * Progress is published as numeric codes on LiveData fields from BaseService, and device config is
 * stored in DeviceConfigMMKV. The companion also wraps single SDK commands. Most of them are
 * fire-and-forget and report only to a shared logging callback. The suspend wrappers turn one SDK
 * reply into a coroutine result.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telecom.TelecomManager
import android.text.TextUtils
import android.util.SparseArray
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.android.internal.telephony.ITelephony
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.entity.ProductType
import com.zenvolix.bestlink.event.DeviceTakePhotoEvent
import com.zenvolix.bestlink.event.SportModeStopEvent
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.CameraPreviewActivity
import com.zenvolix.bestlink.tools.AudioManagerKit
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.isRunning
import com.zenvolix.bestlink.worker.ASeriesSyncWeatherWorker
import com.jstudio.jkit.AppKit
import com.jstudio.jkit.LogKit
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.base.IABluetoothStateListener
import com.yucheng.ycbtsdk.AITools
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.bean.ScanDeviceBean
import com.yucheng.ycbtsdk.response.BleConnectResponse
import com.yucheng.ycbtsdk.response.BleDataResponse
import com.yucheng.ycbtsdk.response.BleRealDataResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Top-level and process-wide, so YCBTClient.initClient runs at most once per process, even when
 * the service is destroyed and created again.
 */
var hasYCSdkInit = false

class ASeriesBleService: BaseService() {

    /**
     * Held so that stopScanDevice can cancel a running scan coroutine.
     */
    private var scanJob: Job? = null

    /**
     * Created on first access, which is the listener registration in onCreate.
     */
    private val vpoManager by lazy { VpoManagerProvider() }

    /**
     * Reacts to one SDK state code only, by posting 201, the same value that disconnectDevice and
     * a Bluetooth switch-off post. Every other code is only logged. It is unregistered in both
     * onDestroy and disconnectDevice.
     */
    internal val mBleStateChange = BleConnectResponse { code ->
        LogKit.i(TAG, "A蓝牙连接状态:$code")
        if (code == 3) {
            liveConnectingDeviceState.postValue(201)
        }
    }

    /**
     * Registers the companion's Bluetooth listener each time the service is created. SDK setup is
     * guarded by the process-wide flag, so a recreated service reuses the first init.
     */
    override fun onCreate() {
        super.onCreate()
        vpoManager.registerBluetoothStateListener(bluetoothStateListener)
        if (!hasYCSdkInit) {
            YCBTClient.initClient(CommonApp.obtain(), false)
        }
        hasYCSdkInit = true
    }

    /**
     * Action codes: 11 scans and 13 binds, both with a PlatformSupportDevice in "arg1" (a missing
     * one is ignored); 12 stops the scan, 14 disconnects without keeping data, 16 pushes the user
     * profile and 17 reconnects the saved device. A null intent or an unknown code, including the
     * default -1, runs no action.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.getIntExtra("operateAction", -1)) {
                11 -> {
                    val deviceInfo = intent.getParcelableExtra<PlatformSupportDevice>("arg1")
                    if (deviceInfo != null) scanDevice(deviceInfo.deviceModel)
                }
                12 -> stopScanDevice()
                13 -> {
                    val deviceInfo = intent.getParcelableExtra<PlatformSupportDevice>("arg1")
                    if (deviceInfo != null) bindDevice(deviceInfo, false)
                }
                14 -> disconnectDevice(false)
                16 -> syncPersonalInfoToDevice()
                17 -> connectSavedDevice()
            }
        }
        // The return value is left to BaseService, so the restart behaviour is whatever it
        // chooses.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        YCBTClient.unRegisterBleStateChange(mBleStateChange)
    }

    /**
     * Forwards an incoming call only when the first social switch is stored as 1. A null or empty
     * number is replaced by "111" so the message content is never empty.
     */
    override fun ringing(phoneNumber: String?) {
        if (DeviceConfigMMKV.aSettings.socialSwitchs[0] != 1) return
        appSengMessageToDevice(0, "来电", if (phoneNumber.isNullOrEmpty()) "111" else phoneNumber)
        LogKit.d(javaClass.simpleName, "phoneNum:$phoneNumber")
    }

    /**
     * Returns without sending when no user is stored. Values are clamped before sending. Weight
     * 0.0 becomes 65, and a height of 50.0 or less becomes 50. Otherwise both are truncated, so
     * height 172.8 is sent as 172. Sex 1 is sent as 0 and any other value as 1.
     */
    override fun syncPersonalInfoToDevice() {
        val user = UserConfigMMKV.user ?: return
        val weight = if (user.weight == 0.0) 65 else user.weight.toInt()
        YCBTClient.settingUserInfo(
            if (user.height <= 50.0) 50 else user.height.toInt(),
            weight,
            if (user.sex != 1) 1 else 0,
            user.age,
            mBleDataResponse
        )
    }

    /**
     * The scan runs for 10 seconds. 22 is posted at the start and 23 once the same span has
     * passed. The shared result list is cleared first and each MAC is added only once.
     */
    override fun scanDevice(filterName: String?) {
        liveScanDeviceState.postValue(22)
        mScanDeviceList.clear()
        val scanSeconds = 10
        // The job runs in the service's lifecycle scope and is kept in scanJob so stopScanDevice
        // can cancel it.
        scanJob = rxLifeScope.launch { scanSeconds.scanDeviceCoroutine() }
    }

    /**
     * Suspends until the device with this MAC shows up in a short scan, or until the timer gives
     * up. A device named "NULL" does not count. The isResumed flag makes sure the continuation is
     * resumed only once, whichever of the two paths runs first. Resuming a continuation a second
     * time throws IllegalStateException.
     */
    internal suspend fun findDeviceByMac(macAddress: String): Boolean = suspendCoroutine { cont ->
        val isResumed = Ref.BooleanRef()
        YCBTClient.startScanBle(ScanResponseCallback(macAddress, isResumed, cont), 3)
        // gives up shortly after the 3 second scan window has passed
        Handler(Looper.getMainLooper()).postDelayed(ScanTimeoutRunnable(isResumed, cont), 3200L)
    }

    /**
     * Posts 23 even when no scan is running, because a null scanJob only skips the cancel.
     */
    override fun stopScanDevice() {
        scanJob?.cancel()
        liveScanDeviceState.postValue(23)
        YCBTClient.stopScanBle()
    }

    /**
     * The order matters: clearConfig runs first, so the previous device's stored settings are
     * wiped and the new deviceInfo is not.
     */
    internal fun saveConfig(deviceInfo: PlatformSupportDevice) {
        DeviceConfigMMKV.clearConfig()
        DeviceConfigMMKV.deviceInfo = deviceInfo
    }

    /**
     * Takes the stored settings at the moment of the call. Changes saved while the routine runs
     * are not seen by it.
     */
    internal suspend fun initDeviceSetting() {
        InitDeviceSettingRoutine(DeviceConfigMMKV.aSettings).execute()
    }

    /**
     * BindDeviceRoutine runs the sequence and reports it through liveConnectingDeviceState: 32
     * connecting, 33 connected, 137 cloud sync refused, 38 settings pushed, 139 ready; 134 on a
     * failed connect.
     */
    override fun bindDevice(deviceInfo: PlatformSupportDevice, isReconnect: Boolean) {
        // A device without a MAC is logged and dropped, and no state code is posted for it.
        if (TextUtils.isEmpty(deviceInfo.mac)) {
            LogKit.e(TAG, "bindDevice mac为空")
            return
        }
        // Stored in bindingDeviceJob, which connectSavedDevice checks so that a reconnect does not
        // start a second bind over a running one.
        bindingDeviceJob = rxLifeScope.launch {
            BindDeviceRoutine(isReconnect, this@ASeriesBleService, deviceInfo).execute()
        }
    }

    override fun activeWatchDogForConnection() {
        // The state query and any reconnect run on the IO dispatcher. The job is kept in
        // watchDogJob.
        watchDogJob = rxLifeScope.launch {
            withContext(Dispatchers.IO) {
                // a connect state below 5 means the device is not connected
                if (YCBTClient.connectState() < 5) connectSavedDevice()
            }
        }
    }

    override fun connectSavedDevice() {
        LogKit.d(TAG, "连接之前保存的设备")
        // Skips while a bind is still running, so repeated triggers from the watchdog or a
        // Bluetooth switch-on do not stack.
        if (bindingDeviceJob.isRunning()) return
        // Nothing happens when no device was saved or its MAC is null or empty. Otherwise the
        // saved device is bound again as a reconnect.
        val deviceInfo = DeviceConfigMMKV.deviceInfo ?: return
        val mac = deviceInfo.mac
        val name = deviceInfo.name
        if (mac.isNullOrEmpty()) return
        LogKit.d(TAG, "看看都保存了啥 mac:$mac, name:$name")
        bindDevice(deviceInfo, true)
    }

    /**
     * A null mac throws at the !! before any connect starts. The MAC is uppercased with the
     * default locale. The coroutine stays suspended until ConnectResponseCallback, the only holder
     * of cont, resumes it.
     */
    override suspend fun connectDevice(mac: String?, name: String?): Boolean = suspendCoroutine { cont ->
        YCBTClient.connectBle(mac!!.uppercase(Locale.getDefault()), ConnectResponseCallback(cont))
    }

    override fun disconnectDevice(preserveData: Boolean) {
        // The SDK disconnect is sent only when the state is 5 or more, the connected range used by
        // the watchdog.
        if (YCBTClient.connectState() >= 5) {
            YCBTClient.disconnectBle()
        }
        YCBTClient.unRegisterBleStateChange(mBleStateChange)
        liveConnectingDeviceState.postValue(201)
        // Cancels all work carrying this tag, whether or not the device data is kept.
        WorkManager.getInstance(this).cancelAllWorkByTag("a_series_sync_weather")
        // Without preserveData, all device config is cleared and the service stops itself. With
        // it, the config stays so connectSavedDevice can use it later.
        if (!preserveData) {
            DeviceConfigMMKV.clearConfig()
            stopSelf()
        }
    }

    override suspend fun syncDeviceToCloud(deviceInfo: PlatformSupportDevice): Pair<Boolean, Exception?> =
        deviceInfo.syncDeviceToCloudRequest()

    /**
     * REPLACE means that a second call swaps out the periodic work already queued under this
     * unique name, so at most one copy of it exists.
     */
    internal fun syncWeatherData() {
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "a_series_unique_work_sync_weather",
            ExistingPeriodicWorkPolicy.REPLACE,
            ASeriesSyncWeatherWorker.sendToWatch
        )
    }

    companion object {
        internal const val TAG = "ASeriesBleService"

        /**
         * Static and shared by every service instance. Switching Bluetooth off posts 201.
         * Switching it on starts the service with action 17 to reconnect the saved device.
         */
        private val bluetoothStateListener = object : IABluetoothStateListener {
            override fun onBluetoothStateChanged(isTurnOn: Boolean) {
                LogKit.d(this::class.java.simpleName, "isTurnOn:$isTurnOn")
                liveBluetoothToggleState.postValue(isTurnOn)
                if (!isTurnOn) {
                    liveConnectingDeviceState.postValue(201)
                } else {
                    reconnectSavedDevice()
                }
            }
        }

        val liveScanResultList = MutableLiveData<List<ScanDeviceBean>>()
        val liveFunctionState = MutableLiveData<Pair<Int, Int>>()
        /**
         * The shared scan result list. scanDevice clears it before each scan.
         */
        internal val mScanDeviceList = mutableListOf<ScanDeviceBean>()
        private val bleRealDataResponse = BleRealDataResponse { realDataType, realDataMap ->
            LogKit.i(TAG, "$realDataType, $realDataMap")
        }

        /**
         * The shared reply handler for most commands below. It only logs, so callers of those
         * commands get no success or failure value.
         */
        private val mBleDataResponse = BleDataResponse { dataType, data, map ->
            LogKit.i(TAG, "通用回调p0:$dataType p1:$data p2:$map")
        }

        /**
         * Built once on first use, so every call to appEcgTestStart returns the same AITools
         * instance.
         */
        private val mAiTools by lazy {
            AITools(0)
        }

        /**
         * The data types that deleteHealthHistoryAllByX clears, one after the other, in this
         * order.
         */
        private val historyDataType = mutableListOf(
            0x0540,
            0x0541,
            0x0542,
            0x0543,
            0x0544,
            0x0545,
            0x0547,
            0x0548,
            0x0549,
        )

        private val am by lazy {
            CommonApp.obtain<App>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }

        const val A_SERIES_HISTORY_TYPE_0X0502 = 0x0502
        const val A_SERIES_HISTORY_TYPE_0x0504 = 0x0504
        const val A_SERIES_HISTORY_TYPE_0x0506 = 0x0506
        const val A_SERIES_HISTORY_TYPE_0x0508 = 0x0508
        const val A_SERIES_HISTORY_TYPE_0x0509 = 0x0509
        const val A_SERIES_HISTORY_TYPE_0x0529 = 0x0529
        const val A_SERIES_HISTORY_TYPE_0x051A = 0x051A
        const val A_SERIES_HISTORY_TYPE_0x0520 = 0x0520
        const val A_SERIES_HISTORY_TYPE_0x051C = 0x051C
        const val A_SERIES_HISTORY_TYPE_0x051E = 0x051E

        /**
         * Every public helper below goes through here. The action travels as the "operateAction"
         * extra and the bundle is merged only when it is non-empty. From Android O on the service
         * is started as a foreground service, and BaseService is expected to show the foreground
         * notification.
         */
        private fun startService(action: Int? = null, args: Bundle? = null) {
            val app = CommonApp.obtain<App>()
            val intent = Intent(app, ASeriesBleService::class.java)
            if (action != null) {
                intent.putExtra("operateAction", action)
            }
            if (args != null && args.size() > 0) {
                intent.putExtras(args)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(intent)
            } else {
                app.startService(intent)
            }
        }

        /**
         * Each helper only picks an action code and payload for onStartCommand. The work itself
         * runs in the service instance.
         */
        fun startScanService(deviceInfo: PlatformSupportDevice) {
            startService(
                11,
                bundleOf("arg1" to deviceInfo)
            )
        }

        fun stopScanService() {
            startService(12)
        }

        fun connectDeviceService(deviceInfo: PlatformSupportDevice) {
            startService(13, bundleOf("arg1" to deviceInfo))
        }

        fun reconnectSavedDevice() {
            startService(17)
        }

        fun disconnectDeviceService() {
            startService(14)
        }

        fun syncPersonalInfoToDeviceService() {
            startService(16)
        }

        fun appFindDevice(mode: Int, remindNum: Int, remindInterval: Int) {
            YCBTClient.appFindDevice(mode, remindNum, remindInterval, mBleDataResponse)
        }

        fun settingDataCollect(
            on: Int,
            type: Int,
            collectLong: Int,
            collectInterval: Int
        ) {
            YCBTClient.settingDataCollect(
                on,
                type,
                collectLong,
                collectInterval,
                mBleDataResponse
            )
        }

        /**
         * Resumes with an empty list when the SDK's ratioTotal is not exactly 1F. At 1F, each
         * entry of "dataList" is changed in place. It gets its position as "index", a copy of
         * "sportsDate" as "date", the day of week of that date as "week" and a "timestamp".
         */
        suspend fun healthHistoryData(dataType: Int) = suspendCoroutine<ArrayList<*>> {
            LogKit.i(TAG, "同步健康历史数据 dataType:$dataType")
            YCBTClient.healthHistoryData(dataType) { _, ratioTotal, resultMap ->
                val resultList = arrayListOf<Any>()
                if (ratioTotal == 1F) {
                    val dateList = arrayListOf<HashMap<*, *>>().apply {
                        val resultListMap = resultMap["dataList"] as List<*>?
                        resultListMap?.let {
                            for (i in it.indices) {
                                // The SDK's map is changed directly and not copied, so the added
                                // keys are also in the resultMap that is logged below.
                                val map = resultListMap[i] as MutableMap<Any?, Any?>
                                map["index"] = i
                                val date = map["sportsDate"] as String?
                                map["date"] = date
                                val calendar = Calendar.getInstance()
                                // The date is parsed as year/month/day, so "2024/03/05" gives
                                // Calendar.TUESDAY, which is 3. A date in any other form makes
                                // parse throw.
                                val dateFormat = SimpleDateFormat("yyyy/MM/dd")
                                val dates = dateFormat.parse(date)
                                calendar.time = dates
                                val cn = calendar[Calendar.DAY_OF_WEEK]
                                map["week"] = cn
                                // For the sleep types and motion, "timestamp" is copied from
                                // "tempe". All other types copy it from "dateTime".
                                when(dataType) {
                                    AITools.HealthHistoryData.sleepHistoryData,
                                    AITools.HealthHistoryData.siSleepHistoryData, AITools.HealthHistoryData.motionHistoryData -> {
                                        map["timestamp"] = map["tempe"]
                                    }
                                    else -> {map["timestamp"] = map["dateTime"]}
                                }
                                this.add(map as HashMap<*, *>)
                            }
                        }
                    }
                    LogKit.i(TAG, "参数:$dataType 历史数据同步结果:$ratioTotal $dateList")
                    resultList.addAll(dateList)
                }
                LogKit.i(TAG, "参数:$dataType 历史数据同步结果:$ratioTotal $resultMap")
                // Resumes once per SDK callback. The result is the filled list on completion and
                // empty otherwise.
                it.resume(resultList)
            }

        }

        /**
         * Callbacks whose progress is not 1F are skipped without resuming, so the caller waits for
         * the final one. A missing "entries" value gives an empty list.
         */
        suspend fun getEcgSummaryList() = suspendCoroutine<ArrayList<Map<*, *>>> { cont->
            YCBTClient.collectEcgList { p0, p1, p2 ->
                if (p1 != 1F) return@collectEcgList

                val ecgDataList = p2["entries"] as ArrayList<Map<*, *>>?
                cont.resume(ecgDataList ?: arrayListOf())
            }
        }

        /**
         * Resolves to true only when the SDK reports 1F in the second callback argument.
         */
        suspend fun deleteEcgHistoryData() = suspendCoroutine<Boolean> { cont ->
            YCBTClient.deleteHistoryListData(0, 4294967295L) { p0, p1, p2 ->
                cont.resume(p1 == 1F)
            }
        }

        /**
         * This helper and the three after it only log the SDK reply and return nothing to the
         * caller.
         */
        fun collectPpgList(){
            LogKit.i(TAG, "同步PPG概要列表")
            YCBTClient.collectPpgList { p0, p1, p2 ->
                LogKit.i(TAG, "collectPpgList回调  p0:$p0 p1:$p1 p2:$p2")
            }
        }

        fun collectPpgDataWithTimestamp(timestamp: Long){
            LogKit.i(TAG, "根据时间戳 同步一条PPG数据 timestamp:$timestamp")
            YCBTClient.collectPpgDataWithTimestamp(timestamp) { p0, p1, p2 ->
                LogKit.i(TAG, "collectPpgDataWithTimestamp 回调  p0:$p0 p1:$p1 p2:$p2")
            }
        }

        fun getSensorSamplingInfo(type: Int){
            LogKit.i(TAG, "获取传感器采样信息 type:$type")
            YCBTClient.getSensorSamplingInfo(type) { p0, p1, p2 ->
                LogKit.i(TAG, "getSensorSamplingInfo 回调  p0:$p0 p1:$p1 p2:$p2")
            }
        }

        fun appSensorSwitchControl(type: Int,on_off: Int){
            LogKit.i(TAG, "传感器数据存储开关控制 type:$type on_off:$on_off")
            YCBTClient.appSensorSwitchControl(type,on_off) { p0, p1, p2 ->
                LogKit.i(TAG, "appSensorSwitchControl 回调  p0:$p0 p1:$p1 p2:$p2")
            }
        }

        /**
         * The caller supplies both handlers, so the shared logging handlers are not used here. The
         * returned AITools is the shared lazy instance.
         */
        fun appEcgTestStart(mBleDataResponse: BleDataResponse, bleRealDataResponse: BleRealDataResponse): AITools {
            LogKit.i(TAG, "开始ECG实时测试")
            YCBTClient.appEcgTestStart(mBleDataResponse, bleRealDataResponse)
            return mAiTools
        }

        fun appEcgTestEnd() {
            LogKit.i(TAG, "结束ECG实时测试")
            YCBTClient.appEcgTestEnd(mBleDataResponse)
        }

        fun getElectrodeLocationInfo() {
            LogKit.i(TAG, "获取心电右电极位置")
            YCBTClient.getElectrodeLocationInfo { dataType, resultCode, resultMap ->
                if ((resultMap["ecgLocation"] as Int) == 0x00) {
                    LogKit.i(TAG, "不支持心电")
                } else {
                    liveFunctionState.postValue(522 to 1)
                    LogKit.i(TAG, "支持心电")
                }
                LogKit.i(TAG, "获取心电右电极位置 回调p0:$dataType p1:$resultCode p2:$resultMap")
            }
        }

        /**
         * Runs on a new IO scope that is tied to no lifecycle. Each type's delete is awaited
         * before the next one starts, and the Boolean results are discarded.
         */
        fun deleteHealthHistoryAllByX() {
            LogKit.i(TAG, "删除所有的历史健康数据")
            CoroutineScope(Dispatchers.IO).launch {
                historyDataType.forEach {
                    deleteHealthHistoryData(it)
                }
            }
        }

        suspend fun deleteHealthHistoryData(dataType: Int): Boolean  {
            LogKit.i(TAG, "删除健康历史数据 dataType:$dataType")
            return suspendCoroutine { cont ->
                YCBTClient.deleteHealthHistoryData(dataType) { code, ratio, _ ->
                    LogKit.i(TAG, "code:$code ratio:$ratio")
                    // Code 0 is treated as success. Any other code resolves to false.
                    if (code == 0) cont.resume(true)
                    else cont.resume(false)
                }
            }
        }

        fun getDeviceInfo() {
            LogKit.i(TAG, "获取设备基本信息")
            // Reads "deviceBatteryValue" from the nested "data" map and posts it on
            // liveDeviceBattery. A reply without that map or Int makes the cast throw.
            YCBTClient.getDeviceInfo { p0, p1, p2 ->
                LogKit.i(TAG, "getDeviceInfo:$p0 p1:$p1 p2:$p2")
                ((p2["data"] as Map<*, *>)["deviceBatteryValue"] as Int).let {
                    LogKit.i(TAG, "电量剩余:$it")
                    liveDeviceBattery.postValue(it)
                }

            }
        }

        /**
         * The reply is only logged as a warning, so the caller learns nothing about success.
         */
        fun settingHeartAlarm(on: Int, highHeart: Int, lowHeart: Int) {
            LogKit.i(TAG, "心率报警设置")
            YCBTClient.settingHeartAlarm(on, highHeart, lowHeart) { p0, p1, p2 ->
                LogKit.w(TAG, "心率警报设置回调p0:$p0 p1:$p1 p2:$p2")
            }
        }

        suspend fun settingGetAllAlarm() = suspendCoroutine<ArrayList<Map<String, *>>> {
            LogKit.i(TAG, "查询所有闹钟")
            YCBTClient.settingGetAllAlarm { p0, p1, p2 ->
                LogKit.i(TAG, "查询所有闹钟 回调p0:$p0 p1:$p1 p2:$p2")
                // A callback without a map or data resumes with an empty list.
                it.resume((p2?.get("data") as ArrayList<Map<String, *>>?) ?: arrayListOf())
            }
        }

        /**
         * Delete and modify find an alarm by its start hour and minute, so that pair acts as the
         * alarm's key on the device.
         */
        fun settingAddAlarm(type: Int, startHour: Int, startMin: Int, weekRepeat: Int, delayTime: Int) {
            LogKit.i(TAG, "设置闹钟")
            YCBTClient.settingAddAlarm(type, startHour, startMin, weekRepeat, delayTime, mBleDataResponse)
        }

        fun settingDeleteAlarm(startHour: Int, startMin: Int) {
            LogKit.i(TAG, "删除闹钟")
            YCBTClient.settingDeleteAlarm(startHour, startMin, mBleDataResponse)
        }

        fun settingModifyAlarm(
            startHour: Int,
            startMin: Int,
            newType: Int,
            newStartHour: Int,
            newStartMin: Int,
            newWeekRepeat: Int,
            newDelayTime: Int
        ) {
            LogKit.i(TAG, "修改闹钟")
            YCBTClient.settingModfiyAlarm(
                startHour,
                startMin,
                newType,
                newStartHour,
                newStartMin,
                newWeekRepeat,
                newDelayTime,
                mBleDataResponse
            )
        }

        fun settingGoal(goalType: Int, target: Int, sleepHour: Int, sleepMinute: Int) {
            LogKit.i(TAG, "目标设置")
            YCBTClient.settingGoal(goalType, target, sleepHour, sleepMinute, mBleDataResponse)
        }

        fun settingUnit(distanceUnit: Int, weightUnit: Int, temperatureUnit: Int, timeFormat: Int) {
            LogKit.i(TAG, "单位设置")
            YCBTClient.settingUnit(distanceUnit, weightUnit, temperatureUnit, timeFormat, mBleDataResponse)
        }

        /**
         * Resolves to true only when the first callback argument is 0.
         */
        suspend fun settingLongsite(
            time1StartHour: Int,
            time1StartMin: Int,
            time1EndHour: Int,
            time1EndMin: Int,
            time2StartHour: Int,
            time2StartMin: Int,
            time2EndHour: Int,
            time2EndMin: Int,
            intervalTime: Int,
            repeat: Int
        )  = suspendCoroutine<Boolean> {
            LogKit.i(TAG, "设置久坐提醒")
            YCBTClient.settingLongsite(
                time1StartHour, time1StartMin, time1EndHour, time1EndMin,
                time2StartHour, time2StartMin, time2EndHour, time2EndMin,
                intervalTime, repeat
            ) { p0, p1, p2 ->
                if (p0 == 0x00) it.resume(true)
                else it.resume(false)
            }
        }

        fun settingAntiLose(type: Int) {
            LogKit.i(TAG, "防丢提醒设置:$type")
            YCBTClient.settingAntiLose(type, mBleDataResponse)
        }

        /**
         * With no response given, the shared logging handler gets the reply.
         */
        fun settingHandWear(leftOrRight: Int, response: BleDataResponse? = null) {
            LogKit.i(TAG, "左右手佩戴设置")
            YCBTClient.settingHandWear(leftOrRight, response ?: mBleDataResponse)
        }

        fun settingFindPhone(on: Int) {
            LogKit.i(TAG, "找手机开关设置")
            YCBTClient.settingFindPhone(on, mBleDataResponse)
        }

        fun settingRestoreFactory() {
            LogKit.i(TAG, "恢复出厂设置")
            YCBTClient.settingRestoreFactory(mBleDataResponse)
        }

        fun settingNotDisturb(
            on: Int, startTimeHour: Int, startTimeMin: Int, endTimeHour: Int, endTimeMin: Int
        ) {
            LogKit.i(TAG, "勿扰模式设置")
            YCBTClient.settingNotDisturb(on, startTimeHour, startTimeMin, endTimeHour, endTimeMin, mBleDataResponse)
        }

        fun settingLanguage(langType: Int) {
            LogKit.i(TAG, "语言设置")
            YCBTClient.settingLanguage(langType, mBleDataResponse)
            // Reads, changes and writes back the stored settings. Only 0 is kept as 0, so langType
            // 3 is stored as 1.
            DeviceConfigMMKV.aSettings.let {
                it.language = if (langType == 0) 0 else 1
                DeviceConfigMMKV.aSettings = it
            }
        }

        fun settingDisplayBrightness(level: Int) {
            LogKit.i(TAG, "显示屏亮度设置")
            YCBTClient.settingDisplayBrightness(level, mBleDataResponse)
        }

        fun settingSkin(skinColor: Int) {
            LogKit.i(TAG, "肤色设置")
            YCBTClient.settingSkin(skinColor, mBleDataResponse)
        }

        fun settingBloodRange(level: Int) {
            LogKit.i(TAG, "血压范围设置")
            YCBTClient.settingBloodRange(level, mBleDataResponse)
        }

        fun settingMainTheme(themeType: Int) {
            LogKit.i(TAG, "设备主界面样式配置")
            YCBTClient.settingMainTheme(themeType, mBleDataResponse)
        }

        fun getThemeInfo(themeType: Int) {
            LogKit.i(TAG, "获取设备主界面样式配置")
            YCBTClient.getThemeInfo(mBleDataResponse)
        }

        fun settingSleepRemind(startHour: Int, startMin: Int, repeat: Int) {
            LogKit.i(TAG, "获取设备主界面样式配置")
            YCBTClient.settingSleepRemind(startHour, startMin, repeat, mBleDataResponse)
        }

        /**
         * Sends the Boolean switch and threshold as given. The reply is only logged.
         */
        fun settingTemperatureAlarm(isOn: Boolean, temp: Int) {
            LogKit.i(TAG, "温度报警")
            YCBTClient.settingTemperatureAlarm(isOn, temp) { p0, p1, p2 ->
                LogKit.w(TAG, "体温警报设置回调p0:$p0 p1:$p1 p2:$p2")
            }
        }

        /**
         * Text longer than 26 characters is cut to 24 and gets an ellipsis, so 30 characters
         * become 25. Exactly 26 characters pass unchanged. Any type above 3 is sent as 3.
         */
        fun appSengMessageToDevice(type: Int, title: String, content: String) {
            LogKit.i(
                TAG, "消息推送 type: $type" +
                    ", title: $title" +
                    ", content: $content")

            var msg = content

            // long content is cut to 24 characters followed by an ellipsis
            if (content.length > 26) {
                msg = content.substring(0, 24)
                msg += "…"
            }
            YCBTClient.appSengMessageToDevice(if (type > 3) 3 else type, title, msg, mBleDataResponse)
        }

        fun settingRaiseScreen(on: Int) {
            LogKit.i(TAG, "抬腕亮屏开关设置")
            YCBTClient.settingRaiseScreen(on, mBleDataResponse)
        }

        fun settingAccidentMode(on_off: Boolean) {
            LogKit.i(TAG, "意外监测模式设置")
            YCBTClient.settingAccidentMode(on_off, mBleDataResponse)
        }

        fun settingScheduleSwitch(on_off: Boolean) {
            LogKit.i(TAG, "日程开关设置")
            YCBTClient.settingScheduleSwitch(on_off, mBleDataResponse)
        }

        fun settingScreenTime(level: Int) {
            LogKit.i(TAG, "息屏时间设置")
            YCBTClient.settingScreenTime(level, mBleDataResponse)
        }

        fun settingWorkingMode(level: Int) {
            LogKit.i(TAG, "工作模式切换设置")
            YCBTClient.settingWorkingMode(level, mBleDataResponse)
        }

        /**
         * One interval drives all three automatic monitors, and all three are switched on.
         */
        fun settingHealthMonitor(intervalTime: Int) {
            LogKit.i(TAG, "自动测量设置")
            YCBTClient.settingHeartMonitor(1, intervalTime, mBleDataResponse)
            YCBTClient.settingTemperatureMonitor(true, intervalTime, mBleDataResponse)
            YCBTClient.settingBloodOxygenModeMonitor(true, intervalTime, mBleDataResponse)
        }

        /**
         * A plain one-time request, not unique work, so each call queues another run.
         */
        fun sendWeatherByManually(context: Context) {
            val sendWeatherRequest = OneTimeWorkRequest.from(ASeriesSyncWeatherWorker::class.java)
            WorkManager.getInstance(context).enqueue(sendWeatherRequest)
        }

        suspend fun setTodayWeather(
            lowTemp: String?,
            curTemp: String?,
            highTemp: String?,
            type: Int
        ) = suspendCoroutine<Boolean> {
            // The SDK takes high before current, so the parameters are passed in a different order
            // from their declaration. The result is true only for code 0.
            YCBTClient.appTodayWeather(
                lowTemp, highTemp, curTemp, type
            ) { code, ratio, resultMap ->
                LogKit.i(TAG, "设备天气回调:$code $ratio $resultMap")
                if (code == 0x00) it.resume(true)
                else it.resume(false)
            }
        }

        suspend fun setTomorrowWeather(
            lowTemp: String?,
            curTemp: String?,
            highTemp: String?,
            type: Int
        ) = suspendCoroutine<Boolean> {
            // Same argument order and result rule as setTodayWeather, for the next day.
            YCBTClient.appTomorrowWeather(
                lowTemp, highTemp, curTemp, type
            ) { code, ratio, resultMap ->
                LogKit.i(TAG, "设备天气回调:$code $ratio $resultMap")
                if (code == 0x00) it.resume(true)
                else it.resume(false)
            }
        }

        /**
         * Resolves to true only when the SDK reply code is 0.
         */
        suspend fun setScheduleModification(
            type: Int,
            scheduleIndex: Int,
            scheduleEnable: Int,
            eventIndex: Int,
            eventEnable: Int,
            time: String?,
            eventType: Int,
            content: String?
        ) = suspendCoroutine<Boolean> {
            LogKit.i(TAG, "日程设置")
            YCBTClient.settingScheduleModification(
                type,
                scheduleIndex,
                scheduleEnable,
                eventIndex,
                eventEnable,
                time,
                eventType,
                content
            ) { code, ratio, resultMap ->
                LogKit.i(TAG, "日程设置回调: $code $ratio $resultMap")
                if (code == 0x00) it.resume(true)
                else it.resume(false)
            }

        }

        /**
         * Sends three working-mode configs that differ only in the second argument. Each reply
         * goes to the shared logging handler.
         */
        fun settingSportModeMonitor() {
            LogKit.i(TAG, "运动模式监听设置")
            YCBTClient.settingConfigInDifWorkingModes(
                0x03,
                0x06,
                20,
                1,
                mBleDataResponse
            )
            YCBTClient.settingConfigInDifWorkingModes(
                0x03,
                0x01,
                20,
                1,
                mBleDataResponse
            )
            YCBTClient.settingConfigInDifWorkingModes(
                0x03,
                0x05,
                20,
                1,
                mBleDataResponse
            )
        }

        /**
         * Forwards each live sport update from the SDK to the caller's lambda. The start reply
         * itself goes to the shared logging handler.
         */
        fun startSport(sportMode: Int, handleSportModeData: (Int, Map<Any, Any>) -> Unit) {
            YCBTClient.appRunModeStart(sportMode, mBleDataResponse) { dataType, hashMap ->
                handleSportModeData.invoke(dataType, hashMap)
            }
        }

        fun stopSport(sportMode: Int) {
            YCBTClient.appRunModeEnd(sportMode, mBleDataResponse)
        }

        /**
         * SparseArray keeps its keys sorted, so iterating yields 1, 3, 4, 6, 7, 9, 12, not the
         * order in which they are put.
         */
        fun getSportTypes(): SparseArray<String> {
            return SparseArray<String>().also {
                it.put(1, forString(R.string.running))
                it.put(3, forString(R.string.riding))
                it.put(4, forString(R.string.fitness))
                it.put(6, forString(R.string.skipping))
                it.put(9, forString(R.string.badminton))
                it.put(12, forString(R.string.ping_pong))
                it.put(7, forString(R.string.basketball))
            }
        }

        /**
         * Maps one numeric sport code to another. For example, 4 and 13 both give 16, and 15 gives
         * 1 like 1 does. Any code not listed, such as 5, 18 or 22, falls through to 24.
         */
        fun formatSportType(sportType: Int): Int {
            return if (sportType == 1 || sportType == 15) 1
            else if (sportType == 2) 11
            else if (sportType == 3) 7
            else if (sportType == 4 || sportType == 13) 16
            else if (sportType == 6) 27
            else if (sportType == 7) 12
            else if (sportType == 8) 17
            else if (sportType == 9) 19
            else if (sportType == 10) 18
            else if (sportType == 11) 21
            else if (sportType == 12) 35
            else if (sportType == 14) 3
            else if (sportType == 16) 2
            else if (sportType == 17) 4
            else if (sportType == 19) 8
            else if (sportType == 20) 25
            else if (sportType == 21) 10
            else if (sportType == 23) 22
            else 24
        }

        fun enterPhotoMode() {
            YCBTClient.appControlTakePhoto(1, mBleDataResponse)
        }

        fun quitPhotoMode() {
            YCBTClient.appControlTakePhoto(0, mBleDataResponse)
        }

        fun setDeviceToPhoneDataListener() {
            YCBTClient.deviceToApp { _, p1 ->
                val dataType = p1["dataType"] as? Int ?: return@deviceToApp
                val data = p1["data"] as? Int
                val datas = p1["datas"] as? ByteArray
                LogKit.i(TAG, "dataType = $dataType")
                // This check comes before the switch, so every event, including call ending and
                // music control, is ignored unless a CommonActivity is on top.
                val topActivity = AppKit.obtain().topActivity() as? CommonActivity ?: return@deviceToApp
                when (dataType) {
                    // Only data 1 ends the call.
                    0x0402 -> {
                        if (data == 1) {
                            endCalling()
                        }
                    }
                    // Data 0 closes the camera preview if it is showing, 1 opens it if it is not,
                    // and 2 asks for a photo only while the preview is on top.
                    0x0403 -> when (data) {
                        0 -> {
                            if (topActivity is CameraPreviewActivity) topActivity.finish()
                        }
                        1 -> {
                            if (topActivity !is CameraPreviewActivity) {
                                CameraPreviewActivity.remoteTakingPicture(
                                    topActivity,
                                    ProductType.ASeries
                                )
                            }
                        }
                        2 -> {
                            if (topActivity is CameraPreviewActivity) {
                                EventBus.getDefault().post(DeviceTakePhotoEvent())
                            }
                        }
                    }
                    // Data 1 to 5 map to play/pause, previous, next, volume up and volume down.
                    // Other values are ignored.
                    0x0404 -> when (data) {
                        0x01 -> {
                            AudioManagerKit.playOrPause()
                        }
                        0x02 -> {
                            AudioManagerKit.previousMusic()
                        }
                        0x03 -> {
                            AudioManagerKit.nextMusic()
                        }
                        0x04 -> {
                            AudioManagerKit.adjustRaiseVolumeOfMusic()
                        }
                        0x05 -> {
                            AudioManagerKit.adjustLowerVolumeOfMusic()
                        }
                    }
                     // An empty byte array is dropped. A first byte of 0 posts SportModeStopEvent,
                     // and any other byte does nothing.
                     0x040C -> {
                         val value = datas?.getOrNull(0) ?: return@deviceToApp
                         if (value == 0.toByte())
                         EventBus.getDefault().post(SportModeStopEvent())
                     }
                }
            }
        }

        @Deprecated("")
        fun settingTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int, week: Int) {}

        /**
         * NewApi is suppressed because TelecomManager.endCall is API 28. The version check below
         * keeps it from running earlier. From Android O on, without the ANSWER_PHONE_CALLS
         * permission the call is left alone silently.
         */
        @SuppressLint("NewApi")
        private fun endCalling() {
            // On Android N and earlier there is no runtime permission check, so the code goes
            // straight to the hidden service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ActivityCompat.checkSelfPermission(CommonApp.obtain(), Manifest.permission.ANSWER_PHONE_CALLS)
                != PackageManager.PERMISSION_GRANTED
            ) return
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val tm = CommonApp.obtain<App>().getSystemService(Context.TELECOM_SERVICE)  as TelecomManager
                    tm.endCall()
                } else {
                    // below Android P the call is ended through the hidden telephony service
                    val classLoader = javaClass.classLoader
                    val serviceManagerClass = classLoader!!.loadClass("android.os.ServiceManager")
                    val getService = serviceManagerClass.getMethod("getService", String::class.java)
                    val rawBinder = getService.invoke(null, Context.TELEPHONY_SERVICE) as IBinder
                    val iTelephony = ITelephony.Stub.asInterface(rawBinder)
                    // endCall is gone from the SDK's ITelephony (API 35); the old device has it
                    ITelephony::class.java.getMethod("endCall").invoke(iTelephony)
                }
            } catch (e: Exception) {
                // Any reflection or telecom failure is only printed, and the call keeps ringing.
                e.printStackTrace()
            }
        }


        /**
         * Sends a single working-mode config with only the interval taken from the caller. The
         * reply goes to the shared logging handler.
         */
        fun settingUploadConfig(interval: Int) {
            YCBTClient.settingConfigInDifWorkingModes(
                0x00,
                0x02,
                10,
                interval,
                mBleDataResponse
            )
        }


    }
}
