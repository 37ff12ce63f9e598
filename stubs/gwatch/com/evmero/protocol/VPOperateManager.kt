/*
 * Stand-in for the G-series watch SDK's entry point (com.evmero.protocol.VPOperateManager), with the members the app
 * calls. It talks to the one stand-in watch, app.standin.GWatch.watch: a scan finds it while it is in range and the
 * phone's Bluetooth is on, connectDevice links to it by MAC, confirmDevicePwd checks its password (nothing else is
 * answered before that), settings are kept on the watch and reads answer from them, data reads hand over the
 * measurements a test gave the watch. Every callback is posted to the main looper, as the SDK does; a command that
 * reaches no linked watch gets write code -1 and no answer.
 */
package com.evmero.protocol

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import app.standin.GWatch
import com.evmero.protocol.listener.base.*
import com.evmero.protocol.listener.data.*
import com.evmero.protocol.model.datas.*
import com.evmero.protocol.model.datas.weather.WeatherData
import com.evmero.protocol.model.enums.*
import com.evmero.protocol.model.settings.*
import com.google.gson.Gson
import com.inuker.bluetooth.library.Code
import com.inuker.bluetooth.library.model.BleGattProfile
import com.inuker.bluetooth.library.search.SearchResult
import com.inuker.bluetooth.library.search.response.SearchResponse
import java.util.Calendar

/**
 * Answers every SDK call from the in-memory GWatch.watch rather than a Bluetooth link, unlike the
 * SDK, which exchanges its commands with a watch over Bluetooth LE; the only radio state read here
 * is whether the default adapter is enabled. Each command goes through send, which posts to the
 * main looper, reports REQUEST_FAILED and skips the answer unless the watch is connected and,
 * except for confirmDevicePwd, its password was confirmed. Timed replays of blood-pressure and ECG
 * reports stop once a stop call or a newer replay increments detection.
 */
class VPOperateManager private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private val gson = Gson()
    private var scan: SearchResponse? = null
    private var detection = 0
    private val statusListeners = HashMap<String, IABleConnectStatusListener>()
    private val bluetoothListeners = LinkedHashSet<IABluetoothStateListener>()
    internal var findPhone: IFindPhonelistener? = null
    internal var control: IDeviceControlPhoneModelState? = null
    internal var camera: ICameraDataListener? = null
    internal var sportListener: ISportModelStateListener? = null

    private val radioOn get() = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    internal fun event(block: () -> Unit) { main.post(block) }

    /** Runs [answer] on the watch if it is linked (and, unless [beforeAuth], its password was confirmed). */
    private fun send(w: IBleWriteResponse?, beforeAuth: Boolean = false, answer: GWatch.() -> Unit) {
        val watch = GWatch.watch
        main.post {
            val ok = watch.connected && (beforeAuth || watch.authorized)
            w?.onResponse(if (ok) Code.REQUEST_SUCCESS else Code.REQUEST_FAILED)
            if (ok) watch.answer()
        }
    }

    private fun <T : Any> copy(o: T): T = gson.fromJson(gson.toJson(o), o.javaClass)

    internal fun linkLost(watch: GWatch) {
        if (!watch.connected) return
        watch.connected = false
        watch.authorized = false
        statusListeners[watch.mac.uppercase()]?.onConnectStatusChanged(watch.mac, 32)
    }

    fun registerBluetoothStateListener(listener: IABluetoothStateListener) {
        if (bluetoothListeners.isEmpty()) mContext?.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val on = when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    BluetoothAdapter.STATE_ON -> true
                    BluetoothAdapter.STATE_OFF -> false.also { linkLost(GWatch.watch) }
                    else -> return
                }
                bluetoothListeners.toList().forEach { it.onBluetoothStateChanged(on) }
            }
        }, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        bluetoothListeners += listener
    }

    fun registerConnectStatusListener(mac: String?, listener: IABleConnectStatusListener) {
        statusListeners[mac.orEmpty().uppercase()] = listener
    }

    fun startScanDevice(response: SearchResponse) {
        scan = response
        val watch = GWatch.watch
        main.post { response.onSearchStarted() }
        if (radioOn && watch.inRange && !watch.connected) main.postDelayed({
            if (scan === response) response.onDeviceFounded(SearchResult(watch.mac, watch.name, watch.rssi))
        }, 500)
        main.postDelayed({ if (scan === response) response.onSearchStopped().also { scan = null } }, GWatch.SCAN_MILLIS)
    }

    fun stopScanDevice() {
        val response = scan ?: return
        scan = null
        main.post { response.onSearchCanceled() }
    }

    fun connectDevice(mac: String?, name: String?, connect: IConnectResponse, notify: INotifyResponse) {
        val watch = GWatch.watch
        main.postDelayed({
            if (radioOn && watch.inRange && watch.mac.equals(mac, true)) {
                watch.connected = true
                connect.connectState(Code.REQUEST_SUCCESS, BleGattProfile(), false)
                notify.notifyState(Code.REQUEST_SUCCESS)
            } else connect.connectState(Code.REQUEST_FAILED, null, false)
        }, 300)
    }

    fun disconnectWatch(w: IBleWriteResponse) {
        val watch = GWatch.watch
        main.post { linkLost(watch); w.onResponse(Code.REQUEST_SUCCESS) }
    }

    fun confirmDevicePwd(
        w: IBleWriteResponse, pwdListener: IPwdDataListener, functionListener: IDeviceFuctionDataListener,
        socialListener: ISocialMsgDataListener, pwd: String?, is24Hour: Boolean
    ) = send(w, beforeAuth = true) {
        authorized = pwd == password
        if (!authorized) return@send pwdListener.onPwdDataChange(PwdData(EPwdStatus.CHECK_FAIL, firmware))
        pwdListener.onPwdDataChange(PwdData(EPwdStatus.CHECK_SUCCESS, firmware))
        functionListener.onFunctionSupportDataChange(copy(functions))
        socialListener.onSocialMsgSupportDataChange(copy(social))
    }

    fun modifyDevicePwd(w: IBleWriteResponse, listener: IPwdDataListener, pwd: String) = send(w) {
        password = pwd
        listener.onPwdDataChange(PwdData(EPwdStatus.SETTING_SUCCESS, firmware))
    }

    fun syncPersonInfo(w: IBleWriteResponse, listener: IResponseListener, info: PersonInfoData) =
        send(w) { person = info; listener.response(Code.REQUEST_SUCCESS) }

    fun settingTime(w: IBleWriteResponse, listener: IResponseListener, setting: DeviceTimeSetting) =
        send(w) { time = setting; listener.response(Code.REQUEST_SUCCESS) }

    fun readBattery(w: IBleWriteResponse, listener: IBatteryDataListener) = send(w) { listener.onDataChange(BatteryData(battery)) }

    fun readCustomSetting(w: IBleWriteResponse, listener: ICustomSettingDataListener) =
        send(w) { listener.onSettingDataChange(copy(customSetting)) }

    fun changeCustomSetting(w: IBleWriteResponse, listener: ICustomSettingDataListener, setting: CustomSetting) = send(w) {
        fun status(open: Boolean) = if (open) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        customSetting.autoHeartDetect = status(setting.isOpenAutoHeartDetect)
        customSetting.autoBpDetect = status(setting.isOpenAutoBpDetect)
        customSetting.disconnectRemind = setting.isOpenDisconnectRemind
        customSetting.ppg = setting.isOpenPPG
        customSetting.lowSpo2hRemain = setting.isOpenSpo2hLowRemind
        customSetting.autoTemperatureDetect = setting.isOpenAutoTemperatureDetect
        customSetting.bloodGlucoseDetection = setting.isOpenBloodGlucoseDetect
        customSetting.temperatureUnit = setting.temperatureUnit
        listener.onSettingDataChange(copy(customSetting))
    }

    fun settingDeviceLanguage(w: IBleWriteResponse, listener: ILanguageDataListener, value: ELanguage) =
        send(w) { language = value; listener.onLanguageDataChange(LanguageData(value)) }

    fun readLongSeat(w: IBleWriteResponse, listener: ILongSeatDataListener) = send(w) { listener.onLongSeatDataChange(copy(longSeat)) }

    fun settingLongSeat(w: IBleWriteResponse, setting: LongSeatSetting, listener: ILongSeatDataListener) = send(w) {
        longSeat = LongSeatData().apply {
            startHour = setting.startHour; startMinute = setting.startMinute; endHour = setting.endHour
            endMinute = setting.endMinute; threshold = setting.threshold; isOpen = setting.isOpen
        }
        listener.onLongSeatDataChange(copy(longSeat))
    }

    fun readHeartWarning(w: IBleWriteResponse, listener: IHeartWaringDataListener) = send(w) { listener.onDataChange(copy(heartWarning)) }

    fun settingHeartWarning(w: IBleWriteResponse, listener: IHeartWaringDataListener, setting: HeartWaringSetting) = send(w) {
        heartWarning = HeartWaringData(setting.heartHigh, setting.heartLow, setting.isOpen)
        listener.onDataChange(copy(heartWarning))
    }

    fun readAlarm(w: IBleWriteResponse, listener: IAlarmDataListener) =
        send(w) { listener.onAlarmDataChange(AlarmData(alarms.map { copy(it) })) }

    fun settingAlarm(w: IBleWriteResponse, listener: IAlarmDataListener, list: List<AlarmSetting>) = send(w) {
        alarms = list.mapTo(ArrayList()) { copy(it) }
        listener.onAlarmDataChange(AlarmData(alarms.map { copy(it) }))
    }

    fun readAlarm2(w: IBleWriteResponse, listener: IAlarm2DataListListener) = alarm2(w, listener) {}

    fun addAlarm2(w: IBleWriteResponse, listener: IAlarm2DataListListener, alarm: Alarm2Setting) = alarm2(w, listener) {
        alarms2 += copy(alarm).also { it.alarmId = (alarms2.maxOfOrNull { a -> a.alarmId } ?: 0) + 1 }
    }

    fun modifyAlarm2(w: IBleWriteResponse, listener: IAlarm2DataListListener, alarm: Alarm2Setting) = alarm2(w, listener) {
        alarms2.replaceAll { if (it.alarmId == alarm.alarmId) copy(alarm) else it }
    }

    fun deleteAlarm2(w: IBleWriteResponse, listener: IAlarm2DataListListener, alarm: Alarm2Setting) =
        alarm2(w, listener) { alarms2.removeAll { it.alarmId == alarm.alarmId } }

    private fun alarm2(w: IBleWriteResponse, listener: IAlarm2DataListListener, change: GWatch.() -> Unit) = send(w) {
        change()
        listener.onAlarmDataChange(AlarmData2(alarms2.map { copy(it) }))
    }

    fun readLowPower(w: IBleWriteResponse, listener: ILowPowerListener) = send(w) { listener.onLowPowerDataChange(LowPowerData(lowPower)) }

    fun settingLowpower(w: IBleWriteResponse, listener: ILowPowerListener, open: Boolean) =
        send(w) { lowPower = if (open) 1 else 0; listener.onLowPowerDataChange(LowPowerData(lowPower)) }

    fun readNightTurnWriste(w: IBleWriteResponse, listener: INightTurnWristeDataListener) =
        send(w) { listener.onNightTurnWristeDataChange(copy(nightTurnWrist)) }

    fun settingNightTurnWriste(w: IBleWriteResponse, listener: INightTurnWristeDataListener, setting: NightTurnWristSetting) = send(w) {
        nightTurnWrist.isNightTureWirsteStatusOpen = setting.isOpen
        nightTurnWrist.startTime = copy(setting.startTime)
        nightTurnWrist.endTime = copy(setting.endTime)
        nightTurnWrist.level = setting.level
        listener.onNightTurnWristeDataChange(copy(nightTurnWrist))
    }

    fun readScreenLightTime(w: IBleWriteResponse, listener: IScreenLightTimeListener) =
        send(w) { listener.onScreenLightTimeDataChange(copy(screenLight)) }

    fun setScreenLightTime(w: IBleWriteResponse, listener: IScreenLightTimeListener, seconds: Int) =
        send(w) { screenLight.currentDuration = seconds; listener.onScreenLightTimeDataChange(copy(screenLight)) }

    fun readSportModelState(w: IBleWriteResponse, listener: ISportModelStateListener) =
        send(w) { sportListener = listener; listener.onSportModelStateChange(copy(sport)) }

    fun startMultSportModel(w: IBleWriteResponse, listener: ISportModelStateListener, type: ESportType) = send(w) {
        sportListener = listener
        sport = SportModelStateData(true, type.ordinal + 1)
        listener.onSportModelStateChange(copy(sport))
    }

    fun stopSportModel(w: IBleWriteResponse, listener: ISportModelStateListener) =
        send(w) { sport = SportModelStateData(false, 0); listener.onSportModelStateChange(copy(sport)) }

    fun readSpo2hAutoDetect(w: IBleWriteResponse, listener: IAllSetDataListener) =
        send(w) { listener.onAllSetDataChange(AllSetData(spo2hNightDetect?.isOpen ?: 0)) }

    fun settingSpo2hAutoDetect(w: IBleWriteResponse, listener: IAllSetDataListener, setting: AllSetSetting) =
        send(w) { spo2hNightDetect = setting; listener.onAllSetDataChange(AllSetData(setting.isOpen)) }

    fun readDetectBP(w: IBleWriteResponse, listener: IBPSettingDataListener) = send(w) { listener.onDataChange(copy(bpSetting)) }

    fun settingDetectBP(w: IBleWriteResponse, listener: IBPSettingDataListener, setting: BpSetting) = send(w) {
        val model = if (setting.isPrivate) EBPDetectModel.DETECT_MODEL_PRIVATE else EBPDetectModel.DETECT_MODEL_PUBLIC
        bpSetting = BpSettingData(model, setting.highPressure, setting.lowPressure)
        listener.onDataChange(copy(bpSetting))
    }

    /** Hands over the progress reports a test queued in bpReadings, one every 500 ms. */
    fun startDetectBP(w: IBleWriteResponse, listener: IBPDetectDataListener, model: EBPDetectModel) = send(w) {
        bpDetecting = model
        replay(bpReadings.toList().also { bpReadings.clear() }.map { { listener.onDataChange(it) } })
    }

    fun stopDetectBP(w: IBleWriteResponse, model: EBPDetectModel) = send(w) { bpDetecting = null; detection++ }

    /** Hands over the ECG a test set on the watch: info, states, samples, then the result, one every 500 ms. */
    fun startDetectECG(w: IBleWriteResponse, wave: Boolean, listener: IECGDetectListener) = send(w) {
        ecgOn = true
        val steps = ArrayList<() -> Unit>()
        ecgInfo?.let { steps += { listener.onEcgDetectInfoChange(it) } }
        ecgStates.forEach { steps += { listener.onEcgDetectStateChange(it) } }
        ecgSamples?.let { steps += { listener.onEcgADCChange(it) } }
        ecgResult?.let { steps += { listener.onEcgDetectResultChange(it); ecgOn = false } }
        replay(steps)
    }

    fun stopDetectECG(w: IBleWriteResponse, wave: Boolean, listener: IECGDetectListener) = send(w) { ecgOn = false; detection++ }

    private fun replay(steps: List<() -> Unit>) {
        val run = ++detection
        steps.forEachIndexed { i, step -> main.postDelayed({ if (run == detection) step() }, 500L * (i + 1)) }
    }

    fun settingFindPhoneListener(listener: IFindPhonelistener) { findPhone = listener }

    fun settingDeviceControlPhone(listener: IDeviceControlPhoneModelState) { control = listener }

    fun readWeatherStatusInfo(w: IBleWriteResponse, listener: IWeatherStatusDataListener) =
        send(w) { listener.onWeatherDataChange(copy(weatherStatus)) }

    fun settingWeatherStatusInfo(w: IBleWriteResponse, setting: WeatherStatusSetting, listener: IWeatherStatusDataListener) = send(w) {
        weatherStatus = WeatherStatusData(setting.crc, setting.isOpen, setting.weatherType)
        listener.onWeatherDataChange(copy(weatherStatus))
    }

    fun settingWeatherData(w: IBleWriteResponse, data: WeatherData, listener: IWeatherStatusDataListener) =
        send(w) { weather = data; listener.onWeatherDataChange(copy(weatherStatus)) }

    fun settingWeatherData2(w: IBleWriteResponse, data: List<WeatherData2>, listener: IWeatherStatusDataListener) =
        send(w) { weather2 = data; listener.onWeatherDataChange(copy(weatherStatus)) }

    fun settingSocialMsg(w: IBleWriteResponse, listener: ISocialMsgDataListener, data: FunctionSocailMsgData) =
        send(w) { social = copy(data); listener.onSocialMsgSupportDataChange(copy(social)) }

    fun sendSocialMsgContent(w: IBleWriteResponse, content: ContentSetting) = send(w) { notifications += content }

    fun offhookOrIdlePhone(w: IBleWriteResponse) = send(w) { offHooks++ }

    /** Forgets the measurements the watch holds. */
    fun clearDeviceData(w: IBleWriteResponse) =
        send(w) { fiveMinuteData.clear(); temperatures.clear(); sleeps.clear(); sports.clear() }

    fun startCamera(w: IBleWriteResponse, listener: ICameraDataListener) = send(w) { cameraOn = true; camera = listener }

    fun stopCamera(w: IBleWriteResponse, listener: ICameraDataListener) = send(w) { cameraOn = false; camera = null }

    fun startFindDeviceByPhone(w: IBleWriteResponse, listener: IFindDevicelistener) =
        send(w) { findingDevice = true; listener.findingDevice() }

    fun stopFindDeviceByPhone(w: IBleWriteResponse, listener: IFindDevicelistener) = send(w) { findingDevice = false }

    /** Five-minute records of setting.day (from slot setting.position on) and, unless onlyReadOneDay, the older days kept. */
    fun readOriginDataBySetting(w: IBleWriteResponse, listener: IOriginData3Listener, setting: ReadOriginSetting) = send(w) {
        listener.onOriginFiveMinuteListDataChange(fiveMinuteData.filter { setting.wants(it.getmTime()) }.map { copy(it) })
        listener.onReadOriginComplete()
    }

    fun readTemptureDataBySetting(w: IBleWriteResponse, listener: ITemptureDataListener, setting: ReadOriginSetting) = send(w) {
        listener.onTemptureDataListDataChange(temperatures.filter { setting.wants(it.getmTime()) }.map { copy(it) })
        listener.onReadOriginComplete()
    }

    private fun ReadOriginSetting.wants(time: TimeData): Boolean {
        val then = Calendar.getInstance().apply { set(time.year, time.month - 1, time.day, 12, 0, 0) }
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        val daysAgo = ((today.timeInMillis - then.timeInMillis) / 86_400_000.0).let { Math.round(it).toInt() }
        val slot = (time.hour * 60 + time.minute) / 5 + 1
        return (daysAgo == day && slot >= position) || (!onlyReadOneDay && daysAgo > day && daysAgo < watchDay)
    }

    fun readSleepData(w: IBleWriteResponse, listener: ISleepDataListener, watchDay: Int) = send(w) {
        sleeps.forEach { listener.onSleepDataChange(it.date, copy(it)) }
        listener.onReadSleepComplete()
    }

    fun readSportModelOrigin(w: IBleWriteResponse, listener: ISportModelOriginListener) = send(w) {
        sports.forEach { (head, minutes) ->
            listener.onHeadChangeListListener(copy(head))
            listener.onItemChangeListListener(minutes.map { copy(it) })
        }
        listener.onReadOriginComplete()
    }

    companion object {
        @JvmField
        var mContext: Context? = null
        private val instance by lazy { VPOperateManager() }

        @JvmStatic
        fun getMangerInstance(context: Context?): VPOperateManager {
            if (mContext == null) mContext = context?.applicationContext
            return instance
        }
    }
}
