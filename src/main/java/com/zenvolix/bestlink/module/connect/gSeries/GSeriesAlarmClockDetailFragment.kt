/*
 * Edits one GSeriesAlarm2, either a new alarm or one passed in the arguments, and sends it over
 * GSeriesBleService as an add, modify or delete. doExtra creates a default alarm or restores the
 * date and time from the given one, sets the repeat controls to match, and then fills the hour and
 * minute wheels. The click handlers and wheel listeners change two pieces of shared state in
 * place: temp, which holds the repeat flags and one-time date, and calendar, which holds the
 * moment a one-time alarm would fire. Every handler reaches temp through ?., so it does nothing
 * while temp is null.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.core.view.forEach
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.DatePickerDialog
import com.zenvolix.bestlink.entity.GSeriesAlarm2
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.newAlertDialog
import com.contrarywind.view.WheelView
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.gone
import com.jstudio.jkit.hourOfDay
import com.jstudio.jkit.minute
import com.jstudio.jkit.setTime
import com.jstudio.jkit.toPatternString
import com.evmero.protocol.model.settings.Alarm2Setting
import java.util.Calendar

class GSeriesAlarmClockDetailFragment : CommonFragment() {
    /**
     * True when operateAction is 1, or when there are no arguments at all. A Bundle that lacks the
     * key returns 0, which means edit mode.
     */
    private val isCreate by lazy { (arguments?.getInt("operateAction") ?: 1) == 1 }
    /**
     * Changed in place by every handler. On save it is converted with toOrigin.
     */
    private var temp: GSeriesAlarm2? = null
    /**
     * The save check compares this against the current time, so the date dialog and both wheels
     * must keep it in step with temp.
     */
    private val calendar = Calendar.getInstance()

    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)
        temp = arguments?.getParcelable<GSeriesAlarm2>("arg1")
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        // Picking a one-time date clears the everyday and weekday choices. The dialog only offers
        // dates from now to one year ahead.
        requireView().findViewById<View>(R.id.once).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
            clearCustomOption()
            DatePickerDialog.show(parentFragmentManager,null, Calendar.getInstance(), Calendar.getInstance().apply {
                add(Calendar.YEAR, 1)
            }) {
                // The yyyy-MM-dd pattern always gives 10 characters, which is the length save
                // requires.
                val dateStr = it.toPatternString("yyyy-MM-dd")
                requireView().findViewById<RadioButton>(R.id.once).text = dateStr
                calendar.time = it
                temp?.apply {
                    // The picked date carries its own time of day, so the alarm's hour and minute
                    // are written back over it.
                    calendar.hourOfDay = hour
                    calendar.minute = minute
                    setUnRepeat(dateStr)
                }
            }

            // This runs as soon as show returns, without waiting for a pick. The alarm is first
            // set to the date calendar already holds, and a later pick overwrites it.
            val dateStr = calendar.toPatternString("yyyy-MM-dd")
            requireView().findViewById<RadioButton>(R.id.once).text = dateStr
            temp?.apply {
                calendar.hourOfDay = hour
                calendar.minute = minute
                setUnRepeat(dateStr)
            }
        }
        requireView().findViewById<View>(R.id.everyday).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.once).isChecked = false
            clearCustomOption()
            // Seven '1' flags mean every weekday.
            temp?.setRepeat("1111111")
        }
        val checkBoxLayout =
            requireView().findViewById<ViewGroup>(R.id.checkBoxLayout)
        checkBoxLayout.forEach { view ->
            view.setOnClickListener {
                requireView().findViewById<RadioButton>(R.id.once).isChecked = false
                requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
                // Rebuilds the flags from every box on each click, so the string always matches
                // the visible boxes.
                temp?.setRepeat(getRepeatDate())

            }
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            temp?.let { alarm ->
                if (alarm.unRepeatDate.length == 10 && alarm.repeatStatus.length == 7) {
                    // a one-time alarm must lie at least one minute in the future
                    if (alarm.isRepeat || calendar.timeInMillis >= System.currentTimeMillis() + 60000) {
                        val setting = alarm.toOrigin()
                        if (isCreate) {
                            GSeriesBleService.addAlarm2(setting)
                            pop()
                        } else {
                            GSeriesBleService.modifyAlarmClock2(setting)
                            pop()
                        }
                    } else {
                        ToastKit.show(R.string.choose_future_time)
                    }
                } else {
                    ToastKit.show(R.string.param_not_correct)
                }
            }
        }
        requireView().findViewById<View>(R.id.delete).setOnClickListener {
            newAlertDialog(R.string.sure_to_del_this_alarm, {
                temp?.let { alarm ->
                    if (alarm.id >= 0) {
                        val setting = alarm.toOrigin()
                        GSeriesBleService.deleteAlarm2(setting)
                    }
                }
                pop()
            })
        }
    }

    override fun doExtra() {
        if (isCreate) {
            // A new alarm defaults to this time tomorrow, with no weekday flags and tomorrow's
            // date string. The delete button is hidden.
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            temp = GSeriesAlarm2().apply {
                val hourOfDay = calendar.hourOfDay
                val minute = calendar.minute
                val date = calendar.toPatternString("yyyy-MM-dd")
                initContent(Alarm2Setting(hourOfDay,minute,"0000000",0,date,true))
            }
            requireView().findViewById<View>(R.id.delete).gone()
        } else {
            val temp = temp
            if(temp == null){
                ToastKit.show(R.string.no_data)
                pop()
                return
            }
            // For repeating alarms only the time of day matters, so calendar becomes tomorrow at
            // the alarm's hour and minute.
            if (temp.isRepeat) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                calendar.setTime(temp.hour, temp.minute)
            } else {
                // set() leaves seconds and milliseconds at their current values. The alarm's month
                // is 1-based, Calendar's 0-based.
                calendar.set(temp.year,temp.month - 1,temp.day,temp.hour,temp.minute)
            }
        }
        // The empty fallbacks match none of the comparisons below, so the controls stay cleared.
        val repeat = temp?.repeatStatus ?: ""
        val date = temp?.unRepeatDate ?: ""

        requireView().findViewById<RadioButton>(R.id.once).isChecked = false
        requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
        clearCustomOption()
        // repeat holds one '0'/'1' flag per weekday, in the order of the check boxes
        if("0000-00-00" == date && repeat.contains("1")){
            requireView().findViewById<RadioButton>(R.id.once).setText(R.string.once)
            if("1111111"==repeat){
                requireView().findViewById<RadioButton>(R.id.everyday).isChecked = true
            }else {
                // Box i follows flag i. For example, "1010100" ticks boxes 0, 2 and 4.
                repeat.forEachIndexed { index, c ->
                    val view = requireView().findViewById<LinearLayout>(R.id.checkBoxLayout).getChildAt(index)
                    (view as CheckBox).isChecked = "1" == c.toString()
                }
            }
        }else if("0000-00-00" != date){
            // Only a date with all flags '0' counts as one-time. The radio then shows the date
            // instead of its label.
            if("0000000" == repeat){
                requireView().findViewById<RadioButton>(R.id.once).isChecked = true
                requireView().findViewById<RadioButton>(R.id.once).text = date
            }
        }
        // Runs after temp is final, so the wheels start at its hour and minute.
        initWheelView()
    }

    /**
     * Every child of checkBoxLayout is cast to CheckBox. Any other view type there would throw.
     */
    private fun clearCustomOption() {
        val checkBoxLayout = requireView().findViewById<ViewGroup>(R.id.checkBoxLayout)
        checkBoxLayout.forEach { view ->
            (view as CheckBox).isChecked = false
        }
    }

    /**
     * Builds one flag per child in layout order. With seven boxes and only the first and last
     * ticked, the result is "1000001".
     */
    private fun getRepeatDate(): String {
        val sb = StringBuilder()
        val checkBoxLayout =
            requireView().findViewById<ViewGroup>(R.id.checkBoxLayout)
        checkBoxLayout.forEach { view ->
            sb.append(if ((view as CheckBox).isChecked) "1" else "0")
        }
        return sb.toString()
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_alarm2_detail
    }

    private fun initWheelView() {
        requireView().findViewById<WheelView>(R.id.hourPicker).apply {
            setTextSize(20f)
            setTextColorCenter(supportActivity.forAttrColor(R.attr.colorPrimary))
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            setCyclic(true)
            // The list starts at 0, so an item's index equals its hour. That lets currentItem and
            // the listener use hours directly, with 12 as the fallback.
            adapter = ArrayWheelAdapter((0..23).toMutableList())
            currentItem = temp?.hour ?: 12
            requestLayout()
            setOnItemSelectedListener {
                // Writes the same hour to calendar and temp, so the future-time check and toOrigin
                // see the same value.
                calendar.hourOfDay = it
                temp?.hour = it
            }
        }
        requireView().findViewById<WheelView>(R.id.minutePicker).apply {
            setTextSize(20f)
            setTextColorCenter(supportActivity.forAttrColor(R.attr.colorPrimary))
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            setCyclic(true)
            // Index equals minute, as with the hours, with 30 as the fallback.
            adapter = ArrayWheelAdapter((0..59).toMutableList())
            currentItem = temp?.minute ?: 30
            requestLayout()
            setOnItemSelectedListener {
                calendar.minute = it
                temp?.minute = it
            }
        }
    }
}
