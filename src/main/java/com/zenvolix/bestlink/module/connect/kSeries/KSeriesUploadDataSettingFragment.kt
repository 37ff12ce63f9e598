/*
 * Shows and edits three upload intervals for a K-series device (heart rate, temperature,
 * location), either for the user's own device or, when a family user id is passed, for a family
 * member's. Stored settings are read once into lazy baselines and shown as text. Ruler dialogs
 * rewrite only that text. Saving parses each text back, compares it with its baseline and sends
 * only the changed values to KSeriesNetworkService, then sets a result and pops.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.RulerDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.ToastKit

class KSeriesUploadDataSettingFragment: CommonFragment() {
    /**
     * A null or empty id selects the own kSettings for the baselines, while saving sends the
     * family flag whenever the id is non-null.
     */
    private val familyUserId: String? by lazy { arguments?.getString("arg1") }

    /**
     * hrtstart is stored in seconds and integer division turns it into whole minutes, e.g. the
     * default 1800 gives 30, and 1830 also gives 30.
     */
    private val dataUploadRate by lazy { // minutes
        if (familyUserId.isNullOrEmpty()) {
            (DeviceConfigMMKV.kSettings?.hrtstart ?: 1800)/60
        } else {
            (DeviceConfigMMKV.familyKSettings?.hrtstart ?: 1800)/60
        }
    }
    /**
     * wdstart is converted from seconds to whole hours, so the default 3600 gives 1, while a
     * stored 1800 gives 0.
     */
    private val tempUploadRate by lazy { // hours
        if (familyUserId.isNullOrEmpty()) {
            (DeviceConfigMMKV.kSettings?.wdstart ?: 3600)/3600
        } else {
            (DeviceConfigMMKV.familyKSettings?.wdstart ?: 3600)/3600
        }
    }
    /**
     * location is converted from seconds to minutes the same way, so the default gives 30.
     */
    private val locationUploadRate by lazy { // minutes
        if (familyUserId.isNullOrEmpty()) {
            (DeviceConfigMMKV.kSettings?.location ?: 1800)/60
        } else {
            (DeviceConfigMMKV.familyKSettings?.location ?: 1800)/60
        }
    }

    override fun initialize() {
        setAppBarTitle(R.string.data_upload_frequency_setting)

        requireView().findViewById<TextView>(R.id.hrRate).text = "$dataUploadRate"
        // Hours below 1 display as 1, matching the dialog minimum. The baseline stays 0, so saving
        // without edits still sends 1 as a change.
        requireView().findViewById<TextView>(R.id.tempRate).text = if (tempUploadRate <= 0) "1" else "$tempUploadRate"
        requireView().findViewById<TextView>(R.id.locateRate).text = "$locationUploadRate"
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        requireView().findViewById<View>(R.id.hrRateLayout).setOnClickListener {
            // The callback only updates the text. Nothing is sent until save is pressed.
            buildHrRateDialog { res ->
                requireView().findViewById<TextView>(R.id.hrRate).text = "${res.toInt()}"
            }
        }
        requireView().findViewById<View>(R.id.tempRateLayout).setOnClickListener {
            // toInt truncates the 0.1-step pick, so 2.7 hours becomes 2.
            buildTempRateDialog { res ->
                requireView().findViewById<TextView>(R.id.tempRate).text = "${res.toInt()}"
            }
        }
        requireView().findViewById<View>(R.id.locateRateLayout).setOnClickListener {
            buildLocateRateDialog { res ->
                requireView().findViewById<TextView>(R.id.locateRate).text = "${res.toInt()}"
            }
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            execute(rxLifeScope, {
                // Comparing with the lazy baseline skips the request when the value is unchanged.
                val currDataUploadRate = requireView().findViewById<TextView>(R.id.hrRate).text.toString().toInt()
                if (currDataUploadRate != dataUploadRate) {
                    // Minutes are multiplied by 60 to get seconds again, e.g. 45 becomes 2700.
                    KSeriesNetworkService.setUpHeartRateFrequency(currDataUploadRate*60, familyUserId != null)
                }
                val currTempUploadRate = requireView().findViewById<TextView>(R.id.tempRate).text.toString().toInt()
                if (currTempUploadRate != tempUploadRate) {
                    // Hours are passed as they are, with no conversion to seconds.
                    KSeriesNetworkService.setUpTemperatureFrequency(1, currTempUploadRate, familyUserId != null)
                }
                val currLocateUploadRate = requireView().findViewById<TextView>(R.id.locateRate).text.toString().toInt()
                if (currLocateUploadRate != locationUploadRate) {
                    // Location minutes are converted back to seconds, as for heart rate.
                    KSeriesNetworkService.setDataUploadFrequency(currLocateUploadRate*60, familyUserId != null)
                }
                setFragmentResult(-1, null)
                ToastKit.show(R.string.save_successful)
                pop()
            },
                null,
                {
                    showProgressDialog(R.string.operating)
                },
                {
                    dismissProgressDialog()
                }
            )
        }
    }

    private fun buildHrRateDialog(onSelectBlock: (Float) -> Unit) {
        // Allows 5 to 480 minutes in steps of 1. It starts from the current text, so reopening
        // resumes any unsaved edit.
        RulerDialog.show(parentFragmentManager, forString(R.string.choose_interval_time), forString(R.string.minute),
            5f,
            480f,
            requireView().findViewById<TextView>(R.id.hrRate).text.toString().toFloat(),
            1f,
            10,
            true,
            onSelectBlock,
        )


    }

    private fun buildTempRateDialog(onSelectBlock: (Float) -> Unit) {
        // Allows 1 to 12 hours in 0.1 steps, but the callback keeps only whole hours.
        RulerDialog.show(parentFragmentManager, forString(R.string.choose_interval_time), forString(R.string.hour),
            1f,
            12f,
            requireView().findViewById<TextView>(R.id.tempRate).text.toString().toFloat(),
            0.1f,
            10,
            true,
            onSelectBlock,
        )
    }

    private fun buildLocateRateDialog(onSelectBlock: (Float) -> Unit) {
        // Allows 1 to 100 minutes in steps of 1.
        RulerDialog.show(parentFragmentManager, forString(R.string.choose_interval_time), forString(R.string.minute),
            1f,
            100f,
            requireView().findViewById<TextView>(R.id.locateRate).text.toString().toFloat(),
            1f,
            10,
            true,
            onSelectBlock,
        )
    }

    override fun setViewLayout(): Int = R.layout.fragment_k_series_upload_data_setting


}
