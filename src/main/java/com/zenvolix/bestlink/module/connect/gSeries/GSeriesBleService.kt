/*
 * Connects the phone to a BLE device through the VPOperateManager library and keeps that link
 * going: it scans, binds and reconnects, then reads and pushes device settings and health data.
 * Callers use the companion's static helpers, which pack an "operateAction" code into an Intent,
 * and onStartCommand maps that code back to scanDevice, bindDevice, disconnectDevice,
 * syncPersonalInfoToDevice or connectSavedDevice. Results flow the other way through
 * companion-level LiveData fields that most library listeners post to, so screens observe shared
 * state rather than the service instance. After a bind, setListener needs the device's function
 * list to be known, because those flags decide which settings it reads. A watchdog coroutine and
 * the Bluetooth-on callback both lead into connectSavedDevice to restore a saved connection.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.telecom.TelecomManager

import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkManager

import com.android.internal.telephony.ITelephony
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.zenvolix.bestlink.event.SportModeStopEvent
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.isRunning
import com.zenvolix.bestlink.tools.MediaPlayUtil
import com.zenvolix.bestlink.tools.VibratorUtil
import com.zenvolix.bestlink.worker.GSeriesSyncWeatherWorker
import com.inuker.bluetooth.library.Code
import com.inuker.bluetooth.library.search.SearchResult
import com.inuker.bluetooth.library.search.response.SearchResponse
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.StringKit
import com.jstudio.jkit.TimeKit
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.base.IABleConnectStatusListener
import com.evmero.protocol.listener.base.IABluetoothStateListener
import com.evmero.protocol.listener.base.IBleWriteResponse
import com.evmero.protocol.listener.base.IConnectResponse
import com.evmero.protocol.listener.base.INotifyResponse
import com.evmero.protocol.listener.data.IAlarm2DataListListener
import com.evmero.protocol.listener.data.IAlarmDataListener
import com.evmero.protocol.listener.data.IAllSetDataListener
import com.evmero.protocol.listener.data.IBPDetectDataListener
import com.evmero.protocol.listener.data.IBPSettingDataListener
import com.evmero.protocol.listener.data.IBatteryDataListener
import com.evmero.protocol.listener.data.ICameraDataListener
import com.evmero.protocol.listener.data.ICustomSettingDataListener
import com.evmero.protocol.listener.data.IDeviceControlPhoneModelState
import com.evmero.protocol.listener.data.IDeviceFuctionDataListener
import com.evmero.protocol.listener.data.IECGDetectListener
import com.evmero.protocol.listener.data.IFindDevicelistener
import com.evmero.protocol.listener.data.IHeartWaringDataListener
import com.evmero.protocol.listener.data.ILanguageDataListener
import com.evmero.protocol.listener.data.ILongSeatDataListener
import com.evmero.protocol.listener.data.ILowPowerListener
import com.evmero.protocol.listener.data.INightTurnWristeDataListener
import com.evmero.protocol.listener.data.IOriginData3Listener
import com.evmero.protocol.listener.data.IPwdDataListener
import com.evmero.protocol.listener.data.IResponseListener
import com.evmero.protocol.listener.data.IScreenLightTimeListener
import com.evmero.protocol.listener.data.ISleepDataListener
import com.evmero.protocol.listener.data.ISocialMsgDataListener
import com.evmero.protocol.listener.data.ISportModelOriginListener
import com.evmero.protocol.listener.data.ISportModelStateListener
import com.evmero.protocol.listener.data.ITemptureDataListener
import com.evmero.protocol.listener.data.IWeatherStatusDataListener
import com.evmero.protocol.model.datas.AlarmData
import com.evmero.protocol.model.datas.AlarmData2
import com.evmero.protocol.model.datas.AllSetData
import com.evmero.protocol.model.datas.BatteryData
import com.evmero.protocol.model.datas.BpSettingData
import com.evmero.protocol.model.datas.FunctionDeviceSupportData
import com.evmero.protocol.model.datas.FunctionSocailMsgData
import com.evmero.protocol.model.datas.HRVOriginData
import com.evmero.protocol.model.datas.HeartWaringData
import com.evmero.protocol.model.datas.LanguageData
import com.evmero.protocol.model.datas.LongSeatData
import com.evmero.protocol.model.datas.LowPowerData
import com.evmero.protocol.model.datas.NightTurnWristeData
import com.evmero.protocol.model.datas.OriginData3
import com.evmero.protocol.model.datas.OriginHalfHourData
import com.evmero.protocol.model.datas.PersonInfoData
import com.evmero.protocol.model.datas.PwdData
import com.evmero.protocol.model.datas.ScreenLightTimeData
import com.evmero.protocol.model.datas.SleepData
import com.evmero.protocol.model.datas.Spo2hOriginData
import com.evmero.protocol.model.datas.SportModelOriginHeadData
import com.evmero.protocol.model.datas.SportModelOriginItemData
import com.evmero.protocol.model.datas.SportModelStateData
import com.evmero.protocol.model.datas.TemptureData
import com.evmero.protocol.model.datas.WeatherData2
import com.evmero.protocol.model.datas.WeatherStatusData
import com.evmero.protocol.model.datas.weather.WeatherData
import com.evmero.protocol.model.enums.EBPDetectModel
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.ELanguage
import com.evmero.protocol.model.enums.EPwdStatus
import com.evmero.protocol.model.enums.ESex
import com.evmero.protocol.model.enums.ESocailMsg
import com.evmero.protocol.model.enums.ESportType
import com.evmero.protocol.model.enums.ETimeMode
import com.evmero.protocol.model.enums.EWeatherType
import com.evmero.protocol.model.settings.Alarm2Setting
import com.evmero.protocol.model.settings.AlarmSetting
import com.evmero.protocol.model.settings.AllSetSetting
import com.evmero.protocol.model.settings.BpSetting
import com.evmero.protocol.model.settings.ContentPhoneSetting
import com.evmero.protocol.model.settings.ContentSetting
import com.evmero.protocol.model.settings.CustomSetting
import com.evmero.protocol.model.settings.CustomSettingData
import com.evmero.protocol.model.settings.DeviceTimeSetting
import com.evmero.protocol.model.settings.HeartWaringSetting
import com.evmero.protocol.model.settings.LongSeatSetting
import com.evmero.protocol.model.settings.NightTurnWristSetting
import com.evmero.protocol.model.settings.ReadOriginSetting
import com.evmero.protocol.model.settings.WeatherStatusSetting

import java.util.Calendar
import java.util.Locale

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

import org.greenrobot.eventbus.EventBus

class GSeriesBleService : BaseService() {
    /**
     * The library manager is created lazily on first access through vpoManager, which onCreate
     * triggers when it registers the Bluetooth listener; the companion helpers have no instance
     * field, so they fetch the manager through getMangerInstance on every call.
     */
    private val vpoManagerLazy = lazy { VPOperateManager.getMangerInstance(CommonApp.obtain()) }
    private val vpoManager by vpoManagerLazy

    /**
     * Devices found in the current scan, one entry per address; the same list object is posted to
     * liveScanResultList on every change, so observers always hold this one instance.
     */
    private val scanDeviceList = ArrayList<SearchResult>()
    /**
     * Holds the find-phone ringing coroutine; ringAndAutoCancel starts a new one only when this
     * job is not running, and the job sets this back to null when it finishes.
     */
    private var findPhoneRingingJob: Job? = null

    override fun onCreate() {
        super.onCreate()

        // Registered at creation so Bluetooth toggles are tracked for the life of the service; the
        // state reaches liveBluetoothToggleState, which the watchdog checks before it tries to
        // reconnect.
        vpoManager.registerBluetoothStateListener(bluetoothStateListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // Dispatches on the code that the companion's startService put in the Intent. A
            // missing code reads as -1 and, like any unknown code, falls to the empty else branch;
            // a null intent skips dispatch entirely.
            when (intent.getIntExtra("operateAction", -1)) {
                11 -> {
                    // Code 11, sent by startScanService: the device model is passed on as the
                    // filter name, and a missing "arg1" skips the scan.
                    intent.getParcelableExtra<PlatformSupportDevice>("arg1")?.let {
                        scanDevice(it.deviceModel)
                    }
                }
                12 -> {
                    stopScanDevice()
                }
                13 -> {
                    // Code 13, sent by connectDeviceService: "arg2" marks a reconnect and defaults
                    // to false, and nothing happens when "arg1" holds no device.
                    val deviceInfo = intent.getParcelableExtra<PlatformSupportDevice>("arg1")
                    val isReconnect = intent.getBooleanExtra("arg2", false)
                    deviceInfo?.let {
                        bindDevice(it, isReconnect)
                    }
                }
                15 -> {
                    // Code 15, sent by disconnectDeviceService, always disconnects with
                    // preserveData false, so the saved config is cleared and the service stops
                    // itself.
                    disconnectDevice(false)
                }
                16 -> {
                    syncPersonalInfoToDevice()
                }
                17 -> {
                    connectSavedDevice()
                }
                else -> {}
            }
        }
        // The base class decides the return value, which tells Android how to treat the service if
        // its process is killed.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Reconnection watchdog: it waits one full interval before the first check, then repeats the
     * checks every interval until the coroutine is cancelled. The job is kept in watchDogJob so it
     * can be cancelled from outside.
     */
    override fun activeWatchDogForConnection() {
        watchDogJob = rxLifeScope.launch {
            // 每隔 3 分钟执行一次
            val tag = javaClass.simpleName
            // 3 * 60 * 1000 = 180000 ms, so checks happen three minutes apart.
            val interval = 3 * 60 * 1000L
            delay(interval)
            do {
                LogKit.w(tag, "1、5分钟后经过看门狗的门前，看看它有有没有偷懒")
                LogKit.w(tag, "2、看看蓝牙打开没，要是没有也管不了")
                // Comparing with "!= false" lets a null state, before any Bluetooth callback has
                // arrived, count as on, so the watchdog still tries to reconnect in that case.
                if (liveBluetoothToggleState.value != false) {
                    LogKit.w(tag, "3、绑定过设备没有？如果没有就不管了")
                    if (DeviceConfigMMKV.isGSeriesModelBound()) {
                        LogKit.w(tag, "4、绑定过了，看看是不是已经连接好了，如果是连接了也不管了")
                        val connectingState = liveConnectingDeviceState.value
                        // Only the state 139 stops the check here; any other value, null included,
                        // moves on toward a reconnect.
                        if (connectingState != 139) {
                            LogKit.d(tag, "5、是不是正在连呢？正在连的话就不好插手了")
                            // A running bind job is left alone, so the watchdog never starts a
                            // second bind on top of one in progress.
                            if (!bindingDeviceJob.isRunning()) {
                                LogKit.d(tag, "6、没有在连，那就最后看看信息全不全")
                                // The bound flag is read again just before reconnecting;
                                // connectSavedDevice still returns early if the saved mac, name or
                                // password is empty.
                                if (DeviceConfigMMKV.isGSeriesModelBound()) {
                                    LogKit.d(tag, "7、信息是全的，重连吧")
                                    // 重连设备
                                    connectSavedDevice()
                                }
                            }
                        }
                    }
                }
                // The loop has no exit condition; only cancelling the coroutine ends it, and delay
                // is where that cancellation takes effect.
                delay(interval)
            } while (true)
        }
    }

    override fun connectSavedDevice() {
        LogKit.d(this::class.java.simpleName, "连接之前保存的设备")
        // Shared guard with the watchdog: while a bind job runs, any further reconnect request is
        // dropped rather than queued.
        if(bindingDeviceJob.isRunning()) {
            return
        }
        // Returns quietly when no device info is stored; the next check needs all three of mac,
        // name and password to be non-empty.
        val deviceInfo = DeviceConfigMMKV.getDeviceInfo() ?: return

        val mac = deviceInfo.mac
        val name = deviceInfo.name
        val password = deviceInfo.password

        if(mac.isNullOrEmpty() || name.isNullOrEmpty() || password.isNullOrEmpty()) {
            return
        }

        // The password is masked in the log, while mac and name are printed.
        LogKit.d(this::class.java.simpleName, "看看都保存了啥 mac:${mac}, name:${name}, password:***")

        // Passing true selects the reconnect path of bindDeviceFlow. bindDevice also needs
        // deviceDuid, so a saved record without it starts no job even after passing the checks
        // above.
        bindDevice(deviceInfo, true)

    }


    /**
     * Scan state codes are posted in sequence: 21 as soon as the scan is requested, 22 when it
     * starts, 23 when it stops on its own, and 24 when it is cancelled.
     */
    override fun scanDevice(filterName: String?) {
        liveScanDeviceState.postValue(21)
        VPOperateManager.getMangerInstance(CommonApp.obtain()).startScanDevice(object : SearchResponse {
            override fun onSearchStarted() {
                liveScanDeviceState.postValue(22)
                // Clearing on start drops the results of any earlier scan, and posting the empty
                // list resets observers as well.
                scanDeviceList.clear()
                liveScanResultList.postValue(scanDeviceList)
            }

            override fun onDeviceFounded(device: SearchResult?) {
                if(device == null) {
                    return
                }
                // Results without an address or name are ignored, as are those whose name is the
                // literal text "NULL".
                val deviceAddress = device.address ?: return
                val deviceName = device.name ?: return
                if("NULL" == deviceName) {
                    // 名字是 NULL 的设备过滤掉
                    return
                }

                // 这里查询是否是同一个设备
                var found: SearchResult? = null
                // Looks for an entry with the same address; a device reported again, for example
                // by a second advertisement from the same address, is neither added nor posted a
                // second time.
                scanDeviceList.forEach {
                    if(it.address == deviceAddress) {
                        found = it
                        return@forEach
                    }
                }
                if(found == null) {
                    scanDeviceList.add(device)
                    liveScanResultList.postValue(scanDeviceList)
                }
            }

            override fun onSearchStopped() {
                liveScanDeviceState.postValue(23)
            }

            override fun onSearchCanceled() {
                liveScanDeviceState.postValue(24)
            }
        })
    }

    /**
     * Suspends until a scan reports macAddress (true) or stops or is cancelled without finding it
     * (false). isFound ensures the continuation resumes only once, so stop or cancel callbacks
     * after a match do nothing. On a match, ending the scan is left to the library or to
     * stopScanDevice.
     */
    suspend fun findDeviceByMac(macAddress: String) = suspendCoroutine<Boolean> { cont ->
        VPOperateManager.getMangerInstance(CommonApp.obtain()).startScanDevice(object: SearchResponse {
            var isFound = false
            override fun onSearchStopped() {
                if(!isFound) {
                    cont.resume(false)
                }
            }

            override fun onSearchCanceled() {
                if(!isFound) {
                    cont.resume(false)
                }
            }

            override fun onSearchStarted() {

            }

            override fun onDeviceFounded(searchResult: SearchResult) {
                if(!isFound && searchResult.address == macAddress) {
                    isFound = true
                    cont.resume(true)
                }
            }

        })
    }

    /**
     * Serves action 12. scanDeviceList is not cleared here, so the last results stay posted until
     * the next scan starts.
     */
    override fun stopScanDevice() {
        VPOperateManager.getMangerInstance(CommonApp.obtain()).stopScanDevice()
    }

    /**
     * Requires mac, name, password and deviceDuid to all be non-null, or no job is started. The
     * steps (bindDeviceFlow) run in order: scan (reconnect only), connect, password check,
     * personal info, cloud match, save, then read and push settings; each posts its state and a
     * failing step posts its failure code.
     */
    override fun bindDevice(deviceInfo: PlatformSupportDevice, isReconnect: Boolean) {
        val mac = deviceInfo.mac ?: return
        val name = deviceInfo.name ?: return
        val password = deviceInfo.password ?: return
        deviceInfo.deviceDuid ?: return
        // The job is stored in bindingDeviceJob so connectSavedDevice and the watchdog can tell
        // that a bind is running; bindDevice itself does not check that field, so a direct call
        // replaces the reference.
        bindingDeviceJob = rxLifeScope.launch {
            bindDeviceFlow(isReconnect, mac, name, password, deviceInfo)
        }
    }

    /**
     * Registers the status listener before connecting, so drops are reported from the first
     * moment. The call suspends until one of two outcomes: the connect response reports a
     * non-success code (false), or, after a success code, the first notify callback decides (true
     * only when its state is REQUEST_SUCCESS).
     */
    override suspend fun connectDevice(mac: String?, name: String?): Boolean = suspendCoroutine { cont ->
        vpoManager.registerConnectStatusListener(mac, bleConnectStatusListener)

        // -1 表示还没有收到连接结果
        var connectCode = -1
        vpoManager.connectDevice(mac, name, IConnectResponse { code, _, _ ->
            if (connectCode != -1) {
                return@IConnectResponse
            }
            connectCode = code
            if (code != Code.REQUEST_SUCCESS) {
                cont.resume(false)
            }
        }, INotifyResponse { state ->
            if (connectCode == Code.REQUEST_SUCCESS) {
                // -2 marks the notify result as used. Trace: the connect response gives
                // REQUEST_SUCCESS and connectCode holds it; the first notify sets -2 and resumes;
                // a second notify sees -2 and is ignored. A notify that arrives before any connect
                // response is also ignored, because connectCode is still -1.
                connectCode = -2
                cont.resume(state == Code.REQUEST_SUCCESS)
            }
        })
    }

    /**
     * Serves action 15 with preserveData false, which also clears the stored device config and
     * stops the service. In both cases the connecting state becomes 201 and the periodic weather
     * work tagged "g_series_sync_weather" is cancelled.
     */
    override fun disconnectDevice(preserveData: Boolean) {
        vpoManager.disconnectWatch(bleWriteResponse)
        if(!preserveData) {
            DeviceConfigMMKV.clearConfig()
            stopSelf()
        }

        liveConnectingDeviceState.postValue(201)

        WorkManager.getInstance(this).cancelAllWorkByTag("g_series_sync_weather")
    }

    /**
     * Setting supportFunctions to null first makes functionDataListener treat the next function
     * report as a new list instead of merging it into flags kept from an earlier device. The same
     * call registers socialDataListener, so liveSocialState receives this device's notification
     * flags during the check.
     */
    suspend fun authPassword(password: String) = suspendCoroutine<Boolean> { cont ->
        supportFunctions = null
        // Both success statuses count as authenticated (and publish the password data, whose
        // firmware version goes to the cloud match); bindDeviceFlow posts 139 once the device is
        // saved.
        vpoManager.confirmDevicePwd(
            bleWriteResponse,
            PasswordAuthListener(cont, this),
            functionDataListener,
            socialDataListener,
            password,
            true,
        )
    }

    /**
     * Returns without syncing when no user is stored. A weight or height of 0.0 falls back to 65
     * or 165; other values are truncated, e.g. 72.9 becomes 72. Sex 1 maps to MAN and any other
     * value to WOMEN, while age and step target pass unchanged. The result callback is empty, so
     * whether the device accepted the data is not checked.
     */
    override fun syncPersonalInfoToDevice() {
        val user = UserConfigMMKV.getUser() ?: return
        val weight = if(user.weight == 0.0) 65 else user.weight.toInt()
        val height = if(user.height == 0.0) 165 else user.height.toInt()
        val sex = if(user.sex == 1) ESex.MAN else ESex.WOMEN
        val age = user.age
        val stepTarget = user.stepTarget

        vpoManager.syncPersonInfo(bleWriteResponse,
            {
            },
            PersonInfoData(sex,
                height,
                weight,
                age,
                stepTarget)
        )
    }

    /**
     * Registered per address in connectDevice. State 201 is posted only when a device is bound and
     * the library reports status 32; any other status is only logged.
     */
    private val bleConnectStatusListener = object : IABleConnectStatusListener() {
        override fun onConnectStatusChanged(mac: String, status: Int) {
            LogKit.w(this::class.java.simpleName, "设备连接状态更新，mac:${mac}, status:$status")
            if (DeviceConfigMMKV.isGSeriesModelBound() && status == 32) {
                liveConnectingDeviceState.postValue(201)
            }
        }
    }

    /**
     * Mirrors the Bluetooth toggle into liveBluetoothToggleState. Turning it off sets the
     * connecting state to 201 at once; turning it on sends action 17 through reconnectSavedDevice,
     * which reaches connectSavedDevice by way of onStartCommand.
     */
    private val bluetoothStateListener = object : IABluetoothStateListener {
        override fun onBluetoothStateChanged(isTurnOn: Boolean) {
            LogKit.d(this::class.java.simpleName, "isTurnOn:${isTurnOn}")
            liveBluetoothToggleState.postValue(isTurnOn)

            if(!isTurnOn) {
                // 蓝牙关的时候也直接标记成断开
                liveConnectingDeviceState.postValue(201)
            } else {
                // 蓝牙打开后尝试重连
                reconnectSavedDevice()
            }
        }
    }


    /**
     * Runs the read-and-push sequence after a bind. It returns at once when liveFunctionState has
     * no value, because every optional read depends on those flags. Each library call is followed
     * by a fixed 300 ms pause instead of waiting for its reply; the replies arrive later in the
     * companion listeners and update their LiveData.
     */
    suspend fun setListener() {
        val supportFunctions = liveFunctionState.value ?: return
        vpoManager.readCustomSetting(bleWriteResponse, customSettingDataListener)
        delay(300)
        vpoManager.readBattery(bleWriteResponse, batteryDataListener)
        delay(300)
        // The device language follows the phone: a Chinese default locale selects CHINA, and any
        // other locale selects ENGLISH.
        setLanguage(
            if (Locale.getDefault().language == Locale.CHINESE.language) ELanguage.CHINA
            else ELanguage.ENGLISH
        )
        delay(300)
        // Each optional read runs only when its flag is exactly SUPPORT and adds another 300 ms.
        // Example: a device that supports only long-seat and alarm2 waits 300 ms each after custom
        // settings, battery, language, long-seat and alarm2, so 1500 ms pass before the clock is
        // set.
        if (supportFunctions.longseat == EFunctionStatus.SUPPORT) {
            vpoManager.readLongSeat(bleWriteResponse, longSeatDataListener)
            delay(300)
        }
        if (supportFunctions.heartWaring == EFunctionStatus.SUPPORT) {
            vpoManager.readHeartWarning(bleWriteResponse, heartWarningDataListener)
            delay(300)
        }
        // One alarm read always happens: the alarm2 list when supported, otherwise the older alarm
        // format, so only one of liveAlarm2Setting and liveAlarmSetting is filled by this
        // sequence.
        if (supportFunctions.alarm2 == EFunctionStatus.SUPPORT) {
            vpoManager.readAlarm2(bleWriteResponse, alarm2DataListener)
            delay(300)
        } else {
            vpoManager.readAlarm(bleWriteResponse, alarmDataListener)
            delay(300)
        }
        if (supportFunctions.lowPower == EFunctionStatus.SUPPORT) {
            vpoManager.readLowPower(bleWriteResponse, lowPowerDataListener)
            delay(300)
        }
        if (supportFunctions.nightTurnSetting == EFunctionStatus.SUPPORT) {
            vpoManager.readNightTurnWriste(bleWriteResponse, nightTurnWristDataListener)
            delay(300)
        }
        if (supportFunctions.screenLightTime == EFunctionStatus.SUPPORT) {
            vpoManager.readScreenLightTime(bleWriteResponse, screenDataListener)
            delay(300)
        }
        if (supportFunctions.multSportModel == EFunctionStatus.SUPPORT) {
            vpoManager.readSportModelState(bleWriteResponse, sportStateListener)
            delay(300)
        }

        // 设置时间
        val calendar = Calendar.getInstance()
        // Pushes the phone's current local time to the device in 24-hour mode; the reply is only
        // logged by timeSettingListener.
        vpoManager.settingTime(
            bleWriteResponse,
            timeSettingListener,
            DeviceTimeSetting(
                TimeKit.getYear(calendar), TimeKit.getMonth(calendar) + 1,
                TimeKit.getDayOfMonth(calendar), TimeKit.getHourOfDay(calendar),
                TimeKit.getMinute(calendar), TimeKit.getSecond(calendar), ETimeMode.MODE_24
            )
        )

        delay(300)
        vpoManager.readSpo2hAutoDetect(bleWriteResponse, spo2hDataListener)
        delay(300)
        // Registers the find-phone handler; each request from the device calls ringAndAutoCancel,
        // which restarts the countdown.
        vpoManager.settingFindPhoneListener {
            LogKit.d(this@GSeriesBleService::class.java.simpleName, "xxxxxxx")
            ringAndAutoCancel()
        }
        delay(300)
        vpoManager.readDetectBP(bleWriteResponse, bpSettingDataListener)
        delay(300)
        // Only the exact status SUPPORT enables weather; any other value skips the weather read
        // and the periodic sync. Both paths still end by registering deviceControlPhoneState, so
        // the device's call and music commands are always handled once this method finishes.
        if (supportFunctions.weatherFunction != EFunctionStatus.SUPPORT) {
            // 设备不支持天气，跳过天气同步
            vpoManager.settingDeviceControlPhone(deviceControlPhoneState)
            return
        }
        vpoManager.readWeatherStatusInfo(bleWriteResponse, weatherStatusDataListener)
        delay(300)

        // 同步天气
        syncWeatherToWatch()

        vpoManager.settingDeviceControlPhone(deviceControlPhoneState)
    }

    /**
     * Delegates to syncDeviceToCloudRequest; the pair holds a success flag and any exception.
     */
    override suspend fun syncDeviceToCloud(deviceInfo: PlatformSupportDevice): Pair<Boolean, Exception?> =
        syncDeviceToCloudRequest(deviceInfo)

    /**
     * Enqueues GSeriesSyncWeatherWorker.sendToWatch as unique periodic work with KEEP, so a repeat
     * bind leaves an existing scheduled job in place instead of restarting its period.
     */
    private fun syncWeatherToWatch() {
        val weather = GSeriesSyncWeatherWorker.sendToWatch
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "g_series_unique_work_sync_weather",
            ExistingPeriodicWorkPolicy.KEEP,
            weather
        )
    }

    /**
     * Replaces the stored config as a whole: clearConfig runs before setDeviceInfo, so the result
     * never mixes old and new entries.
     */
    fun saveConfig(deviceInfo: PlatformSupportDevice) {
        DeviceConfigMMKV.clearConfig()
        DeviceConfigMMKV.setDeviceInfo(deviceInfo)
    }

    /**
     * Forwards an incoming call only when the device reported phone notifications as SUPPORT_OPEN;
     * a missing social state or any other status drops the call. A null or empty number is
     * replaced by the unknown_phone_num text.
     */
    override fun ringing(phoneNumber: String?) {
        val status = liveSocialState.value?.phone ?: return
        if (status != EFunctionStatus.SUPPORT_OPEN) {
            return
        }
        val setting = ContentPhoneSetting(
            ESocailMsg.PHONE,
            forString(R.string.incoming_call),
            if (phoneNumber.isNullOrEmpty()) forString(R.string.unknown_phone_num) else phoneNumber
        )
        sendSocialNotification(setting)
        LogKit.d(this::class.java.simpleName, "phoneNum:${phoneNumber ?: "unknown"}")
    }

    /**
     * Tells the device the call was picked up, through offHookPhoneCall.
     */
    override fun offHook() {
        LogKit.d(this::class.java.simpleName, "offHook")
        offHookPhoneCall()
    }

    /**
     * Only logs; no device command is sent when a call is answered.
     */
    override fun answerCall() {
        LogKit.d(this::class.java.simpleName, "answerCall")
    }

    /**
     * Starts or extends the find-phone alert. Every call resets the countdown to 5, and a new job
     * starts only when none is running. The loop runs for the values 5 down to 0, six one-second
     * delays, then stops vibration and releases the player. A second request 2 s in resets the
     * count to 5, so the same job rings for about 6 more seconds.
     */
    private fun ringAndAutoCancel() {
        findPhoneCountDown = 5
        if (!findPhoneRingingJob.isRunning()) {
            findPhoneRingingJob = rxLifeScope.launch {
                VibratorUtil.startVibrate()
                MediaPlayUtil.playRinging()
                // 每秒倒数一次，倒数结束后停止响铃
                while (findPhoneCountDown >= 0) {
                    delay(1000)
                    findPhoneCountDown--
                }
                VibratorUtil.cancelVibrate()
                MediaPlayUtil.stopAndRelease()
                findPhoneRingingJob = null
            }
        }
    }

    /**
     * Listeners are singletons here, so a write helper and the matching read in setListener both
     * post to the same LiveData field.
     */
    companion object {
        /**
         * Working copy of the function list: authPassword sets it to null, the next report fills
         * it, and later reports merge into it.
         */
        private var supportFunctions: FunctionDeviceSupportData? = null
        /**
         * Seconds left for the find-phone alert; the starting value of 4 holds only until
         * ringAndAutoCancel first sets it to 5.
         */
        private var findPhoneCountDown = 4
        val liveScanResultList = MutableLiveData<List<SearchResult>>()
        val livePasswordSetting = MutableLiveData<PwdData>()
        val liveCustomSetting = MutableLiveData<CustomSettingData>()
        val liveLongSeatSetting = MutableLiveData<LongSeatData>()
        val liveHeartWarningSetting = MutableLiveData<HeartWaringData>()
        val liveAutoDetectSpo2h = MutableLiveData<AllSetData>()
        val liveAlarmSetting = MutableLiveData<AlarmData>()
        val liveAlarm2Setting = MutableLiveData<AlarmData2>()
        val liveLowPowerSetting = MutableLiveData<LowPowerData>()
        val liveScreenSetting = MutableLiveData<ScreenLightTimeData>()
        val liveNightTurnWrist = MutableLiveData<NightTurnWristeData>()
        val liveBpModeSetting = MutableLiveData<BpSettingData>()

        val liveFunctionState = MutableLiveData<FunctionDeviceSupportData>()
        val liveSocialState = MutableLiveData<FunctionSocailMsgData>()
        val liveSportState = MutableLiveData<SportModelStateData>()
        val liveLanguage = MutableLiveData<LanguageData>()
        val liveWeatherState = MutableLiveData<WeatherStatusData>()
        val liveWeatherSetState = MutableLiveData<WeatherStatusSetting>()

        /**
         * Empty write callback shared by every command, so the status of each single write is
         * never checked.
         */
        private val bleWriteResponse = IBleWriteResponse { }
        private val customSettingDataListener = ICustomSettingDataListener { customSettingData ->
            LogKit.w("readData", "个性化设置：$customSettingData")
            liveCustomSetting.postValue(customSettingData)
        }

        private val longSeatDataListener = object : ILongSeatDataListener {
            override fun onLongSeatDataChange(settingData: LongSeatData) {
                LogKit.w("readData", "读取久坐：$settingData")
                liveLongSeatSetting.postValue(settingData)
            }
        }

        private val heartWarningDataListener = object : IHeartWaringDataListener {
            override fun onDataChange(heartWaringData: HeartWaringData?) {
                LogKit.w("readData", "读取心率警报：$heartWaringData")
                liveHeartWarningSetting.postValue(heartWaringData)
            }
        }

        private val spo2hDataListener = object : IAllSetDataListener {
            override fun onAllSetDataChange(allSetData: AllSetData?) {
                LogKit.w("readData", "自动读取血氧配置：$allSetData")
                liveAutoDetectSpo2h.postValue(allSetData)
            }
        }

        private val timeSettingListener = IResponseListener {
            LogKit.w("settingTime", "设置时间")
        }

        private val alarmDataListener = IAlarmDataListener { alarmData ->
            LogKit.w("readData", "读取闹钟：$alarmData")
            liveAlarmSetting.postValue(alarmData)
        }

        private val alarm2DataListener = IAlarm2DataListListener { alarmData ->
            LogKit.w("readData", "读取闹钟：$alarmData")
            liveAlarm2Setting.postValue(alarmData)
        }

        private val batteryDataListener = object : IBatteryDataListener {
            override fun onDataChange(batteryData: BatteryData) {
                LogKit.w("readData", "读取电量：$batteryData")
                // The reported level is multiplied by 25 before posting, e.g. a level of 3 becomes
                // 75.
                liveDeviceBattery.postValue(batteryData.batteryLevel * 25)
            }
        }

        private val lowPowerDataListener = ILowPowerListener { lowPowerData ->
            LogKit.w("readData", "读取低功耗模式：$lowPowerData")
            liveLowPowerSetting.postValue(lowPowerData)
        }

        private val screenDataListener = IScreenLightTimeListener { screenLightTimeData ->
            LogKit.w("readData", "读取亮屏设置：$screenLightTimeData")
            liveScreenSetting.postValue(screenLightTimeData)
        }

        private val nightTurnWristDataListener = INightTurnWristeDataListener { nightTurnWristeData ->
            LogKit.w("readData", "读取手腕转动设置：$nightTurnWristeData")
            liveNightTurnWrist.postValue(nightTurnWristeData)
        }

        private val bpSettingDataListener = IBPSettingDataListener { bpSettingData ->
            LogKit.w("readData", "血压模式设置：$bpSettingData")
            liveBpModeSetting.postValue(bpSettingData)
        }

        private val sportStateListener = object : ISportModelStateListener {
            override fun onSportModelStateChange(sportModelStateData: SportModelStateData?) {
                // Null state updates are dropped, so liveSportState keeps its last value.
                sportModelStateData ?: return
                LogKit.w("readData", "运动状态：$sportModelStateData")
                liveSportState.postValue(sportModelStateData)
            }

            override fun onSportStopped() {
                LogKit.w("readData", "运动状态：stop")
                // A stop is broadcast as a SportModeStopEvent on the default EventBus, not through
                // LiveData.
                EventBus.getDefault().post(SportModeStopEvent())
            }
        }

        /**
         * Both callback variants update liveSocialState in the same way, so observers cannot tell
         * which one fired.
         */
        private val socialDataListener = object : ISocialMsgDataListener {
            override fun onSocialMsgSupportDataChange(functionSocailMsgData: FunctionSocailMsgData) {
                liveSocialState.postValue(functionSocailMsgData)
                LogKit.w("readData", "社交消息设置：$functionSocailMsgData")
            }

            override fun onSocialMsgSupportDataChange2(functionSocailMsgData: FunctionSocailMsgData) {
                liveSocialState.postValue(functionSocailMsgData)
                LogKit.w("readData", "社交消息设置：$functionSocailMsgData")
            }
        }
        private val languageDataListener = ILanguageDataListener { languageData ->
            liveLanguage.postValue(languageData)
            LogKit.w("languageData", "语言设置: $languageData")
        }
        private val weatherStatusDataListener = IWeatherStatusDataListener { weatherStatusData ->
            liveWeatherState.postValue(weatherStatusData)
            LogKit.w("read weatherData", "读取天气设置:$weatherStatusData")
        }

        /**
         * Receives the replies to the weather data pushes; unlike weatherStatusDataListener, it
         * only logs and never posts liveWeatherState.
         */
        private val weatherDataListener = IWeatherStatusDataListener { weatherStatusData ->
            LogKit.w("set weatherData", "设置天气数据:$weatherStatusData")
        }

        /**
         * Handles commands sent from the device to the phone. Only rejectPhone acts, ending the
         * call through endCalling; answer, music, volume, PTT, SOS and the other commands are
         * ignored.
         */
        private val deviceControlPhoneState = object : IDeviceControlPhoneModelState {
            override fun rejectPhone() {
                endCalling()
            }

            override fun appAnswerCall() {

            }


            override fun inPttModel() {

            }

            override fun knocknotify(p0: Int) {

            }

            override fun nextMusic() {

            }

            override fun oprateMusicFail() {

            }

            override fun oprateMusicSuccess() {

            }

            override fun outPttModel() {

            }

            override fun pauseAndPlayMusic() {

            }

            override fun pauseMusic() {

            }

            override fun playMusic() {

            }

            override fun previousMusic() {

            }

            override fun sos() {

            }

            override fun voiceDown() {

            }

            override fun voiceUp() {

            }

            override fun cliencePhone() {
            }
        }

        /**
         * The first report after supportFunctions is null is stored and posted as it is. A later
         * report overwrites a flag only when its new value is neither UNSUPPORT nor UNKONW, so no
         * flag is ever reset to those two values. Example: stored longseat SUPPORT, new UNSUPPORT,
         * so it stays SUPPORT; stored weatherFunction UNSUPPORT, new SUPPORT, so it becomes
         * SUPPORT. Fields not listed below keep the values from the first report.
         */
        private val functionDataListener = IDeviceFuctionDataListener { functionDeviceSupportData ->
            if (supportFunctions == null) {
                supportFunctions = functionDeviceSupportData
                liveFunctionState.postValue(functionDeviceSupportData)
                LogKit.w("readData", "支持的功能列表：$functionDeviceSupportData")
            } else {
                supportFunctions?.let {
                    if (functionDeviceSupportData.bp != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.bp != EFunctionStatus.UNKONW) {
                        it.bp = functionDeviceSupportData.bp
                    }
                    if (functionDeviceSupportData.drink != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.drink != EFunctionStatus.UNKONW) {
                        it.drink = functionDeviceSupportData.drink
                    }
                    if (functionDeviceSupportData.longseat != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.longseat != EFunctionStatus.UNKONW) {
                        it.longseat = functionDeviceSupportData.longseat
                    }
                    if (functionDeviceSupportData.heartWaring != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.heartWaring != EFunctionStatus.UNKONW) {
                        it.heartWaring = functionDeviceSupportData.heartWaring
                    }
                    if (functionDeviceSupportData.weChatSport != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.weChatSport != EFunctionStatus.UNKONW) {
                        it.weChatSport = functionDeviceSupportData.weChatSport
                    }
                    if (functionDeviceSupportData.camera != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.camera != EFunctionStatus.UNKONW) {
                        it.camera = functionDeviceSupportData.camera
                    }
                    if (functionDeviceSupportData.fatigue != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.fatigue != EFunctionStatus.UNKONW) {
                        it.fatigue = functionDeviceSupportData.fatigue
                    }
                    if (functionDeviceSupportData.spo2H != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.spo2H != EFunctionStatus.UNKONW) {
                        it.spo2H = functionDeviceSupportData.spo2H
                    }
                    if (functionDeviceSupportData.spo2HAdjuster != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.spo2HAdjuster != EFunctionStatus.UNKONW) {
                        it.spo2HAdjuster = functionDeviceSupportData.spo2HAdjuster
                    }
                    if (functionDeviceSupportData.spo2HBreathBreak != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.spo2HBreathBreak != EFunctionStatus.UNKONW) {
                        it.spo2HBreathBreak = functionDeviceSupportData.spo2HBreathBreak
                    }
                    if (functionDeviceSupportData.women != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.women != EFunctionStatus.UNKONW) {
                        it.women = functionDeviceSupportData.women
                    }
                    if (functionDeviceSupportData.alarm2 != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.alarm2 != EFunctionStatus.UNKONW) {
                        it.alarm2 = functionDeviceSupportData.alarm2
                    }
                    if (functionDeviceSupportData.newCalcSport != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.newCalcSport != EFunctionStatus.UNKONW) {
                        it.newCalcSport = functionDeviceSupportData.newCalcSport
                    }
                    if (functionDeviceSupportData.countDown != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.countDown != EFunctionStatus.UNKONW) {
                        it.countDown = functionDeviceSupportData.countDown
                    }
                    if (functionDeviceSupportData.angioAdjuster != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.angioAdjuster != EFunctionStatus.UNKONW) {
                        it.angioAdjuster = functionDeviceSupportData.angioAdjuster
                    }
                    if (functionDeviceSupportData.screenLight != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.screenLight != EFunctionStatus.UNKONW) {
                        it.screenLight = functionDeviceSupportData.screenLight
                    }
                    if (functionDeviceSupportData.heartDetect != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.heartDetect != EFunctionStatus.UNKONW) {
                        it.heartDetect = functionDeviceSupportData.heartDetect
                    }
                    if (functionDeviceSupportData.sportModel != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.sportModel != EFunctionStatus.UNKONW) {
                        it.sportModel = functionDeviceSupportData.sportModel
                    }
                    if (functionDeviceSupportData.nightTurnSetting != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.nightTurnSetting != EFunctionStatus.UNKONW) {
                        it.nightTurnSetting = functionDeviceSupportData.nightTurnSetting
                    }
                    if (functionDeviceSupportData.hidFuction != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.hidFuction != EFunctionStatus.UNKONW) {
                        it.hidFuction = functionDeviceSupportData.hidFuction
                    }
                    if (functionDeviceSupportData.screenStyleFunction != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.screenStyleFunction != EFunctionStatus.UNKONW) {
                        it.screenStyleFunction = functionDeviceSupportData.screenStyleFunction
                    }
                    if (functionDeviceSupportData.beathFunction != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.beathFunction != EFunctionStatus.UNKONW) {
                        it.beathFunction = functionDeviceSupportData.beathFunction
                    }
                    if (functionDeviceSupportData.hrvFunction != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.hrvFunction != EFunctionStatus.UNKONW) {
                        it.hrvFunction = functionDeviceSupportData.hrvFunction
                    }
                    if (functionDeviceSupportData.weatherFunction != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.weatherFunction != EFunctionStatus.UNKONW) {
                        it.weatherFunction = functionDeviceSupportData.weatherFunction
                    }
                    if (functionDeviceSupportData.screenLightTime != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.screenLightTime != EFunctionStatus.UNKONW) {
                        it.screenLightTime = functionDeviceSupportData.screenLightTime
                    }
                    if (functionDeviceSupportData.precisionSleep != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.precisionSleep != EFunctionStatus.UNKONW) {
                        it.precisionSleep = functionDeviceSupportData.precisionSleep
                    }
                    if (functionDeviceSupportData.ecg != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.ecg != EFunctionStatus.UNKONW) {
                        it.ecg = functionDeviceSupportData.ecg
                    }
                    if (functionDeviceSupportData.multSportModel != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.multSportModel != EFunctionStatus.UNKONW) {
                        it.multSportModel = functionDeviceSupportData.multSportModel
                    }
                    if (functionDeviceSupportData.lowPower != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.lowPower != EFunctionStatus.UNKONW) {
                        it.lowPower = functionDeviceSupportData.lowPower
                    }
                    if (functionDeviceSupportData.findDeviceByPhone != EFunctionStatus.UNSUPPORT && functionDeviceSupportData.findDeviceByPhone != EFunctionStatus.UNKONW) {
                        it.findDeviceByPhone = functionDeviceSupportData.findDeviceByPhone
                    }
                    // Posts the same merged object again, so observers receive the instance that
                    // was changed in place.
                    liveFunctionState.postValue(it)
                    LogKit.w("readData", "支持的功能列表：$it")
                }
            }
        }

        /**
         * Receives the replies to setPassword and publishes them to livePasswordSetting.
         */
        private val passwordDataListener = object : IPwdDataListener {
            override fun onPwdDataChange(pwdData: PwdData) {
                livePasswordSetting.postValue(pwdData)
                LogKit.w("readData", "密码设置：$pwdData")
            }
        }

        /**
         * The helpers from here to syncPersonalInfoToDeviceService each start the service with an
         * action code for onStartCommand: 11 scan, 12 stop scan, 13 bind, 15 disconnect, 17
         * reconnect the saved device, and 16 sync personal info.
         */
        fun startScanService(deviceInfo: PlatformSupportDevice) {
            val bundle = bundleOf(
                "arg1" to deviceInfo
            )
            startService(11, bundle)
        }

        fun stopScanService() {
            startService(12)
        }

        /**
         * isConnectFromSavedDevice travels as "arg2" and becomes bindDevice's isReconnect flag.
         */
        fun connectDeviceService(deviceInfo:PlatformSupportDevice, isConnectFromSavedDevice: Boolean) {
            val bundle = bundleOf(
                "arg1" to deviceInfo,
                "arg2" to isConnectFromSavedDevice,
            )
            startService(13, bundle)
        }

        fun disconnectDeviceService() {
            startService(15)
        }

        fun reconnectSavedDevice() {
            startService(17)
        }

        fun syncPersonalInfoToDeviceService() {
            startService(16)
        }

        /**
         * The setter helpers below pass the same listener that the matching read uses, so the
         * device's reply to a change lands in the same LiveData as the initial read.
         */
        fun configSocial(config: FunctionSocailMsgData) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).settingSocialMsg(
                bleWriteResponse,
                socialDataListener,
                config
            )
        }

        /**
         * Sends the whole alarm list in the older format; the reply updates liveAlarmSetting.
         */
        fun configAlarmClock(configList: List<AlarmSetting>) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).settingAlarm(
                bleWriteResponse,
                alarmDataListener,
                configList
            )
        }

        /**
         * Modify, delete and add for alarm2 all report through alarm2DataListener to
         * liveAlarm2Setting.
         */
        fun modifyAlarmClock2(config: Alarm2Setting) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).modifyAlarm2(
                bleWriteResponse,
                alarm2DataListener,
                config
            )
        }

        /**
         * Removes one alarm2 entry; like addAlarm2, it obtains the manager with
         * VPOperateManager.mContext rather than CommonApp.obtain().
         */
        fun deleteAlarm2(deleteClock:Alarm2Setting) {
            VPOperateManager.getMangerInstance(VPOperateManager.mContext).deleteAlarm2(
                bleWriteResponse,
                alarm2DataListener,
                deleteClock
            )
        }

        fun addAlarm2(addClock:Alarm2Setting) {
            VPOperateManager.getMangerInstance(VPOperateManager.mContext).addAlarm2(
                bleWriteResponse,
                alarm2DataListener,
                addClock
            )
        }

        fun configLongSeat(config: LongSeatSetting) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).settingLongSeat(
                bleWriteResponse,
                config,
                longSeatDataListener
            )
        }

        fun configHeartWarning(config: HeartWaringSetting) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).settingHeartWarning(
                bleWriteResponse,
                heartWarningDataListener,
                config
            )
        }

        fun configNightTurnWrist(config: NightTurnWristSetting) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).settingNightTurnWriste(bleWriteResponse, nightTurnWristDataListener, config)
        }

        /**
         * The flag is passed straight through to the device; the reply updates
         * liveLowPowerSetting.
         */
        fun configLowPowerMode(enable: Boolean) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).settingLowpower(
                bleWriteResponse,
                lowPowerDataListener,
                enable
            )
        }

        fun configBpMode(config: BpSetting) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).settingDetectBP(
                bleWriteResponse,
                bpSettingDataListener,
                config
            )
        }

        /**
         * The caller supplies its own listener for measurement results; stopDetectBp takes only
         * the mode and has no listener.
         */
        fun startDetectBp(listener: IBPDetectDataListener, model: EBPDetectModel) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).startDetectBP(
                bleWriteResponse,
                listener,
                model
            )
        }

        fun stopDetectBp(model: EBPDetectModel) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).stopDetectBP(
                bleWriteResponse,
                model
            )
        }

        /**
         * The duration is passed on unchanged; the reply updates liveScreenSetting.
         */
        fun configScreenTime(duration: Int) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).setScreenLightTime(
                bleWriteResponse,
                screenDataListener,
                duration
            )
        }

        fun configAutoDetectSpo2h(config: AllSetSetting) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).settingSpo2hAutoDetect(
                bleWriteResponse,
                spo2hDataListener,
                config
            )
        }

        fun configCustomSettings(config: CustomSetting) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).changeCustomSetting(
                bleWriteResponse,
                customSettingDataListener,
                config
            )
        }

        /**
         * Sends the clear command with only the empty write callback, so its outcome is not
         * observed.
         */
        fun clearDeviceData() {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).clearDeviceData(
                bleWriteResponse
            )
        }

        /**
         * Reads the battery on demand; the result arrives through batteryDataListener, multiplied
         * by 25.
         */
        fun updateBattery() {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).readBattery(
                bleWriteResponse,
                batteryDataListener
            )
        }

        /**
         * Input that fails the check returns with no call and no error; for example "12a4" and
         * "12345" are both dropped.
         */
        fun setPassword(password: String) {
            // 密码必须是 4 位数字
            if (password.length != 4 || !StringKit.isDigital(password)) return
            VPOperateManager.getMangerInstance(CommonApp.obtain()).modifyDevicePwd(
                bleWriteResponse,
                passwordDataListener,
                password
            )
        }

        /**
         * Maps the app's sport codes 1 to 10 onto ESportType; any other code, such as 0 or 11,
         * sends NONE. Start and stop share sportStateListener, so state goes to liveSportState and
         * a stop goes out on EventBus.
         */
        fun startSportMode(sportType: Int) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).startMultSportModel(
                bleWriteResponse,
                sportStateListener,
                when(sportType) {
                    1 -> {
                        ESportType.OUTDOOR_RUNNING
                    }
                    2 -> {
                        ESportType.OUTDOOR_WALK
                    }
                    3 -> {
                        ESportType.INDOOR_RUNNING
                    }
                    4 -> {
                        ESportType.INDOOR_WALK
                    }
                    5 -> {
                        ESportType.HIKE
                    }
                    6 -> {
                        ESportType.TREADMILLS
                    }
                    7 -> {
                        ESportType.OUTDOOR_RIDING
                    }
                    8 -> {
                        ESportType.INDOOR_RIDING
                    }
                    9 -> {
                        ESportType.ELLIPTICAL
                    }
                    10 -> {
                        ESportType.ROWING_MACHINE
                    }
                    else -> {
                        ESportType.NONE
                    }
                },
            )
        }

        fun stopSportMode() {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).stopSportModel(
                bleWriteResponse,
                sportStateListener
            )
        }

        /**
         * Start and stop both pass the flag true together with the listener the caller gives.
         */
        fun startEcgDetect(listener: IECGDetectListener) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).startDetectECG(
                bleWriteResponse,
                true,
                listener
            )
        }

        fun stopEcgDetect(listener: IECGDetectListener) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).stopDetectECG(
                bleWriteResponse,
                true,
                listener
            )
        }

        /**
         * Camera events go to the caller's listener; stopCameraMode takes a listener of the same
         * type.
         */
        fun startCameraMode(listener: ICameraDataListener) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).startCamera(
                bleWriteResponse,
                listener
            )
        }

        fun stopCameraMode(listener: ICameraDataListener) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).stopCamera(
                bleWriteResponse,
                listener
            )
        }

        /**
         * Used by ringing for call alerts; any ContentSetting is sent as it is.
         */
        fun sendSocialNotification(content: ContentSetting) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).sendSocialMsgContent(
                bleWriteResponse,
                content
            )
        }

        /**
         * Reached from offHook when the phone reports a call was picked up.
         */
        fun offHookPhoneCall() {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).offhookOrIdlePhone(bleWriteResponse)
        }

        /**
         * Called by setListener with the locale-based choice; the reply updates liveLanguage.
         */
        fun setLanguage(language: ELanguage) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).settingDeviceLanguage(
                bleWriteResponse,
                languageDataListener,
                language
            )
        }

        /**
         * Sends a single WeatherData; setWeather2 sends a list of WeatherData2 instead, and both
         * replies are only logged.
         */
        fun setWeather(weatherData: WeatherData) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).settingWeatherData(
                bleWriteResponse,
                weatherData,
                weatherDataListener
            )
        }

        fun setWeather2(weatherList: List<WeatherData2>) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).settingWeatherData2(
                bleWriteResponse,
                weatherList,
                weatherDataListener
            )
        }

        /**
         * crc, the enabled flag and the type are packed into one WeatherStatusSetting; the reply
         * updates liveWeatherState.
         */
        fun setWeatherState(crc: Int, isEnable: Boolean, type: EWeatherType) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).settingWeatherStatusInfo(
                bleWriteResponse,
                WeatherStatusSetting(crc, isEnable, type),
                weatherStatusDataListener
            )
        }

        /**
         * Start and stop both pass listeners whose callbacks are empty, so whether the device was
         * found is never reported.
         */
        fun startFindDevice() {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).startFindDeviceByPhone(
                bleWriteResponse,
                object : IFindDevicelistener {
                    override fun unSupportFindDeviceByPhone() {}

                    override fun findedDevice() {}

                    override fun unFindDevice() {}

                    override fun findingDevice() {}
                }
            )
        }

        fun stopFindDevice() {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).stopFindDeviceByPhone(
                bleWriteResponse,
                object : IFindDevicelistener {
                    override fun unSupportFindDeviceByPhone() {}

                    override fun findedDevice() {}

                    override fun unFindDevice() {}

                    override fun findingDevice() {}
                }
            )
        }

        /**
         * Suspends until the library reports the read as complete, then returns every five-minute
         * batch received, in arrival order. isResumed makes a second completion callback do
         * nothing. watchDay falls back to 3 when no function list is known and travels with day,
         * position and onlyThatDay in ReadOriginSetting. Half-hour, HRV, SpO2 and progress
         * callbacks are ignored.
         */
        suspend fun readFiveMinuteData(day: Int, position: Int, onlyThatDay: Boolean) =
            suspendCoroutine<List<OriginData3>> { cont ->
                var isResumed = false
                val dataList = mutableListOf<OriginData3>()
                val watchDay = liveFunctionState.value?.wathcDay ?: 3
                VPOperateManager.getMangerInstance(CommonApp.obtain()).readOriginDataBySetting(
                    bleWriteResponse,
                    object : IOriginData3Listener {
                        override fun onOriginFiveMinuteListDataChange(originDataList: MutableList<OriginData3>?) {
                            LogKit.w("readData", "五分钟数据：$originDataList")
                            originDataList?.let {
                                dataList.addAll(it)
                            }
                        }

                        override fun onOriginHalfHourDataChange(originHalfHourData: OriginHalfHourData?) {}

                        override fun onOriginHRVOriginListDataChange(originHrvDataList: MutableList<HRVOriginData>?) {}

                        override fun onOriginSpo2OriginListDataChange(originSpo2hDataList: MutableList<Spo2hOriginData>?) {}

                        override fun onReadOriginProgressDetail(day: Int, date: String?, allPackage: Int, currentPackage: Int) {}

                        override fun onReadOriginProgress(progress: Float) {}

                        override fun onReadOriginComplete() {
                            if (isResumed) return
                            isResumed = true
                            cont.resume(dataList)
                        }
                    },
                    ReadOriginSetting(
                        day,
                        position,
                        onlyThatDay,
                        watchDay
                    )
                )
            }

        /**
         * Same pattern as readFiveMinuteData, for temperature: batches are appended until
         * completion, null batches are skipped, and the first completion resumes the caller.
         */
        suspend fun readTemperature(day: Int, position: Int, onlyThatDay: Boolean) =
            suspendCoroutine<List<TemptureData>> { cont ->
                var isResumed = false
                val dataList = mutableListOf<TemptureData>()
                val watchDay = liveFunctionState.value?.wathcDay ?: 3
                VPOperateManager.getMangerInstance(CommonApp.obtain()).readTemptureDataBySetting(
                    bleWriteResponse,
                    object : ITemptureDataListener {
                        override fun onTemptureDataListDataChange(temptureDataList: MutableList<TemptureData>?) {
                            LogKit.w("readData", "体温：$temptureDataList")
                            temptureDataList?.let {
                                dataList.addAll(it)
                            }
                        }

                        override fun onReadOriginProgressDetail(day: Int, date: String?, allPackage: Int, currentPackage: Int) {}

                        override fun onReadOriginProgress(progress: Float) {}

                        override fun onReadOriginComplete() {
                            if (isResumed) return
                            isResumed = true
                            cont.resume(dataList)
                        }
                    },
                    ReadOriginSetting(day, position, onlyThatDay, watchDay)
                )
            }

        /**
         * Collects one SleepData per callback, skipping nulls, and resumes with the list when the
         * library reports completion; watchDay again defaults to 3.
         */
        suspend fun readSleepData() = suspendCoroutine<List<SleepData>> { cont ->
            val sleeps = mutableListOf<SleepData>()
            val watchDay = liveFunctionState.value?.wathcDay ?: 3
            VPOperateManager.getMangerInstance(CommonApp.obtain()).readSleepData(
                bleWriteResponse,
                object : ISleepDataListener {
                    override fun onSleepDataChange(day: String?, sleepData: SleepData?) {
                        LogKit.w("readData", "day:$day,睡眠数据:$sleepData")
                        sleepData?.let {
                            sleeps.add(it)
                        }
                    }

                    override fun onSleepProgress(progress: Float) {}

                    override fun onSleepProgressDetail(day: String?, packagenumber: Int) {}

                    override fun onReadSleepComplete() {
                        cont.resume(sleeps)
                    }
                },
                watchDay
            )
        }

        suspend fun readSportData() = suspendCoroutine<List<SingleSportRecordData>> { cont ->
            // The device read starts only when both a user id and a saved device id exist;
            // otherwise there is nothing to read for.
            val userId = UserConfigMMKV.getUser()?.uid
            val deviceId = DeviceConfigMMKV.getDeviceInfo()?.deviceDuid
            if (userId == null || deviceId == null) {
                // Missing ids return an empty list at once, so the caller is never left suspended
                // without a device read.
                cont.resume(emptyList())
                return@suspendCoroutine
            }
            // One record per session, built from its head and its minutes.
            VPOperateManager.getMangerInstance(CommonApp.obtain()).readSportModelOrigin(
                bleWriteResponse,
                SportDataListener(Ref.ObjectRef(), userId, deviceId, ArrayList(), cont)
            )
        }

        /**
         * From Android O on, does nothing without ANSWER_PHONE_CALLS. From Android P on the call is ended through
         * TelecomManager. Older versions fetch the "phone" binder from ServiceManager by
         * reflection and end the call through ITelephony. Any exception is only printed.
         */
        private fun endCalling() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                ActivityCompat.checkSelfPermission(
                    CommonApp.obtain(),
                    Manifest.permission.ANSWER_PHONE_CALLS
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The cast to App and the call both sit inside the try, so a failure there is
                    // printed and the call is left running.
                    val tm = (CommonApp.obtain() as App).getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                    tm.endCall()
                } else {
                    val serviceManagerName = "android.os.ServiceManager"
                    val serviceManagerClass = javaClass.classLoader!!.loadClass(serviceManagerName)
                    //获取ServiceManager的getService方法
                    val getService = serviceManagerClass.getMethod("getService", String::class.java)
                    // getService is static, so it is invoked with a null receiver; a null binder
                    // fails the cast and ends up in the catch below.
                    val rawBinder = getService.invoke(null, "phone") as IBinder
                    //通过Stub类获取ITelephony.Stub的实例 (endCall exists on the versions before P that
                    // reach here, not in the API 35 stubs, so it is looked up by reflection too)
                    val telephony = ITelephony.Stub.asInterface(rawBinder)
                    telephony.javaClass.getMethod("endCall").invoke(telephony)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Both arguments are optional: without an action, "operateAction" is absent and
         * onStartCommand reads -1, and an empty bundle is not attached. On Android O and later it
         * uses startForegroundService, which by platform rule requires the service to call
         * startForeground shortly after starting.
         */
        private fun startService(action: Int? = null, args: Bundle? = null) {
            val context = CommonApp.obtain() as App
            val intent = Intent(context, GSeriesBleService::class.java)
            if(action != null) {
                intent.putExtra("operateAction", action)
            }
            if(args != null && !args.isEmpty) {
                intent.putExtras(args)
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }


}
