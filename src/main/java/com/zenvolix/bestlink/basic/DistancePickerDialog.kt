/*
 * Shows a bottom wheel picker for a radius from 200 to 2000 in steps of 50 and reports the
 * confirmed value through a callback. The companion show sets the callback and the starting radius
 * before the dialog is shown. initWheel builds the list and preselects the starting radius, wheel
 * scrolling updates radius, and confirm passes radius to the callback.
 */
package com.zenvolix.bestlink.basic

import android.view.Gravity
import androidx.fragment.app.FragmentManager
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.zenvolix.bestlink.R
import kotlinx.android.synthetic.main.fragment_distance_picker.*

class DistancePickerDialog: CommonDialogFragment() {

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { dw ->
            dw.attributes.apply {
                // Width is the screen width, and height keeps the value already in the window
                // attributes.
                dw.setLayout(GlobalVar.obtain().screenWith, height)
            }
            dw.setGravity(Gravity.BOTTOM)
        }
    }

    override fun setViewLayout() = R.layout.fragment_distance_picker

    companion object{
        fun show(
            fragmentManager: FragmentManager,
            initRadius:Int,
            onSelectDistance: ((Int) -> Unit)
        ) {
            DistancePickerDialog().apply {
                setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                onSelectItem = onSelectDistance
                // Set before show so that initWheel can read it when the views are initialized.
                this.initRadius = initRadius
                show(fragmentManager, null)
            }
        }
    }

    private lateinit var onSelectItem:((Int)->Unit)

    private var radius = 200

    private val distanceList = mutableListOf<Int>()

    private var initRadius = 200

    override fun initialize() {
        distanceWheel.requestLayout()

        initWheel()
    }

    override fun bindEvent() {
        cancel.setOnClickListener {
            dismiss()
        }

        confirm.setOnClickListener {
            // The callback is set only through the companion show, so this guard avoids an
            // exception when the dialog is created some other way.
            if (::onSelectItem.isInitialized) onSelectItem(radius)
            dismiss()
        }

        distanceWheel.setOnItemSelectedListener {
            // The wheel reports an index, which maps to a distance; index 2 gives 300.
            radius = distanceList[it]
        }

    }


    private fun initWheel(){
        distanceWheel.requestLayout()

        distanceWheel.setTextSize(16f)

        // This produces 37 values: (2000 − 200) / 50 + 1.
        for (i in 200..2000 step 50){
            distanceList.add(i)
        }
        distanceWheel.adapter = ArrayWheelAdapter<Int>(distanceList)
        var target = distanceList.indexOf(initRadius)

        // A starting radius that is not on the 50 grid, such as 230, is not found and falls back
        // to the first entry, 200.
        if (target == -1){
            target = 0
        }

        distanceWheel.currentItem = target
        radius = distanceList[target]
    }

}
