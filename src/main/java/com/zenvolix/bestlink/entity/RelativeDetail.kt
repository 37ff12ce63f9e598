package com.zenvolix.bestlink.entity

/**
 * A family member's profile with the watch they wear (imei arrives here, not on deviceInfo),
 * online 1 when it is connected, isFollow 1 when followed, and the care-push window ("HHmm").
 */
class RelativeDetail(
    val wearStateStr: String? = null,
    val deviceInfo: PlatformSupportDevice? = null,
    val imei: String? = null,
    val online: Int = 0,
    val isFollow: Int = 0,
    val careSwitch: Int = 0,
    val careStartTime: String? = null,
    val careEndTime: String? = null
) : User()
