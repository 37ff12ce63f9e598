/*
 * Lets the user enter one blood sugar reading by hand and upload it. The reading's date and time
 * live in the single Calendar satDate, which both pickers overwrite and setDateAndTime reads back
 * into its two labels. The ruler's value is mirrored into a text label on every change. Committing
 * maps the checked meal button to a period number and posts the reading with the ruler value
 * rounded to one decimal. Only when the upload succeeds does the screen return RESULT_OK and
 * close.
 */
package com.zenvolix.bestlink.module.data.bs

import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.DatePickerDialog
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.view.LockableNestedScrollView
import com.zenvolix.bestlink.view.RulerView
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.round
import java.util.Calendar
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * Records one blood sugar reading by hand, as the blood pressure and temperature entries do: the
 * value on a ruler (mmol/L), the time period of the meal, date (from 2020-01-01) and time; the
 * reading is uploaded for the selected family member.
 */
class InputBloodSugarActivity : CommonActivity() {

    /**
     * Holds date and time together; it starts at the current moment and is the only source for
     * both labels and the uploaded recordTime.
     */
    private val satDate = Calendar.getInstance()

    override fun setViewLayout() = R.layout.activity_input_blood_sugar

    override fun initialize() {
        setAppBarTitle(R.string.record_manually)
        setDateAndTime()
        // The ruler must be set up here, before the next line reads its value, so the label opens
        // showing the ruler's starting value.
        findViewById<RulerView>(R.id.rulerView).setValue(1f, 33.3f, 5.6f, 0.1f, 10)
        findViewById<TextView>(R.id.bloodSugar).text = findViewById<RulerView>(R.id.rulerView).currentValue.round()
    }

    override fun bindEvent() {
        findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener { onBackPressedSupport() }
        findViewById<View>(R.id.dateLayout).setOnClickListener {
            // The lower bound is midnight on 1 January 2020 (month 0 is January); set leaves the
            // milliseconds of the current time in place.
            DatePickerDialog.show(supportFragmentManager, satDate, Calendar.getInstance().apply { set(2020, 0, 1, 0, 0, 0) }) {
                // The whole timestamp is replaced and then both labels are refreshed, so date and
                // time always match satDate.
                satDate.timeInMillis = it.time
                setDateAndTime()
            }
        }
        findViewById<View>(R.id.timeLayout).setOnClickListener {
            TimePickerDialog.show(supportFragmentManager, satDate) {
                satDate.timeInMillis = it.time
                setDateAndTime()
            }
        }
        findViewById<RulerView>(R.id.rulerView).setOnValueChangedListener {
            findViewById<TextView>(R.id.bloodSugar).text = it.round()
        }
        // While the ruler is dragged the scroll view is locked, so vertical scrolling does not
        // take over the gesture; it unlocks when the drag ends.
        findViewById<RulerView>(R.id.rulerView).setOnViewDragListener {
            findViewById<LockableNestedScrollView>(R.id.scrollView).setScrollable(!it)
        }
        findViewById<TextView>(R.id.commit).setOnClickListener { commitBloodSugar() }
    }

    private fun setDateAndTime() {
        findViewById<TextView>(R.id.dateValue).text = TimeKit.toPatternString(satDate.timeInMillis, "yyyy/MM/dd")
        findViewById<TextView>(R.id.timeValue).text = TimeKit.toPatternString(satDate.timeInMillis, "HH:mm")
    }

    private fun commitBloodSugar() {
        // With no selected family member, the tap does nothing and shows no message.
        val familyMemberId = UserConfigMMKV.selectedFamilyId ?: return
        // 1 fasting, 2 postprandial, 3 before meal, 4 random, as the summary's rows count them.
        val timePeriod = when (findViewById<RadioGroup>(R.id.timePeriodGroup).checkedRadioButtonId) {
            R.id.fasting -> 1
            R.id.postprandial -> 2
            R.id.beforeMeal -> 3
            else -> 4
        }
        // The progress dialog is shown before the upload and dismissed afterwards by the two
        // trailing blocks.
        rxLifeScope.execute({
            // The ruler value is rounded to one decimal: 5.64 times 10 is 56.4, Math.round gives
            // 56, and dividing by 10.0 gives 5.6. The parsed response body is not used.
            RxHttp.postEncryptJson("/measure/upload").addAll(JsonKit.parseToJson(hashMapOf<String, Any>(
                "value1" to findViewById<RulerView>(R.id.rulerView).currentValue.let { Math.round(it * 10) / 10.0 },
                "timePeriod" to timePeriod,
                "measureItemType" to "bs",
                "measureMode" to 2,
                "recordTime" to satDate.timeInMillis,
                "uid" to familyMemberId,
            ))).addHeader("decrypt", "1").setDecoderEnabled(true)
                .toParser(object : BodyParser<Any?>() {}).await()
            // Runs only after await returns normally, so a failed upload leaves the screen open
            // with no result set.
            setResult(RESULT_OK)
            finish()
            ToastKit.show(R.string.commit_succeeded)
        }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
    }
}
