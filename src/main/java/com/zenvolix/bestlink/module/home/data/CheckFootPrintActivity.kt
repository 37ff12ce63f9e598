/*
 * Hosts the movement-track map screen, picking one map fragment based on which device series is
 * bound and placing it in the shared fragment container layout.
 */
package com.zenvolix.bestlink.module.home.data

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesFootPrintMapFragment
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesFootPrintMapFragment
import me.yokeyword.fragmentation.ISupportFragment

/**
 * description : 运动轨迹
 */
class CheckFootPrintActivity : CommonActivity() {

    override fun initialize() {
        // The F-series check comes first, so it wins if both checks pass. If neither series is
        // bound, nothing is loaded and the container stays empty.
        if (DeviceConfigMMKV.isFSeriesModelBound()) {
            loadRootFragment(R.id.fragmentContainer, FSeriesFootPrintMapFragment() as ISupportFragment)
        } else if (DeviceConfigMMKV.isKSeriesModelBound()) {
            loadRootFragment(R.id.fragmentContainer, KSeriesFootPrintMapFragment() as ISupportFragment)
        }
    }

    override fun setViewLayout(): Int = R.layout.activity_fragment_container

}
