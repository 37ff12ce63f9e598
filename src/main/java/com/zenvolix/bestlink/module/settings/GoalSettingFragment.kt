/*
 * Shows and edits four goals (steps, sleep, calories, distance) on sliders, keeping them in step
 * with the server and a locally cached user. initialize fills the sliders from the cached user
 * when every target is non-zero. doExtra then fetches the server copy, writes it into the cache
 * and refills the sliders through setContent. Releasing a slider copies its value into the
 * matching label and enables confirm. Confirm scales the four slider values back to stored units
 * and posts them through updatePersonalInfo, which on success updates the cache, may push the
 * values to a connected device, and leaves the screen.
 */
package com.zenvolix.bestlink.module.settings

import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.UserBasicInfo
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleService
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesBleService
import com.zenvolix.bestlink.module.navigateToHome
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.newAlertDialog
import com.google.android.material.slider.Slider
import com.jstudio.jkit.AppKit
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.isNullOrZero
import com.jstudio.jkit.round
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class   GoalSettingFragment : CommonFragment() {
    /**
     * True when the fragment was opened with the boolean argument "arg1" set; a missing bundle or
     * key gives false. It changes back handling and makes a successful save navigate home first.
     */
    internal val isFromGuidance: Boolean by lazy { arguments?.getBoolean("arg1", false) ?: false }

    override fun initialize() {
        setAppBarTitle(R.string.goal)

        val stepTarget = UserConfigMMKV.user?.stepTarget
        val sleepTarget = UserConfigMMKV.user?.sleepTarget
        val calTarget = UserConfigMMKV.user?.calorieTarget
        val distanceTarget = UserConfigMMKV.user?.distanceTarget
        // Cached targets are shown only when all four are non-null and non-zero, so a partly
        // filled cache leaves the layout defaults until doExtra's fetch lands; the elvis returns
        // below cannot fire after this check.
        if (!stepTarget.isNullOrZero() && !sleepTarget.isNullOrZero() && !calTarget.isNullOrZero() && !distanceTarget.isNullOrZero()) {
            setContent(
                stepTarget ?: return,
                sleepTarget ?: return,
                calTarget ?: return,
                distanceTarget ?: return
            )
        }
    }

    override fun doExtra() {
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.execute {
            val basicInfo = RxHttp.getEncrypt("/user/info/getBasic")
                .addAll(hashMapOf("uid" to user.uid))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<UserBasicInfo>() {})
                .await()
            // Reached only if await returns without throwing. The cached user is changed field by
            // field and saved only after setContent, so a failed fetch leaves both the cache and
            // the sliders as initialize set them.
            user.sleepTarget = basicInfo.sleepTarget
            user.stepTarget = basicInfo.stepTarget
            user.calorieTarget = basicInfo.calorieTarget
            user.distanceTarget = basicInfo.distanceTarget
            setContent(
                basicInfo.stepTarget,
                basicInfo.sleepTarget,
                basicInfo.calorieTarget,
                basicInfo.distanceTarget
            )
            UserConfigMMKV.user = user
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_set_goal
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<Slider>(R.id.stepSlider).addOnSliderTouchListener(object:
            Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {

            }

            override fun onStopTrackingTouch(slider: Slider) {
                // Fires on release only, not while dragging; the step label truncates the float
                // with toInt, the same conversion confirm uses.
                requireView().findViewById<TextView>(R.id.stepGoal).text = slider.value.toInt().toString()
                requireView().findViewById<TextView>(R.id.confirm).isEnabled = true
            }
        })
        requireView().findViewById<Slider>(R.id.sleepSlider).addOnSliderTouchListener(object:
            Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
            }

            override fun onStopTrackingTouch(slider: Slider) {
                // Sleep and distance labels go through round() rather than toInt because
                // setContent puts half values such as 7.5 on these sliders.
                requireView().findViewById<TextView>(R.id.sleepLengthGoal).text = slider.value.round().toString()
                requireView().findViewById<TextView>(R.id.confirm).isEnabled = true
            }
        })
        requireView().findViewById<Slider>(R.id.calSlider).addOnSliderTouchListener(object:
            Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
            }

            override fun onStopTrackingTouch(slider: Slider) {
                requireView().findViewById<TextView>(R.id.calGoal).text = slider.value.toInt().toString()
                requireView().findViewById<TextView>(R.id.confirm).isEnabled = true
            }
        })
        requireView().findViewById<Slider>(R.id.distanceSlider).addOnSliderTouchListener(object:
            Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
            }

            override fun onStopTrackingTouch(slider: Slider) {
                requireView().findViewById<TextView>(R.id.distanceGoal).text = slider.value.round().toString()
                requireView().findViewById<TextView>(R.id.confirm).isEnabled = true
            }
        })
        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            val sleepLength = requireView().findViewById<Slider>(R.id.sleepSlider).value
            val step = requireView().findViewById<Slider>(R.id.stepSlider).value
            val cal = requireView().findViewById<Slider>(R.id.calSlider).value
            val distance = requireView().findViewById<Slider>(R.id.distanceSlider).value
            // Sliders hold display units, so they are scaled back before saving: sleep 7.5 becomes
            // 450, calories 1500 becomes 1,500,000, distance 7.0 becomes 7000, and steps are only
            // truncated. setContent reverses these scales when the values are loaded again.
            updatePersonalInfo((sleepLength * 60).toInt(), step.toInt(), (cal * 1000).toInt(), (distance * 1000).toInt())
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // During guidance the back press is consumed and a dialog is shown whose action quits the
        // whole app, instead of returning to the previous screen.
        return if (isFromGuidance) {
            newAlertDialog(R.string.quit_when_one_step_left, { AppKit.obtain().quit() })
            true
        }else {
            super.onBackPressedSupport()
        }
    }

    /**
     * Converts stored targets into slider positions and labels by integer division, which
     * truncates, so each value snaps down to a grid before special cases apply. Called from
     * initialize with cached values and from doExtra after the fetch.
     */
    internal fun setContent(stepTarget: Int, sleepTarget: Int, calTarget: Int, distanceTarget: Int) {
        // for step
        val ceilStepTarget = stepTarget / 1000
        // Steps snap down to a thousand: 8500 gives 8 and shows 8000. Above 22 thousand the
        // slider's valueTo is raised to the snapped target so it can hold it; below 3 thousand the
        // slider is held at 3000.
        if (ceilStepTarget > 22) {
            requireView().findViewById<Slider>(R.id.stepSlider).valueTo = (ceilStepTarget * 1000).toFloat()
        }
        requireView().findViewById<TextView>(R.id.stepGoal).text = (ceilStepTarget * 1000).toString()
        requireView().findViewById<Slider>(R.id.stepSlider).value = if (ceilStepTarget < 3) 3000F else (ceilStepTarget * 1000).toFloat()

        // for sleep
        val ceilSleepTarget = sleepTarget / 30
        // Sleep counts half steps of 30: 480 gives 16 and shows 8.0. Results above 24 are capped
        // at 12 and results below 6 are raised to 3, for both label and slider.
        when {
            ceilSleepTarget > 24 -> {
                requireView().findViewById<TextView>(R.id.sleepLengthGoal).text = 12.toString()
                requireView().findViewById<Slider>(R.id.sleepSlider).value = 12F
            }
            ceilSleepTarget < 6 -> {
                requireView().findViewById<TextView>(R.id.sleepLengthGoal).text = 3.toString()
                requireView().findViewById<Slider>(R.id.sleepSlider).value = 3F
            }
            else -> {
                requireView().findViewById<TextView>(R.id.sleepLengthGoal).text = (ceilSleepTarget * 0.5F).toString()
                requireView().findViewById<Slider>(R.id.sleepSlider).value = ceilSleepTarget * 0.5F
            }
        }

        // for calorie
        val ceilCalTarget = calTarget / 1000 / 100
        // Calories divide by 1000 and then by 100: 1,500,000 gives 15 and shows 1500. Above 30 the
        // slider's valueTo is raised; below 4 the slider sits at 400 while the label shows the
        // snapped value, e.g. 300 for 350,000.
        if (ceilCalTarget > 30) {
            requireView().findViewById<Slider>(R.id.calSlider).valueTo = (ceilCalTarget * 100).toFloat()
        }
        requireView().findViewById<TextView>(R.id.calGoal).text = (ceilCalTarget * 100).toString()
        requireView().findViewById<Slider>(R.id.calSlider).value = if (ceilCalTarget < 4) 400F else (ceilCalTarget * 100).toFloat()

        // for distance
        val ceilDistanceTarget = distanceTarget / 500
        // Distance counts steps of 500: 7000 gives 14 and shows 7.0. Results above 24 are capped
        // at 12 and results below 2 are set to 1.
        when {
            ceilDistanceTarget > 24 -> {
                requireView().findViewById<TextView>(R.id.distanceGoal).text = 12.toString()
                requireView().findViewById<Slider>(R.id.distanceSlider).value = 12F
            }
            ceilDistanceTarget < 2 -> {
                requireView().findViewById<TextView>(R.id.distanceGoal).text = 1.toString()
                requireView().findViewById<Slider>(R.id.distanceSlider).value = 1F
            }
            else -> {
                requireView().findViewById<TextView>(R.id.distanceGoal).text = (ceilDistanceTarget * 0.5F).toString()
                requireView().findViewById<Slider>(R.id.distanceSlider).value = ceilDistanceTarget * 0.5F
            }
        }
    }

    private fun updatePersonalInfo(sleepTarget: Int, stepTarget: Int, calTarget: Int, distanceTarget: Int) {
        // Without a cached user nothing is sent. The arguments already arrive in stored units from
        // the confirm handler.
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.execute({
            RxHttp.postEncryptJson("/user/info/updateBasic")
                .addAll(JsonKit.parseToJson(hashMapOf(
                    "uid" to user.uid,
                    "sleepTarget" to sleepTarget,
                    "stepTarget" to stepTarget,
                    "calorieTarget" to calTarget,
                    "distanceTarget" to distanceTarget,
                )))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {})
                .await()
            // Reached only after the post completes without throwing, so a failed request keeps
            // the old cached targets; targetFlagSet is raised on every successful save.
            user.sleepTarget = sleepTarget
            user.stepTarget = stepTarget
            user.calorieTarget = calTarget
            user.distanceTarget = distanceTarget
            UserConfigMMKV.user = user
            UserConfigMMKV.targetFlagSet = true
            ToastKit.show(R.string.modify_success)
            // 139: device connected
            if (BaseService.liveConnectingDeviceState.value == 139) {
                // Only the first bound series in the order G, S, A receives the sync; if none is
                // bound, nothing is pushed.
                when {
                    DeviceConfigMMKV.isGSeriesModelBound -> GSeriesBleService.syncPersonalInfoToDeviceService()
                    DeviceConfigMMKV.isSSeriesModelBound -> SSeriesBleService.syncPersonalInfoToDeviceService()
                    DeviceConfigMMKV.isASeriesModelBound -> ASeriesBleService.syncPersonalInfoToDeviceService()
                }
            }
            // navigateToHome runs only during guidance and always before the back press that
            // follows.
            if (isFromGuidance) navigateToHome(supportActivity, isFromGuidance)
            supportActivity.onBackPressed()
        }, null, {
            // Shows the operating dialog around the request; the last lambda dismisses it.
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }
}
