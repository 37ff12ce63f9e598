/*
 * Lets the user edit health alert thresholds and the heart-rate measuring interval, either for
 * their own device or for a family member's device when a family user ID is passed in. Thresholds
 * come from an AlertConfig argument, with fixed fallbacks. Each ruler mirrors its value into a
 * text label. Saving sends the interval first and then an encrypted POST of the thresholds. On
 * success it returns RESULT_OK to the caller and pops itself.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.RulerDialog
import com.zenvolix.bestlink.entity.AlertConfig
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.alwaysGetGesture
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.isNullOrZero
import kotlinx.android.synthetic.main.fragment_f6_series_health_monitor.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpJsonParam

class F6SeriesHealthMonitorFragment : CommonFragment() {

    /**
     * Null when no AlertConfig was passed under "arg1", in which case every threshold below uses
     * its fallback value.
     */
    private val alertConfig by lazy {
        arguments?.getParcelable<AlertConfig>("arg1")
    }

    // 体温异常阈值
    private val maxAlertTemp: Double by lazy {
        alertConfig?.twMax ?: 37.2
    }

    // 收缩压异常阈值
    private val sBPMax: Int by lazy {
        alertConfig?.sbpMax ?: 120
    }

    // 血氧最低异常值
    private val minSpo2Alert: Int by lazy {
        alertConfig?.spo2Min?.toInt() ?: 90
    }

    // 心率最大异常值
    private val maxAlertHr: Int by lazy {
        alertConfig?.heartMax ?: 100
    }

    // 心率最小异常值
    private val minAlertHr: Int by lazy {
        alertConfig?.heartMin ?: 70
    }

    // 家庭成员用户ID
    private val familyUserId: String? by lazy {
        arguments?.getString("arg2")
    }

    // 家庭成员设备别名
    private val familyDeviceAlias: String? by lazy {
        arguments?.getString("arg3")
    }

    override fun initialize() {
        setAppBarTitle(R.string.health_monitor)
        // A non-empty family user ID switches the source from the user's own stored settings to
        // the family member's stored settings.
        val settings = if (familyUserId.isNullOrEmpty()) DeviceConfigMMKV.fSettings else DeviceConfigMMKV.familyFSettings
        val hrtstart = settings?.hrtstart
        val startTime = if (hrtstart.isNullOrZero()) {
            "10"
        } else {
            // hrtstart is in seconds and is shown in minutes, with 10 as the floor: 1800 shows
            // "30", 300 shows "10", and 650 also shows "10" through integer division.
            if (hrtstart!! < 600) "10" else (hrtstart / 60).toString()
        }
        intervalTime.text = startTime

        // A stored interval of zero or null means monitoring is off, which matches
        // updateAlertConfig sending 0 when the toggle is unchecked.
        functionToggle.isChecked = !hrtstart.isNullOrZero()
        setEnable(functionToggle.isChecked)
        bpAlertValue.text = sBPMax.toString()
        bpAlertRulerView.setValue(40F, 180F, sBPMax.toFloat(), 1F, 10)
        hrHighAlertValue.text = maxAlertHr.toString()
        hrHighValueRulerView.setValue(30F, 180F, maxAlertHr.toFloat(), 1F, 10)
        hrLowAlertValue.text = minAlertHr.toString()
        hrLowValueRulerView.setValue(30F, 180F, minAlertHr.toFloat(), 1F, 10)
        spo2hAlertValue.text = minSpo2Alert.toString()
        spo2hAlertRulerView.setValue(70F, 100F, minSpo2Alert.toFloat(), 1F, 5)
        // Shows the Double's own toString, for example "37.2", and this label is later parsed back
        // on save.
        tempHighAlertValue.text = maxAlertTemp.toString()
        tempHighValueRulerView.setValue(34F, 45F, maxAlertTemp.toFloat(), 0.1F, 10)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        functionToggle.setOnClickListener {
            setEnable(functionToggle.isChecked)
        }
        remindIntervalLayout.setOnClickListener {
            RulerDialog.show(
                parentFragmentManager,
                forString(R.string.choose_interval_time),
                forString(R.string.minute),
                10F, 480F,
                intervalTime.text.toString().toFloat(), 10F, 6, true
            ) {
                intervalTime.text = it.toInt().toString()
            }
        }
        bpAlertRulerView.setOnValueChangedListener {
            bpAlertValue.text = it.toInt().toString()
        }
        bpAlertRulerView.alwaysGetGesture()
        resetBp.setOnClickListener {
            // Reset values are fixed literals and do not reuse the thresholds loaded from
            // alertConfig.
            bpAlertRulerView.setValue(120f)
        }
        hrHighValueRulerView.setOnValueChangedListener {
            hrHighAlertValue.text = it.toInt().toString()
        }
        hrHighValueRulerView.alwaysGetGesture()
        hrLowValueRulerView.setOnValueChangedListener {
            hrLowAlertValue.text = it.toInt().toString()
        }
        hrLowValueRulerView.alwaysGetGesture()
        resetHr.setOnClickListener {
            hrHighValueRulerView.setValue(100f)
            // The low heart-rate reset is 60, while the fallback used when no config is passed is
            // 70.
            hrLowValueRulerView.setValue(60f)
        }
        spo2hAlertRulerView.setOnValueChangedListener {
            spo2hAlertValue.text = it.toInt().toString()
        }
        spo2hAlertRulerView.alwaysGetGesture()
        resetSpo2h.setOnClickListener {
            spo2hAlertRulerView.setValue(95f)
        }
        tempHighValueRulerView.setOnValueChangedListener {
            // Keeps the full float text rather than an Int, because the saved temperature is read
            // from this label and not from the ruler.
            tempHighAlertValue.text = it.toString()
        }
        tempHighValueRulerView.alwaysGetGesture()
        resetTemp.setOnClickListener {
            tempHighValueRulerView.setValue(37.2F)
        }
        saveSetting.setOnClickListener {
            updateAlertConfig()
        }
    }

    private fun updateAlertConfig() {
        // With no logged-in user, saving silently does nothing.
        val user = UserConfigMMKV.user ?: return
        val isFamily = familyUserId.isNullOrEmpty().not()
        // Read on the main thread before the coroutine starts; toInt would throw if the label were
        // not numeric.
        val interval = intervalTime.text.toString().toInt()
        rxLifeScope.execute({
            // Converts minutes to seconds, so 30 becomes 1800, and sends 0 to switch measuring
            // off. This call finishes before the alert config request is made.
            val s = if (functionToggle.isChecked) interval * 60 else 0
            // 设置心率检测频率
            FSeriesNetworkService.setUpHeartRateFrequency(s, isFamily)
            // 设置告警配置
            val params = hashMapOf<String, Any?>()
            params["sbpMax"] = bpAlertRulerView.currentValue.toInt()
            params["heartMax"] = hrHighValueRulerView.currentValue.toInt()
            params["heartMin"] = hrLowValueRulerView.currentValue.toInt()
            params["spo2Min"] = spo2hAlertRulerView.currentValue.toInt()
            // twMax is taken from the label text, so it keeps one decimal place, for example 37.2,
            // while the other values are truncated to Int.
            params["twMax"] = tempHighAlertValue.text.toString().toDouble()
            params["twMin"] = 32.0 // 体温下限固定为32
            params["createUserUid"] = user.uid
            // createUserUid is always the logged-in user, while uid is the account whose
            // thresholds change.
            params["uid"] = if (isFamily) familyUserId else user.uid
            // 加密提交
            val param = (RxHttp.postEncryptJson("/user/config/update") as RxHttpJsonParam).apply {
                addAll(JsonKit.parseToJson(params))
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
            // If either request fails, the remaining steps are skipped, so no toast, result or pop
            // happens.
            param.toParser(object : BodyParser<Any>() {}).await()
            ToastKit.show(R.string.save_successful)
            setFragmentResult(Activity.RESULT_OK, null)
            pop()
        }, null, {
            // Runs before the block above, and the progress dialog is dismissed in the last
            // callback once the block ends.
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    private fun setEnable(enable: Boolean) {
        // Only the interval row is dimmed and disabled; the threshold rulers stay editable
        // whatever the toggle state.
        remindIntervalLayout.alpha = if (enable) 1f else 0.5f
        remindIntervalLayout.isEnabled = enable
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f6_series_health_monitor
    }

}
