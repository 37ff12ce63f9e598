/*
 * Presents a non-cyclic wheel of sport names inside a dialog and reports the chosen entry to the
 * caller. The list is a SparseArray mapping sport code to display name, picked once when the
 * dialog object is created. It comes from the A-series service if an A-series model is bound,
 * otherwise from the local G-series table. The wheel adapter reads names by array position, and
 * the confirm handler maps the wheel's current position back to both key and name through keyAt
 * and valueAt, so wheel index and array index must stay aligned.
 */
package com.zenvolix.bestlink.module.home.sport

import android.util.SparseArray
import android.view.View

import androidx.core.util.set

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleService
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forString
import com.contrarywind.adapter.WheelAdapter
import com.contrarywind.view.WheelView

class SelectSportTypeDialogByDevice: CommonDialogFragment() {

    /**
     * Receives the sport code (the SparseArray key) and its display name when confirm is pressed;
     * if left null, confirm only dismisses the dialog.
     */
    var onSelectSportTypeBlock: ((Int, String) -> Unit)? = null

    private val sportTypes = if (DeviceConfigMMKV.isASeriesModelBound()) ASeriesBleService.getSportTypes() else getGSeriesSportTypes()

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_select_sport_type
    }

    override fun initialize() {
        requireView().findViewById<WheelView>(R.id.sportTypeWheel).apply {
            setTextSize(20f)
            setTextColorCenter(forAttrColor(supportActivity!!, R.attr.text_1))
            setTextColorOut(forAttrColor(supportActivity!!, R.attr.text_3))
            setItemsVisibleCount(9)
            setAlphaGradient(true)
            setCyclic(false)
            // Positions here are SparseArray indices, not sport codes; SparseArray keeps keys
            // sorted, so with the G-series table index 0 is code 1 and index 9 is code 10.
            adapter = object : WheelAdapter<String> {
                override fun getItemsCount(): Int {
                    return sportTypes.size()
                }

                override fun getItem(index: Int): String {
                    return sportTypes.valueAt(index)
                }

                override fun indexOf(o: String?): Int {
                    return sportTypes.indexOfValue(o)
                }
            }
            currentItem = 0
            requestLayout()
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            // Both lookups use the same wheel position, so code and name come from one entry; for
            // example, position 2 in the G-series table gives code 3 with the indoor-running
            // string.
            val type = sportTypes.keyAt(requireView().findViewById<WheelView>(R.id.sportTypeWheel).currentItem)
            val title = sportTypes.valueAt(requireView().findViewById<WheelView>(R.id.sportTypeWheel).currentItem)
            onSelectSportTypeBlock?.invoke(type, title)
            dismiss()
        }
    }

    private fun getGSeriesSportTypes() : SparseArray<String> {
        val sportTypes = SparseArray<String>()
        sportTypes[1] = forString(R.string.running_outdoor)
        sportTypes[1] = forString(R.string.running_outdoor)
        sportTypes[2] = forString(R.string.walking_outdoor)
        sportTypes[3] = forString(R.string.running_indoor)
        sportTypes[4] = forString(R.string.walking_indoor)
        sportTypes[5] = forString(R.string.hiking)
        sportTypes[6] = forString(R.string.step_training)
        sportTypes[7] = forString(R.string.riding_outdoor)
        sportTypes[8] = forString(R.string.riding_indoor)
        sportTypes[9] = forString(R.string.elliptical)
        sportTypes[10] = forString(R.string.rowing)
        return sportTypes
    }
}
