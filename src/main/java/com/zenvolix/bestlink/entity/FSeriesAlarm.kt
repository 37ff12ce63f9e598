/*
 * Parses and rebuilds alarm settings that are stored as dash-separated strings of time, enabled
 * flag, repeat mode and repeat date. It also maps a comma-separated setting string to exactly
 * three alarm slots and back.
 */
package com.zenvolix.bestlink.entity

import android.os.Parcel
import android.os.Parcelable

data class FSeriesAlarm(val origin: String?): Parcelable {


    /**
     * Missing segments become null, and only a literal "1" in the second segment enables the
     * alarm; for example, "07:00-1-1" gives time "07:00", enabled, repeat mode "1" and no date.
     */
    var time:String? = origin?.split("-")?.getOrNull(0)
    var enable:Boolean = "1" == origin?.split("-")?.getOrNull(1)
    var repeatMode:String? = origin?.split("-")?.getOrNull(2)
    var repeatDate: String? = origin?.split("-")?.getOrNull(3)

    fun update(origin:String?) {
        this.time = origin?.split("-")?.getOrNull(0)
        this.enable = "1" == origin?.split("-")?.getOrNull(1)
        this.repeatMode = origin?.split("-")?.getOrNull(2)
        this.repeatDate = origin?.split("-")?.getOrNull(3)
    }


    /**
     * An alarm without a time serializes to an empty string, and repeat modes "1" and "2" drop the
     * date segment, so "07:00-1-1" round-trips unchanged.
     */
    fun toOrigin():String {
        return StringBuilder().apply {
            if (this@FSeriesAlarm.time.isNullOrEmpty())
                return ""
            append(this@FSeriesAlarm.time)
            append("-")
            if (this@FSeriesAlarm.enable)
                append("1")
            else
                append("0")
            append("-")
            if (!this@FSeriesAlarm.repeatMode.isNullOrEmpty())
                append(this@FSeriesAlarm.repeatMode)
            if ("1" != this@FSeriesAlarm.repeatMode && "2" != this@FSeriesAlarm.repeatMode) {
                append("-")
                append(repeatDate)
            }
        }.toString()
    }

    override fun describeContents(): Int = 0
    /**
     * Only the constructor string is written, so the receiver re-parses it, and values set later
     * through update or the vars are not carried over.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.origin)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FSeriesAlarm> = object : Parcelable.Creator<FSeriesAlarm> {
            override fun createFromParcel(source: Parcel): FSeriesAlarm = FSeriesAlarm(source.readString())
            override fun newArray(size: Int): Array<FSeriesAlarm?> = arrayOfNulls(size)
        }

        /**
         * A null input is treated as ",,", which gives three alarms with empty times; shorter
         * lists are padded to three, but longer ones are kept.
         */
        fun settingToStructList(rawString:String?):MutableList<FSeriesAlarm> {
            return (rawString?: ",,").split(",").map {
                FSeriesAlarm(it)
            }.toMutableList().apply {
                while (this.size < 3)
                    add(FSeriesAlarm(null))
            }
        }

        /**
         * Pads or trims the caller's list in place to exactly three entries before serializing.
         */
        fun toRawStringArray(list:MutableList<FSeriesAlarm>): Array<String> {
            while (list.size < 3)
                list.add(FSeriesAlarm(""))
            if (list.size > 3) {
                // keep only the first three alarms
                list.subList(3, list.size).clear()
            }
            return list.map {
                it.toOrigin()
            }.toTypedArray()
        }

    }

}
