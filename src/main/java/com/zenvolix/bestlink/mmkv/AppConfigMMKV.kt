/*
 * Keeps app-wide settings and flags in the configMMKV store, each exposed as a property delegated
 * to a typed entry with its key and a default. Reads and writes go straight through the delegates,
 * so a value persists as soon as it is assigned. Timing checks compare the current clock against
 * stored millisecond timestamps, and the device id is looked up once and then served from the
 * store.
 */
package com.zenvolix.bestlink.mmkv

import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.GlobalVar
import com.jstudio.jkit.PhoneKit

object AppConfigMMKV {
    /**
     * These strings are the keys already on disk, so renaming one makes the property fall back to
     * its default and leaves the old value orphaned.
     */
    private const val HAS_AGREED_PROTOCOL = "has_agreed_protocol"
    private const val HAS_SHOWN_GUIDANCE = "has_shown_guidance"
    private const val HAS_SHOWN_CONNECT_HINT = "has_shown_connect_hint"
    private const val LANGUAGE = "using_language"
    private const val LAT = "location_lat"
    private const val LNG = "location_lng"
    private const val NOTIFICATION_TOGGLE = "notification_toggle"
    private const val LAST_SHOW_AD_DATE = "show_ad_date"
    private const val LAST_SHOW_NOTIFICATION_POPUP_DATE = "show_notification_popup_date"
    private const val CACHE_ANDROID_ID = "cache_android_id"
    private const val ADAPT_APP_VERSION = "adapt_app_version"
    private const val HAS_SHOW_BP_RECORD_MANUALLY_HINT = "has_show_bp_record_manually_hint"
    private const val HAS_SHOW_TEMP_RECORD_MANUALLY_HINT = "has_show_temp_record_manually_hint"
    private const val HAS_SHOW_BS_RECORD_MANUALLY_HINT = "has_show_bs_record_manually_hint"
    private const val HAS_SHOW_WEIGHT_RECORD_MANUALLY_HINT = "has_show_weight_record_manually_hint"
    private const val HAS_SHOW_BLOOD_FATS_RECORD_MANUALLY_HINT = "has_show_blood_fats_record_manually_hint"



    /**
     * Each delegate expression runs when the object is first touched, so GlobalVar must already
     * provide configMMKV by then.
     */
    var hasAgreedProtocol by GlobalVar.obtain().configMMKV.boolean(HAS_AGREED_PROTOCOL, false)

    var hasShowGuidance by GlobalVar.obtain().configMMKV.boolean(HAS_SHOWN_GUIDANCE, false)

    var languageSetting by GlobalVar.obtain().configMMKV.int(LANGUAGE, -1)

    var notificationToggle by GlobalVar.obtain().configMMKV.boolean(NOTIFICATION_TOGGLE, true)

    var hasShownConnectDeviceHint by GlobalVar.obtain().configMMKV.boolean(HAS_SHOWN_CONNECT_HINT, true)

    var hasShowBPRecordManuallyHint by GlobalVar.obtain().configMMKV.boolean(HAS_SHOW_BP_RECORD_MANUALLY_HINT, false)

    var hasShowTempRecordManuallyHint by GlobalVar.obtain().configMMKV.boolean(HAS_SHOW_TEMP_RECORD_MANUALLY_HINT, false)

    var hasShowBsRecordManuallyHint by GlobalVar.obtain().configMMKV.boolean(HAS_SHOW_BS_RECORD_MANUALLY_HINT, false)

    var hasShowWeightRecordManuallyHint by GlobalVar.obtain().configMMKV.boolean(HAS_SHOW_WEIGHT_RECORD_MANUALLY_HINT, false)

    var hasShowBloodFatsRecordManuallyHint by GlobalVar.obtain().configMMKV.boolean(HAS_SHOW_BLOOD_FATS_RECORD_MANUALLY_HINT, false)


    /**
     * The setter is private, so only updateLocation writes lat and lng, and both read -1.0 until
     * it runs.
     */
    var lat by GlobalVar.obtain().configMMKV.double(LAT, -1.0)
        private set
    var lng by GlobalVar.obtain().configMMKV.double(LNG, -1.0)
        private set
    /**
     * The property already compiles to a JVM getLat, so this function is renamed to latOf for Java
     * callers to avoid the clash.
     */
    @JvmName("latOf") fun getLat() = lat
    @JvmName("lngOf") fun getLng() = lng

    var adaptAppVersion by GlobalVar.obtain().configMMKV.long(ADAPT_APP_VERSION, 1)

    /**
     * 获取当前是否应该展示广告
     */
    fun shouldShowAD(): Boolean = System.currentTimeMillis() - lastShowAdTime > 5 * 60 * 1000 * 60

    /**
     * 获取当前是否应该弹出通知询问弹窗
     */
    fun shouldShowNotificationPopup(): Boolean =
        System.currentTimeMillis() - lastShowNotificationPopupTime > 10 * 60 * 1000 * 60

    /**
     * A default of 0 makes shouldShowAD true on first run, because its window is 5 * 60 * 1000 *
     * 60 = 18,000,000 ms, or five hours.
     */
    var lastShowAdTime by GlobalVar.obtain().configMMKV.long(LAST_SHOW_AD_DATE, 0)

    /**
     * The popup window is 36,000,000 ms, ten hours, measured from this value.
     */
    var lastShowNotificationPopupTime by GlobalVar.obtain().configMMKV.long(LAST_SHOW_NOTIFICATION_POPUP_DATE, 0)
    @JvmName("lastShowNotificationPopupTimeTo") fun setLastShowNotificationPopupTime(time: Long) { lastShowNotificationPopupTime = time }


    fun updateLocation(lat: Double, lng: Double) {
        this.lat = lat; this.lng = lng
    }

    private var cacheAndroidId by GlobalVar.obtain().configMMKV.string(CACHE_ANDROID_ID, null)

    fun getAndroidId(): String {
        // A null or empty cache triggers the lookup again, so a failed lookup is retried on the
        // next call and never stays cached.
        if (cacheAndroidId.isNullOrEmpty()) {
            cacheAndroidId = PhoneKit.androidId(CommonApp.obtain())
        }
        return cacheAndroidId ?: ""
    }

    /**
     * This wipes the whole configMMKV instance, so every property here reads its default
     * afterwards, including the agreement flag.
     */
    fun clearConfig() {
        GlobalVar.obtain().configMMKV.clearAll()
    }


}
