/*
 * Controls a smartwatch over Bluetooth through one shared SDK client. The companion object wraps
 * SDK commands for settings, alarms, music, notifications, watch faces and sport-record sync. The
 * service instance handles scanning, binding, reconnecting and unbinding. Outside callers use the
 * companion's start functions: each sends an Intent with an integer operateAction, and
 * onStartCommand routes it to the matching instance method. Progress is reported as integer codes
 * posted to LiveData inherited from BaseService, and scan results go to liveScanResultList. Sport
 * sync suspends on each SDK callback in turn, so records, swim details and acknowledgements are
 * requested one after another.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.tools.MediaPlayUtil
import com.zenvolix.bestlink.tools.VibratorUtil
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.isRunning
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.TimeKit
import com.talbeto.sdk.Callback
import com.talbeto.sdk.Connection
import com.talbeto.sdk.Scanner
import com.talbeto.sdk.TGAPI
import com.talbeto.sdk.TGClient
import com.talbeto.sdk.TGCommandManager
import com.talbeto.sdk.TGSyncClockDialManager
import com.talbeto.sdk.bean.TGAlarm
import com.talbeto.sdk.bean.TGBatteryInfo
import com.talbeto.sdk.bean.TGHeartRateMonitoringModeConfig
import com.talbeto.sdk.bean.TGHeartRateRangeConfig
import com.talbeto.sdk.bean.TGNotDisturbConfig
import com.talbeto.sdk.bean.TGProfile
import com.talbeto.sdk.bean.TGRaiseWristConfig
import com.talbeto.sdk.bean.TGRemindDrinking
import com.talbeto.sdk.bean.TGSedentaryConfig
import com.talbeto.sdk.bean.TGSportRecord
import com.talbeto.sdk.bean.TGSyncSwim
import com.talbeto.sdk.bean.TGWeather
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay

class SSeriesBleService : BaseService() {
    companion object {

        /**
         * Receives scan results from scannerListener after they are filtered by name and
         * de-duplicated by address. The same mutable list instance is posted each time, so
         * observers see one list grow.
         */
        val liveScanResultList: MutableLiveData<List<BluetoothDevice>> =
            MutableLiveData<List<BluetoothDevice>>()

        /**
         * Created on first access from the SDK's getInstance and shared by every companion helper
         * and the service instance. All companion command methods go through its commandManager.
         */
        val sClient: TGAPI by lazy { TGClient.getInstance() }

        /**
         * Used by both updateBattery and setListener. A null info is dropped; otherwise the level
         * is posted with postValue, so it may be called from the SDK's callback thread.
         */
        private val batteryDataListener = object : Callback<TGBatteryInfo> {
            override fun onSuccess(p0: TGBatteryInfo?) {
                p0 ?: return
                BaseService.liveDeviceBattery.postValue(p0.level)
            }

            override fun onFailure(p0: Throwable?) {
                LogKit.e("battery listener", "get battery failure: $p0")
            }
        }

        private val remindCallListener = TGCommandManager.OnEventListener { }

        private val musicOperateListener = TGCommandManager.OnEventListener { }

        /**
         * Builds an explicit Intent for this service. operateAction is added only when action is
         * given, and the extras only when args has entries. From Android O it uses
         * startForegroundService, which by platform rule requires the started service to call
         * startForeground shortly after.
         */
        private fun startService(action: Int? = null, args: Bundle? = null) {
            val app = CommonApp.obtain<App>()
            val intent = Intent(app, SSeriesBleService::class.java)
            if (action != null) {
                intent.putExtra("operateAction", action)
            }
            // An empty bundle is skipped, so for the actions without arguments operateAction is
            // the only extra.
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
         * Action 11. onStartCommand calls scanDevice(null) for it, so the deviceInfo stored under
         * arg1 is not read for this action.
         */
        fun startScanService(deviceInfo: PlatformSupportDevice) {
            startService(11, bundleOf("arg1" to deviceInfo))
        }

        fun stopScanService() {
            startService(12)
        }

        /**
         * Action 13 reaches bindDevice with isReconnect false. If the arg1 parcel is missing, the
         * intent does nothing.
         */
        fun connectDeviceService(deviceInfo: PlatformSupportDevice) {
            startService(13, bundleOf("arg1" to deviceInfo))
        }

        /**
         * Action 14 runs disconnectDevice(false), which also clears the saved config and stops the
         * service.
         */
        fun disconnectDeviceService() {
            startService(14)
        }

        /**
         * Action 15 runs unbindDevice, which does nothing unless the client is connected.
         */
        fun unbindDeviceService() {
            startService(15)
        }

        /**
         * Action 17 runs connectSavedDevice, which returns early while a binding job is running.
         */
        fun reconnectSavedDevice() {
            startService(17)
        }

        /**
         * Action 16 pushes the profile and targets of the stored user, if one exists.
         */
        fun syncPersonalInfoToDeviceService() {
            startService(16)
        }

        private fun voidCallback(tag: String) = VoidCallback(tag)

        private fun intCallback(tag: String) = IntCallback(tag)

        /**
         * Registers three listeners that only log. Each call adds new lambda instances and nothing
         * here removes them.
         */
        fun setActionListener() {
            sClient.commandManager.addOnEventListener {
                LogKit.w(
                    "SSeries Event Listener",
                    it.toString()
                )
            }
            sClient.commandManager.addOnDataUpdatedListener {
                LogKit.w(
                    "Series DataUpdate Listener",
                    it.toString()
                )
            }
            sClient.commandManager.addOnFindPhoneListener {
                LogKit.w(
                    "Find Phone Listener",
                    it.toString()
                )
            }
        }

        /**
         * The result arrives later through batteryDataListener, which posts the level.
         */
        fun updateBattery() {
            sClient.commandManager.getBatteryInfo(batteryDataListener)
        }

        /**
         * On failure (or a null list) getAlarms is not called.
         */
        fun syncAlarmList(getAlarms: (List<TGAlarm>) -> Unit) {
            sClient.commandManager.syncAlarms(SyncAlarmListCallback(getAlarms))
        }

        /**
         * Null until setAlarmSettingListener first runs. That null check is what limits the SDK
         * data-updated listener to a single registration.
         */
        private var onAlarmsUpdated: ((List<TGAlarm>) -> Unit)? = null

        /**
         * Every data-updated event triggers a full alarm sync and hands the result to the latest
         * getAlarms. The SDK listener is added once; later calls only replace getAlarms.
         */
        fun setAlarmSettingListener(getAlarms: (List<TGAlarm>) -> Unit) {
            // The listener reads onAlarmsUpdated when an event fires, so it always uses the
            // callback set last. The assignment below makes later calls skip this branch.
            if (onAlarmsUpdated == null) sClient.commandManager.addOnDataUpdatedListener {
                syncAlarmList(onAlarmsUpdated!!)
            }
            onAlarmsUpdated = getAlarms
        }

        fun configAlarmClock(list: List<TGAlarm>) {
            sClient.commandManager.setAlarms(list, ConfigAlarmClockCallback())
        }

        /**
         * The settings helpers from here on share one pattern: send through commandManager with a
         * VoidCallback tagged with the SDK method name. They return Unit, so callers get no result
         * back.
         */
        fun configLongSeat(config: TGSedentaryConfig) {
            sClient.commandManager.setSedentary(
                config,
                voidCallback("setSedentary")
            )
        }

        fun configRaiseWrist(config: TGRaiseWristConfig) {
            sClient.commandManager.setRaiseWrist(
                config,
                voidCallback("setRaiseWrist")
            )
        }

        @Deprecated("饮水设置无法生效")
        fun configDrinkRemind(config: TGRemindDrinking) {
            sClient.commandManager.remindDrinking(
                config,
                voidCallback("remindDrinking")
            )
        }

        fun configNotDisturb(config: TGNotDisturbConfig) {
            sClient.commandManager.setNotDisturbMode(
                config,
                voidCallback("setNotDisturbMode")
            )
        }

        fun configCameraOnOff(enable: Boolean) {
            sClient.commandManager.setCameraOnOff(
                enable,
                voidCallback("setCameraOnOff")
            )
        }

        /**
         * Set after the first setFindPhoneOnOff, so the find-phone listener is registered once per
         * process.
         */
        private var findPhoneListening = false

        /**
         * The find-phone listener is added on the first call only. Event 0 starts vibration and
         * ringing, event 1 stops both and releases the player, other values are ignored.
         */
        fun setFindPhoneOnOff(isOn: Boolean, timeOut: Int = 10) {
            if (!findPhoneListening) sClient.commandManager.addOnFindPhoneListener {
                when (it) {
                    0 -> {
                        VibratorUtil.startVibrate()
                        MediaPlayUtil.playRinging()
                    }
                    1 -> {
                        VibratorUtil.cancelVibrate()
                        MediaPlayUtil.stopAndRelease()
                    }
                }
            }
            findPhoneListening = true
            // The on/off state and timeout are sent to the watch on every call, including calls
            // made after the listener already exists.
            sClient.commandManager.setFindPhoneOnOff(
                isOn,
                timeOut,
                voidCallback("setFindPhoneOnOff")
            )
        }


        fun configHRMonitoringMode(config: TGHeartRateMonitoringModeConfig) {
            sClient.commandManager.setHeartRateMonitoringMode(
                config,
                voidCallback("setHeartRateMonitoringMode")
            )
        }

        fun configHeartRateRange(config: TGHeartRateRangeConfig) {
            sClient.commandManager.setHeartRateRange(
                config,
                voidCallback("setHeartRateRange")
            )
        }

        fun setCityName(cityName: String) {
            sClient.commandManager.setCity(
                cityName,
                voidCallback("setCity")
            )
        }

        fun setWeather(isOn: Boolean, weather: TGWeather) {
            sClient.commandManager.setWeatherOnOff(
                isOn,
                voidCallback("setWeatherOnOff")
            )
            // The weather switch is sent first. A forecast is sent only when isOn is true, so
            // switching off never transmits weather.
            if (isOn) {
                sClient.commandManager.setWeather(
                    weather,
                    voidCallback("setWeather")
                )
            }
        }

        fun setMusicOnOff(isOn: Boolean) {
            sClient.commandManager.setMusicOnOff(
                isOn,
                voidCallback("setMusicOnOff")
            )
            // Turning music off does not detach musicOperateListener. Both this method and
            // syncMusic pass the same listener object to addOnEventListener each time they run.
            if (isOn) {
                sClient.commandManager.addOnEventListener(musicOperateListener)
            }
        }

        fun syncMusic(
            musicName: String,
            isPlaying: Boolean,
            maxVol: Int,
            curVol: Int
        ) {
            sClient.commandManager.syncMusic(
                musicName,
                isPlaying,
                maxVol,
                curVol,
                intCallback("syncMusic")
            )
            sClient.commandManager.addOnEventListener(musicOperateListener)
        }

        fun sendNotification(
            title: String,
            phoneNumber: String,
            content: String,
            msgType: Int
        ) {
            sClient.commandManager.syncMessage(
                title,
                phoneNumber,
                content,
                msgType,
                intCallback("sendNotification")
            )
        }

        /**
         * Creates a new dial manager on each call and starts transferring dial id from path.
         * Progress, completion and errors are only logged, so the caller learns nothing about the
         * outcome from this method.
         */
        fun getWatchFace(
            id: Int,
            path: String,
        ) {
            sClient.newSyncDialManager().also {
                it.setCallback(object : TGSyncClockDialManager.TransferListener {
                    override fun onProgress(progress: Int) {
                        LogKit.d("getWatchFace", "progress: $progress")
                    }

                    override fun onCompleted() {
                        LogKit.d("getWatchFace", "complete")
                    }

                    override fun onError(error: Throwable?) {
                        LogKit.e("getWatchFace", "error: $error")
                    }
                })
                it.start(id, path)
            }
        }

        fun setWatchFace(
            id: Int,
        ) {
            sClient.commandManager.setCloudWatch(id, intCallback("setWatchFace"))
        }

        fun deleteWatchFace(
            id: Int,
        ) {
            sClient.commandManager.setCloudWatchOperate(
                id,
                2,
                intCallback("deleteWatchFace")
            )
        }

        /**
         * Returns null when no user uid or device duid is stored, when the record count cannot be
         * read, or when any single record fails. In that case records already collected are
         * discarded. A count of 0 gives an empty list. Each loop step fetches one record, merges
         * swim data for type 54, converts it, and acknowledges it before asking for the next.
         * Example: a count of 3 makes three fetches, and each resulting record carries recordCount
         * 3.
         */
        suspend fun readAllUnSyncSportData(): List<SingleSportRecordData>? {
            val singleSRDList = mutableListOf<SingleSportRecordData>()
            val uid = UserConfigMMKV.user?.uid ?: return null
            val duid = DeviceConfigMMKV.deviceInfo?.deviceDuid ?: return null
            getUnSyncSportCount()?.let { count ->
                for (i in 0 until count) {
                    // add returns true, so let never yields null. The ?: return null therefore
                    // fires only when getSwimData returns null, meaning syncOneSportRecord failed.
                    // When that happens, no completion is sent for the record.
                    getSwimData(syncOneSportRecord())?.let {
                        singleSRDList.add(tgSRD2singleSRD(it, duid, count, uid))
                    } ?: return null
                    // Because every step is awaited in order, the next syncOneSportRecord is
                    // issued only after this acknowledgement has been sent.
                    syncOneSportRecordCompleted()
                }
            } ?: return null
            return singleSRDList
        }

        // Swim records carry their calories, duration and distance in a separate swim sync
        private suspend fun getSwimData(tgSRD: TGSportRecord?): TGSportRecord? {
            // A null record propagates as null; records of other types pass through unchanged.
            if (tgSRD == null) return null
            if (tgSRD.type != 54)
                return tgSRD
            // isHistory is true unless both the record's day of month and its month match today.
            // Example: today is 5 March and the record is dated 4 March, so isHistory is true.
            val cal = Calendar.getInstance()
            val nowDay = TimeKit.getDayOfMonth(cal)
            val nowMonth = TimeKit.getMonth(cal)
            cal.timeInMillis = tgSRD.date.time
            val isHistory =
                !(TimeKit.getDayOfMonth(cal) == nowDay && TimeKit.getMonth(cal) == nowMonth)
            // If the swim sync fails, the record is returned without swim values and endSyncSwim
            // is not sent.
            val swimRecord = syncOneSwimRecord(isHistory) ?: return tgSRD
            endSyncSwimRecord(isHistory)
            tgSRD.calories = swimRecord.calories
            // The swim duration is multiplied by 60 before it replaces the record's duration.
            // Example: a swim duration of 30 becomes 1800.
            tgSRD.duration = swimRecord.duration * 60
            tgSRD.distance = swimRecord.confirmDistance
            return tgSRD
        }

        /**
         * Turns the callback API into a suspend call. Failure resumes with null instead of
         * throwing, so callers treat null as the signal to stop. A continuation may be resumed
         * only once; a second SDK callback would throw IllegalStateException.
         */
        private suspend fun getUnSyncSportCount(): Int? {
            return suspendCoroutine {
                sClient.commandManager.getRecordCount(object : Callback<Int?> {
                    override fun onSuccess(p0: Int?) {
                        it.resume(p0)
                    }

                    override fun onFailure(p0: Throwable?) {
                        it.resume(null)
                    }
                })
            }
        }

        /**
         * Returns null both on failure and when the SDK reports success with a null record, and
         * readAllUnSyncSportData handles the two cases the same way.
         */
        private suspend fun syncOneSportRecord(): TGSportRecord? {
            return suspendCoroutine {
                sClient.commandManager.syncOneRecord(object : Callback<TGSportRecord?> {
                    override fun onSuccess(p0: TGSportRecord?) {
                        it.resume(p0)
                    }

                    override fun onFailure(p0: Throwable?) {
                        it.resume(null)
                    }
                })
            }
        }

        /**
         * The tag is empty and the result is not awaited before the next record is requested.
         */
        private fun syncOneSportRecordCompleted() {
            sClient.commandManager.syncOneRecordCompleted(voidCallback(""))
        }

        /**
         * isHistory comes from the date check in getSwimData and is passed to both beginSyncSwim
         * and endSyncSwim.
         */
        private suspend fun syncOneSwimRecord(isHistory: Boolean): TGSyncSwim? {
            return suspendCoroutine {
                sClient.commandManager.beginSyncSwim(isHistory, object : Callback<TGSyncSwim?> {
                    override fun onSuccess(p0: TGSyncSwim?) {
                        it.resume(p0)
                    }

                    override fun onFailure(p0: Throwable?) {
                        it.resume(null)
                    }
                })
            }
        }

        private fun endSyncSwimRecord(isHistory: Boolean) {
            sClient.commandManager.endSyncSwim(isHistory, voidCallback(""))
        }

        /**
         * Starts at 999, so an empty heart list returns 999. Example: rates 80, 72 and 95 give 72.
         */
        private fun getMinHeart(list: List<TGSportRecord.HeartRateItem>): Int {
            var min = 999
            list.forEach {
                if (min > it.heartrate) {
                    min = it.heartrate
                }
            }
            return min
        }

        /**
         * Fills the SingleSportRecordData constructor by position, so the argument order must
         * match its declaration. Several slots take constants or null instead of record values.
         * Calories are multiplied by 1000, the end time is start plus duration × 1000 ms,
         * aerobicExercise is multiplied by 60, and avgPaceSecs is divided by 1000. Example: a
         * start of 10:00:00 with duration 1800 gives an end of 10:30:00.
         */
        private fun tgSRD2singleSRD(
            tgSRD: TGSportRecord,
            duid: String,
            recordCount:Int,
            uid: String
        ): SingleSportRecordData {
            // The type is mapped twice with the same function, once for the label and once for the
            // stored type, so the two always agree.
            val label = SingleSportRecordData.getNameByType(tgSRDType2singleSRDType(tgSRD.type))
            val tSRDType = tgSRDType2singleSRDType(tgSRD.type)
            val calories = tgSRD.calories * 1000
            val distance = tgSRD.distance
            val duration = tgSRD.duration
            val startTimeStamp = tgSRD.date.time
            val endTimeStamp = startTimeStamp + tgSRD.duration * 1000
            val avgHeartRate = tgSRD.avgHr
            val maxHeartRate = tgSRD.maxHr
            val minHeartRate = getMinHeart(tgSRD.hearts)
            val fatBurnCraniometry = tgSRD.aerobicExercise * 60
            val aerobicRunningDuration = tgSRD.date.time
            val avgSpeed =  tgSRD.avgPaceSecs.toDouble() / 1000
            val aerobicCyclingDuration = tgSRD.date.time
            val stepNum = tgSRD.step
            val stepFrequency = tgSRD.avgStrideFrequency
            return SingleSportRecordData(
                label,
                tSRDType,
                calories,
                0,
                0,
                duid,
                null,
                distance,
                null,
                duration,
                endTimeStamp,
                avgHeartRate,
                0,
                maxHeartRate,
                12,
                0,
                minHeartRate,
                fatBurnCraniometry,
                0,
                0,
                0L,
                recordCount,
                aerobicRunningDuration,
                avgSpeed,
                aerobicCyclingDuration,
                stepNum,
                uid,
                stepFrequency,
                null,
                null,
                null
            )
        }

        // Maps the watch's sport type to the app's sport type
        private fun tgSRDType2singleSRDType(type: Int): Int {
            // Unlisted watch types fall back to 16. Example: 54, the type getSwimData treats as
            // swim, maps to 11.
            return when (type) {
                4 -> 5
                8 -> 15
                10 -> 8
                18 -> 14
                21 -> 12
                75 -> 13
                56 -> 9
                57 -> 10
                48 -> 1
                49 -> 3
                50 -> 7
                52 -> 2
                53 -> 4
                54 -> 11
                else -> 16
            }
        }
    }

    /**
     * Assigned in connectSavedDevice before it is used. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var checkScannerListener: Scanner.OnScanListener

    /**
     * Reassigned on every bindDevice call. onError removes whichever callback is stored here at
     * that moment.
     */
    internal lateinit var connectListener: Connection.Callback

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        intent?.apply {
            // -1 is the default when the extra is missing. It, any other unknown value and a null
            // intent all fall through with no action before super is called.
            when (getIntExtra("operateAction", -1)) {
                11 -> scanDevice(null)
                12 -> stopScanDevice()
                13 -> {
                    getParcelableExtra<PlatformSupportDevice>("arg1")?.also {
                        bindDevice(it, false)
                    }
                }
                14 -> disconnectDevice(false)
                15 -> unbindDevice()
                16 -> syncPersonalInfoToDevice()
                17 -> connectSavedDevice()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Every 3 minutes it reconnects only when four conditions hold: the scanner is enabled, an
     * S-series device is bound, the connecting state is not 139, and no binding job is running.
     * The bound check is repeated just before connectSavedDevice is called.
     */
    override fun activeWatchDogForConnection() {
        watchDogJob = rxLifeScope.launch {
            while (true) {
                delay(3 * 60 * 1000)
                LogKit.w(javaClass.simpleName, "isConnected: ${sClient.isConnected}")
                LogKit.w(javaClass.simpleName, "1、5分钟后经过看门狗的门前，看看它有有没有偷懒")
                LogKit.w(javaClass.simpleName, "2、看看蓝牙打开没，要是没有也管不了")
                if (sScanner.isEnabled) {
                    LogKit.w(javaClass.simpleName, "3、绑定过设备没有？如果没有就不管了")
                    if (DeviceConfigMMKV.isSSeriesModelBound()) {
                        LogKit.w(javaClass.simpleName, "4、绑定过了，看看是不是已经连接好了，如果是连接了也不管了")
                        // Any state other than 139 counts as not connected here.
                        val isDeviceConnected =
                            (liveConnectingDeviceState.value == 139)
                        if (!isDeviceConnected) {
                            LogKit.d(javaClass.simpleName, "5、是不是正在连呢？正在连的话就不好插手了")
                            if (!bindingDeviceJob.isRunning()) {
                                LogKit.d(javaClass.simpleName, "6、没有在连，那就最后看看信息全不全")
                                if (DeviceConfigMMKV.isSSeriesModelBound()) {
                                    LogKit.d(javaClass.simpleName, "7、信息是全的，重连吧")
                                    connectSavedDevice()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing while bindingDeviceJob is running, when no device is stored, or when the stored
     * mac or name is empty. Otherwise it starts a direct bind with isReconnect true. In parallel
     * it runs a scan whose own listener only stops the scan once the saved mac appears.
     */
    override fun connectSavedDevice() {
        LogKit.d(javaClass.simpleName, "连接之前保存的设备")
        if (bindingDeviceJob.isRunning()) return
        DeviceConfigMMKV.deviceInfo?.also {
            val mac = it.mac
            val name = it.name
            if (!mac.isNullOrEmpty() && !name.isNullOrEmpty()) {
                LogKit.d(javaClass.simpleName, "看看都保存了啥 mac:$mac, name:$name,")

                bindDevice(it, true)

                // flag ensures that only the first matching result stops the scan; later hits are
                // ignored.
                var flag = false
                liveConnectingDeviceState.postValue(32)
                val deviceInfo = it
                checkScannerListener = object : Scanner.OnScanListener {
                    override fun onScanResult(p0: BluetoothDevice?) {
                        if (flag || p0?.address != mac) return
                        flag = true
                        LogKit.d("connectSavedDevice", "found saved device: ${deviceInfo.name}")
                        sScanner.stopScan()
                    }

                    override fun onScanFinished() {
                        // The check listener removes itself when the scan finishes or fails, so it
                        // cannot react to later scans.
                        sScanner.removeOnScanListener(checkScannerListener)
                    }

                    override fun onScanFailed(p0: Int) {
                        sScanner.removeOnScanListener(checkScannerListener)
                    }
                }
                with(sScanner) {
                    initialize()
                    // scannerListener is detached first, so this scan neither fills
                    // liveScanResultList nor posts scan states.
                    removeOnScanListener(scannerListener)
                    addOnScanListener(checkScannerListener)

                    // If enable() returns false it is called once more, and the result of the
                    // second call is ignored.
                    if (!enable()) sScanner.enable()
                    startScan(10)
                }


            }
        }
    }

    /**
     * Cleared at the start of each scanDevice run. It holds one entry per address, so repeated
     * advertisements do not add duplicates.
     */
    private val scanDeviceList = mutableListOf<BluetoothDevice>()
    private val scannerListener: Scanner.OnScanListener =
        object : Scanner.OnScanListener {
            // Keeps only named devices whose name contains TE WATCH, ignoring case, and only the
            // first result for each address. Example: two results named "te watch 5" from the same
            // address add one entry.
            override fun onScanResult(p0: BluetoothDevice?) {
                p0 ?: return
                if (TextUtils.isEmpty(p0.name)) return
                if (p0.name?.contains(
                        "TE WATCH",
                        ignoreCase = true
                    ) == false
                ) return
                if (scanDeviceList.find {
                        p0.address == it.address
                    } != null) return
                scanDeviceList.add(p0)
                liveScanResultList.postValue(scanDeviceList)
            }

            override fun onScanFinished() {
                liveScanDeviceState.postValue(23)
            }

            override fun onScanFailed(p0: Int) {
                liveScanDeviceState.postValue(24)
            }
        }

    internal val sScanner: Scanner by lazy { SScannerProvider() }

    /**
     * filterName is not used, because name filtering happens in scannerListener. State 21 is
     * posted before setup and 22 just before startScan. The list is cleared after the listener is
     * attached but before scanning starts, so the new scan fills an empty list.
     */
    override fun scanDevice(filterName: String?) {
        liveScanDeviceState.postValue(21)
        with(sScanner) {
            if (!initialize()) sScanner.initialize()
            addOnScanListener(scannerListener)
            if (!enable()) sScanner.enable()
            LogKit.d(this@SSeriesBleService.javaClass.simpleName, "startScan")
            liveScanDeviceState.postValue(22)
            scanDeviceList.clear()
            startScan(10)
        }
    }

    override fun stopScanDevice() {
        with(sScanner) {
            if (isScanning) {
                stopScan()
            }
        }
        // Posted whether or not a scan was running. It is the same code scannerListener posts when
        // a scan finishes.
        liveScanDeviceState.postValue(23)
    }

    private val sManager: TGCommandManager by lazy { SManagerProvider() }

    /**
     * Returns at once when mac is null. Otherwise it registers a connection callback, posts 32,
     * renames the local adapter, starts bonding unless bonding is already in progress, and
     * connects. Binding through sManager begins only in onReady.
     */
    override fun bindDevice(deviceInfo: PlatformSupportDevice, isReconnect: Boolean) {
        val mac = deviceInfo.mac ?: return
        connectListener = object : Connection.Callback {
            override fun onReady(p0: String?, p1: String?) {
                // The bind is issued only after the SDK reports the link ready. It receives the
                // reconnect flag and the device so the result can be matched to this attempt.
                sManager.bind(BindDeviceCallback(this@SSeriesBleService, isReconnect, deviceInfo))
            }

            override fun onConnectionStateChange(p0: Int) {
            }

            // Posts 134, unregisters this callback and disconnects. With isReconnect false this
            // also clears the stored config and stops the service; with true the stored device is
            // kept for later attempts.
            override fun onError(p0: Int) {
                LogKit.d("Client.connect()", "connect error")
                // connect error
                liveConnectingDeviceState.postValue(134)
                sClient.removeConnectionCallback(connectListener)
                disconnectDevice(isReconnect)
            }

        }
        sClient.addConnectionCallback(connectListener)
        liveConnectingDeviceState.postValue(32)
        //绑定时设置蓝牙设备名称
        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        // This sets the name of the phone's own adapter, not the watch's name.
        btAdapter.name = deviceInfo.name
        val bluetoothDevice = btAdapter.getRemoteDevice(mac)

        LogKit.d(javaClass.simpleName, "bondState: ${bluetoothDevice.bondState}")
        // createBond is skipped only while bonding is in progress; every other bond state,
        // including already bonded, triggers the call.
        if (bluetoothDevice.bondState != BluetoothDevice.BOND_BONDING) {
            bluetoothDevice.createBond()
        }


        sClient.connect(mac)
    }

    @Deprecated("不使用suspendCoroutine", ReplaceWith("true"))
    override suspend fun connectDevice(mac: String?, name: String?) = true

    /**
     * disconnect and close run only while connected. With preserveData false, the stored config is
     * cleared and the service stops. State 201 is posted in every case.
     */
    override fun disconnectDevice(preserveData: Boolean) {
        if (sClient.isConnected) {
            sClient.disconnect()
            sClient.close()
        }

        if (!preserveData) {
            DeviceConfigMMKV.clearConfig()
            stopSelf()
        }
        liveConnectingDeviceState.postValue(201)
    }

    private fun unbindDevice() {
        // Unbinding requires a live connection; otherwise nothing happens and no state is posted.
        // Teardown, config clearing and the 201 post happen only after the watch confirms. On
        // failure, the connection and stored config stay as they were.
        if (!sClient.isConnected) return
        sManager.unbind(true, object : Callback<Void?> {
            override fun onSuccess(t: Void?) {
                LogKit.w("unbindDevice", "success: $t")
                sClient.disconnect()
                sClient.close()
                DeviceConfigMMKV.clearConfig()
                stopSelf()
                liveConnectingDeviceState.postValue(201)
            }

            override fun onFailure(th: Throwable?) {
                LogKit.w("unbindDevice", "failure: $th")
            }
        })
    }

    override fun answerCall() {
        sManager.syncCallStatus(1, voidCallback("answerCall"))
    }

    override fun offHook() {
        sManager.syncCallStatus(1, voidCallback("syncCallStatus"))
    }

    /**
     * Does nothing unless the callReminderSet flag of the settings fragment is on. A null or empty
     * number is replaced with the localized unknown-number string, and the name argument is sent
     * empty.
     */
    override fun ringing(phoneNumber: String?) {
        if (!SSeriesDeviceSettingsFragment.callReminderSet) return
        sManager.remindCall(
            "",
            phoneNumber.takeIf { !it.isNullOrEmpty() } ?: forString(R.string.unknown_phone_num),
            voidCallback("remindCall")
        )
    }

    /**
     * Sends the battery query, the time sync and the find-phone setup with 300 ms gaps between
     * them. The find-phone state follows the findPhoneSet flag of the settings fragment.
     */
    internal suspend fun setListener() {
        sManager.getBatteryInfo(batteryDataListener)
        delay(300)
        sManager.syncTime(voidCallback("syncTime"))
        delay(300)
        if (SSeriesDeviceSettingsFragment.findPhoneSet)
            setFindPhoneOnOff(true)
        else
            setFindPhoneOnOff(false)
    }

    override fun syncPersonalInfoToDevice() {
        // Returns when no user is stored. A weight or height of 0.0 falls back to 65 or 165. Sex 1
        // maps to gender 0, and every other value maps to 1.
        val user = UserConfigMMKV.user ?: return
        val weight = if (user.weight == 0.0) 65 else user.weight.toInt()
        val height = if (user.height == 0.0) 165 else user.height.toInt()
        val sex = if (user.sex == 1) 0 else 1
        // Null when no birthday is stored; ParseException if it is not in yyyy-MM-dd form.
        val birthday = user.birthday?.let {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(it)
        }
        val stepTarget = user.stepTarget.toInt()
        // The sleep target is split into hours and remaining minutes. Example: 450 gives 7 and 30.
        val sleepTargetHour = user.sleepTarget / 60
        val sleepTargetMinute = user.sleepTarget - sleepTargetHour * 60
        val calorieTarget = user.calorieTarget / 1000
        val distanceTarget = user.distanceTarget

        val tGProfile = TGProfile()
        tGProfile.birthday = birthday
        tGProfile.gender = sex
        tGProfile.height = height
        tGProfile.weight = weight
        // Profile and targets are sent back to back; setTarget does not wait for the profile
        // result.
        sManager.setProfile(tGProfile, SyncPersonalInfoCallback())

        sManager.setTarget(
            stepTarget,
            sleepTargetHour,
            sleepTargetMinute,
            calorieTarget,
            distanceTarget,
            object : Callback<Void?> {
                override fun onSuccess(p0: Void?) {
                    LogKit.d("setTarget", "success")
                }

                override fun onFailure(p0: Throwable?) {
                    LogKit.e("setTarget", "failure: $p0")
                }
            }
        )
    }

    override suspend fun syncDeviceToCloud(deviceInfo: PlatformSupportDevice): Pair<Boolean, Exception?> =
        syncDeviceToCloudRequest(deviceInfo)

    /**
     * All device config is cleared first, so only the new deviceInfo remains. connectSavedDevice
     * and readAllUnSyncSportData read that field later.
     */
    internal fun saveConfig(deviceInfo: PlatformSupportDevice) {
        DeviceConfigMMKV.run {
            clearConfig()
            this.deviceInfo = deviceInfo
        }
    }


}
