/*
 * Edits one memo reminder for the device whose IMEI is stored in DeviceConfigMMKV.
 * initContentAndDateTime fills the form from the fragment arguments, which are the content and a
 * space-separated cron string with seconds first. bindEvent wires the repeat-mode list, the date
 * picker, save and delete. On save, createOrUpdateMemo checks the input, and the text shown in
 * repeatStyle picks which gen function builds the cron string before it is posted. Whether duid is
 * present decides between create and update, and whether the delete button is shown at all.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import androidx.core.view.forEach
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.DatePickerDialog
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.EmojiFilter
import com.zenvolix.bestlink.tools.alwaysGetGesture
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.contrarywind.view.WheelView
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_f_series_memo_detail.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class FSeriesMemoDetailFragment : CommonFragment() {

    /**
     * A null or empty duid means a new memo. Otherwise it names the memo that save updates and
     * delete removes.
     */
    private val duid by lazy { arguments?.getString("arg1") }

    //内容
    private val content by lazy { arguments?.getString("arg2") ?: "" }

    //cron
    private val cron by lazy { arguments?.getString("arg3") ?: "" }

    /**
     * Captured once when the fragment is created. It is the default date and is passed to the date
     * picker.
     */
    private val today = Calendar.getInstance()

    override fun initialize() {
        setAppBarTitle(R.string.memo_setting)
        initContentAndDateTime()
        if (!duid.isNullOrEmpty()) {
            setAppBarOptionButton(R.drawable.ic_delete)
        }
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        repeatSetting.setOnClickListener {
            // Index 0, 1 and 2 mean once, everyday and custom. Later code reads the mode back from
            // repeatStyle's text, not from this index.
            val repeatSettings = mutableListOf(R.string.once, R.string.everyday, R.string.custom)
            val dialog = ListDialog(repeatSettings, { index ->
                dateLayout.visibility = if (index == 0) View.VISIBLE else View.GONE
                cusRemindLayout.visibility = if (index != 2) View.GONE else View.VISIBLE
                repeatStyle.text = repeatSettings[index].forString()
            }, { res ->
                res.forString()
            })
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.show(parentFragmentManager, javaClass.simpleName)
        }
        dateLayout.setOnClickListener {
            // The upper bound starts from now, adds one year, then sets month 11 and day 31
            // through TimeKit.
            val latestDate = Calendar.getInstance().apply {
                TimeKit.setYear(this, TimeKit.getYear(this) + 1)
                TimeKit.setMonth(this, 11)
                TimeKit.setDayOfMonth(this, 31)
            }
            // The date is stored as yyyy-MM-dd text, which isTimeValid parses and
            // genOnceCornString splits on "-".
            DatePickerDialog.show(parentFragmentManager, today, today, latestDate) { selectedDate ->
                date.text = TimeKit.toPatternString(selectedDate, "yyyy-MM-dd")
            }
        }
        saveSetting.setOnClickListener {
            // Saving does nothing when no user is stored.
            UserConfigMMKV.user?.let {
                createOrUpdateMemo(it.uid)
            }
        }
        appBarRightButton.setOnClickListener {
            newAlertDialog(R.string.confirm_delete_memo, {
                deleteMemo()
            })
        }
    }


    //初始化内容
    private fun initContentAndDateTime() {
        memoContent.setText(content)
        memoContent.filters = arrayOf(EmojiFilter())
        date.text = TimeKit.toPatternString(today, "yyyy-MM-dd")
        // Fields as the gen functions write them: 0 seconds, 1 minute, 2 hour, 3 day of month, 4
        // month, 5 day of week, 6 year. For a new memo the cron is empty, so this gives a single
        // empty field; it is only indexed when duid is set.
        val whCron = cron.split(" ")
        //hour
        hourPicker.run {
            initStyle()
            alwaysGetGesture()
            adapter =
                ArrayWheelAdapter((0..23).toMutableList())
            // A new memo defaults to 12:30. The adapters hold 0..23 and 0..59, so a wheel index
            // equals its value.
            val time = if (duid.isNullOrEmpty()) 12 else whCron[2].toInt()
            currentItem = time
        }
        minutePicker.run {
            initStyle()
            alwaysGetGesture()
            adapter =
                ArrayWheelAdapter((0..59).toMutableList())
            val time = if (duid.isNullOrEmpty()) 30 else whCron[1].toInt()
            currentItem = time
        }
        // Stops before mode detection, so an empty cron is never indexed past its single field.
        if (cron.isEmpty()) return
        when {
            //每日
            whCron.last() == "?" -> {
                repeatStyle.setText(R.string.everyday)
                UIKit.gone(dateLayout)
                UIKit.gone(cusRemindLayout)
            }
            //自定义
            whCron[3] == "?" -> {
                repeatStyle.setText(R.string.custom)
                UIKit.gone(dateLayout)
                UIKit.visible(cusRemindLayout)
                // The checkbox at child index i stands for day i+1, so "1,3" checks the first and
                // third boxes.
                val repeatDays = cron.split(" ").last().split(",")
                checkBoxLayout.forEach {
                    if (repeatDays.contains((checkBoxLayout.indexOfChild(it) + 1).toString())) {
                        (it as CheckBox).isChecked = true
                    }
                }
            }
            //单次
            else -> {
                repeatStyle.setText(R.string.once)
                UIKit.visible(dateLayout)
                UIKit.gone(cusRemindLayout)
                // Rebuilds yyyy-MM-dd from fields 6, 4 and 3 (year, month, day), the reverse of
                // genOnceCornString.
                date.text = if (cron.isEmpty()) TimeKit.toPatternString(today, "yyyy-MM-dd") else cron.split(" ").let {
                    "${it[6]}-${it[4]}-${it[3]}"
                }

            }
        }
    }

    /**
     * 保存或更新 memo
     */
    private fun createOrUpdateMemo(uid: String) {
        val contentText = memoContent.text
        if (contentText.isNullOrEmpty()) {
            ToastKit.show(R.string.content_should_not_be_empty)
            return
        }
        //若时间在当前时间之前
        if (!isTimeValid()) {
            ToastKit.show(R.string.memo_remind_time_invalid)
            return
        }
        //cron
        val cronString = when {
            repeatStyle.text == R.string.once.forString() -> {
                genOnceCornString()
            }
            repeatStyle.text == R.string.everyday.forString() -> {
                genEveryDayCornString()
            }
            else -> {
                genRepeatCornString()
            }
        }
        // Only genRepeatCornString returns null, and it does so when no day box is checked.
        if (cronString == null) {
            ToastKit.show(R.string.please_set_cus_choice)
            return
        }
        // The third and fourth lambdas show and dismiss a progress dialog around the request
        // block.
        rxLifeScope.execute({
            val json = hashMapOf(
                "content" to memoContent.text.toString(),
                "imei" to DeviceConfigMMKV.fSeriesDeviceIMEI,
                "cron" to cronString,
                "uid" to uid
            )
            // With no duid, the memo is POSTed to the collection path. Otherwise it is POSTed to
            // its own path, followed by a GET to the switch path with state 1.
            if (duid.isNullOrEmpty()) {
                RxHttp.postEncryptJson("/memoria/book/").apply {
                    addAll(JsonKit.parseToJson(json))
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }.toParser(object : BodyParser<Any>() {}).await()
            } else {
                RxHttp.postEncryptJson("/memoria/book/$duid").apply {
                    addAll(JsonKit.parseToJson(json))
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }.toParser(object : BodyParser<Any>() {}).await()
                RxHttp.getEncrypt("/memoria/book/switch/$duid").apply {
                    addAll(
                        hashMapOf(
                            "state" to 1
                        )
                    )
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }.toParser(object : BodyParser<Any>() {}).await()
            }
            // Runs only if every await above returns without throwing. The caller then receives
            // RESULT_OK and this fragment is popped.
            ToastKit.show(R.string.save_successful)
            setFragmentResult(Activity.RESULT_OK, null)
            pop()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * 删除 memo
     */
    fun deleteMemo(){
        rxLifeScope.execute({
            // The single duid is sent as a JSON array. Unlike the save calls, this request sets
            // decrypt to "0" and the decoder is off.
            val ids = mutableListOf(duid)
            RxHttp.deleteJsonArray("/memoria/book/list").apply {
                addAll(JsonKit.parseToJson(ids))
                addHeader("decrypt", "0")
                setDecoderEnabled(false)
            }.toParser(object : BodyParser<Any>() {}).await()
            setFragmentResult(Activity.RESULT_OK,null)
            pop()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * 判断时间是否合理
     */
    private fun isTimeValid(): Boolean {
        when {
            // Repeating reminders skip the check. Only a once reminder must lie strictly after the
            // current time.
            repeatStyle.text != R.string.once.forString() -> {
                return true
            }
            else -> {
                val now = Calendar.getInstance()
                // The wheel values are written unpadded, e.g. "8:5". A null parse result counts as
                // invalid.
                val remindDate =
                    SimpleDateFormat(
                        "yyyy-MM-dd HH:mm",
                        Locale.getDefault()
                    ).parse("${date.text} ${hourPicker.currentItem}:${minutePicker.currentItem}")
                return if (remindDate == null) false else Calendar.getInstance().apply {
                    time = remindDate
                }.after(now)
            }
        }
    }

    /**
     * With date Y-M-D, hour 8 and minute 5, this gives "0 5 8 D M ? Y", seven fields with the year
     * last.
     */
    private fun genOnceCornString(): String {
        val datePicker = date.text.split("-")
        return "0 ${minutePicker.currentItem} ${hourPicker.currentItem} ${datePicker[2]} ${datePicker[1]} ? ${datePicker[0]}"
    }

    private fun genRepeatCornString(): String? {
        // Each checked box appends its index plus one and a comma, e.g. "1,3,".
        val builder = StringBuilder()
        checkBoxLayout.forEach {
            if ((it as CheckBox).isChecked) {
                builder.append("${checkBoxLayout.indexOfChild(it) + 1},")
            }
        }
        when {
            builder.isEmpty() -> {
                return null
            }
            // all seven days checked ("1,2,3,4,5,6,7,")
            builder.length == 14 -> {
                return genEveryDayCornString()
            }
            else -> {
                // Drops the trailing comma, so "1,3," becomes "1,3" and the result is "0 30 12 ? *
                // 1,3".
                builder.deleteCharAt(builder.lastIndex)
                return "0 ${minutePicker.currentItem} ${hourPicker.currentItem} ? * $builder"
            }
        }
    }

    private fun genEveryDayCornString(): String {
        // Six fields ending in "?", which is the form initContentAndDateTime checks first.
        return "0 ${minutePicker.currentItem} ${hourPicker.currentItem} * * ?"
    }

    /**
     * Shared styling for both wheels. Cyclic scrolling lets 23 wrap around to 0 and 59 wrap around
     * to 0.
     */
    private fun WheelView.initStyle() {
        setTextSize(20F)
        setTextColorCenter(forAttrColor(supportActivity, R.attr.colorPrimary))
        setItemsVisibleCount(5)
        setAlphaGradient(true)
        setCyclic(true)
        requestLayout()
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_memo_detail
    }


}
