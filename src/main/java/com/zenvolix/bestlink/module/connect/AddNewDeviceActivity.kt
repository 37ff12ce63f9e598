/*
 * Hosts the add-device and connect flows in a single fragment container. The companion helpers
 * launch this activity with a mode int in "arg1" and, for connect modes, a PlatformSupportDevice
 * in "arg2". initialize reads both back through getters and loads either the supported-device list
 * or a series-specific connecting or pairing fragment. onNewIntent swaps in the new intent and
 * reruns initialize, so an existing instance can switch modes. Back presses pop fragments until
 * one remains, then finish the activity.
 */
package com.zenvolix.bestlink.module.connect

import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.entity.isASeries
import com.zenvolix.bestlink.entity.isFSeries
import com.zenvolix.bestlink.entity.isGSeries
import com.zenvolix.bestlink.entity.isKSeries
import com.zenvolix.bestlink.entity.isSSeries
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesConnectingFragment
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesPairFragment
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesConnectingFragment
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesPairFragment
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesConnectingFragment

class AddNewDeviceActivity : CommonActivity() {

    companion object {

        /**
         * Mode values carried in "arg1"; LIST_DEVICE equals the getter's default of 0, so an
         * intent without "arg1" shows the device list.
         */
        private const val LIST_DEVICE = 0
        private const val RECONNECT_DEVICE = 1
        private const val CONNECT_ASSIGNED_DEVICE = 2

        fun bindNewDeviceManually(context: Context) {
            val intent = Intent(context, AddNewDeviceActivity::class.java)
            intent.putExtra("arg1", LIST_DEVICE)
            // Clears any activities stacked above an existing instance of this activity in the
            // task before showing it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
        }

        fun reconnectDevice(context: Context, device: PlatformSupportDevice) {
            connectDeviceDirectly(context, device, RECONNECT_DEVICE)
        }

        /**
         * Returns silently without launching when a required field is null or empty. A G-series
         * product needs mac, password and name; S and A need mac and name; F and K need imei and
         * name. A product that matches none of these predicates skips all checks.
         */
        fun connectDeviceDirectly(context: Context, device: PlatformSupportDevice, connectType: Int = CONNECT_ASSIGNED_DEVICE) {
            if (device.product.isGSeries) {
                if (device.mac.isNullOrEmpty()) return
                if (device.password.isNullOrEmpty()) return
                if (device.name.isNullOrEmpty()) return
            }
            if (device.product.isSSeries) {
                if (device.mac.isNullOrEmpty()) return
                if (device.name.isNullOrEmpty()) return
            }
            if (device.product.isFSeries) {
                if (device.imei.isNullOrEmpty()) return
                if (device.name.isNullOrEmpty()) return
            }
            if (device.product.isKSeries) {
                if (device.imei.isNullOrEmpty()) return
                if (device.name.isNullOrEmpty()) return
            }
            if (device.product.isASeries) {
                if (device.mac.isNullOrEmpty()) return
                if (device.name.isNullOrEmpty()) return
            }
            // Unlike bindNewDeviceManually, no CLEAR_TOP flag is added here.
            val intent = Intent(context, AddNewDeviceActivity::class.java)
            intent.putExtra("arg1", connectType)
            intent.putExtra("arg2", device)
            context.startActivity(intent)
        }

    }

    /**
     * Read from the current intent on every access, so the values change once onNewIntent calls
     * setIntent.
     */
    private val connectModel: Int
        get() = intent.getIntExtra("arg1", 0)
    private val platformDevice: PlatformSupportDevice?
        get() = intent.getParcelableExtra("arg2")

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initialize() {
        when (connectModel) {
            LIST_DEVICE -> {
                // If the list is already on top, a fresh instance replaces it instead of being
                // loaded as a new root.
                if (getTopFragment() is SupportedDeviceFragment) {
                    replaceFragment(SupportedDeviceFragment(), false)
                } else {
                    loadRootFragment(R.id.fragmentContainer, SupportedDeviceFragment())
                }
            }
            RECONNECT_DEVICE, CONNECT_ASSIGNED_DEVICE -> {
                // When "arg2" is missing, no fragment is loaded and the container stays empty.
                platformDevice?.run {
                    // Chooses the fragment by exact product string, not by the isXSeries
                    // predicates used during validation. For example, "k9l" gives
                    // KSeriesPairFragment with the device in "arg1", and any unmatched string
                    // falls through to FSeriesPairFragment.
                    val fragment: CommonFragment = when(product) {
                        "bestlink-g" -> {
                            // The reconnect flag is true only for RECONNECT_DEVICE.
                            GSeriesConnectingFragment.build(this, connectModel == RECONNECT_DEVICE) as CommonFragment
                        }
                        "bestlink-s" -> {
                            SSeriesConnectingFragment::class.java.newInstance().apply { arguments = bundleOf("arg1" to this@run) }
                        }
                        "k9l" -> {
                            KSeriesPairFragment::class.java.newInstance().apply {
                                arguments = bundleOf("arg1" to this@run)
                            }
                        }
                        "bestlink-a" -> {
                            ASeriesConnectingFragment::class.java.newInstance().apply {
                                // "arg2" is true when launched via reconnectDevice and false with
                                // connectDeviceDirectly's default type.
                                arguments = bundleOf("arg1" to this@run, "arg2" to (connectModel == RECONNECT_DEVICE))
                            }
                        }
                        else -> {
                            FSeriesPairFragment::class.java.newInstance().apply { arguments = bundleOf("arg1" to this@run) }
                        }
                    }
                    loadRootFragment(R.id.fragmentContainer, fragment)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, the connectModel and platformDevice getters would keep reading the
        // old intent's extras.
        setIntent(intent)
        initialize()
    }

    override fun onBackPressedSupport() {
        // With more than one back-stack entry, only the top fragment is popped; otherwise the
        // activity finishes with its exit transition.
        if (supportFragmentManager.backStackEntryCount > 1) {
            pop()
        } else {
            ActivityCompat.finishAfterTransition(this)
        }
    }
}
