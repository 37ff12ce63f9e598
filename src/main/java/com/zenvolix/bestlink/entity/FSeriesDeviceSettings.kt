/*
 * Holds a device's settings as read from JSON and turns them into per-feature flags in a
 * caller-supplied SparseArray. updateFunctionList builds a 30-character bit string with
 * getBinaryNumber and reads single positions of it to mark each feature as supported. It then
 * copies the numeric on/off fields into those entries' toggle states. The array is changed in
 * place and nothing is returned.
 */
package com.zenvolix.bestlink.entity

import android.util.SparseArray
import com.zenvolix.bestlink.R
import com.google.gson.annotations.SerializedName

/**
 * Gson fills most properties from JSON keys matching their own names; the five annotated ones
 * instead read the capitalized or short keys named in SerializedName.
 */
data class FSeriesDeviceSettings(
    val functionList: Int,
    var bldstart: Int,
    var bootoff: String?,
    var center: String?,
    var electric: Int,
    var fallDown: Int,
    var hrtstart: Int,
    var imei: String?,
    var lat: Double,
    var location: Int,
    var lon: Double,
    var lowbat: Int,
    var oxstart: Int,
    var pedo: Int,
    var profile: Int,
    var remind: String?,
    var remindChHome: String?,
    var remindChMedicine: String?,
    var remindChRest: String?,
    var remindTag: String?,
    var remove: Int,
    var removeSms: Int,
    var shake: Int,
    var sos: String?,
    var sosSms: Int,
    var wdstart: Int,
    var sedentary: String,
    var wifiName: String?,
    var wifiPassword: String?,
    var phl: String?,
    var updateTime: String?,

    @SerializedName("City")
    var city: String?,
    @SerializedName("GuarderA")
    var guarderA: String?,
    @SerializedName("Name")
    var name: String?,
    @SerializedName("Str")
    var street: String?,
    @SerializedName("UT")
    var lastLocateTime: String?
) {

    /**
     * Every resource id used below must already be a key in sparseArray, because each lookup is
     * dereferenced directly. Features with no bit check are fixed to supported or unsupported
     * whatever the mask holds.
     */
    fun updateFunctionList(sparseArray: SparseArray<FSeriesFunction>) {
        // A fixed mask with all 30 function bits set is used instead of the device's function list
        var binaryNumber = getBinaryNumber(1073741823)
        // Left-pads with zeros so that index i always means bit 29 - i. For example, 5 would
        // become 27 zeros followed by 101, putting bit 0 at index 29. Here the mask already has 30
        // digits, so the loop does not run.
        while (binaryNumber.length != 30) {
            binaryNumber = "0$binaryNumber"
        }

        // Index 21 tests bit 8 and index 28 tests bit 1. With the all-ones mask, every indexed
        // check in this block yields true.
        sparseArray[R.string.guardian].isSupport = binaryNumber[21].toString() == "1"
        sparseArray[R.string.electric_fence].isSupport = true
        sparseArray[R.string.address_book].isSupport = binaryNumber[12].toString() == "1"
        sparseArray[R.string.find_device].isSupport = binaryNumber[23].toString() == "1"
        sparseArray[R.string.check_foot_print].isSupport = true
        sparseArray[R.string.count_step].isSupport = binaryNumber[17].toString() == "1"
        sparseArray[R.string.low_battery_remind].isSupport = binaryNumber[28].toString() == "1"
        sparseArray[R.string.prevent_take_off_remind].isSupport = binaryNumber[18].toString() == "1"
        sparseArray[R.string.fall_remind].isSupport = binaryNumber[14].toString() == "1"
        sparseArray[R.string.vibrate_remind].isSupport = binaryNumber[6].toString() == "1"
        sparseArray[R.string.wifi_setting].isSupport = false
        sparseArray[R.string.scene_mode].isSupport = binaryNumber[19].toString() == "1"
        sparseArray[R.string.locate_setting].isSupport = binaryNumber[24].toString() == "1"
        sparseArray[R.string.temperature_menu].isSupport = binaryNumber[7].toString() == "1"
        sparseArray[R.string.heart_rate_menu].isSupport = binaryNumber[16].toString() == "1"
        sparseArray[R.string.spo2h_and_interval].isSupport = binaryNumber[8].toString() == "1"
        sparseArray[R.string.alarm_settings].isSupport = binaryNumber[22].toString() == "1"
        sparseArray[R.string.timing_power].isSupport = binaryNumber[5].toString() == "1"
        sparseArray[R.string.remote_shut_down].isSupport = binaryNumber[13].toString() == "1"
        sparseArray[R.string.sos_num].isSupport = binaryNumber[26].toString() == "1"

        // A toggle is on only when its field is exactly 1; 0 or any other value leaves it off.
        sparseArray[R.string.count_step].toggleState = pedo == 1
        sparseArray[R.string.low_battery_remind].toggleState = lowbat == 1
        sparseArray[R.string.prevent_take_off_remind].toggleState = remove == 1
        sparseArray[R.string.fall_remind].toggleState = fallDown == 1
        sparseArray[R.string.vibrate_remind].toggleState = shake == 1
    }

    /**
     * Divides repeatedly by 2 and prepends each remainder. For example, 6 gives remainders 0, 1,
     * 1, producing 110. Zero or negative input skips the loop and returns an empty string, and no
     * leading zeros are ever added.
     */
    private fun getBinaryNumber(number: Int): String {
        var number = number
        val binaryString = StringBuilder()

        // 当数字大于0时，循环进行二进制转换
        while (number > 0) {
            // 获取当前最低位
            val bit = number % 2
            // 将当前位添加到结果字符串的最前面
            binaryString.insert(0, bit)
            // 右移一位，准备处理下一位
            number /= 2
        }

        // 返回二进制字符串表示
        return binaryString.toString()
    }
}
