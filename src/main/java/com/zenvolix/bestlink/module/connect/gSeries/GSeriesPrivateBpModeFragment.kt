/*
 * Lets the user choose private or public blood-pressure mode for a G-series device, set reference
 * systolic and diastolic values on two rulers in private mode, then run a measurement and upload
 * its result. doExtra sets the ruler ranges and observes liveBpModeSetting to load the device's
 * stored private values. bindEvent wires the mode picker, the rulers and the measure button. A
 * measurement sends configBpMode, waits, then starts detection with a listener that drives the
 * progress dialog until progress reaches 100. The bpMode label text is the shared state: every
 * decision between EBPDetectModel.DETECT_MODEL_PRIVATE and DETECT_MODEL_PUBLIC compares it with
 * modeList[0].
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.view.RulerView
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.parseToJson
import com.jstudio.jkit.strRes
import com.jstudio.jkit.then
import com.evmero.protocol.listener.data.IBPDetectDataListener
import com.evmero.protocol.model.datas.BpData
import com.evmero.protocol.model.datas.BpSettingData
import com.evmero.protocol.model.enums.EBPDetectModel
import com.evmero.protocol.model.settings.BpSetting
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class GSeriesPrivateBpModeFragment : CommonFragment() {

    /**
     * Holds the last private-mode setting reported by the device through liveBpModeSetting.
     */
    private var bpSettingData: BpSettingData? = null
    /**
     * Order matters: index 0 is taken as private mode everywhere the label text is compared, and
     * any other entry means public.
     */
    private val modeList = mutableListOf(
        R.string.bp_private_mode,
        R.string.bp_public_mode
    )
    /**
     * Built once on first use; the overrides below route every progress call in this fragment to
     * this dialog instead of the base class one.
     */
    private val progressDialog: Dialog by lazy {
        View.inflate(
            this@GSeriesPrivateBpModeFragment.supportActivity,
            R.layout.dialog_loading_progress_with_action,
            null
        ).let { root ->
            Dialog(
                this@GSeriesPrivateBpModeFragment.supportActivity,
                R.style.LoadingDialogTheme
            ).apply {
                setContentView(root)
                setCanceledOnTouchOutside(true)
                // The fragment itself is the dismiss listener, so it is notified however the
                // dialog closes, including taps outside it.
                setOnDismissListener(this@GSeriesPrivateBpModeFragment)
            }.also { dialog ->
                val params = dialog.window?.attributes
                params?.gravity = Gravity.CENTER
                dialog.window?.attributes = params
                root.findViewById<TextView>(R.id.actionProgress)
                    .setText(R.string.cancel)
                // the action button stops the running measurement before closing the dialog
                root.findViewById<View>(R.id.actionProgress)
                    .setOnClickListener {
                        // The stop mode comes from the label at tap time, using the same test as
                        // when the measurement started.
                        GSeriesBleService.stopDetectBp(
                            if (requireView().findViewById<TextView>(R.id.bpMode).text == modeList[0].forString()) {
                                EBPDetectModel.DETECT_MODEL_PRIVATE
                            } else {
                                EBPDetectModel.DETECT_MODEL_PUBLIC
                            }
                        )
                        dialog.dismiss()
                    }
            }
        }
    }

    override fun setProgressDialogText(content: String) {
        progressDialog.findViewById<TextView>(R.id.progressText)?.text = content
    }

    override fun showProgressDialog(stringId: Int, cancelable: Boolean) {
        // A zero string id shows nothing at all.
        if (stringId != 0) showProgressDialog(strRes(stringId), cancelable)
    }

    override fun showProgressDialog(message: String, cancelable: Boolean) {
        // Any exception from showing is printed and swallowed, so callers such as the BLE listener
        // carry on.
        try {
            progressDialog.setCancelable(cancelable)
            progressDialog.show()
            progressDialog.findViewById<TextView>(R.id.progressText)?.text = message
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun dismissProgressDialog() = try {
        progressDialog.isShowing.then(progressDialog.dismiss())
    } catch (e: IllegalStateException) {
        e.printStackTrace()
    }

    override fun setViewLayout(): Int = R.layout.fragment_g_series_private_bp_mode

    override fun initialize() {
        setAppBarTitle(R.string.bp_private_mode)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.modeSelectLayout).setOnClickListener {
            // Picking index 0 enables the rulers; picking public mode disables and dims them.
            ListDialog(modeList, { selectedIndex ->
                requireView().findViewById<TextView>(R.id.bpMode).setText(modeList[selectedIndex])
                enableLayout(selectedIndex == 0)
            }, { it.forString() }).apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            }.show(parentFragmentManager, this@GSeriesPrivateBpModeFragment.javaClass.simpleName)
        }
        requireView().findViewById<RulerView>(R.id.systolicRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.systolic).text =
                it.toInt().toString()
        }
        requireView().findViewById<RulerView>(R.id.diastolicRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.diastolic).text =
                it.toInt().toString()
        }
        requireView().findViewById<View>(R.id.measureNow).setOnClickListener {
            // The mode is fixed at click time and used for both the configuration and the
            // detection start.
            val isPrivate = requireView().findViewById<TextView>(R.id.bpMode).text == modeList[0].forString()
            rxLifeScope.launch {
                GSeriesBleService.configBpMode(
                    BpSetting(
                        isPrivate,
                        if (isPrivate) requireView().findViewById<RulerView>(R.id.systolicRulerView).getCurrentValue().toInt() else 120,
                        if (isPrivate) requireView().findViewById<RulerView>(R.id.diastolicRulerView).getCurrentValue().toInt() else 80,
                    ).apply {
                        setAngioAdjuste(true)
                    }
                )
                // This pause separates the configuration command from the start of detection.
                delay(500)
                showProgressDialog(R.string.operating)
                GSeriesBleService.startDetectBp(object : IBPDetectDataListener {
                    override fun onDataChange(data: BpData) {
                        setProgressDialogText("${R.string.measuring.forString()}:${data.progress}%")
                        // Until progress reaches 100 only the text changes, for example the
                        // measuring label followed by ":40%"; the dialog stays open.
                        if (data.progress < 100) return
                        dismissProgressDialog()
                        // A zero product means at least one reading is zero, for example 118 and
                        // 0, which counts as a failed measurement and nothing is uploaded.
                        if (data.highPressure * data.lowPressure == 0) {
                            ToastKit.show(R.string.measure_fail)
                            return
                        }
                        uploadBpData(data.highPressure, data.lowPressure)
                    }
                }, if (isPrivate) EBPDetectModel.DETECT_MODEL_PRIVATE else EBPDetectModel.DETECT_MODEL_PUBLIC)
            }
        }
    }

    override fun doExtra() {
        enableLayout(requireView().findViewById<TextView>(R.id.bpMode).text == modeList[0].forString())
        // Defaults: systolic 80 to 200 starting at 120, diastolic 45 to 180 starting at 80, both
        // in steps of 1.
        requireView().findViewById<RulerView>(R.id.systolicRulerView)
            .setValue(80F, 200F, 120F, 1F, 10)
        requireView().findViewById<RulerView>(R.id.diastolicRulerView)
            .setValue(45F, 180F, 80F, 1F, 10)
        GSeriesBleService.liveBpModeSetting.observe(this) { bp ->
            if (bp.model != EBPDetectModel.DETECT_MODEL_PRIVATE) return@observe
            requireView().findViewById<TextView>(R.id.bpMode).setText(R.string.bp_private_mode)
            enableLayout(true)
            bpSettingData = bp
            requireView().findViewById<RulerView>(R.id.systolicRulerView)
                .setValue(min(80F, bp.highPressure.toFloat()), max(200F, bp.highPressure.toFloat()), bp.highPressure.toFloat(), 1F, 10)
            requireView().findViewById<RulerView>(R.id.diastolicRulerView)
                .setValue(min(45F, bp.lowPressure.toFloat()), max(180F, bp.lowPressure.toFloat()), bp.lowPressure.toFloat(), 1F, 10)
            // The labels are read back from the rulers, so they show the value each ruler actually
            // holds after setValue.
            requireView().findViewById<TextView>(R.id.systolic).text =
                requireView().findViewById<RulerView>(R.id.systolicRulerView).getCurrentValue().toInt().toString()
            requireView().findViewById<TextView>(R.id.diastolic).text =
                requireView().findViewById<RulerView>(R.id.diastolicRulerView).getCurrentValue().toInt().toString()
        }
    }

    private fun uploadBpData(highBp: Int, lowBp: Int) {
        // With no selected family the result is dropped silently, without an upload or a toast.
        val familyId = UserConfigMMKV.selectedFamilyId ?: return
        // The third lambda shows the uploading dialog and the fourth dismisses it around the
        // request block.
        rxLifeScope.execute(
            {
                // recordTime is the clock at upload time in milliseconds, not a time taken from
                // the device data.
                val params = hashMapOf<String, Any>(
                    "value1" to highBp,
                    "value2" to lowBp,
                    "measureItemType" to "bp",
                    "measureMode" to 2,
                    "recordTime" to Calendar.getInstance().timeInMillis,
                    "uid" to familyId
                )
                // The map is sent as JSON with a decrypt header and response decoding turned on;
                // the result toast appears only if await returns without throwing.
                RxHttp.postEncryptJson("/measure/upload").apply {
                    addAll(parseToJson(params))
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }.toParser(object : BodyParser<Any>() {}).await()
                ToastKit.show(String.format(R.string.bp_measure_result_tip.forString(), highBp, lowBp))
            },
            null,
            {
                showProgressDialog(R.string.uploading)
            },
            {
                dismissProgressDialog()
            }
        )
    }

    private fun enableLayout(enable: Boolean) {
        requireView().findViewById<RulerView>(R.id.systolicRulerView).isEnabled = enable
        requireView().findViewById<RulerView>(R.id.diastolicRulerView).isEnabled = enable
        // Disabled rulers are shown at half opacity so the locked state is visible.
        requireView().findViewById<LinearLayout>(R.id.bpLayout).alpha = if (enable) 1F else 0.5F
    }
}
