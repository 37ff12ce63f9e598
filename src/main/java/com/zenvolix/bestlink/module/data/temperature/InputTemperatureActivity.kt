/*
 * Lets the user record a body temperature by hand and upload it. A ruler widget supplies the
 * value, and the date and time pickers edit one shared Calendar. Commit posts both to the measure
 * upload endpoint. The Calendar starts at the current moment and is the only source for the shown
 * date, the shown time, the uploaded record time and the timestamp handed back to the caller. On
 * success the activity finishes with RESULT_OK.
 */
package com.zenvolix.bestlink.module.data.temperature

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.DatePickerDialog
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.DeviceScanQRCodeActivity
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.view.RulerView
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import java.util.Calendar
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class InputTemperatureActivity : CommonActivity() {

    /**
     * Record time being edited. Each picker writes into it, and setDateAndTime then redraws both
     * labels from it.
     */
    private val satDate = Calendar.getInstance()

    override fun initialize() {
        setAppBarTitle(R.string.record_manually)
        setDateAndTime()
        findViewById<TextView>(R.id.commit).isEnabled = true
        findViewById<RulerView>(R.id.rulerView).setValue(34f, 45f, 36f, 0.1f, 10)
        // The label is filled from the ruler right after setValue, so it matches the ruler before
        // any change callback has fired.
        findViewById<TextView>(R.id.temperature).text =
            findViewById<RulerView>(R.id.rulerView).getCurrentValue().toString()
        val productType = DeviceConfigMMKV.getSavedProductType()
        // The bind-device entry is shown only when no product type has been saved.
        findViewById<TextView>(R.id.toBindDevice).isVisible = productType == null
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.collapseAppBarLeftButton).setOnClickListener { onBackPressedSupport() }
        findViewById<LinearLayout>(R.id.dateLayout).setOnClickListener {
            // The first Calendar is the current selection. The second is built from fixed fields,
            // with hour, minute and second set to zero.
            DatePickerDialog.show(supportFragmentManager, satDate, Calendar.getInstance().apply {
                set(2020, 0, 1, 0, 0, 0)
            }) {
                // Only the millis are copied back, so the same satDate instance stays shared with
                // the time picker and the upload.
                satDate.timeInMillis = it.time
                setDateAndTime()
            }
        }
        findViewById<LinearLayout>(R.id.timeLayout).setOnClickListener {
            TimePickerDialog.show(supportFragmentManager, satDate) {
                satDate.timeInMillis = it.time
                setDateAndTime()
            }
        }
        findViewById<RulerView>(R.id.rulerView).setOnValueChangedListener { value ->
            findViewById<TextView>(R.id.temperature).text = value.toString()
            // Values outside 35 to 37.2 turn the number and unit to the error colour. For example,
            // 37.3 and 34.9 are flagged, while 37.2 and 35.0 keep the theme colours.
            if (value > 37.2f || value < 35f) {
                findViewById<TextView>(R.id.temperature).setTextColor(forColor(R.color.label_error))
                findViewById<TextView>(R.id.temperatureUnit).setTextColor(forColor(R.color.label_error))
            } else {
                findViewById<TextView>(R.id.temperature).setTextColor(forAttrColor(this, R.attr.text_1))
                findViewById<TextView>(R.id.temperatureUnit).setTextColor(forAttrColor(this, R.attr.text_4))
            }
        }
        findViewById<TextView>(R.id.commit).setOnClickListener {
            commitTemperature()
        }
        findViewById<TextView>(R.id.toBindDevice).setOnClickListener {
            DeviceScanQRCodeActivity.scanAndBindDirectly(this)
        }
    }

    private fun setDateAndTime() {
        findViewById<TextView>(R.id.dateValue).text = TimeKit.toPatternString(satDate.timeInMillis, "yyyy/MM/dd")
        findViewById<TextView>(R.id.timeValue).text = TimeKit.toPatternString(satDate.timeInMillis, "HH:mm")
    }


    private fun commitTemperature() {
        // Without a selected family id the commit returns at once and shows no message.
        val uid = UserConfigMMKV.selectedFamilyId ?: return
        rxLifeScope.execute({
            // The ruler is read at commit time, so the value sent is the one last shown.
            // recordTime is satDate's epoch millis.
            val params = hashMapOf(
                "value1" to findViewById<RulerView>(R.id.rulerView).getCurrentValue(),
                "measureItemType" to "tw",
                "measureMode" to 2,
                "recordTime" to satDate.timeInMillis,
                "uid" to uid,
            )
            // The body is sent as encrypted JSON with a decrypt header and the decoder enabled.
            // The parsed reply is awaited but not used.
            RxHttp.postEncryptJson("/measure/upload")
                .addAll(JsonKit.parseToJson(params))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(UploadResultParser())
                .await()
            // The caller gets the record time as a long extra under "arg1".
            setResult(Activity.RESULT_OK, Intent().putExtra("arg1", satDate.timeInMillis))
            finish()
            ToastKit.show(R.string.commit_succeeded)
        }, null, {
            // These two lambdas show and then dismiss the operating progress dialog around the
            // request.
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    override fun setViewLayout(): Int = R.layout.activity_input_temperature
}
