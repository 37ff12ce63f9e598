/*
 * Mutable, Parcelable copy of an Alarm2Setting: initContent copies fields in and toOrigin builds a
 * setting back. A repeating alarm keeps unRepeatDate at the sentinel "0000-00-00", while a one-off
 * alarm has repeatStatus set to all zeros and stores its date.
 */
package com.zenvolix.bestlink.entity

import android.os.Parcel
import android.os.Parcelable
import com.evmero.protocol.model.settings.Alarm2Setting

class GSeriesAlarm2() : Parcelable {
    var id = -1
    var isOpen: Boolean = true
    var hour: Int = 12
    var minute: Int = 30
    var repeatStatus: String = "1111111"
    var unRepeatDate: String = "0000-00-00"

    /**
     * True only when no one-off date is set and at least one repeatStatus character is 1, so
     * "0000000" with the sentinel date gives false.
     */
    val isRepeat: Boolean get() = unRepeatDate == "0000-00-00" && repeatStatus.contains("1")
    /**
     * Takes the first dash-separated part; a missing or non-numeric part yields 0, so the sentinel
     * date gives 0 for year, month and day.
     */
    val year: Int get() =unRepeatDate.split("-").getOrNull(0)?.toIntOrNull() ?: 0
    val month: Int get() = unRepeatDate.split("-").getOrNull(1)?.toIntOrNull() ?: 0
    val day: Int get() = unRepeatDate.split("-").getOrNull(2)?.toIntOrNull() ?: 0

    /**
     * Fields must be read in the same order writeToParcel writes them; null strings fall back to
     * the defaults.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        hour = parcel.readInt()
        minute = parcel.readInt()
        repeatStatus = parcel.readString() ?: "1111111"
        unRepeatDate = parcel.readString() ?: "0000-00-00"
        isOpen = parcel.readByte() != 0.toByte()
    }

    fun initContent(origin: Alarm2Setting){
        id = origin.alarmId
        hour = origin.alarmHour
        minute = origin.alarmMinute
        repeatStatus = origin.repeatStatus
        unRepeatDate = origin.unRepeatDate
        isOpen = origin.isOpen
    }

    fun toOrigin(): Alarm2Setting {
        val alarm2Setting = Alarm2Setting(hour, minute, repeatStatus, 1, unRepeatDate, isOpen)
        // alarmId is assigned after construction because the constructor call above does not take
        // it.
        alarm2Setting.alarmId = id
        return alarm2Setting
    }

    fun setRepeat(repeat: String) {
        repeatStatus = repeat
        unRepeatDate = "0000-00-00"
    }

    fun setUnRepeat(date: String) {
        repeatStatus = "0000000"
        unRepeatDate = date
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(hour)
        parcel.writeInt(minute)
        parcel.writeString(repeatStatus)
        parcel.writeString(unRepeatDate)
        parcel.writeByte(if (isOpen) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GSeriesAlarm2> {
        override fun createFromParcel(parcel: Parcel): GSeriesAlarm2 {
            return GSeriesAlarm2(parcel)
        }

        override fun newArray(size: Int): Array<GSeriesAlarm2?> {
            return arrayOfNulls(size)
        }
    }
}
