/*
 * Sends K-series watch operations through server endpoints rather than to the watch directly. Most
 * commands go through sendCommand, which puts a command name, the fixed FACTORY tag, an imei and a
 * params value into one encrypted JSON POST and reads the reply with a parser made for that
 * command. The imei is read from DeviceConfigMMKV when each call is made, through imeiOf. Binding
 * runs connectDevice before saveConfig, and unbinding syncs with the cloud before clearing local
 * config. getAlertAndDeviceInfo merges two queries, and the white-list checks reuse the
 * FSeriesNetworkService logic.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.entity.AlertAndDeviceConfig
import com.zenvolix.bestlink.entity.AlertConfig
import com.zenvolix.bestlink.entity.CardActiveStatus
import com.zenvolix.bestlink.entity.FSeriesWhiteListContact
import com.zenvolix.bestlink.entity.KSeriesDeviceSettings
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesNetworkService
import com.zenvolix.bestlink.network.ResultBodyData
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.tools.encodeToUnicode
import com.jstudio.jkit.JsonKit
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.Parser

/**
 * Clears the stored device config before writing deviceInfo, so the new record is written after
 * the reset instead of being wiped by it.
 */
private fun saveConfig(deviceInfo: PlatformSupportDevice) {
    DeviceConfigMMKV.apply {
        clearConfig()
        this.deviceInfo = deviceInfo
    }
}

/**
 * K 系列 4G 手表：全部经服务器下发（与 F 系列同一套接口与命令格式，带 K 手表自己的厂商标识与 imei）
 */
object KSeriesNetworkService {
    /** 厂商标识 */
    const val FACTORY = "K9L"

    /**
     * With isFamilyDevice true, returns the imei from familyKSettings, or null when there are no
     * family settings. Otherwise it returns the watch's own stored imei.
     */
    private fun imeiOf(isFamilyDevice: Boolean) =
        if (isFamilyDevice) DeviceConfigMMKV.familyKSettings?.imei else DeviceConfigMMKV.kSeriesDeviceIMEI

    /** 下发命令 {cmd, factory, imei, params[, uid]} */
    private suspend fun <T> sendCommand(cmd: String, params: Any?, parser: Parser<T>, imei: String? = imeiOf(false), uid: String? = null): T {
        // The imei is a default argument, so it is read again on each call. It goes into the map
        // even when it is null. params may be an array, a list or null, and it is serialized as
        // given.
        val data = hashMapOf("cmd" to cmd, "factory" to FACTORY, "imei" to imei, "params" to params)
        // Only sendTextMessage and sendAudioMessage pass a uid, so the other commands send the
        // body without a uid key.
        if (uid != null) data["uid"] = uid
        // The reply is parsed by the given parser. If the request fails, await throws, and the
        // caller gets the exception instead of a value.
        return RxHttp.postEncryptJson("/device/send/command")
            .addAll(JsonKit.parseToJson(data))
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(parser)
            .await()
    }

    /** 绑定设备：平台匹配成功后保存配置并通知已绑定 */
    suspend fun bindDevice(deviceInfo: PlatformSupportDevice): Boolean {
        // connectDevice returns false only when the device id or the user is missing. A failed
        // match throws from await, so saveConfig never runs in that case.
        if (!connectDevice(deviceInfo)) return false
        // The config is saved before 139 is posted, so any observer reacting to that state already
        // finds the new deviceInfo stored.
        saveConfig(deviceInfo)
        BaseService.liveConnectingDeviceState.postValue(139)
        return true
    }

    /** 解绑设备（先同步云端，clearConfig 会清掉 imei） */
    suspend fun disconnectDevice() {
        // If this sync throws, the local config is kept and 201 is not posted.
        DeviceConfigMMKV.syncUnbindStateToCloud(imei = DeviceConfigMMKV.kSeriesDeviceIMEI)
        DeviceConfigMMKV.clearConfig()
        BaseService.liveConnectingDeviceState.postValue(201)
    }

    /** 安全警报与设备信息：配置查询解析两次，电量、位置、联系人等以设备记录为准 */
    suspend fun getAlertAndDeviceInfo(): AlertAndDeviceConfig {
        // This first request sends the stored user's uid. If no user is stored, the map holds a
        // null value for that key.
        val response = RxHttp.getEncrypt("/user/config/query")
            .addAll(hashMapOf("uid" to UserConfigMMKV.user?.uid))
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(KSeriesNetworkServiceGetAlertAndDeviceInfoStringDataParser())
            .await()
        // The same response tree is read twice, once for each type. Each class picks out its own
        // fields from the one payload.
        val settings = JsonKit.getInstance().fromJson(response, KSeriesDeviceSettings::class.java)
        val alertConfig = JsonKit.getInstance().fromJson(response, AlertConfig::class.java)
        // The device record is fetched only after the config query finishes, keyed by the watch's
        // own imei, never the family one.
        val info = RxHttp.getEncrypt("/device/getByUuid")
            .addAll(hashMapOf("uuid" to DeviceConfigMMKV.kSeriesDeviceIMEI))
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(KSeriesNetworkServiceGetAlertAndDeviceInfoDeviceInfoDataParser())
            .await()
        settings.electric = info.electric
        // A missing latitude or longitude becomes -1.0, so callers can test for -1.0 instead of
        // handling null. For example, a record with lat null and lon 12.5 gives lat -1.0 and lon
        // 12.5.
        settings.lat = info.lat ?: -1.0
        settings.lon = info.lon ?: -1.0
        settings.imei = info.imei
        settings.phl = info.phl
        settings.sos = info.sos
        settings.updateTime = info.updateTime
        // The battery level is pushed to the shared LiveData as well as returned inside the
        // settings.
        BaseService.liveDeviceBattery.postValue(info.electric)
        return AlertAndDeviceConfig(alertConfig, kSeriesDeviceSettings = settings)
    }

    /**
     * Commands with no arguments send an empty array, so params serializes as an empty JSON list
     * and not as null.
     */
    suspend fun findDevice() = sendCommand("FIND", arrayOf<String>(), KSeriesNetworkServiceFindDeviceResultParser())

    suspend fun remoteShutDown() = sendCommand("POWEROFF", arrayOf<String>(), KSeriesNetworkServiceRemoteTurnOffResultParser())

    /** 重启手表 */
    suspend fun restartDevice() = sendCommand("RESET", arrayOf<String>(), KSeriesNetworkServiceRestartResultParser())

    /** 恢复出厂设置 */
    suspend fun factoryReset() = sendCommand("FACTORY", arrayOf<String>(), KSeriesNetworkServiceResetResultParser())

    /** 计步开关 */
    suspend fun setStepCountSwitch(isEnable: Boolean) =
        sendCommand("PEDO", arrayOf(if (isEnable) "1" else "0"), KSeriesNetworkServiceSetStepCountResultParser())

    /**
     * The profile number is sent as a string inside a one-element array, for example 2 becomes
     * ["2"].
     */
    suspend fun changeProfile(setting: Int) =
        sendCommand("profile", arrayOf(setting.toString()), KSeriesNetworkServiceChangeProfileResultParser())

    /** 通讯录：每组至多 5 个（号码, 名称）对，第 2、3 组追加在第 1 组之后 */
    suspend fun saveContact(array: Array<String>?, isFamilyDevice: Boolean = false) =
        sendCommand("PHL", array, KSeriesNetworkServiceSaveContactResultParser(), imeiOf(isFamilyDevice))

    /**
     * Takes the same array layout as saveContact but sends it as PHL2.
     */
    suspend fun saveContact2(array: Array<String>?, isFamilyDevice: Boolean = false) =
        sendCommand("PHL2", array, KSeriesNetworkServiceSaveContact2ResultParser(), imeiOf(isFamilyDevice))

    /**
     * Takes the same array layout as saveContact but sends it as PHL3.
     */
    suspend fun saveContact3(array: Array<String>?, isFamilyDevice: Boolean = false) =
        sendCommand("PHL3", array, KSeriesNetworkServiceSaveContact3ResultParser(), imeiOf(isFamilyDevice))

    /**
     * The phones array is passed as is, and null is sent as a null params value.
     */
    suspend fun setSosPhoneNumber(phones: Array<String>?, isFamilyDevice: Boolean = false) =
        sendCommand("SOS", phones, KSeriesNetworkServiceSetSosPhoneNumberResultParser(), imeiOf(isFamilyDevice))

    /**
     * This command has no isFamilyDevice switch, so it always targets the watch's own imei.
     */
    suspend fun setAlarmClock(settings: Array<String>?) =
        sendCommand("REMIND", settings, KSeriesNetworkServiceSetAlarmClockResultParser())

    /** 心率上传间隔（秒，0 为关） */
    suspend fun setUpHeartRateFrequency(intervalSec: Int, isFamilyDevice: Boolean = false): Boolean =
        sendCommand("hrtstart", arrayOf("$intervalSec"), KSeriesNetworkServiceSetUpHeartRateFrequencyDataParser(), imeiOf(isFamilyDevice))

    /** 体温上传：开关（1 开）与间隔（小时），手表按秒保存 */
    suspend fun setUpTemperatureFrequency(switch: Int, hours: Int, isFamilyDevice: Boolean = false): Boolean =
        sendCommand("wdstart", arrayOf("${if (switch == 1) hours * 3600 else 0}"), KSeriesNetworkServiceSetUpTemperatureFrequencyDataParser(), imeiOf(isFamilyDevice))

    /** 定位数据上传间隔（秒） */
    suspend fun setDataUploadFrequency(intervalSec: Int, isFamilyDevice: Boolean = false) =
        sendCommand("UPLOAD", arrayOf("$intervalSec"), KSeriesNetworkServiceSetDataUploadFrequencyResultParser(), imeiOf(isFamilyDevice))

    /**
     * Asks for an immediate position report. The reply does not carry the new location.
     */
    suspend fun locateImmediately(isFamilyDevice: Boolean = false) =
        sendCommand("CR", arrayOf<String>(), KSeriesNetworkServiceLocateImmediatelyResultParser(), imeiOf(isFamilyDevice))

    /**
     * A null phone is still wrapped, giving a one-element array that contains null.
     */
    suspend fun setGuardianPhone(phone: String?): Boolean =
        sendCommand("CENTER", arrayOf(phone), KSeriesNetworkServiceSetGuardianPhoneDataParser())

    /**
     * Same payload shape as setGuardianPhone, sent as MONITOR, and the result is parsed as
     * Boolean.
     */
    suspend fun startGuardianListening(phone: String?): Boolean =
        sendCommand("MONITOR", arrayOf(phone), KSeriesNetworkServiceStartGuardianListeningDataParser())

    /**
     * The text is Unicode-encoded before sending. The imei comes from the caller instead of
     * imeiOf, and the user's uid is attached.
     */
    suspend fun sendTextMessage(content: String, imei: String?) =
        sendCommand("MESSAGE", arrayListOf(content.encodeToUnicode()), KSeriesNetworkServiceSendTextMessageResultParser(), imei, UserConfigMMKV.user?.uid)

    /**
     * The content is sent as given, without the Unicode encoding used for text messages.
     */
    suspend fun sendAudioMessage(content: String, imei: String?) =
        sendCommand("TK", arrayListOf(content), KSeriesNetworkServiceSendAudioMessageResultParser(), imei, UserConfigMMKV.user?.uid)

    /** 卡号（非空则为白名单模式） */
    suspend fun shouldShowWhiteList(imei: String?): String? {
        // Null and empty imei both return null without a request. tryAwait also turns a failed
        // request into null.
        if (imei.isNullOrEmpty()) return null
        return getRequest("/device/qeury/number", hashMapOf("imei" to imei)).toParser(KSeriesNetworkServiceShouldShowWhiteListDataParser()).tryAwait()
    }

    suspend fun getCardActiveStatus(imei: String?): CardActiveStatus? {
        if (imei.isNullOrEmpty()) return null
        // The imei is placed in the path, and the query map is empty.
        return getRequest("/recharge/order/sim/state/$imei", HashMap()).toParser(KSeriesNetworkServiceGetCardActiveStatusDataParser()).tryAwait()
    }

    suspend fun activateCard(imei: String?) {
        // Only null is rejected here. The parsed value is ignored, so the caller learns of a
        // failure only through an exception from await.
        if (imei == null) return
        RxHttp.postEncryptJson("/recharge/order/active/order/$imei")
            .addAll(JsonKit.parseToJson(HashMap<String, Any?>()))
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(KSeriesNetworkServiceActivateCardDataParser())
            .await()
    }

    /**
     * Returns the whole address book for the selected watch. The check functions below then
     * interpret that list.
     */
    suspend fun queryAllWhiteListContact(isFamilyDevice: Boolean = false): List<FSeriesWhiteListContact> =
        RxHttp.getEncrypt("/device/query/address/book")
            .addAll(hashMapOf("imei" to imeiOf(isFamilyDevice)))
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(KSeriesNetworkServiceQueryAllWhiteListContactListParser())
            .await()

    /**
     * The imei goes in the path, and phone and remark go in the body. The ResultBodyData is
     * returned without being checked here.
     */
    suspend fun addWhiteListContact(phoneNumber: String?, remark: String?, isFamilyDevice: Boolean = false): ResultBodyData<Any> =
        RxHttp.postEncryptJson("/device/add/address/book/${imeiOf(isFamilyDevice)}")
            .addAll(JsonKit.parseToJson(hashMapOf("phone" to phoneNumber, "remark" to remark)))
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(KSeriesNetworkServiceAddWhiteListContactResultParser())
            .await()

    /**
     * This function and the three below delegate to FSeriesNetworkService, since both series share
     * the FSeriesWhiteListContact list format.
     */
    fun queryValidWhiteListContact(list: List<FSeriesWhiteListContact>?) = FSeriesNetworkService.queryValidWhiteListContact(list)

    fun canDeleteThisMonth(list: List<FSeriesWhiteListContact>?) = FSeriesNetworkService.canDeleteThisMonth(list)

    fun hasPendingDeleteWhiteListTask(list: List<FSeriesWhiteListContact>?) = FSeriesNetworkService.hasPendingDeleteWhiteListTask(list)

    fun hasPendingAddWhiteListTask(list: List<FSeriesWhiteListContact>?) = FSeriesNetworkService.hasPendingAddWhiteListTask(list)
}
