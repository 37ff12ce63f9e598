package com.zenvolix.bestlink.entity

/**
 * A watch model the platform supports, and once bound, the user's device. duid is the model's id;
 * the bind screens copy it into deviceDuid. state 1 marks the device in use, online 1 a connected
 * 4G watch. It travels between screens in intents.
 */
data class PlatformSupportDevice(
    var product: String? = null,
    var mac: String? = null,
    var password: String? = null,
    var name: String? = null,
    var imei: String? = null,
    var deviceDuid: String? = null,
    val duid: String? = null,
    val deviceAlias: String? = null,
    val alias: String? = null,
    val protocolMode: Int = 0,
    val type: Int = 0,
    val deviceModel: String = "",
    val deviceName: String? = null,
    val deviceIntroduce: String? = null,
    val picturePath: String? = null,
    val iconPath: String? = null,
    val helpLink: String? = null,
    val state: Int = 0,
    val batteryPower: Int = 0,
    val online: Int = 0
) : JsonParcelable() {
    // Callers read the series both as properties and as calls.
    val isGSeries get() = product.isGSeries
    val isSSeries get() = product.isSSeries
    val isFSeries get() = product.isFSeries
    val isASeries get() = product.isASeries
    val isKSeries get() = product.isKSeries
    @JvmName("gSeries") fun isGSeries() = isGSeries
    @JvmName("sSeries") fun isSSeries() = isSSeries
    @JvmName("fSeries") fun isFSeries() = isFSeries
    @JvmName("aSeries") fun isASeries() = isASeries
    @JvmName("kSeries") fun isKSeries() = isKSeries
    @JvmName("iconPathOf") fun getIconPath() = iconPath

    companion object {
        @JvmField
        val CREATOR = jsonCreator<PlatformSupportDevice>()
    }
}

/** Whether a product code names a series (see ProductType). */
val String?.isGSeries get() = this == ProductType.GSeries.product
val String?.isSSeries get() = this == ProductType.SSeries.product
val String?.isFSeries get() = this == ProductType.FSeries.product
val String?.isASeries get() = this == ProductType.ASeries.product
val String?.isKSeries get() = this == ProductType.KSeries.product
@JvmName("gSeries") fun String?.isGSeries() = isGSeries
@JvmName("sSeries") fun String?.isSSeries() = isSSeries
@JvmName("fSeries") fun String?.isFSeries() = isFSeries
@JvmName("aSeries") fun String?.isASeries() = isASeries
@JvmName("kSeries") fun String?.isKSeries() = isKSeries
