/*
 * Reuses the F-series guardian screen as is, overriding only the three hooks so the field is
 * filled from the K settings and both buttons go to the K service.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.entity.KSeriesDeviceSettings
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesGuardianshipFragment

/** 监护人（K 系列）：同 F 系列，命令经 KSeriesNetworkService 发往 K 手表 */
class KSeriesGuardianshipFragment : FSeriesGuardianshipFragment() {
    /**
     * The narrower return type compiles only because KSeriesDeviceSettings is a subtype of
     * FSeriesDeviceSettings.
     */
    override val settings: KSeriesDeviceSettings? get() = DeviceConfigMMKV.kSettings
    override suspend fun setGuardianPhone(phone: String) = KSeriesNetworkService.setGuardianPhone(phone)
    override suspend fun startGuardianListening(phone: String) = KSeriesNetworkService.startGuardianListening(phone)
}
