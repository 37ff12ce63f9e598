/*
 * A bottom-anchored dialog that lets the user correct one blood pressure reading with two ruler
 * controls and post the corrected values. adjustBP creates the fragment, copies the reading and
 * callback into its fields and shows it, so those fields must be assigned before show. initialize
 * clamps the reading into the ruler ranges and displays it. bindEvent mirrors ruler movement into
 * the text labels. The commit button posts the rulers' current values with pid, then runs
 * doAfterCommit and closes.
 */
package com.zenvolix.bestlink.basic

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.view.RulerView
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * 校准血压数据
 * */
class AdjustBpDialog : CommonDialogFragment() {

    companion object {

        /**
         * @param time 待校准的血压数据的产生时间
         * @param systolicBp 待校准的血压数据的收缩压值
         * @param diastolicBP 待校准的血压数据的舒张压值
         * */
        fun adjustBP(
            fragmentManager: FragmentManager,
            time: Long,
            pid: Long,
            systolicBp: Int,
            diastolicBP: Int,
            doAfterCommit: (() -> Unit)? = null
        ) {

            // Fields are assigned on the new instance before show so that initialize later reads
            // the caller's reading instead of the defaults.
            val dialogFragment = AdjustBpDialog().also {
                it.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                it.pid = pid
                it.time = time
                it.systolicBp = systolicBp
                it.diastolicBP = diastolicBP
                it.doAfterCommit = doAfterCommit
            }
            dialogFragment.show(fragmentManager, null)
        }
    }

    var doAfterCommit: (() -> Unit)? = null

    /**
     * Sent as "pid" in the commit request.
     */
    var pid: Long = 0

    private var time: Long = 0
    /**
     * Defaults used only when adjustBP did not assign the field.
     */
    private var systolicBp: Int = 120
    private var diastolicBP: Int = 60

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to the full screen width, keeps its current height and pins
        // it to the bottom; if dialog or window is null nothing changes.
        dialog?.window?.also {
            it.setLayout(
                GlobalVar.obtain().screenWith,
                it.attributes.height
            )
            it.setGravity(Gravity.BOTTOM)
        }
    }


    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_blood_pressure_adjust
    }

    override fun initialize() {

        requireView().findViewById<TextView>(R.id.dateTime).text = TimeKit.toPatternString(time, "yyyy/MM/dd HH:mm")

        // Clamps into the ruler ranges, systolic 80–200 and diastolic 45–180, e.g. systolic 215
        // shows as 200 and diastolic 40 shows as 45.
        systolicBp = if (systolicBp > 200) 200 else if (systolicBp < 80) 80 else systolicBp
        diastolicBP = if (diastolicBP > 180) 180 else if (diastolicBP < 45) 45 else diastolicBP

        requireView().findViewById<TextView>(R.id.systolic).text = systolicBp.toString()
        requireView().findViewById<TextView>(R.id.diastolic).text = diastolicBP.toString()

        // The min and max given here match the clamp bounds above.
        requireView().findViewById<RulerView>(R.id.systolicRulerView).setValue(80f, 200f, systolicBp.toFloat(), 1f, 10)
        requireView().findViewById<RulerView>(R.id.diastolicRulerView).setValue(45f, 180f, diastolicBP.toFloat(), 1f, 10)
    }

    override fun bindEvent() {

        requireView().findViewById<View>(R.id.close).setOnClickListener { dismiss() }

        // Only the label text changes here; the submitted value is read from the ruler itself on
        // commit.
        requireView().findViewById<RulerView>(R.id.systolicRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.systolic).text = it.toInt().toString()
        }

        requireView().findViewById<RulerView>(R.id.diastolicRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.diastolic).text = it.toInt().toString()
        }

        requireView().findViewById<View>(R.id.commit).setOnClickListener {
            execute(rxLifeScope, {

                val params = hashMapOf<String, Any?>()
                // Values come from each ruler's currentValue rather than the label text and are
                // sent as Double.
                params["sbp"] = requireView().findViewById<RulerView>(R.id.systolicRulerView).currentValue.toDouble()
                params["dbp"] = requireView().findViewById<RulerView>(R.id.diastolicRulerView).currentValue.toDouble()
                params["pid"] = pid
                // await suspends until the request finishes; the toast, callback and dismiss run
                // only if it returns without throwing, and the parsed body is discarded.
                RxHttp.postEncryptJson("/bp/calibration/data").addAll(JsonKit.parseToJson(params)).apply {
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }.toParser(object : BodyParser<Any>() {}).await()
                ToastKit.show(R.string.commit_succeeded)
                doAfterCommit?.invoke()
                dismiss()
            }, null, {
                // The third lambda shows a progress dialog labelled with R.string.operating and
                // the fourth dismisses it.
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }


}
