/*
 * Shows a bottom sheet, 80% of the screen tall, listing automatic-measurement settings; subclasses
 * supply the data and handle the changes. doExtra loads rows from getMeasureSettings inside
 * rxLifeScope. Row clicks (through a ruler picker) and switch taps both report changes through
 * changeMeasureSetting. initialize assigns the lateinit adapter, so it must run before bindEvent
 * and doExtra. The next-step button awaits nextActionWithDismiss and then dismisses the dialog.
 */
package com.zenvolix.bestlink.basic

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.event.FreeMemberGiveEvent
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.visible
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import org.greenrobot.eventbus.EventBus

abstract class DeviceMeasureSettingDialog : CommonDialogFragment() {

    companion object {

        /**
         * 因为要显示自动测量的时间 ，因此采用三元组，参数2为自动测量的时长
         */
        class MeasureAdapter(context: Context) :
            ListAdapter<Triple<Int, Int, Boolean>>(context, null) {

            /**
             * Assigned in bindEvent; while it is null, the safe call makes switch taps do nothing.
             */
            var onToggleChanged: ((item: Triple<Int, Int, Boolean>, isOpen: Boolean) -> Unit)? = null

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_complex_entrance

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                data: Triple<Int, Int, Boolean>
            ) {
                holder.containerView!!.findViewById<TextView>(R.id.functionTitle)
                    .setText(data.first)
                holder.containerView!!.findViewById<TextView>(R.id.functionDesc).text =
                    "${data.second}${forString(R.string.minute)}"
                holder.containerView!!.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked =
                    data.third
                // A duration of 0 hides the description, so a row like (title, 0, true) shows only
                // its title and switch.
                holder.containerView!!.findViewById<View>(R.id.functionDesc).visibility =
                    if (data.second != 0) View.VISIBLE else View.GONE
                holder.containerView!!.findViewById<View>(R.id.functionRightArrow).visible()
                holder.containerView!!.findViewById<View>(R.id.functionToggle).visible()
                // The switch toggles itself before click listeners run, so isChecked here is the
                // new state, while data still carries the old one.
                holder.containerView!!.findViewById<View>(R.id.functionToggle).setOnClickListener {
                    onToggleChanged?.invoke(
                        data,
                        holder.containerView!!.findViewById<SwitchMaterial>(R.id.functionToggle).isChecked
                    )
                }
            }
        }
    }

    protected lateinit var adapter: MeasureAdapter

    override fun onStart() {
        super.onStart()
        // Outside touches never cancel the dialog; the user has to leave through its buttons.
        this.dialog?.setCanceledOnTouchOutside(false)
        this.dialog?.window?.let {
            it.setLayout(
                GlobalVar.obtain().screenWith,
                (GlobalVar.obtain().screenHeight * 0.8).toInt()
            )
            it.setGravity(Gravity.BOTTOM)
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_init_device_setting
    }

    override fun initialize() {
        adapter = MeasureAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.switchRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.switchRecyclerView).addPaddingItemDecoration()

        requireView().findViewById<TextView>(R.id.settingTitle)
            .setText(R.string.auto_measure_and_duration)
        requireView().findViewById<TextView>(R.id.settingTip).setText(R.string.measure_setting_tip)
    }


    override fun bindEvent() {
        adapter.setOnItemClickBlock { _, position, _ ->
            val item = adapter.getItem(position)
            // The ruler spans 10–480 minutes in steps of 10, or 30–480 for the row titled
            // R.string.locate_setting.
            var start = 10f
            if (item.first == R.string.locate_setting) {
                start = 30f
            }
            RulerDialog.show(
                parentFragmentManager,
                title = forString(R.string.choose_interval_time),
                unitString = forString(R.string.minute),
                minValue = start,
                maxValue = 480f,
                defValue = item.second.toFloat(),
                unit = 10f,
                preCount = 6,
                true
            ) {
                // Only the duration changes; the row's current switch state is passed through
                // unchanged.
                changeMeasureSetting(item.first, it.toInt(), item.third)
            }
        }
        adapter.onToggleChanged = { item, isOpen ->
            changeMeasureSetting(item.first, item.second, isOpen)
        }

        requireView().findViewById<View>(R.id.nextStep).setOnClickListener {
            // dismiss runs only if nextActionWithDismiss returns without throwing, so a failure
            // leaves this dialog open.
            rxLifeScope.execute({

                nextActionWithDismiss()

                dismiss()
            }, null, onStart = {
                showProgressDialog(R.string.operating)
            }, onFinally = {
                dismissProgressDialog()
            })

        }
        requireView().findViewById<View>(R.id.notSetYet).setOnClickListener {
            // Only after the user confirms is FreeMemberGiveEvent posted and the dialog dismissed;
            // no settings are changed on this path.
            newAlertDialog(R.string.confirm_no_set_yet, {
                EventBus.getDefault().post(FreeMemberGiveEvent())
                dismiss()
            })
        }
    }


    override fun doExtra() {

        rxLifeScope.execute({

            // If getMeasureSettings throws, setData is skipped and the list keeps its earlier
            // contents.
            val list = getMeasureSettings()

            adapter.setData(list)

        }, null, onStart = {
            showProgressDialog(R.string.loading)
        }, onFinally = {
            dismissProgressDialog()
        })


    }


    /**
     * Each triple holds a title string resource, a duration in minutes (0 hides it), and the
     * switch state; the title resource also identifies the setting in changeMeasureSetting.
     */
    protected abstract suspend fun getMeasureSettings(): List<Triple<Int, Int, Boolean>>

    protected abstract fun changeMeasureSetting(
        settingName: Int,
        duration: Int,
        isOpen: Boolean
    )


    /**
     * Runs under the operating progress dialog, before dismiss.
     */
    protected abstract suspend fun nextActionWithDismiss()
}
