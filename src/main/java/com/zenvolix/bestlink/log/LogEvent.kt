package com.zenvolix.bestlink.log

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.zenvolix.bestlink.mmkv.UserConfigMMKV

/**
 * One usage event kept in Room until LogEventKit uploads it (as JSON, field names as they are).
 * op_type names the event; opvs1 and opvl1..3 are its values.
 */
@Entity
class LogEvent {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var op_time: Long = 0
    var uid: String? = null
    var op_type: String? = null
    var opvs1: String? = null
    var opvl1: Long = 0
    var opvl2: Long = 0
    var opvl3: Long = 0

    companion object {
        /** An event stamped with the current time and the signed-in user (if any). */
        fun newEvent() = LogEvent().apply {
            op_time = System.currentTimeMillis()
            uid = UserConfigMMKV.getUser()?.uid
        }
    }
}
