/*
 * Runs one workout session on the connected watch. A 3-2-1 countdown loads a GPS or basic training
 * fragment, then starts sport mode through the G-series or A-series BLE service and ticks a
 * seconds timer into liveTimer. GPS sport types first go through location permission checks, which
 * also ask for background location on Android Q and later. A-series heart-rate samples are
 * collected as they arrive. Stopping comes from the back button, a SportModeStopEvent or
 * notifyToStop, and is gated by the same 60-second rule: shorter sessions just close, longer ones
 * are uploaded.
 */
package com.zenvolix.bestlink.module.home.sport

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.bus.Bus
import com.zenvolix.bestlink.entity.ASeriesSportData
import com.zenvolix.bestlink.entity.ProductType
import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.zenvolix.bestlink.entity.SportMinute
import com.zenvolix.bestlink.entity.SportPathData
import com.zenvolix.bestlink.event.SportModeStopEvent
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleService
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.showIconToast
import com.zenvolix.bestlink.tools.transparentStatusBar
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import java.util.Calendar
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

@RuntimePermissions
class TrainingActivity : CommonActivity() {

    // 运动类型
    internal val sportType by lazy { intent.getIntExtra("arg1", -1) }

    // 运动名称
    private val sportName by lazy { intent.getStringExtra("arg2") }

    /**
     * Holds only the single summary record built at upload time; it is cleared and refilled on
     * each A-series upload.
     */
    private val singleSportList = mutableListOf<ASeriesSportRecord>()

    /**
     * Per-minute heart-rate entries; only its size is used at upload, sent as runningTimeCount.
     */
    private val sportMinuteList = mutableListOf<SportMinute>()

    // A系列数据
    private val aSeriesSportList = mutableListOf<ASeriesSportData>()

    /**
     * Advanced by each A-series sample, but the time stored with a sample comes from a fresh
     * Calendar, so it is the phone's clock when the sample arrives.
     */
    private val aCalendar = Calendar.getInstance()

    // 计时功能，单位：秒
    private var elapsedSecs: Int = 0

    /**
     * Set false by every stop path and never set back to true, so the timer loop ends within one
     * tick and cannot restart in this instance.
     */
    private var isTimerEnable = true

    /**
     * Posted with elapsedSecs once per second; postValue is used because the value is set from the
     * timer coroutine.
     */
    val liveTimer = MutableLiveData<Int>()

    override fun setViewLayout(): Int = R.layout.activity_doing_exercise

    override fun initialize() {
        Bus(this)
    }

    override fun bindEvent() {
        transparentStatusBar(this, true)
        BaseService.liveConnectingDeviceState.observe(this) {
            // Any state other than 139, including null, closes the screen. The toast is shown even
            // when the activity is already finishing.
            if (it == null || it != 139) {
                if (!isFinishing) {
                    finish()
                }
                ToastKit.show(R.string.device_disconnected)
            }
        }
    }

    override fun doExtra() {
        // GPS types must pass the location permission checks before the countdown; other types
        // start the countdown at once.
        if (isGpsSportMode(sportType)) {
            doStartLogicWithPermissionCheck()
        } else {
            playAnimation {
                when (DeviceConfigMMKV.savedProductType) {
                    ProductType.GSeries -> {
                        GSeriesBleService.startSportMode(sportType)
                    }

                    ProductType.ASeries -> {
                        ASeriesBleService.startSport(sportType) { _, map ->
                            val heartRate = map["heartRate"] as Int
                            // On this path, samples with a zero or negative heart rate are dropped
                            // before being recorded.
                            if (heartRate <= 0) {
                                return@startSport
                            }
                            handleASeriesSportData(map)
                        }
                    }

                    else -> {}
                }

                // Runs only after the countdown, so elapsedSecs starts about 4.3 seconds after the
                // screen opens.
                startTimer()
            }
        }
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @NeedsPermission(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    /**
     * Called by the generated doStartLogicWithPermissionCheck once fine and coarse location are
     * granted.
     */
    fun doStartLogic() {

        // On Q and later, background location needs a separate request, so a dialog explains this
        // first; declining it closes the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            newAlertDialog(
                R.string.need_back_location_always,
                {
                    getLocationInQWithPermissionCheck()
                },
                {
                    finish()
                },
                R.string.give_permission
            )
        } else {
            playAnimation {
                when (DeviceConfigMMKV.savedProductType) {
                    ProductType.GSeries -> {
                        GSeriesBleService.startSportMode(sportType)
                    }

                    ProductType.ASeries -> {
                        ASeriesBleService.startSport(sportType) { _, map ->
                            val heartRate = map["heartRate"]
                            // Here only a missing or zero heart rate is skipped, so negative
                            // values still reach handleASeriesSportData.
                            if (heartRate != null && heartRate != 0) {
                                handleASeriesSportData(map)
                            }
                        }
                    }

                    else -> {}
                }

                startTimer()
            }
        }
    }

    @OnPermissionDenied(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    /**
     * A denied location request ends the session before anything has been started on the device.
     */
    fun onDenyGrantLocationPermission() {
        ToastKit.show(R.string.need_gps_location_permission)
        finish()
    }

    @OnNeverAskAgain(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    /**
     * Runs when location was denied with "never ask again"; both dialog buttons close the screen,
     * and one also opens the app settings page.
     */
    fun onShowRationale() {
        newAlertDialog(R.string.no_permission_to_mark_sport_path, {
            IntentKit.toAppSettingPage(this)
            finish()
        }, {
            finish()
        })
    }

    /**
     * Reached through getLocationInQWithPermissionCheck from the Q dialog; it uses the same start
     * sequence as the pre-Q branch.
     */
    @NeedsPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    fun getLocationInQ() {
        playAnimation {
            when (DeviceConfigMMKV.savedProductType) {
                ProductType.GSeries -> {
                    GSeriesBleService.startSportMode(sportType)
                }

                ProductType.ASeries -> {
                    ASeriesBleService.startSport(sportType) { _, map ->
                        val heartRate = map["heartRate"]
                        if (heartRate != null && heartRate != 0) {
                            handleASeriesSportData(map)
                        }
                    }
                }

                else -> {}
            }

            startTimer()
        }
    }

    @OnPermissionDenied(
        Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )
    /**
     * Denying background location closes the screen, even though fine location was already
     * granted.
     */
    fun onDenyPermissionInQ() {
        ToastKit.show(R.string.need_gps_location_permission)
        finish()
    }

    @OnNeverAskAgain(
        Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )
    fun onShowRationaleInQ() {
        newAlertDialog(R.string.no_permission_to_mark_sport_path, {
            IntentKit.toAppSettingPage(this)
            finish()
        }, {
            finish()
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated function
        onRequestPermissionsResult(
            requestCode,
            grantResults
        )
    }

    private fun startTimer() {
        elapsedSecs = 0
        // Launched in the lifecycle scope, so the loop is also cancelled when the activity is
        // destroyed.
        rxLifeScope.launch {
            // Posts before incrementing, so the first value seen is 0, and the seconds shown lag
            // elapsedSecs by up to one second.
            while (isTimerEnable) {
                liveTimer.postValue(elapsedSecs)
                delay(1000)
                elapsedSecs++
            }
        }
    }

    /**
     * Stays false until the countdown has loaded the fragment, so back presses during the
     * countdown are ignored.
     */
    private var canGoBack = false

    /**
     * Timeline: 3 is shown, a 500 ms pause, then 3, 2 and 1 for 1 s each, then the go text for 800
     * ms. In total about 4.3 s pass before the fragment loads and block starts the device. If the
     * activity is destroyed mid-countdown, block never runs.
     */
    private fun playAnimation(block: () -> Unit) {
        val countdown = 3
        findViewById<TextView>(R.id.startCountDownTimer).text = countdown.toString()
        rxLifeScope.launch {
            delay(500)
            for (i in 0 until countdown) {
                findViewById<TextView>(R.id.startCountDownTimer).text =
                    (countdown - i).toString()
                // Each digit restarts the 500 ms grow-and-fade animation, which finishes before
                // the next 1 s step.
                scaleAndFade(findViewById(R.id.startCountDownTimer))
                delay(1000)
            }

            // Resets the view left by the last animation (scale 2, alpha 0) so the go text is
            // visible.
            findViewById<TextView>(R.id.startCountDownTimer).apply {
                scaleX = 0.5f
                scaleY = 0.5f
                alpha = 1f
                setText(R.string.lets_go)
            }
            delay(800)
            UIKit.gone(findViewById<TextView>(R.id.startCountDownTimer))
            val fragment = if (isGpsSportMode(sportType)) {
                GpsTrainingFragment()
            } else {
                BasicTrainingFragment()
            }
            loadRootFragment(R.id.fragmentContainer, fragment)
            // Set before block runs, so back presses are handled from the moment the device start
            // is requested.
            canGoBack = true
            block()
        }
    }

    private fun scaleAndFade(target: View) {
        // The previous animation leaves the view faded and doubled in size, so it is reset before
        // animating again.
        target.alpha = 1f
        target.scaleX = 1f
        target.scaleY = 1f
        target.animate()
            .setDuration(500)
            .scaleX(2f)
            .scaleY(2f)
            .alpha(0f)
            .start()
    }

    override fun onBackPressedSupport() {
        if (!canGoBack) return
        // With nested fragments on the stack, back pops one; only at the root does it start the
        // stop dialog.
        if (supportFragmentManager.backStackEntryCount > 1) {
            pop()
        } else {
            when (DeviceConfigMMKV.savedProductType) {
                ProductType.GSeries -> {
                    gSeriesSportStopLogic()
                }

                ProductType.ASeries -> {
                    aSeriesSportStopLogic()
                }

                else -> {}
            }
        }
    }

    private fun gSeriesSportStopLogic() {
        // Under 60 seconds, confirming stops the device and closes without uploading; the cancel
        // lambda does nothing, so the session continues.
        if (elapsedSecs < 60) {
            newAlertDialog(R.string.sure_to_end_this_sport, {
                isTimerEnable = false
                GSeriesBleService.stopSportMode()
                ActivityCompat.finishAfterTransition(this)
            }, {}, R.string.stop_sport)
        } else {
            newAlertDialog(R.string.sure_to_stop_sport, {
                isTimerEnable = false
                GSeriesBleService.stopSportMode()
                startToUploadGSeriesSportData()
            }, {
                // The second button only sends the app to the background; the device and the timer
                // keep running.
                moveTaskToBack(true)
            }, R.string.stop_sport, R.string.to_back_stage)
        }
    }

    /**
     * Mirrors the G-series rules, but stops the device with sportType and uploads the samples
     * collected in this activity instead of reading records back from the device.
     */
    private fun aSeriesSportStopLogic() {
        if (elapsedSecs < 60) {
            newAlertDialog(R.string.sure_to_end_this_sport, {
                isTimerEnable = false
                ASeriesBleService.stopSport(sportType)
                ActivityCompat.finishAfterTransition(this)
            }, {}, R.string.stop_sport)
        } else {
            newAlertDialog(R.string.sure_to_stop_sport, {
                isTimerEnable = false
                ASeriesBleService.stopSport(sportType)
                startToUploadASeriesSportData()
            }, {
                moveTaskToBack(true)
            }, R.string.stop_sport, R.string.to_back_stage)
        }
    }

    /**
     * The stop path with no confirmation. It stops the device first, then applies the same
     * 60-second rule to close or upload.
     */
    fun notifyToStop() {
        isTimerEnable = false

        when (DeviceConfigMMKV.savedProductType) {
            ProductType.ASeries -> {
                ASeriesBleService.stopSport(sportType)
            }

            ProductType.GSeries -> {
                GSeriesBleService.stopSportMode()
            }

            else -> {}
        }

        if (elapsedSecs < 60) {
            ActivityCompat.finishAfterTransition(this)
        } else {
            when (DeviceConfigMMKV.savedProductType) {
                ProductType.ASeries -> {
                    startToUploadASeriesSportData()
                }

                ProductType.GSeries -> {
                    startToUploadGSeriesSportData()
                }

                else -> {}
            }
        }
    }

    /**
     * Delivered on the main thread because notifyToStop shows UI and finishes the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStopEvent(event: SportModeStopEvent) {
        notifyToStop()
    }

    private fun startToUploadGSeriesSportData() {
        // With no user, nothing is uploaded and the screen stays open, even though the timer and
        // device have already stopped.
        if (UserConfigMMKV.user == null) {
            return
        }

        rxLifeScope.execute({
            // Records are read back from the device and sorted by start time, so the path is
            // attached to the latest one.
            var sportDatas = GSeriesBleService.readSportData().toMutableList()
            if (sportDatas.size > 1) {
                sportDatas.sortBy {
                    it.startTime
                }
            }

            // GPS轨迹只挂在最后一条记录上
            if (isGpsSportMode(sportType) && !GpsTrainingFragment.allPathData.isNullOrEmpty()) {
                sportDatas.lastOrNull()?.apply {
                    sportLocusList = GpsTrainingFragment.allPathData
                }
            }

            uploadSportData(sportDatas)
            // allPathData is shared with GpsTrainingFragment. It is cleared only after
            // uploadSportData returns, so an exception there leaves the path in place.
            GpsTrainingFragment.allPathData.clear()
            // Waits one second before closing and showing the success toast.
            delay(1000)
            ActivityCompat.finishAfterTransition(this@TrainingActivity)
            showIconToast(R.string.commit_success, R.drawable.ic_done)
        }, null, {
            // These lambdas show and dismiss the uploading progress dialog around the request.
            showProgressDialog(R.string.uploading)
        }, {
            dismissProgressDialog()
        })
    }

    @SuppressLint("MissingPermission")
    private fun startToUploadASeriesSportData() {
        if (UserConfigMMKV.user == null) {
            return
        }

        // No samples means nothing to upload, so the screen simply closes.
        if (aSeriesSportList.isEmpty()) {
            ActivityCompat.finishAfterTransition(this@TrainingActivity)
            return
        }

        val sportPathList: List<SportPathData>? =
            if (isGpsSportMode(sportType) && !GpsTrainingFragment.allPathData.isNullOrEmpty()) {
                GpsTrainingFragment.allPathData
            } else {
                null
            }

        LogKit.w(javaClass.simpleName, aSeriesSportList.toString())

        val sportStartTime = aSeriesSportList.firstOrNull()?.recordTime ?: 0L
        val sportEndTime = aSeriesSportList.lastOrNull()?.recordTime ?: 0L
        // Duration is the span between the first and last sample in seconds, raised to at least
        // 60; for example, samples 45 s apart give 60.
        var duration = ((sportEndTime - sportStartTime) / 1000).toInt()
        if (duration < 60) {
            duration = 60
        }
        // Distance, steps and calories are taken from the last sample only.
        val distance = aSeriesSportList.lastOrNull()?.distance ?: 0
        val steps = aSeriesSportList.lastOrNull()?.step ?: 0
        val sportTypeName = ASeriesBleService.getSportTypes()[sportType] as String
        val sportTypeId = ASeriesBleService.formatSportType(sportType)
        // calorie is multiplied by 1000; a missing last sample gives 0.
        val energy = aSeriesSportList.lastOrNull()?.calorie?.times(1000) ?: 0
        val deviceId = DeviceConfigMMKV.deviceInfo?.deviceDuid
        // Integer average; for heart rates 70, 80 and 95, 245/3 gives 81. The list is non-empty
        // here, so the division cannot be by zero.
        val averageHeartRate = aSeriesSportList.sumOf { it.heartRate }/aSeriesSportList.size

        val maxHeart = aSeriesSportList.maxOfOrNull {
            it.heartRate
        } ?: 0

        val minHeart = aSeriesSportList.minOfOrNull {
            it.heartRate
        } ?: 0

        val runDistance = sportMinuteList.size

        // Integer division before the conversion: 250 distance over 60 s gives 4, sent as 4.0.
        val speed = if (distance == 0) {
            0.0
        } else {
            (distance / duration).toDouble()
        }

        val userUid = UserConfigMMKV.user?.uid!!

        val singleRecordData = ASeriesSportRecord(
            analysis = sportTypeName,
            aspSportType = sportTypeId,
            energy = energy,
            extendFlag = 0,
            gpsRunMinute = 0,
            deviceId = deviceId,
            deviceType = null,
            distance = distance,
            distanceItemList = null,
            duration = duration,
            endTime = sportEndTime,
            heartRate = averageHeartRate,
            heartRateFlag = 0,
            heartRateMax = maxHeart,
            operation = 12,
            runDistance = 0,
            heartRateMin = minHeart,
            runDistanceAvg = 0,
            runDistanceMax = 0,
            runDistanceMin = 0,
            runSplitted = 0L,
            runningTimeCount = runDistance,
            startTime = sportStartTime,
            speed = speed,
            timestamp = sportStartTime,
            totalSteps = steps,
            uid = userUid,
            createLbs = 0,
            sportLocusList = sportPathList,
            speedSec = null,
            HeartSecList = null
        )

        // Cleared first, so a second call sends one record instead of appending to an earlier one.
        singleSportList.clear()
        singleSportList.add(singleRecordData)

        // The screen closes once the upload is done: its scope ends with it.
        rxLifeScope.execute({
            uploadSportData(singleSportList)
            delay(1000)
            ActivityCompat.finishAfterTransition(this@TrainingActivity)
            showIconToast(R.string.commit_success, R.drawable.ic_done)
        })
    }

    /**
     * Each value in map is cast to a fixed type, so a missing key or a different type throws here.
     */
    private fun handleASeriesSportData(map: Map<Any, Any?>) {
        LogKit.i(javaClass.simpleName, map.toString())

        val sportCalorie = map["sportsRealCalories"] as Int

        val tempCalendar = Calendar.getInstance()
        // 设备时间以2000-01-01为起点
        aCalendar.timeInMillis = aCalendar.timeInMillis +
                (map["recordTime"] as Long - 946684800000L)

        // Stores calories, arrival time, heart rate, distance and steps; upload reads the first
        // and last entries and the heart rate of all of them.
        aSeriesSportList.add(
            ASeriesSportData(
                sportCalorie, tempCalendar.timeInMillis,
                map["heartRate"] as Int,
                map["sportsRealDistance"] as Int,
                map["sportsRealSteps"] as Int
            )
        )
        // One entry for each minute of the session that has samples.
        if (sportMinuteList.size <= elapsedSecs / 60) {
            // An entry is added while the list size is at most the current minute index, and it is
            // numbered by list size. For example, at elapsedSecs 130 with two entries, one with
            // minute 2 is added, and later samples in that minute add none.
            sportMinuteList.add(SportMinute(minute = sportMinuteList.size, recordTime = tempCalendar.timeInMillis, heartRate = map["heartRate"] as Int))
        }
    }

    companion object {
        /**
         * 进入开始运动页面
         * @param sportType 运动类型
         * @param sportName 运动名称
         */
        fun startSport(context: Context, sportType: Int, sportName: String) {
            // The extras arg1 and arg2 are what sportType and sportName read lazily, falling back
            // to -1 and null.
            val intent = Intent(context, TrainingActivity::class.java)
            intent.putExtra("arg1", sportType)
            intent.putExtra("arg2", sportName)
            context.startActivity(intent)
        }

        /**
         * The type codes are different sets for each product series; for example, 2 counts as GPS
         * on G-series but not on A-series. Any other product never uses GPS.
         */
        fun isGpsSportMode(sportType: Int): Boolean {
            with(DeviceConfigMMKV.savedProductType) {
                return if (this == ProductType.ASeries) {
                    sportType == 1 || sportType == 3 || sportType == 15 || sportType == 16
                } else if (this == ProductType.GSeries) {
                    sportType == 1 || sportType == 2 || sportType == 5 || sportType == 7
                } else {
                    false
                }
            }
        }

        /**
         * Sends the list as a JSON array with the decrypt header and the decoder enabled; the
         * parsed body is discarded, and failures propagate to the caller's scope.
         */
        suspend fun uploadSportData(data: List<Any>) {
            RxHttp.postEncryptJsonArray("/sport/data/batch/upload/single")
                .apply {
                    // The whole list is serialized by JsonKit and added as the request body.
                    addAll(JsonKit.parseToJson(data))
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }
                .toParser(object : BodyParser<Any>() {})
                .await()
        }
    }
}
