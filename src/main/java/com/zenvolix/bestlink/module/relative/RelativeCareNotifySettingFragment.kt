/*
 * Lets the user pick a daily start and end time for automatic care messages to one family member,
 * then sends that window to the server. initialize reads the current window from the arguments as
 * four-character "HHmm" strings and seeds two Calendars from them. It then builds two inline wheel
 * pickers that show only hours and minutes. On commit, the wheel values are copied back into those
 * Calendars and the window is checked to span at least 180 minutes. Both times are then formatted
 * as "HHmm" and posted. The pickers are lateinit, so initialize must have run before the commit
 * button is pressed.
 */
package com.zenvolix.bestlink.module.relative

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.rxLifeScope
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.view.TimePickerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.splitStringByLength
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.getHourOfDay
import com.jstudio.jkit.getMinute
import com.jstudio.jkit.parseToJson
import com.jstudio.jkit.setTime
import java.util.Calendar
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpJsonParam

class RelativeCareNotifySettingFragment : CommonFragment() {

    override fun setViewLayout(): Int = R.layout.fragment_auto_care_setting

    /**
     * Read once from the "arg1" argument, with an empty string when absent, and sent as
     * familyUserId in the request.
     */
    internal val familyUserId by lazy {
        arguments?.getString("arg1") ?: ""
    }
    private lateinit var startPicker: TimePickerView
    /**
     * Starts at the current time and is overwritten only by a valid argument window or by the
     * picker callback; only its hour and minute are ever read.
     */
    private var defaultStartDate = Calendar.getInstance()
    private lateinit var endPicker: TimePickerView
    private var defaultEndDate = Calendar.getInstance()

    override fun initialize() {
        setAppBarTitle(R.string.auto_push_care_msg)

        // Without arguments the window defaults to 18:00–21:00.
        val start = arguments?.getString("arg2") ?: "1800"
        val end = arguments?.getString("arg3") ?: "2100"
        // Equal-length, zero-padded "HHmm" values compare as integers in time order: "2100" >
        // "1800" seeds 18:00 and 21:00. A reversed or equal pair leaves both Calendars at the
        // current time.
        if (start.length == 4 && end.length == 4) {
            val endInt = end.toIntOrNull() ?: 0
            val startInt = start.toIntOrNull() ?: 0
            if (endInt > startInt) {
                // The first piece is used as the hour and the second as the minute, and a missing
                // piece falls back to 0.
                val startHour = start.splitStringByLength(2)?.getOrNull(0)?.toInt() ?: 0
                val startMinute = start.splitStringByLength(2)?.getOrNull(1)?.toInt() ?: 0

                val endHour = end.splitStringByLength(2)?.getOrNull(0)?.toInt() ?: 0
                val endMinute = end.splitStringByLength(2)?.getOrNull(1)?.toInt() ?: 0
                defaultStartDate.setTime(startHour, startMinute)
                defaultEndDate.setTime(endHour, endMinute)
            }
        }

        // The callback copies the chosen time into defaultStartDate. setType shows only the hour
        // and minute wheels, and setDecorView places the picker inside startPickerLayout instead
        // of a dialog.
        startPicker = TimePickerBuilder(context) { date, v ->
            defaultStartDate.timeInMillis = date.time
        }
            .setLayoutRes(R.layout.view_picker_view) {}
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .setLabel("", "", "", "", "", "")
            .setContentTextSize(20)
            .setTitleSize(15)
            .setSubCalSize(15)
            .isCenterLabel(false)
            .setDecorView(view?.findViewById<ViewGroup>(R.id.startPickerLayout))
            .isDialog(false)
            .setDividerColor(supportActivity.forAttrColor(R.attr.divider_1))
            .setOutSideColor(forColor(R.color.transparent))
            .setTextColorCenter(supportActivity.forAttrColor(R.attr.text_1))
            .setTextColorOut(forColor(R.color.gray))
            .setOutSideCancelable(false)
            .setGravity(Gravity.CENTER)
            .setDate(defaultStartDate)
            .build()
        startPicker.show(false)
        startPicker.dialogContainerLayout.setOnClickListener {

        }
        // With setOutSideCancelable(false) as well, neither a back press nor an outside tap can
        // dismiss the always-visible picker.
        startPicker.setKeyBackCancelable(false)

        // Mirrors the start picker but writes into defaultEndDate and sits in endPickerLayout.
        endPicker = TimePickerBuilder(context) { date, v ->
            defaultEndDate.timeInMillis = date.time
        }
            .setLayoutRes(R.layout.view_picker_view) {}
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .setLabel("", "", "", "", "", "")
            .setContentTextSize(20)
            .setTitleSize(15)
            .setSubCalSize(15)
            .isCenterLabel(false)
            .setDecorView(view?.findViewById<ViewGroup>(R.id.endPickerLayout))
            .isDialog(false)
            .setDividerColor(supportActivity.forAttrColor(R.attr.divider_1))
            .setOutSideColor(forColor(R.color.transparent))
            .setTextColorCenter(supportActivity.forAttrColor(R.attr.text_1))
            .setTextColorOut(forColor(R.color.gray))
            .setOutSideCancelable(false)
            .setGravity(Gravity.CENTER)
            .setDate(defaultEndDate)
            .build()
        endPicker.show(false)
        endPicker.dialogContainerLayout.setOnClickListener {

        }
        endPicker.setKeyBackCancelable(false)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.commit).setOnClickListener {
            // Pushes the wheels' current positions through the builder callbacks into the
            // Calendars; without this, scrolled but unconfirmed values would be ignored.
            startPicker.returnData()
            endPicker.returnData()
            // Converts to minutes since midnight: 18:00 → 1080 and 21:00 → 1260 give 180 and pass,
            // while 18:00–20:59 gives 179 and is rejected. An end earlier than the start is
            // negative, so a window cannot cross midnight.
            val startTime = defaultStartDate.getHourOfDay() * 60 + defaultStartDate.getMinute()
            val endTime = defaultEndDate.getHourOfDay() * 60 + defaultEndDate.getMinute()
            // the care period has to span at least three hours
            if (endTime - startTime >= 180) {
                val startText: String
                val startHour = defaultStartDate.getHourOfDay()
                val startMinute = defaultStartDate.getMinute()
                // Zero-pads each part into the same "HHmm" form read in initialize; for example,
                // 9:05 becomes "0905".
                startText = "${if (startHour < 10) "0$startHour" else startHour}" +
                        "${if (startMinute < 10) "0$startMinute" else startMinute}"

                val endText: String
                val endHour = defaultEndDate.getHourOfDay()
                val endMinute = defaultEndDate.getMinute()
                endText = "${if (endHour < 10) "0$endHour" else endHour}" +
                        "${if (endMinute < 10) "0$endMinute" else endMinute}"
                commit(
                    startText,
                    endText
                )
            } else {
                ToastKit.show(R.string.should_not_less_than_three)
            }
        }
    }

    private fun commit(start: String, end: String) {
        // With no stored user, this returns silently: no request is sent and no message is shown.
        val user = UserConfigMMKV.getUser() ?: return
        rxLifeScope.execute({
            val param = hashMapOf<String, Any?>()
            param["mainUserId"] = user.uid
            param["familyUserId"] = familyUserId
            // Always sent as 1, so saving a window also switches care on.
            param["careSwitch"] = 1
            param["careStartTime"] = start
            param["careEndTime"] = end
            (RxHttp.postEncryptJson("/family/updateFmRelation") as RxHttpJsonParam).apply {
                addAll(parseToJson(param))
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
                .toParser(object : BodyParser<Any>() {})
                .await()
            // Reached only after the awaited request returns; it reports RESULT_OK with no data to
            // the caller and then closes this fragment.
            setFragmentResult(Activity.RESULT_OK, null)
            pop()
        }, null, {
            // Shows a progress dialog for the request, which the next lambda dismisses.
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }
}
