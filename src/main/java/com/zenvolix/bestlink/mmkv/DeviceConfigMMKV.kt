/*
 * Keeps the bound wearable's identity and per-series settings in key-value storage as JSON
 * strings, with parsed copies cached in backing fields. Every capability check and product-type
 * query starts from deviceInfo: each isXSeriesModelBound test checks the product series and the
 * identifiers that series needs, and the isSupport functions combine those tests, sometimes with
 * an alias match. Setting deviceInfo to a device starts periodic data syncing, while clearConfig
 * cancels it, drops the caches and wipes the device store. syncUnbindStateToCloud asks the server
 * to remove the user's device match by MAC and/or IMEI.
 */
package com.zenvolix.bestlink.mmkv

import com.zenvolix.bestlink.basic.GlobalVar
import com.zenvolix.bestlink.entity.ASeriesDeviceSettings
import com.zenvolix.bestlink.entity.FSeriesDeviceSettings
import com.zenvolix.bestlink.entity.KSeriesDeviceSettings
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.entity.ProductType
import com.zenvolix.bestlink.entity.isASeries
import com.zenvolix.bestlink.entity.isFSeries
import com.zenvolix.bestlink.entity.isGSeries
import com.zenvolix.bestlink.entity.isKSeries
import com.zenvolix.bestlink.entity.isSSeries
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.worker.WorkerController
import com.jstudio.jkit.JsonKit
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

object DeviceConfigMMKV {

    private const val A_SWITCH_SETTINGS = "a_switch_settings"
    private const val F_DEVICE_GUARDIAN = "f_device_guardian"
    private const val F_DEVICE_SETTINGS = "f_device_settings"
    private const val F_UP_SPO2H_INTERVAL = "f_device_up_spo2h_interval"
    private const val F_UP_TEMPERATURE_INTERVAL = "f_device_up_temp_interval"
    private const val K_DEVICE_SETTINGS = "k_device_settings"
    private const val SAVED_DEVICE_INFO = "saved_device_info"
    private const val S_DEVICE_CUSTOMIZATION = "s_device_customization"
    private const val S_DEVICE_FUNCTIONS = "s_device_function_status"
    private const val S_DEVICE_SOCIAL_STATUS = "s_device_social_status"

    /**
     * ECG needs a bound G, S or A series device, or an F series product whose alias (deviceAlias
     * first, then alias) contains "f6" in any case; unlike isF6SeriesModelBound, this F branch
     * does not require a name and IMEI to be set.
     */
    fun isSupportECG(): Boolean =
        isGSeriesModelBound() || isSSeriesModelBound()
                || isASeriesModelBound() || (deviceInfo?.isFSeries() == true && (deviceInfo?.deviceAlias ?: deviceInfo?.alias)?.contains("f6", true) == true)

    fun isSupportHRV(): Boolean =
        isASeriesModelBound() || isFSeriesModelBound()

    fun isSupportPPG(): Boolean =
        isASeriesModelBound() || isFSeriesModelBound()

    /**
     * A G series device counts only when its alias contains "g1w" ignoring case, so an alias of
     * "G1W-2" passes and "G1" fails.
     */
    fun isSupportTemperature(): Boolean {
        return isFSeriesModelBound() || isASeriesModelBound()
                || isKSeriesModelBound()
                || (isGSeriesModelBound() && (deviceInfo?.deviceAlias ?: deviceInfo?.alias)?.contains("g1w", true) == true)
    }

    fun isSupportSleep(): Boolean =
        isGSeriesModelBound() || isSSeriesModelBound() || isASeriesModelBound()

    fun isSupportRespiratoryRateInNight(): Boolean =
        isGSeriesModelBound() || isASeriesModelBound()

    fun isSupportCardiacLoad(): Boolean =
        isGSeriesModelBound()

    fun isSupportBP(): Boolean =
        isFSeriesModelBound() || isGSeriesModelBound() || isASeriesModelBound() || isKSeriesModelBound()

    fun isSupportSport(): Boolean =
        isGSeriesModelBound() || isASeriesModelBound() || isSSeriesModelBound()

    fun isSupportSpo2h(): Boolean =
        isFSeriesModelBound() || isGSeriesModelBound() || isASeriesModelBound()

    fun getSavedProductType(): ProductType? {
        // The first matching check wins, in the order G, S, F, A, K; with no saved device, or one
        // missing its required identifiers, the result is null.
        return if (isGSeriesModelBound()) ProductType.GSeries
        else if (isSSeriesModelBound()) ProductType.SSeries
        else if (isFSeriesModelBound()) ProductType.FSeries
        else if (isASeriesModelBound()) ProductType.ASeries
        else if (isKSeriesModelBound()) ProductType.KSeries
        else null
    }

    /** The fun/property pairs below let callers read these either way. */
    val savedProductType @JvmName("savedProductTypeValue") get() = getSavedProductType()

    // 139 is the connecting state reported once a Bluetooth device is ready
    fun isConnectedDeviceReady(): Boolean = when (getSavedProductType()) {
        // G, S and A series are ready only once the shared connecting state reports 139; F and K
        // series always count as ready, and a null product type counts as not ready.
        ProductType.GSeries -> {
            BaseService.liveConnectingDeviceState.value == 139
        }

        ProductType.SSeries -> {
            BaseService.liveConnectingDeviceState.value == 139
        }

        ProductType.FSeries, ProductType.KSeries -> {
            true
        }

        ProductType.ASeries -> {
            BaseService.liveConnectingDeviceState.value == 139
        }

        else -> false
    }
    /**
     * Each of these property getters takes a JvmName because its default JVM getter name would
     * clash with the function of the same name.
     */
    val isConnectedDeviceReady @JvmName("connectedDeviceReady") get() = isConnectedDeviceReady()

    /**
     * 设备的保存信息
     */
    private var savedDeviceInfo by string(
        GlobalVar.obtain().deviceMMKV, SAVED_DEVICE_INFO, null
    )
    /**
     * Parsed from the stored JSON on first read and cached in the backing field; a parse failure
     * returns null without caching, so the next read tries again.
     */
    var deviceInfo: PlatformSupportDevice? = null
        get() {
            if (field != null) return field
            return try {
                val content = savedDeviceInfo ?: return null
                field = JsonKit.getInstance().fromJson(content, PlatformSupportDevice::class.java)
                field
            } catch (e: Exception) {
                null
            }
        }
        set(value) {
            // Storage is written before the cache, and a null value writes null through the
            // delegate.
            savedDeviceInfo = value?.let {
                JsonKit.parseToJson(value)
            }
            field = value
            // A newly saved device gets its periodic sync (clearConfig cancels it again).
            if (value != null) WorkerController.beginDataSyncingWorker()
        }
    @JvmName("deviceInfoOf") fun getDeviceInfo() = deviceInfo
    @JvmName("deviceInfoTo") fun setDeviceInfo(value: PlatformSupportDevice?) { deviceInfo = value }

    /**
     * Workers are cancelled first; each null assignment then goes through its setter, clearing
     * both the stored string and the cached value, and clearAll finally wipes the rest of
     * deviceMMKV. A series settings live in aDeviceMMKV, which this does not touch.
     */
    fun clearConfig() {
        WorkerController.cancelAllDataSyncingWork()
        // Because the value is null, the setter writes null to storage and starts no sync worker.
        deviceInfo = null
        fSettings = null
        familyFSettings = null
        kSettings = null
        familyKSettings = null
        GlobalVar.obtain().deviceMMKV.clearAll()
    }

    /**
     * Does nothing when no user uid is available or when both identifiers are null or empty; a
     * value that is empty but not null is still sent, so mac="" with imei="123" sends both keys.
     */
    suspend fun syncUnbindStateToCloud(mac: String? = null, imei: String? = null) {
        val uid = UserConfigMMKV.user?.uid ?: return
        var dMac: String? = mac
        var dImei: String? = imei
        if (dMac.isNullOrEmpty() && dImei.isNullOrEmpty()) return
        val params = hashMapOf<String, Any>(
            "uid" to uid
        )
        dMac?.let {
            params["mac"] = it
        }
        dImei?.let {
            params["imei"] = it
        }
        // The DELETE goes through the encrypted request builder with the decrypt header and the
        // decoder enabled. The parsed body is discarded, and failures from await are not caught
        // here, so they reach the suspending caller.
        RxHttp.deleteEncrypt("/user/device/removeMatch")
            .addAll(params)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyParser<Any>() {})
            .await()
    }

    ///////////////////////////////////////////  G SERIES //////////////////////////////////////////////////

    fun getGSeriesDeviceMac(): String? = deviceInfo?.mac

    fun getGSeriesDeviceName(): String? = deviceInfo?.name
    val gSeriesDeviceMac @JvmName("gSeriesDeviceMacValue") get() = getGSeriesDeviceMac()
    val gSeriesDeviceName @JvmName("gSeriesDeviceNameValue") get() = getGSeriesDeviceName()

    /**
     * Falls back to a fixed default PIN when no device is saved or it has no password.
     */
    fun getGSeriesDevicePassword(): String = deviceInfo?.password ?: "0000"

    /**
     * Because let is inline, the return false inside it returns from this function. A G series
     * device also needs a non-empty password, unlike S and A series, which need only a name and
     * MAC.
     */
    fun isGSeriesModelBound(): Boolean =
        deviceInfo?.let {
            if (!it.product.isGSeries()) return false
            !it.name.isNullOrEmpty() && !it.mac
                .isNullOrEmpty() && !it.password.isNullOrEmpty()
        } ?: false
    val isGSeriesModelBound @JvmName("gSeriesModelBound") get() = isGSeriesModelBound()

    ///////////////////////////////////////////  S SERIES //////////////////////////////////////////////////

    private var sFunctionsString by string(
        GlobalVar.obtain().deviceMMKV, S_DEVICE_FUNCTIONS, null
    )
    private var sCustomizeString by string(
        GlobalVar.obtain().deviceMMKV, S_DEVICE_CUSTOMIZATION, null
    )
    private var sSocialSettings by string(
        GlobalVar.obtain().deviceMMKV, S_DEVICE_SOCIAL_STATUS, null
    )

    fun getSSeriesDeviceMac(): String? = deviceInfo?.mac

    fun getSSeriesDeviceName(): String? = deviceInfo?.name
    val sSeriesDeviceMac @JvmName("sSeriesDeviceMacValue") get() = getSSeriesDeviceMac()
    val sSeriesDeviceName @JvmName("sSeriesDeviceNameValue") get() = getSSeriesDeviceName()

    /**
     * S series needs only a non-empty name and MAC.
     */
    fun isSSeriesModelBound(): Boolean =
        deviceInfo?.let {
            if (!it.product.isSSeries()) return false
            !it.name.isNullOrEmpty() && !it.mac.isNullOrEmpty()
        } ?: false
    val isSSeriesModelBound @JvmName("sSeriesModelBound") get() = isSSeriesModelBound()


    ///////////////////////////////////////////  F SERIES //////////////////////////////////////////////////

    private var fSeriesDeviceSettings by string(
        GlobalVar.obtain().deviceMMKV, F_DEVICE_SETTINGS, null
    )
    /**
     * Same parse-and-cache pattern as deviceInfo: a missing key returns null, and a malformed one
     * returns null and is retried on the next read.
     */
    var fSettings: FSeriesDeviceSettings? = null
        get() {
            if (field != null) return field
            return try {
                val content = fSeriesDeviceSettings ?: return null
                field = JsonKit.getInstance().fromJson(content, FSeriesDeviceSettings::class.java)
                field
            } catch (e: Exception) {
                null
            }
        }
        set(value) {
            fSeriesDeviceSettings = value?.let {
                JsonKit.parseToJson(value)
            }
            field = value
        }

    fun getFSeriesDeviceIMEI(): String? = deviceInfo?.imei

    fun getFSeriesDeviceName(): String? = deviceInfo?.name
    val fSeriesDeviceIMEI @JvmName("fSeriesDeviceIMEIValue") get() = getFSeriesDeviceIMEI()
    val fSeriesDeviceName @JvmName("fSeriesDeviceNameValue") get() = getFSeriesDeviceName()

    /**
     * F series, like K series, is keyed by IMEI rather than MAC, so a device needs a non-empty
     * name and IMEI.
     */
    fun isFSeriesModelBound(): Boolean =
        deviceInfo?.let {
            if (!it.product.isFSeries()) return false
            !it.name.isNullOrEmpty() && !it.imei.isNullOrEmpty()
        } ?: false
    val isFSeriesModelBound @JvmName("fSeriesModelBound") get() = isFSeriesModelBound()

    /**
     * The alias match ignores case, so "BL-F6" and "f6s" both count; deviceAlias is preferred, and
     * alias is used only when deviceAlias is null.
     */
    fun isF6SeriesModelBound(): Boolean {
        if (isFSeriesModelBound()) {
            val pn = deviceInfo?.deviceAlias ?: deviceInfo?.alias
            return pn?.contains("f6", true) == true
        }
        return false
    }
    val isF6SeriesModelBound @JvmName("f6SeriesModelBound") get() = isF6SeriesModelBound()

    //<editor-fold desc="家庭版-》F系列模式设置">
    var familyFSettings: FSeriesDeviceSettings? = null
        get() {
            // Reads and writes the same F_DEVICE_SETTINGS key as fSettings but keeps its own
            // cached field. Once either property has cached a value, setting the other changes
            // storage without changing that cache.
            if (field != null) return field
            return try {
                val content = fSeriesDeviceSettings ?: return null
                field = JsonKit.getInstance().fromJson(content, FSeriesDeviceSettings::class.java)
                field
            } catch (e: Exception) {
                null
            }
        }
        set(value) {
            fSeriesDeviceSettings = value?.let {
                JsonKit.parseToJson(value)
            }
            field = value
        }
    //</editor-fold>


    ///////////////////////////////////////////  A SERIES //////////////////////////////////////////////////

    private var aSeriesDeviceSettings by string(
        GlobalVar.obtain().aDeviceMMKV, A_SWITCH_SETTINGS, null
    )
    var aSettings: ASeriesDeviceSettings = ASeriesDeviceSettings()
        get() {
            // Unlike the other settings, nothing is cached. An empty or missing string yields a
            // fresh default, and every other read parses storage again, so changes to a returned
            // object persist only after it is assigned back.
            if (aSeriesDeviceSettings.isNullOrEmpty()) return ASeriesDeviceSettings()
            return JsonKit.getInstance().fromJson(aSeriesDeviceSettings!!, ASeriesDeviceSettings::class.java)
        }
        set(value) {
            // Always stores JSON, since the type is non-null.
            aSeriesDeviceSettings = JsonKit.parseToJson(value)
            field = value
        }
    @JvmName("aSettingsOf") fun getASettings() = aSettings
    @JvmName("aSettingsTo") fun setASettings(value: ASeriesDeviceSettings) { aSettings = value }

    fun getASeriesDeviceMac(): String? = deviceInfo?.mac

    fun getASeriesDeviceName(): String? = deviceInfo?.name
    val aSeriesDeviceMac @JvmName("aSeriesDeviceMacValue") get() = getASeriesDeviceMac()

    /**
     * A series follows the same name-and-MAC rule as S series.
     */
    fun isASeriesModelBound(): Boolean =
        deviceInfo?.let {
            if (!it.product.isASeries()) return false
            !it.name.isNullOrEmpty() && !it.mac.isNullOrEmpty()
        } ?: false
    val isASeriesModelBound @JvmName("aSeriesModelBound") get() = isASeriesModelBound()


    ///////////////////////////////////////////  K SERIES //////////////////////////////////////////////////

    private var kSeriesDeviceSettings by string(
        GlobalVar.obtain().deviceMMKV, K_DEVICE_SETTINGS, null
    )

    fun getKSeriesDeviceIMEI(): String? = deviceInfo?.imei

    fun getKSeriesDeviceName(): String? = deviceInfo?.name
    val kSeriesDeviceIMEI @JvmName("kSeriesDeviceIMEIValue") get() = getKSeriesDeviceIMEI()
    val kSeriesDeviceName @JvmName("kSeriesDeviceNameValue") get() = getKSeriesDeviceName()


    /**
     * Parsed from K_DEVICE_SETTINGS on first read and cached; a parse failure returns null without
     * caching.
     */
    var kSettings: KSeriesDeviceSettings? = null
        get() {
            if (field != null) return field
            return try {
                val content = kSeriesDeviceSettings ?: return null
                field = JsonKit.getInstance().fromJson(content, KSeriesDeviceSettings::class.java)
                field
            } catch (e: Exception) {
                null
            }
        }
        set(value) {
            kSeriesDeviceSettings = value?.let {
                JsonKit.parseToJson(value)
            }
            field = value
        }
    @JvmName("kSettingsOf") fun getKSettings() = kSettings

    /**
     * Requires a K series product with a non-empty name and IMEI.
     */
    fun isKSeriesModelBound(): Boolean =
        deviceInfo?.let {
            if (!it.product.isKSeries()) return false
            !it.name.isNullOrEmpty() && !it.imei.isNullOrEmpty()
        } ?: false
    val isKSeriesModelBound @JvmName("kSeriesModelBound") get() = isKSeriesModelBound()

    //<editor-fold desc="家庭版-》K系列模式设置">

    var familyKSettings: KSeriesDeviceSettings? = null
        get() {
            // Shares K_DEVICE_SETTINGS with kSettings but keeps its own cache, the same
            // arrangement as familyFSettings with fSettings.
            if (field != null) return field
            return try {
                val content = kSeriesDeviceSettings ?: return null
                field = JsonKit.getInstance().fromJson(content, KSeriesDeviceSettings::class.java)
                field
            } catch (e: Exception) {
                null
            }
        }
        set(value) {
            kSeriesDeviceSettings = value?.let {
                JsonKit.parseToJson(value)
            }
            field = value
        }
    @JvmName("familyKSettingsOf") fun getFamilyKSettings() = familyKSettings
    @JvmName("familyKSettingsTo") fun setFamilyKSettings(value: KSeriesDeviceSettings?) { familyKSettings = value }
    //</editor-fold>


}
