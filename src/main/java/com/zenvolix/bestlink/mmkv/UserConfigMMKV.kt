/*
 * Persists the signed-in user, the selected family member and per-user "evaluation shown" flags in
 * the user key-value store through property delegates, and holds fixed reference ranges for health
 * readings. getUser decodes the stored JSON into cachedUser on first use and publishes it on
 * liveUser, while setUser writes storage, LiveData and cache together. Choosing a family member
 * stores the id and posts it on liveSelectedFamilyId. When that id differs from the signed-in uid,
 * a background notify request is also launched. getUserVO2MaxLevel maps a reading to a fractional
 * band index using age and sex tables.
 */
package com.zenvolix.bestlink.mmkv

import androidx.lifecycle.MutableLiveData
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.GlobalVar
import com.zenvolix.bestlink.database.AppDatabase
import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.network.BodyParser
import com.jstudio.jkit.JsonKit
import kotlinx.coroutines.launch
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

object UserConfigMMKV {
    private const val BLOOD_FATS_EVALUATE_USER_FLAG = "blood_fats_evaluate_user_flag"
    private const val BS_EVALUATE_USER_FLAG = "bs_evaluate_user_flag"
    private const val HAS_SET_TARGET_FLAG = "has_set_target_flag"
    private const val SELECTED_MEMBER_ID = "selected_member_user_id"
    private const val USER_INFO_JSON = "user_info_json"
    private const val WEIGHT_EVALUATE_USER_FLAG = "weight_evaluate_user_flag"

    // 用户信息
    private var userInfo: String? by string(GlobalVar.obtain().userMMKV, USER_INFO_JSON, null)
    var targetFlagSet: Boolean by boolean(GlobalVar.obtain().userMMKV, HAS_SET_TARGET_FLAG, false)
    /**
     * Each of the three evaluation fields stores a JSON object mapping uid to true, or null when
     * no uid has been recorded yet.
     */
    var bsEvaluateUserMap: String?   by string(GlobalVar.obtain().userMMKV, BS_EVALUATE_USER_FLAG, null)
    var weightEvaluateUserMap: String?   by string(GlobalVar.obtain().userMMKV, WEIGHT_EVALUATE_USER_FLAG, null)
    var bloodFatsEvaluateUserMap: String?  by string(GlobalVar.obtain().userMMKV, BLOOD_FATS_EVALUATE_USER_FLAG, null)
    /**
     * The setter is private, so outside code changes the selection only through
     * setCurrentFamilyId, which also posts the LiveData and may notify the server.
     */
    var selectedFamilyId: String?  by string(GlobalVar.obtain().userMMKV, SELECTED_MEMBER_ID, null)
        private set
    @JvmName("selectedFamilyIdOf") fun getSelectedFamilyId() = selectedFamilyId

    /**
     * Null means either no user or not yet decoded, so getUser re-reads and re-parses storage on
     * every call while it stays null.
     */
    private var cachedUser: User? = null

    /** getUser()/setUser() in property form. */
    var user: User?
        @JvmName("user") get() = getUser()
        @JvmName("user") set(value) = setUser(value)

    /**
     * Stored null returns null without posting. A decode exception posts null and returns null.
     * Only the first successful decode posts the user, and later calls return the cache silently.
     */
    fun getUser(): User? {
        if (cachedUser == null) {
            try {
                val userStr = userInfo
                if (userStr == null) {
                    return null
                }
                cachedUser = JsonKit.getInstance().fromJson(userStr, User::class.java)
                liveUser.postValue(cachedUser)
                return cachedUser
            } catch (e: Exception) {
                liveUser.postValue(null)
            }
            cachedUser = null
        }
        return cachedUser
    }

    /**
     * Storage is written first, then observers are notified, then the cache is set, so a later
     * getUser returns this value without decoding.
     */
    fun setUser(value: User?) {
        userInfo = if (value != null) {
            JsonKit.parseToJson(value)
        } else {
            null
        }
        liveUser.postValue(value)
        cachedUser = value
    }

    /**
     * postValue is used throughout so these setters can run off the main thread, and observers
     * receive the latest posted value on the main thread.
     */
    val liveUser = MutableLiveData<User?>()

    val liveSelectedFamilyId = MutableLiveData<String?>()
    @JvmName("liveSelectedFamilyIdOf") fun getLiveSelectedFamilyId() = liveSelectedFamilyId

    /** Switching family in property form; reads give the selected family id. */
    var currentFamilyId: String?
        get() = selectedFamilyId
        /**
         * The !! means assigning null through this property throws a NullPointerException instead
         * of clearing the selection.
         */
        @JvmName("currentFamilyIdTo") set(value) = setCurrentFamilyId(value!!)

    /**
     * With no signed-in user, user?.uid is null, so every id launches the notify job, but
     * sendSwitchUserMessage then returns early for lack of a main uid.
     */
    fun setCurrentFamilyId(familyUserId: String) {
        selectedFamilyId = familyUserId
        liveSelectedFamilyId.postValue(familyUserId)
        val user = getUser()
        if (familyUserId != user?.uid) {
            (CommonApp.obtain() as App).applicationWorkerScope.launch {
                sendSwitchUserMessage(familyUserId)
            }
        }
    }

    /**
     * The first check excludes the case where both the uid and the selection are null, which would
     * otherwise compare equal.
     */
    fun isShowingMyInfo(): Boolean {
        return getUser()?.uid != null && getUser()?.uid == selectedFamilyId
    }

    /**
     * setUser(null) runs before clearAll so the in-memory cache and liveUser are emptied too.
     * clearAll also drops the selected family id and all evaluation flags.
     */
    suspend fun clearUserInfo() {
        setUser(null)
        GlobalVar.obtain().userMMKV.clearAll()
        AppDatabase.obtain().relativeDao().deleteAll()
    }

    /**
     * Sends the main uid and the chosen family uid as an encrypted JSON body. Any failure is
     * caught and printed, so callers never see an exception.
     */
    suspend fun sendSwitchUserMessage(uid: String?) {
        try {
            val mainUserId = getUser()?.uid ?: return
            val map = hashMapOf("mainUserId" to mainUserId, "familyUserId" to uid)
            val mode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            RxHttp.postEncryptJson("/family/careNotify")
                .addAll(JsonKit.parseToJson(map))
                .setDecoderEnabled(true)
                .addHeader("decrypt", "1")
                .toParser(object : BodyParser<Any>() {})
                .await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 判断该用户是否已显示过血糖评估
     */
    fun hasUserShownBsEvaluate(uid: String): Boolean {
        // A null or empty map means no uid has been recorded.
        if (bsEvaluateUserMap.isNullOrEmpty()) {
            return false
        }
        try {
            val map = JsonKit.getInstance().fromJson(bsEvaluateUserMap ?: return false, java.util.HashMap::class.java) as java.util.HashMap<String, Boolean>
            return map[uid] ?: false
        } catch (e: Exception) {
            // Unparseable stored JSON is wiped, so the next setUserShownBsEvaluate starts a fresh
            // map.
            bsEvaluateUserMap = null
        }
        return false
    }

    /**
     * Read-modify-write: stored {"a":true} plus uid "b" becomes {"a":true,"b":true}. A parse
     * failure replaces the whole map with only this uid, dropping earlier entries.
     */
    fun setUserShownBsEvaluate(uid: String) {
        try {
            if (bsEvaluateUserMap.isNullOrEmpty()) {
                bsEvaluateUserMap = JsonKit.parseToJson(hashMapOf(uid to true))
            } else {
                val map = JsonKit.getInstance().fromJson(bsEvaluateUserMap!!, java.util.HashMap::class.java) as java.util.HashMap<String, Boolean>
                map[uid] = true
                bsEvaluateUserMap = JsonKit.parseToJson(map)
            }
        } catch (e: Exception) {
            bsEvaluateUserMap = JsonKit.parseToJson(hashMapOf(uid to true))
        }
    }

    /**
     * Same lookup and reset-on-bad-JSON rules as hasUserShownBsEvaluate, applied to
     * weightEvaluateUserMap.
     */
    fun hasUserShownWeightEvaluate(uid: String): Boolean {
        if (weightEvaluateUserMap.isNullOrEmpty()) {
            return false
        }
        try {
            val map = JsonKit.getInstance().fromJson(weightEvaluateUserMap ?: return false, java.util.HashMap::class.java) as java.util.HashMap<String, Boolean>
            return map[uid] ?: false
        } catch (e: Exception) {
            weightEvaluateUserMap = null
        }
        return false
    }

    /**
     * Same merge and overwrite-on-failure rules as setUserShownBsEvaluate, applied to
     * weightEvaluateUserMap.
     */
    fun setUserShownWeightEvaluate(uid: String) {
        try {
            if (weightEvaluateUserMap.isNullOrEmpty()) {
                weightEvaluateUserMap = JsonKit.parseToJson(hashMapOf(uid to true))
            } else {
                val map = JsonKit.getInstance().fromJson(weightEvaluateUserMap!!, java.util.HashMap::class.java) as java.util.HashMap<String, Boolean>
                map[uid] = true
                weightEvaluateUserMap = JsonKit.parseToJson(map)
            }
        } catch (e: Exception) {
            weightEvaluateUserMap = JsonKit.parseToJson(hashMapOf(uid to true))
        }
    }

    /**
     * Same lookup and reset-on-bad-JSON rules as hasUserShownBsEvaluate, applied to
     * bloodFatsEvaluateUserMap.
     */
    fun hasUserShownBloodFatsEvaluate(uid: String): Boolean {
        if (bloodFatsEvaluateUserMap.isNullOrEmpty()) {
            return false
        }
        try {
            val map = JsonKit.getInstance().fromJson(bloodFatsEvaluateUserMap ?: return false, java.util.HashMap::class.java) as java.util.HashMap<String, Boolean>
            return map[uid] ?: false
        } catch (e: Exception) {
            bloodFatsEvaluateUserMap = null
        }
        return false
    }

    /**
     * Same merge and overwrite-on-failure rules as setUserShownBsEvaluate, applied to
     * bloodFatsEvaluateUserMap.
     */
    fun setUserShownBloodFatsEvaluate(uid: String) {
        try {
            if (bloodFatsEvaluateUserMap.isNullOrEmpty()) {
                bloodFatsEvaluateUserMap = JsonKit.parseToJson(hashMapOf(uid to true))
            } else {
                val map = JsonKit.getInstance().fromJson(bloodFatsEvaluateUserMap!!, java.util.HashMap::class.java) as java.util.HashMap<String, Boolean>
                map[uid] = true
                bloodFatsEvaluateUserMap = JsonKit.parseToJson(map)
            }
        } catch (e: Exception) {
            bloodFatsEvaluateUserMap = JsonKit.parseToJson(hashMapOf(uid to true))
        }
    }

    /**
     * 心率
     */
    val minRestHr = 60
    val maxRestHr = 100

    /**
     * 血压
     */
    val minDBp: Double = 60.0
    val maxSBp = 120.0
    @JvmName("maxSBpOf") fun getMaxSBp() = maxSBp

    /**
     * 血氧
     */
    val minSpo2h: Double = 95.0

    /**
     * 睡眠，单位是秒
     */
    val minSleepSecs = 21600
    /**
     * 21600 seconds is 6 hours and 36000 seconds is 10 hours.
     */
    val maxSleepSecs = 36000

    /**
     * 体温 ℃
     */
    val minTemperature: Double = 36.0
    val maxTemperature: Double = 37.2

    /**
     * 空腹血糖 mmol/L
     */
    val minFastingBs: Double = 4.4
    val maxFastingBs: Double = 6.1

    /**
     * 餐后血糖 mmol/L
     */
    val minPostprandialBs: Double = 4.4
    val maxPostprandialBs: Double = 7.8

    /**
     * 餐前血糖
     */
    val minBeforeMealBs: Double = 4.4
    val maxBeforeMealBs: Double = 10.0

    /**
     * 随机血糖
     */
    val minRandomBs: Double = 4.4
    val maxRandomBs: Double = 10.0

    /**
     * BMI 参考:
     * 18.5 ≤ BMI < 25 正常
     * 25 ≤ BMI < 30 超重
     * 30 ≤ BMI < 35 肥胖
     * 35 ≤ BMI < 40 重度肥胖
     * BMI ≥ 40 极重度肥胖
     */
    val minBmi = 18.5
    /**
     * maxBmi is the exclusive upper bound of the normal band. The next three values start the
     * overweight-to-obese, severe and extreme bands in the table above.
     */
    val maxBmi = 25.0
    val overWeightBmi = 30.0
    val fatBmi = 35.0
    val extermeBmi = 40.0

    /**
     *  VO2Max 参考表，按年龄段分组
     */
    val femaleVO2MaxRef2 = doubleArrayOf(0.0, 36.1, 39.4, 43.8, 49.5, 100.0)
    /**
     * Each table has six ascending bounds that form five bands. The outer bounds 0.0 and 100.0
     * match the range rejected in getUserVO2MaxLevel.
     */
    val femaleVO2MaxRef3 = doubleArrayOf(0.0, 34.4, 37.7, 42.1, 47.3, 100.0)
    val femaleVO2MaxRef4 = doubleArrayOf(0.0, 33.0, 36.2, 39.6, 45.2, 100.0)
    val femaleVO2MaxRef5 = doubleArrayOf(0.0, 30.1, 32.9, 36.6, 41.0, 100.0)
    val femaleVO2MaxRef6 = doubleArrayOf(0.0, 27.5, 29.9, 32.9, 37.7, 100.0)
    val femaleVO2MaxRef7 = doubleArrayOf(0.0, 25.9, 28.0, 30.8, 36.6, 100.0)

    val maleVO2MaxRef2 = doubleArrayOf(0.0, 41.7, 45.3, 51.0, 55.3, 100.0)
    val maleVO2MaxRef3 = doubleArrayOf(0.0, 40.5, 43.9, 48.2, 53.9, 100.0)
    val maleVO2MaxRef4 = doubleArrayOf(0.0, 38.5, 42.3, 46.3, 52.1, 100.0)
    val maleVO2MaxRef5 = doubleArrayOf(0.0, 35.6, 39.1, 43.3, 48.8, 100.0)
    val maleVO2MaxRef6 = doubleArrayOf(0.0, 32.3, 35.4, 39.4, 45.6, 100.0)
    val maleVO2MaxRef7 = doubleArrayOf(0.0, 29.4, 32.2, 36.6, 42.0, 100.0)

    /**
     * 返回所在区间的等级值，超出范围返回 -1
     */
    fun getUserVO2MaxLevel(sex: Int, age: Int, vo2MaxValue: Double): Double {
        // sex 0 uses the female tables, sex 1 the male tables, and any other value the under-30
        // male table. Ages 80 and over reuse the 70s table, and ages outside 0..999 fall back to
        // the youngest table.
        val ref = when {
            sex == 0 -> {
                when {
                    age in 0..29 -> femaleVO2MaxRef2
                    age in 30..39 -> femaleVO2MaxRef3
                    age in 40..49 -> femaleVO2MaxRef4
                    age in 50..59 -> femaleVO2MaxRef5
                    age in 60..69 -> femaleVO2MaxRef6
                    age in 70..79 -> femaleVO2MaxRef7
                    age in 80..999 -> femaleVO2MaxRef7
                    else -> femaleVO2MaxRef2
                }
            }
            sex == 1 -> {
                when {
                    age in 0..29 -> maleVO2MaxRef2
                    age in 30..39 -> maleVO2MaxRef3
                    age in 40..49 -> maleVO2MaxRef4
                    age in 50..59 -> maleVO2MaxRef5
                    age in 60..69 -> maleVO2MaxRef6
                    age in 70..79 -> maleVO2MaxRef7
                    age in 80..999 -> maleVO2MaxRef7
                    else -> maleVO2MaxRef2
                }
            }
            else -> {
                maleVO2MaxRef2
            }
        }

        // Readings at or below 0 or at or above 100 fall outside every table, so -1 is returned
        // before any band is searched.
        if (vo2MaxValue <= 0.0 || vo2MaxValue >= 100.0) {
            return -1.0
        }
        // Finds the band holding the value and adds its linear position within it. For example,
        // male age 35 with 46.05 uses [0, 40.5, 43.9, 48.2, 53.9, 100], lands in band 2, and
        // yields 2 + 2.15 / 4.3 = 2.5, so results lie in [0, 5).
        for (i in 0..(ref.size - 2)) {
            if (vo2MaxValue >= ref[i] && vo2MaxValue < ref[i + 1]) {
                return i + (vo2MaxValue - ref[i]) / (ref[i + 1] - ref[i])
            }
        }
        // The shown tables rise from 0.0 to 100.0, so after the range check this is reached only
        // if a table leaves a gap between bounds.
        return -1.0
    }
}
