/*
 * Stand-in for one G-series watch (the device behind the G SDK stand-in com.evmero.protocol.VPOperateManager), for
 * tests and tries. While in range it is found by a scan, connects, checks its password, keeps every setting written
 * to it (the fields below), answers reads from that state, reports its battery and hands the app only the
 * measurements a test puts here (fiveMinuteData, temperatures, sleeps, sports, bpReadings, ecg*); it invents none.
 * The SDK's callbacks arrive on the main looper, as the real SDK's do: tests idle it (a scan lasts SCAN_MILLIS).
 *
 *   GWatch watch = GWatch.reset();          // a fresh watch near the phone: mac, name, password "0000", battery 4 of 4
 *   watch.fiveMinuteData.add(record);       // measurements it will report when the app reads them
 *   watch.findPhone(); watch.rejectCall(); watch.pressShutter(); watch.endSport(); watch.walkAway();  // acts on the phone
 */
package app.standin

import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.model.datas.*
import com.evmero.protocol.model.enums.EBPDetectModel
import com.evmero.protocol.model.enums.ELanguage
import com.evmero.protocol.model.settings.*

class GWatch {
    @JvmField var mac = "D4:3A:2C:00:00:01"
    @JvmField var name = "BestLink G1"
    @JvmField var password = "0000"
    @JvmField var firmware = "1.0.0"
    @JvmField var rssi = -60
    @JvmField var inRange = true
    /** 0-4 quarters. */
    @JvmField var battery = 4
    @JvmField var functions = FunctionDeviceSupportData()

    // settings written by the app (defaults of a new watch)
    @JvmField var customSetting = CustomSettingData()
    @JvmField var longSeat = LongSeatData()
    @JvmField var heartWarning = HeartWaringData()
    @JvmField var alarms: MutableList<AlarmSetting> = ArrayList()
    @JvmField var alarms2: MutableList<Alarm2Setting> = ArrayList()
    @JvmField var lowPower = 0
    @JvmField var nightTurnWrist = NightTurnWristeData()
    @JvmField var screenLight = ScreenLightTimeData()
    @JvmField var spo2hNightDetect: AllSetSetting? = null
    @JvmField var bpSetting = BpSettingData()
    @JvmField var weatherStatus = WeatherStatusData()
    @JvmField var weather: com.evmero.protocol.model.datas.weather.WeatherData? = null
    @JvmField var weather2: List<WeatherData2>? = null
    @JvmField var social = FunctionSocailMsgData()
    @JvmField var language = ELanguage.ENGLISH
    @JvmField var time: DeviceTimeSetting? = null
    @JvmField var person: PersonInfoData? = null

    // what the app made the watch do
    @JvmField var sport = SportModelStateData(false, 0)
    @JvmField var bpDetecting: EBPDetectModel? = null
    @JvmField val notifications = ArrayList<ContentSetting>()
    @JvmField var offHooks = 0
    @JvmField var findingDevice = false
    @JvmField var cameraOn = false
    @JvmField var ecgOn = false

    // measurements a test hands the watch
    @JvmField val fiveMinuteData = ArrayList<OriginData3>()
    @JvmField val temperatures = ArrayList<TemptureData>()
    @JvmField val sleeps = ArrayList<SleepData>()
    /** Sessions with their minutes, read in insertion order. */
    @JvmField val sports = LinkedHashMap<SportModelOriginHeadData, List<SportModelOriginItemData>>()
    /** Progress reports of the next blood-pressure measurement, the last one at 100 with the reading. */
    @JvmField val bpReadings = ArrayList<BpData>()
    @JvmField var ecgInfo: EcgDetectInfo? = null
    @JvmField val ecgStates = ArrayList<EcgDetectState>()
    /** Samples in microvolts. */
    @JvmField var ecgSamples: IntArray? = null
    @JvmField var ecgResult: EcgDetectResult? = null

    @JvmField var connected = false
    @JvmField var authorized = false

    /** The watch leaves Bluetooth range: the link drops. */
    fun walkAway() = sdk().event { inRange = false; sdk().linkLost(this) }

    /** The "find my phone" item on the watch. */
    fun findPhone() = sdk().event { sdk().findPhone?.findPhone() }

    /** The wearer rejects the incoming call on the watch. */
    fun rejectCall() = sdk().event { sdk().control?.rejectPhone() }

    /** The shutter on the watch while the phone's camera mode is on. */
    fun pressShutter() = sdk().event { if (cameraOn) sdk().camera?.onTakePhoto() }

    /** The wearer ends the sport mode on the watch. */
    fun endSport() = sdk().event { sport = SportModelStateData(false, 0); sdk().sportListener?.onSportStopped() }

    private fun sdk() = VPOperateManager.getMangerInstance(null)

    companion object {
        const val SCAN_MILLIS = 6000L

        /** The one watch near the phone. */
        @JvmStatic
        var watch = GWatch()
            private set

        /** Puts a new watch (factory state, nothing measured) in place of the old one. */
        @JvmStatic
        fun reset(): GWatch = GWatch().also { watch = it }
    }
}
