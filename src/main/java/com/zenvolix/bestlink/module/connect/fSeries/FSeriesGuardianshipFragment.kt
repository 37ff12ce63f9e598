/*
 * Lets the user enter a guardian phone number and either save it or have the watch start listening
 * to it. Both buttons go through send, which validates the number, runs the chosen hook with a
 * progress dialog shown and toasts by its Boolean result. The three open members are the only
 * points a series-specific subclass overrides.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.FSeriesDeviceSettings
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.showErrorToast
import com.jstudio.jkit.StringKit
import com.jstudio.jkit.ToastKit

/**
 * 监护人：设置监护人号码（CENTER），并让手表回拨该号码以便监听（MONITOR）
 */
open class FSeriesGuardianshipFragment : CommonFragment() {

    /**
     * A null settings object leaves the phone field empty.
     */
    protected open val settings: FSeriesDeviceSettings? get() = DeviceConfigMMKV.fSettings
    protected open suspend fun setGuardianPhone(phone: String) = FSeriesNetworkService.setGuardianPhone(phone)
    protected open suspend fun startGuardianListening(phone: String) = FSeriesNetworkService.startGuardianListening(phone)

    override fun setViewLayout() = R.layout.fragment_f_series_guardianship

    override fun initialize() {
        setAppBarTitle(R.string.guardian)
        requireView().findViewById<EditText>(R.id.guardianPhone).setText(settings?.center ?: "")
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            send {
                // Only a successful save reports RESULT_OK to the caller; starting listening never
                // does.
                setGuardianPhone(it).also { ok -> if (ok) setFragmentResult(Activity.RESULT_OK, null) }
            }
        }
        requireView().findViewById<View>(R.id.startListening).setOnClickListener { send { startGuardianListening(it) } }
    }

    private fun send(block: suspend (String) -> Boolean) {
        val phone = requireView().findViewById<EditText>(R.id.guardianPhone).text.toString()
        // An invalid number stops here, before any network call.
        if (!StringKit.isPhone(phone)) {
            showErrorToast(R.string.fill_phone_num)
            return
        }
        // The last two lambdas show the progress dialog before the call and dismiss it after.
        rxLifeScope.execute({
            if (block(phone)) ToastKit.show(R.string.save_successful) else showErrorToast(R.string.network_weak)
        }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
    }
}
