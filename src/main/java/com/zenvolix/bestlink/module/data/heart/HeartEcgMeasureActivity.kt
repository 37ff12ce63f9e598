/*
 * Runs an ECG measurement with the bound G-series device and saves the result. Pressing start
 * registers this activity as the detection listener. Its callbacks then deliver the sample rate,
 * live state (heart rate, QT, HRV, progress, wear flag), raw ADC batches and a final result. Each
 * batch is converted, appended to originSignal and drawn. A wear value of 1 starts a ten-second
 * countdown that stops the run if the value is still 1 when it ends. On success the collected
 * signal is trimmed and packed into an Ecg. If the user agrees, it is uploaded, the latest server
 * record is fetched and its detail screen opens. The four setTo* methods switch the layout between
 * idle, measuring, success and failure.
 */
package com.zenvolix.bestlink.module.data.heart

import android.os.Build
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope
import androidx.transition.TransitionManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.entity.Ecg
import com.zenvolix.bestlink.entity.MeasureData
import com.zenvolix.bestlink.entity.VipInfoEntity
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.isRunning
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.showErrorToast
import com.zenvolix.bestlink.view.EcgGirdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.invisible
import com.jstudio.jkit.isNullOrZero
import com.jstudio.jkit.visible
import com.evmero.protocol.listener.data.IECGDetectListener
import com.evmero.protocol.model.datas.EcgDetectInfo
import com.evmero.protocol.model.datas.EcgDetectResult
import com.evmero.protocol.model.datas.EcgDetectState
import com.evmero.protocol.shareprence.VpSpGetUtil
import com.evmero.protocol.util.EcgUtil
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class HeartEcgMeasureActivity : CommonActivity(), IECGDetectListener {
    /**
     * True from start() until a result arrives or stop() runs. It decides what the button does and
     * whether state callbacks touch the UI.
     */
    private var isDetecting = false
    /**
     * The last wear value from a state callback. The countdown reads it again when it ends, so a
     * value other than 1 by then avoids cancelling.
     */
    private var wearingState = 0
    private var ecgType = 0
    /**
     * The running countdown coroutine. stop() and every result cancel it, and the isRunning checks
     * keep a second countdown from starting.
     */
    private var cancelJob: Job? = null
    /**
     * The sample rate used by the graph and for the saved duration. It falls back to 250 when the
     * device reports null or zero.
     */
    private var frequency = 250
    /**
     * All converted samples of the current run. start() resets it, and each ADC batch is
     * concatenated onto it.
     */
    private var originSignal = intArrayOf()
    /**
     * Refreshed on every resume. It stays null until the request completes, and then the detail
     * flag in the upload dialog is false.
     */
    var vipInfo: VipInfoEntity? = null

    /**
     * Closes the screen with a toast unless a G-series model is bound and the connection state
     * equals 139.
     */
    override fun initialize() {
        // 139: the bound G-series device is connected
        if (DeviceConfigMMKV.isGSeriesModelBound().not() || BaseService.liveConnectingDeviceState.value != 139) {
            ToastKit.show(R.string.plz_connect_ecg_device_first)
            finish()
            return
        }
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        // One button toggles the run. After a result, isDetecting is false, so the refresh icon
        // starts a new run.
        findViewById<FloatingActionButton>(R.id.start).setOnClickListener {
            if (isDetecting) {
                stop()
            } else {
                start()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Tied to the lifecycle scope. Each resume repeats the request and overwrites vipInfo.
        rxLifeScope.launch {
            vipInfo =
                RxHttp.getEncrypt("/user/info/get/vip/info/${UserConfigMMKV.selectedFamilyId}").apply {
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }.toParser(object : BodyDataParser<VipInfoEntity>() {}).await()
        }
    }

    /**
     * Idle layout: a centred full-size play button, a hidden and cleared graph, and progress at 0.
     */
    private fun setToNotStarted() {
        TransitionManager.beginDelayedTransition(findViewById(R.id.rootLayout))
        findViewById<TextView>(R.id.measureState).setText(R.string.press_button_to_start)
        findViewById<TextView>(R.id.measureHintText).setText(R.string.need_to_touch_the_crown)
        findViewById<ProgressBar>(R.id.measureProgress).progress = 0
        findViewById<EcgGirdView>(R.id.ecgView).invisible()
        findViewById<EcgGirdView>(R.id.ecgView).clearData()
        findViewById<FloatingActionButton>(R.id.start).let {
            val lp = it.layoutParams as FrameLayout.LayoutParams
            lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            it.layoutParams = lp
        }
        findViewById<FloatingActionButton>(R.id.start).scaleX = 1.0f
        findViewById<FloatingActionButton>(R.id.start).scaleY = 1.0f
        findViewById<FloatingActionButton>(R.id.start).setImageResource(R.drawable.ic_play)
    }

    /**
     * Measuring layout: the graph is shown, and the button moves to bottom-end at 0.6 scale with a
     * stop icon. Progress is left as it was.
     */
    private fun setToUnderProgress() {
        TransitionManager.beginDelayedTransition(findViewById(R.id.rootLayout))
        findViewById<TextView>(R.id.measureState).setText(R.string.measuring)
        findViewById<TextView>(R.id.measureHintText).setText(R.string.ecg_sit_tight_hint)
        findViewById<EcgGirdView>(R.id.ecgView).visible()
        findViewById<FloatingActionButton>(R.id.start).let {
            val lp = it.layoutParams as FrameLayout.LayoutParams
            lp.gravity = Gravity.END or Gravity.BOTTOM
            it.layoutParams = lp
        }
        findViewById<FloatingActionButton>(R.id.start).scaleX = 0.6f
        findViewById<FloatingActionButton>(R.id.start).scaleY = 0.6f
        findViewById<FloatingActionButton>(R.id.start).setImageResource(R.drawable.ic_stop)
    }

    /**
     * Success layout: progress is set to 100, and the shrunken button shows a refresh icon so
     * another run can start.
     */
    private fun setToSuccess() {
        TransitionManager.beginDelayedTransition(findViewById(R.id.rootLayout))
        findViewById<TextView>(R.id.measureState).setText(R.string.measure_finish)
        findViewById<TextView>(R.id.measureHintText).setText(R.string.ecg_sit_tight_hint)
        findViewById<ProgressBar>(R.id.measureProgress).progress = 100
        findViewById<EcgGirdView>(R.id.ecgView).visible()
        findViewById<FloatingActionButton>(R.id.start).visible()
        findViewById<FloatingActionButton>(R.id.start).let {
            val lp = it.layoutParams as FrameLayout.LayoutParams
            lp.gravity = Gravity.END or Gravity.BOTTOM
            it.layoutParams = lp
        }
        findViewById<FloatingActionButton>(R.id.start).scaleX = 0.6f
        findViewById<FloatingActionButton>(R.id.start).scaleY = 0.6f
        findViewById<FloatingActionButton>(R.id.start).setImageResource(R.drawable.ic_refresh)
    }

    /**
     * Failure layout: failReason becomes the hint text. The graph stays visible so the partial
     * trace can still be seen.
     */
    private fun setToFail(@StringRes failReason: Int) {
        TransitionManager.beginDelayedTransition(findViewById(R.id.rootLayout))
        findViewById<TextView>(R.id.measureState).setText(R.string.measure_fail)
        findViewById<TextView>(R.id.measureHintText).setText(failReason)
        findViewById<ProgressBar>(R.id.measureProgress).progress = 0
        findViewById<EcgGirdView>(R.id.ecgView).visible()

        findViewById<FloatingActionButton>(R.id.start).let {
            val lp = it.layoutParams as FrameLayout.LayoutParams
            lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            it.layoutParams = lp
        }
        findViewById<FloatingActionButton>(R.id.start).scaleX = 1.0f
        findViewById<FloatingActionButton>(R.id.start).scaleY = 1.0f
        findViewById<FloatingActionButton>(R.id.start).setImageResource(R.drawable.ic_refresh)
    }

    /**
     * The flag and buffer are reset before detection starts, so the first samples land in an empty
     * array. ecgType is read here because onEcgADCChange needs it to convert samples.
     */
    private fun start() {
        isDetecting = true
        originSignal = intArrayOf()
        setToUnderProgress()
        ecgType =
            VpSpGetUtil.getVpSpVariInstance(CommonApp.obtain()).ecgType
        GSeriesBleService.startEcgDetect(this)
    }

    /**
     * Cancels any countdown before resetting the UI, so a pending countdown cannot later call
     * stop() and show a failure on an idle screen.
     */
    private fun stop() {
        isDetecting = false
        cancelJob?.cancel()
        setToNotStarted()
        GSeriesBleService.stopEcgDetect(this)
    }

    /**
     * Example: a drawFrequency of null or 0 gives 250, and 500 gives 500. The graph is updated
     * with the chosen value.
     */
    override fun onEcgDetectInfoChange(p0: EcgDetectInfo?) {
        frequency = if (p0?.drawFrequency.isNullOrZero()) {
            250
        } else {
            p0!!.drawFrequency
        }
        findViewById<EcgGirdView>(R.id.ecgView).setFrequency(frequency)
    }

    /**
     * Ignored when null or when no run is active. UI work is posted to the indexLayout queue.
     * While a countdown runs, the hint is not overwritten, so its text and colour stay.
     */
    override fun onEcgDetectStateChange(p0: EcgDetectState?) {
        if (p0 != null) {
            LogKit.d(javaClass.simpleName, p0.toString())
            if (isDetecting) {
                // 更新状态
                findViewById<ConstraintLayout>(R.id.indexLayout).post {
                    if (cancelJob.isRunning().not()) {
                        findViewById<TextView>(R.id.measureHintText).setText(R.string.ecg_sit_tight_hint)
                        findViewById<TextView>(R.id.measureHintText).setTextColor(
                            this.forAttrColor(
                                R.attr.text_4
                            )
                        )
                    }
                    // Zero readings show as "--", and HRV also shows "--" for 255.
                    val heartRate = if (p0.hr2 == 0) "--" else p0.hr2.toString()
                    val qt = if (p0.qtc == 0) "--" else p0.qtc.toString()
                    val hrv = if (p0.hrv == 0 || p0.hrv == 255) "--" else p0.hrv.toString()
                    findViewById<TextView>(R.id.heartRate).text = String.format(
                        forString(R.string.heart_rate_placeholder_dynamic), heartRate
                    )
                    findViewById<TextView>(R.id.qt).text = String.format(
                        forString(R.string.millisecond_placeholder_dynamic), qt
                    )
                    findViewById<TextView>(R.id.hrv).text = String.format(
                        forString(R.string.millisecond_placeholder_dynamic), hrv
                    )
                    // The animated setProgress overload exists only from API 24. Older versions
                    // set progress directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        findViewById<ProgressBar>(R.id.measureProgress).setProgress(
                            p0.progress, true
                        )
                    } else {
                        findViewById<ProgressBar>(R.id.measureProgress).progress =
                            p0.progress
                    }
                }
                // Stored outside the posted block, so the countdown check below sees the new value
                // at once.
                wearingState = p0.wear
                if (wearingState == 1) {
                    if (cancelJob.isRunning().not()) {
                        countDownToCancel()
                    }
                }
            }
        }
    }

    /**
     * Cancels the countdown before showing the outcome. isDetecting is cleared in both branches,
     * so the next press starts a fresh run.
     */
    override fun onEcgDetectResultChange(p0: EcgDetectResult?) {
        if (p0 != null) {
            cancelJob?.cancel()
            if (p0.isSuccess) {
                setToSuccess()
                handleResultData(p0)
            } else {
                setToFail(R.string.stay_still_and_retry)
                showErrorToast(R.string.measure_fail)
            }
            isDetecting = false
        }
    }

    /**
     * Drops Int.MAX_VALUE entries, then converts each value with EcgUtil for ecgType, multiplies
     * by 1000 and truncates. For example, 0.8237 becomes 823. A batch that is empty after
     * filtering is logged but neither stored nor drawn.
     */
    override fun onEcgADCChange(p0: IntArray?) {
        if (p0 != null) {
            val signal = p0
                .filter { it != Int.MAX_VALUE }
                .map {
                    (EcgUtil.convertToMvWithValue(it, ecgType) * 1000).toInt()
                }.toIntArray()
            LogKit.d(javaClass.simpleName, JsonKit.parseToJson(signal))
            if (signal.isEmpty()) return
            originSignal += signal
            findViewById<EcgGirdView>(R.id.ecgView).changeData(signal, signal.size)
        }

    }


    /**
     * Builds the Ecg from the collected samples and the device totals, then asks before uploading.
     * Declining discards it.
     */
    private fun handleResultData(result: EcgDetectResult) {
        // drop leading zero samples of long recordings
        val index = originSignal.indexOfFirst { it != 0 }
        // Example: 5000 samples at 250 Hz gives 20 s, which is more than 15. If the first non-zero
        // sample is at 300, which is below 2500, 4700 samples are kept. Integer division means
        // 3999 samples at 250 Hz counts as 15 s, so nothing is trimmed.
        if (index > 0 && originSignal.size / frequency > 15 && index < originSignal.size / 2) {
            originSignal = originSignal.copyOfRange(index, originSignal.size)
        }
        val ecg = Ecg().apply {
            // The time comes from the device result, with month minus 1 because Calendar months
            // start at 0. The milliseconds field keeps the current time's value, because set()
            // does not clear it.
            startTime = Calendar.getInstance().apply {
                set(
                    result.timeBean.year,
                    result.timeBean.month - 1,
                    result.timeBean.day,
                    result.timeBean.hour,
                    result.timeBean.minute,
                    result.timeBean.second
                )
            }.timeInMillis
            frequency = this@HeartEcgMeasureActivity.frequency
            // Whole seconds from integer division. For example, 4700 / 250 gives 18.
            duration = originSignal.size / frequency
            // The signal is stored as a JSON string inside the record.
            originSign = JsonKit.parseToJson(originSignal)
            avgHeartRate = result.aveHeart
            avgHrv = result.aveHrv
            avgQt = result.aveQT
        }
        newAlertDialog(R.string.need_to_save_ecg_result_or_not, {
            uploadEcgMeasureResult(ecg)
        })
    }

    /**
     * Returns without uploading when no family member is selected. The Ecg is serialised as JSON
     * content of a "heart_ecg" record, with its start time as the record time.
     */
    private fun uploadEcgMeasureResult(ecg: Ecg) {
        val instant = ecg.startTime
        val content = JsonKit.parseToJson(ecg)
        val familyId = UserConfigMMKV.selectedFamilyId ?: return
        val data = MeasureData(
            "heart_ecg",
            11,
            content,
            startTime = instant,
            userId = familyId
        )
        // The upload and the follow-up fetch run as one block. The last two lambdas show and
        // dismiss the progress dialog.
        rxLifeScope.execute({
            RxHttp.postEncryptJson("/measure/upload").apply {
                addAll(JsonKit.parseToJson(data))
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyParser<Any>() {}).await()
            // The upload response is parsed as Any and gives no id. The latest record is fetched
            // afterwards so its duid can be opened.
            val latestEcg = fetchLatestResult()
            newAlertDialog(
                R.string.your_ecg_result_created,
                {
                    // Without a duid, confirming does nothing and the screen stays open.
                    // Dismissing the dialog always finishes.
                    val ecgId = latestEcg.duid ?: return@newAlertDialog
                    HeartEcgDetailActivity.viewEcgDetail(
                        this@HeartEcgMeasureActivity, ecgId,
                        (vipInfo?.vipType == 2 || vipInfo?.vipType == 3) && vipInfo?.vipState == 1
                    )
                    finish()
                }, { finish() })
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * Queries with the same selected family id that the upload used, so the newest record should
     * be the one just saved.
     */
    private suspend fun fetchLatestResult(): Ecg {
        return RxHttp.getEncrypt("/measure/ecg/getLatestOne").apply {
            addAll(hashMapOf("uid" to UserConfigMMKV.selectedFamilyId))
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(object : BodyDataParser<Ecg>() {}).await()
    }

    /**
     * Ten one-second steps show the hint with 10s down to 1s in the error colour. The colour is
     * then restored, and the run stops with a failure only if wearingState is still 1. A state
     * callback cannot restart the countdown meanwhile, because isRunning guards it.
     */
    private fun countDownToCancel() {
        cancelJob = rxLifeScope.launch {
            for (i in 0..9) {
                findViewById<TextView>(R.id.measureHintText).text =
                    forString(R.string.need_to_touch_the_crown) + "(${10 - i}s)"
                findViewById<TextView>(R.id.measureHintText).setTextColor(
                    this@HeartEcgMeasureActivity.forAttrColor(
                        R.attr.label_error
                    )
                )
                delay(1000)
            }
            findViewById<TextView>(R.id.measureHintText).setTextColor(forAttrColor(R.attr.text_4))
            if (wearingState == 1) {
                stop()
                // Called after stop(), so the failure layout replaces the idle layout that stop()
                // just applied.
                setToFail(R.string.stay_still_and_retry)
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_heart_ecg_measure
    }
}
