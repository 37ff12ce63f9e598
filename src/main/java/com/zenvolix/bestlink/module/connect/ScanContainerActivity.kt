/*
 * Hosts an A-series scan fragment in a single container and passes along the device parcelable
 * received under "arg1".
 */
package com.zenvolix.bestlink.module.connect

import androidx.core.os.bundleOf
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesScanFragment

class ScanContainerActivity : CommonActivity() {

    /**
     * Read lazily on first use; it is null when there is no such extra, and the fragment then
     * receives null.
     */
    private val device by lazy {
        intent?.getParcelableExtra<PlatformSupportDevice>("arg1")
    }

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, ASeriesScanFragment().apply {
            arguments = bundleOf(
                "arg1" to device
            )
        })
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

}
