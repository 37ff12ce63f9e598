/*
 * Mutable holder for a care switch flag and its start and end times.
 */
package com.zenvolix.bestlink.entity

data class AutoPushSetting(
    var careSwitch:Int,
    var careStartTime:String,
    var careEndTime:String
)
