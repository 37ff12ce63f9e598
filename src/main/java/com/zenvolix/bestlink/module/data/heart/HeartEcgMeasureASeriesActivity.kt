/*
 * Runs a timed ECG measurement on a connected A-series device and shows its live readings, then
 * offers to upload the result. The start button picks a wear hand on first use and calls start,
 * which resets state, asks the device to begin and runs a once-a-second timer on mScope. Device
 * data arrives through mBleRealDataResponse on the UI thread, which draws the waveform and fills
 * the sample lists. When the timer runs out, stop(true) builds an Ecg from those lists, and a
 * confirmed save uploads it, fetches the stored record and can open its detail screen. The VIP
 * info loaded in doExtra decides the VIP flag passed to that screen.
 */
package com.zenvolix.bestlink.module.data.heart

import android.os.Build
import android.view.Gravity
import android.widget.FrameLayout
import androidx.lifecycle.rxLifeScope
import androidx.transition.TransitionManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.Ecg
import com.zenvolix.bestlink.entity.MeasureData
import com.zenvolix.bestlink.entity.VipInfoEntity
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleService
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.yucheng.ycbtsdk.response.BleRealDataResponse
import kotlinx.android.synthetic.main.activity_heart_ecg_measure_a.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class HeartEcgMeasureASeriesActivity : CommonActivity() {

    private var mTimerJob: Job? = null
    private var mStartTime: Long = 0

    /**
     * Not used in any computation here; it is only copied into Ecg.frequency when the result is
     * built.
     */
    private var frequency = 250
    private val mMeasurementTime = 55 // 测量时长
    private var mEndTime: Long = 0

    private var mIsChosenHandWear: Boolean = false

    override fun setViewLayout(): Int = R.layout.activity_heart_ecg_measure_a

    /**
     * The screen stays open only when an A-series model is bound and the live connection state
     * equals 139; any other case shows the toast and closes the screen.
     */
    override fun initialize() {
        if (DeviceConfigMMKV.isASeriesModelBound()) {
            if (BaseService.liveConnectingDeviceState.value == 139) {
                return
            }
        }
        ToastKit.show(R.string.plz_connect_ecg_device_first)
        finish()
    }

    override fun bindEvent() {
        this.appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }
        // The same button both starts and stops, depending on isDetecting. A manual stop calls
        // stop() with isOk false, so that measurement is discarded and nothing is saved.
        this.start.setOnClickListener {
            if (isDetecting) {
                stop()
            } else {
                if (mIsChosenHandWear) {
                    start()
                    return@setOnClickListener
                }
                // The two callbacks pass 1 and 0, in the same order as the right_hand and
                // left_hand labels given after them.
                newAlertDialog(
                    R.string.pls_choose_wear_hand,
                    { setHandWearAndStart(1) },
                    { setHandWearAndStart(0) },
                    R.string.right_hand, R.string.left_hand
                )
            }
        }
    }

    override fun doExtra() {
        rxLifeScope.launch {
            // Fetches VIP info for the currently selected family member. vipInfo stays null until
            // this request completes.
            val param = RxHttp.getEncrypt("/user/info/get/vip/info/${UserConfigMMKV.selectedFamilyId}").apply {
                addAll(hashMapOf<String, Any>())
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
            val invokePara = param
                .toParser(object : BodyDataParser<VipInfoEntity>() {})
                .await()
            vipInfo = invokePara
        }
    }

    /**
     * mIsChosenHandWear is set only inside the device callback, so the hand dialog appears again
     * until the device has answered once. The answer is moved to the UI thread because start()
     * changes views.
     */
    fun setHandWearAndStart(leftOrRight: Int) {
        ASeriesBleService.settingHandWear(leftOrRight) { _, _, _ ->
            runOnUiThread {
                mIsChosenHandWear = true
                start()
            }
        }
    }

    private fun setToNotStarted() {
        // beginDelayedTransition animates the gravity and scale changes below, returning the
        // button from the bottom-end corner to the centre at full size.
        TransitionManager.beginDelayedTransition(rootLayout)
        this.measureState.setText(R.string.press_button_to_start)
        this.measureHintText.setText(R.string.need_to_touch_the_crown)
        this.measureProgress.progress = 0

        this.start.apply {
            val layoutParam = this.layoutParams as FrameLayout.LayoutParams
            layoutParam.apply {
                gravity = Gravity.CENTER
            }
            this.layoutParams = layoutParam
            this.scaleX = 1F
            this.scaleY = 1F
            setImageResource(R.drawable.ic_play)
        }
    }

    private fun setToUnderProgress() {
        TransitionManager.beginDelayedTransition(rootLayout)
        this.measureState.setText(R.string.measuring)
        this.measureHintText.setText(R.string.ecg_sit_tight_hint)
        // Clears the waveform left from the previous run before new samples are drawn.
        UIKit.visible(this.ecgView)
        this.ecgView.clearData()

        this.start.apply {
            val layoutParam = this.layoutParams as FrameLayout.LayoutParams
            layoutParam.apply {
                gravity = Gravity.END or Gravity.BOTTOM
            }
            this.layoutParams = layoutParam
            this.scaleX = 0.6F
            this.scaleY = 0.6F
            setImageResource(R.drawable.ic_stop)
        }

    }


    /**
     * These lists are cleared in start() and filled by the data callback. Only values above zero
     * are added, so readings of zero do not pull the averages down.
     */
    private var mHeartRateList = mutableListOf<Float>()
    private var mHrvList = mutableListOf<Float>()
    private var mBloodDBPList = mutableListOf<Float>()
    private var mBloodSBPList = mutableListOf<Float>()


    private fun start() {
        this.heartRate.text = this.getString(R.string.heart_rate_placeholder)
        this.tv_bp.text = this.getString(R.string.loading_mmhg)
        this.hrv.text = this.getString(R.string.millisecond_placeholder)
        this.tv_rr_value.text = this.getString(R.string.millisecond_placeholder)

        mHeartRateList.clear()
        mHrvList.clear()
        mBloodDBPList.clear()
        mBloodSBPList.clear()

        // The start time is recorded before the device is told to start, and it later becomes both
        // Ecg.startTime and the upload's measureTime.
        mStartTime = System.currentTimeMillis()

        isDetecting = true
        originSignal = intArrayOf()
        setToUnderProgress()

        // mBleRealDataResponse is registered here, so device readings only begin to reach the
        // screen once this call is made.
        ASeriesBleService.appEcgTestStart({ _, _, map ->
            LogKit.i(javaClass.simpleName, "appEcgTestStart1:${map}")
        }, mBleRealDataResponse)

        // Cancels any timer left from an earlier run so that two loops never drive the same
        // progress bar.
        mTimerJob?.cancel()

        var progress = mMeasurementTime
        // mScope runs on Main.immediate, so the progress bar can be set directly from this loop.
        // progress starts at 55 and drops by one after each one-second delay. It reaches 1 on the
        // last pass (index 54), which calls stop(true) after 54 seconds; the bar shows at most 53.
        mTimerJob = mScope.launch {
            for (index in 0 until mMeasurementTime) {
                if (progress <= 1) {
                    stop(true)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        measureProgress.setProgress(mMeasurementTime - progress, true)
                    } else {
                        measureProgress.setProgress(mMeasurementTime - progress)
                    }
                }
                delay(1000L)
                --progress
            }
        }
    }

    private var isDetecting: Boolean = false

    /**
     * isOk is true only when the timer runs out. It is the only case that builds a result and asks
     * whether to save it.
     */
    private fun stop(isOk: Boolean = false) {
        mTimerJob?.cancel()
        isDetecting = false
        setToNotStarted()
        ASeriesBleService.appEcgTestEnd()
        mEndTime = System.currentTimeMillis()
        if (isOk)
            handleResultData()
    }


    /**
     * Grows for the whole run with every scaled waveform packet; += builds a new array each time.
     */
    private var originSignal :IntArray = intArrayOf()

    /**
     * Each branch casts the map entries to fixed types (Float, List<Int>, Int), so a packet with a
     * different type there throws a ClassCastException on the UI thread.
     */
    private val mBleRealDataResponse = BleRealDataResponse { i, ratingData ->
        this.runOnUiThread {
            when (i) {
                // state
                788 -> {
                    LogKit.i(this::class.java.simpleName, "状态: $ratingData")
                }

                // RR interval
                1777 -> {
                    val floatValue = ratingData["data"] as Float
                    this.tv_rr_value.text = String.format(
                        forString(R.string.millisecond_placeholder_dynamic),
                        floatValue.toInt()
                    )
                }

                // HRV
                1776 -> {
                    val floatValue = ratingData["data"] as Float
                    if (floatValue > 0) {
                        mHrvList.add(floatValue)
                    }
                    this.hrv.text = String.format(
                        forString(R.string.millisecond_placeholder_dynamic),
                        floatValue.toInt()
                    )
                }

                // ECG waveform
                1541 -> {
                    val data = ratingData["data"] as List<Int>
                    val originDat = data.toIntArray()
                    // Integer scaling multiplies before dividing: a raw sample of 100 gives
                    // 17500/4000 = 4, and 4000 gives 175. The scaled values are both stored and
                    // drawn.
                    originSignal += (originDat.map { it * 175/4000 })
                    ecgView.changeData(originDat.map { it * 175/4000 }.toIntArray(), data.size)
                }

                // heart rate and blood pressure
                1539 -> {
                    val heartValue = ratingData["heartValue"] as Int
                    val bloodDBP = ratingData["bloodDBP"] as Int
                    val bloodSBP = ratingData["bloodSBP"] as Int
                    if (heartValue > 0) {
                        mHeartRateList.add(heartValue.toFloat())
                    }
                    if (bloodDBP > 0) {
                        mBloodDBPList.add(bloodDBP.toFloat())
                    }
                    if (bloodSBP > 0) {
                        mBloodSBPList.add(bloodSBP.toFloat())
                    }
                    this.heartRate.text = String.format(
                        forString(R.string.heart_rate_placeholder_dynamic),
                        heartValue
                    )
                    this.tv_bp.text = String.format(
                        forString(R.string.value_mmhg),
                        "$bloodSBP/$bloodDBP"
                    )
                }

                else -> {
                    LogKit.i(this::class.java.simpleName, "其他: $ratingData")
                }
            }
        }
    }

    /**
     * SupervisorJob lets the timer job be cancelled and started again without cancelling the scope
     * itself.
     */
    private val mScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var vipInfo: VipInfoEntity? = null

    override fun onDestroy() {
        super.onDestroy()
        // Ends the device test even when no measurement is running, so leaving the screen mid-run
        // also stops the device.
        mTimerJob?.cancel()
        ASeriesBleService.appEcgTestEnd()
    }

    /**
     * Packages the run for upload. The averages come from the positive samples collected during
     * the run, and avgQt is fixed at 0.0. Nothing is uploaded unless the user confirms the dialog.
     */
    private fun handleResultData() {
        val ecg = Ecg()
        ecg.startTime = mStartTime
        ecg.frequency = frequency
        ecg.duration = mMeasurementTime
        ecg.originSign = JsonKit.parseToJson(originSignal)
        ecg.avgHeartRate = getAvgByList(mHeartRateList)
        ecg.avgHrv = getAvgByList(mHrvList)
        ecg.avgQt = 0.0
        this.newAlertDialog(R.string.need_to_save_ecg_result_or_not,
            {
                uploadEcgMeasureResult(ecg)
            })
    }

    /**
     * 根据数据集合求平均数
     */
    private fun getAvgByList(list: List<Float>): Float {
        // An empty list returns 0 rather than dividing by zero. For example, [60, 70, 80] sums to
        // 210 and gives 70.
        var result = 0F
        if (list.isNotEmpty()) {
            list.forEach { data ->
                result += data
            }
            result /= list.size.toFloat() // 取平均数
        }
        return result
    }

    private fun uploadEcgMeasureResult(ecg: Ecg) {
        val measureTime = ecg.startTime
        val content = JsonKit.parseToJson(ecg)
        // Without a selected family member the method returns silently: there is no upload and no
        // message.
        val selectedFamily = UserConfigMMKV.selectedFamilyId ?: run {
            return
        }
        val measureData = MeasureData(
            measureContentJson = content,
            measureTime = measureTime,
            measureType = 11,
            type = "heart_ecg",
            uid = selectedFamily
        )
        // Runs in order: upload, delete the device's ECG history, fetch the latest stored ECG,
        // then show the dialog. If the upload's await throws, none of the later steps run. The
        // last two lambdas show and dismiss the progress dialog.
        rxLifeScope.execute({
            val param = RxHttp.postEncryptJson("/measure/upload").apply {
                addAll(JsonKit.parseToJson(measureData))
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
            param.toParser(object : BodyParser<Any>() {})
                .await()

            // 删除设备历史数据
            ASeriesBleService.deleteEcgHistoryData()
            val ecg0 = fetchLatestResult()
            this@HeartEcgMeasureASeriesActivity.newAlertDialog(
                R.string.your_ecg_result_created,
                {
                    // The detail screen needs the server's duid. A missing or empty one shows an
                    // error toast and keeps this screen open.
                    if (ecg0.duid.isNullOrEmpty()) {
                        ToastKit.show(R.string.data_error_unable_to_view)
                        return@newAlertDialog
                    }
                    val duid = ecg0.duid ?: return@newAlertDialog
                    // Active members of types 2 and 3 count as VIP, as on the G-series screen; if
                    // vipInfo has not loaded yet this is false.
                    val isVip = (vipInfo?.vipType == 2
                            || vipInfo?.vipType == 3) && vipInfo?.vipState == 1
                    HeartEcgDetailActivity.viewEcgDetail(
                        this@HeartEcgMeasureASeriesActivity,
                        duid,
                        isVip
                    )
                    finish()
                },
                {
                    finish()
                }
            )
        }, null, {
            this.showProgressDialog(R.string.operating)
        }, {
            this.dismissProgressDialog()
        })
    }

    /**
     * Reads the newest stored ECG for the selected family member. Called right after the upload,
     * it supplies the duid used to open the detail screen.
     */
    suspend fun fetchLatestResult(): Ecg {
        val param = RxHttp.getEncrypt("/measure/ecg/getLatestOne").apply {
            addAll(hashMapOf("uid" to UserConfigMMKV.selectedFamilyId))
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }
        return param
            .toParser(object : BodyDataParser<Ecg>() {})
            .await()
    }

}
