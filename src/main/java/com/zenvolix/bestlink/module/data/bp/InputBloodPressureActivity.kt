/*
 * Lets the user record a blood pressure reading by hand and upload it. initialize sets up the two
 * rulers and their labels, and bindEvent keeps those labels in step with the rulers and with
 * satDate. commitBloodPressure reads the rulers and satDate at the moment of the click. satDate is
 * the shared state: the pickers write it, and both the label refresh and the upload read it. After
 * a successful upload the screen returns RESULT_OK and closes.
 */
package com.zenvolix.bestlink.module.data.bp

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.DatePickerDialog
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.DeviceScanQRCodeActivity
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.view.LockableNestedScrollView
import com.zenvolix.bestlink.view.RulerView
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import java.util.Calendar
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class InputBloodPressureActivity : CommonActivity() {

    /**
     * Time of the reading. It starts as the time the screen opened and changes only through the
     * date and time pickers.
     */
    private val satDate = Calendar.getInstance()

    override fun initialize() {
        setAppBarTitle(R.string.record_manually)
        setDateAndTime()
        findViewById<TextView>(R.id.commit).isEnabled = true

        findViewById<RulerView>(R.id.systolicRulerView).setValue(80f, 200f, 120f, 1f, 10)
        findViewById<RulerView>(R.id.diastolicRulerView).setValue(45f, 180f, 80f, 1f, 10)

        // The labels are filled from the rulers here because the change listeners are only
        // attached later, in bindEvent, so they never report the starting values.
        findViewById<TextView>(R.id.systolic).text =
            findViewById<RulerView>(R.id.systolicRulerView).currentValue.toInt().toString()
        findViewById<TextView>(R.id.diastolic).text =
            findViewById<RulerView>(R.id.diastolicRulerView).currentValue.toInt().toString()

        // The bind-device link appears only when no product type has been saved.
        findViewById<TextView>(R.id.toBindDevice).visibility =
            if (DeviceConfigMMKV.getSavedProductType() == null) View.VISIBLE else View.GONE
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.collapseAppBarLeftButton)
            .setOnClickListener { onBackPressedSupport() }

        findViewById<LinearLayout>(R.id.dateLayout).setOnClickListener {
            // The earliest date that can be picked is midnight on 1 January 2020, since Calendar
            // months start at zero and 0 means January.
            val minDate = Calendar.getInstance().apply { set(2020, 0, 1, 0, 0, 0) }
            DatePickerDialog.show(supportFragmentManager, satDate, minDate) {
                // Each picker replaces the whole timestamp with the value it returns, then
                // refreshes both labels.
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
        findViewById<RulerView>(R.id.systolicRulerView).setOnValueChangedListener {
            findViewById<TextView>(R.id.systolic).text = it.toInt().toString()
        }
        // The scroll view is locked while a ruler is being dragged, so a vertical scroll cannot
        // take over the horizontal drag. It unlocks again when the drag ends.
        findViewById<RulerView>(R.id.systolicRulerView).setOnViewDragListener {
            findViewById<LockableNestedScrollView>(R.id.scrollView).setScrollable(!it)
        }
        findViewById<RulerView>(R.id.diastolicRulerView).setOnValueChangedListener {
            findViewById<TextView>(R.id.diastolic).text = it.toInt().toString()
        }
        findViewById<RulerView>(R.id.diastolicRulerView).setOnViewDragListener {
            findViewById<LockableNestedScrollView>(R.id.scrollView).setScrollable(!it)
        }
        findViewById<TextView>(R.id.commit).setOnClickListener {
            commitBloodPressure()
        }
        findViewById<TextView>(R.id.toBindDevice).setOnClickListener {
            DeviceScanQRCodeActivity.scanAndBindDirectly(this)
        }
    }

    private fun setDateAndTime() {
        // Called after every picker change so the labels always show the time that will be
        // uploaded.
        findViewById<TextView>(R.id.dateValue).text =
            TimeKit.toPatternString(satDate.timeInMillis, "yyyy/MM/dd")
        findViewById<TextView>(R.id.timeValue).text =
            TimeKit.toPatternString(satDate.timeInMillis, "HH:mm")
    }

    private fun commitBloodPressure() {
        // If no family member is selected, nothing is sent and the user gets no message.
        val familyMemberId = UserConfigMMKV.selectedFamilyId ?: return
        rxLifeScope.execute({

            // Ruler values are cut down to whole numbers by toInt, so 119.7 is sent as 119. The
            // record time is sent in epoch milliseconds.
            RxHttp.postEncryptJson("/measure/upload").addAll(JsonKit.parseToJson(hashMapOf<String, Any>(
                "value1" to findViewById<RulerView>(R.id.systolicRulerView).currentValue.toInt(),
                "value2" to findViewById<RulerView>(R.id.diastolicRulerView).currentValue.toInt(),
                "measureItemType" to "bp",
                "measureMode" to 2,
                "recordTime" to satDate.timeInMillis,
                "uid" to familyMemberId,
            ))).addHeader("decrypt", "1").setDecoderEnabled(true)
                .toParser(object : BodyParser<Any?>() {}).await()

            // These lines run only after await returns without throwing. If the request fails they
            // are skipped, and the screen stays open with the entered values.
            setResult(RESULT_OK)
            finish()

            ToastKit.show(R.string.commit_succeeded)
        }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
    }

    override fun setViewLayout() = R.layout.activity_input_blood_pressure
}
