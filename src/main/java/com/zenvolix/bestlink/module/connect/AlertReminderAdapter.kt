/*
 * Renders each AlertSwitchConfig as a row with a title and a toggle. isEnable sets the toggle's
 * checked state, while isSupport decides whether the toggle and row are enabled and whether the
 * row is dimmed. Clicks are forwarded to a callback registered through setOnToggleChanged.
 */
package com.zenvolix.bestlink.module.connect

import android.content.Context
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.AlertSwitchConfig
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.visible
import kotlinx.android.synthetic.main.item_rv_complex_entrance.*

class AlertReminderAdapter(context: Context, collection: List<AlertSwitchConfig>) : ListAdapter<AlertSwitchConfig>(context, collection) {

    override fun setViewLayout(type: Int): Int {
        return R.layout.item_rv_complex_entrance
    }

    // Null until setOnToggleChanged is called; clicks before that do nothing.
    private var onToggleChanged: ((AlertSwitchConfig, Boolean) -> Unit)? = null

    fun setOnToggleChanged(block: (AlertSwitchConfig, Boolean) -> Unit) {
        onToggleChanged = block
    }

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: AlertSwitchConfig) {

        holder.functionTitle.setText(entity.name)

        holder.functionToggle.visible()
        holder.functionToggle.isChecked = entity.isEnable
        holder.functionToggle.isEnabled = entity.isSupport

        // The callback receives the toggle's state after the click; the adapter does not write it
        // back to entity.isEnable.
        holder.functionToggle.setOnClickListener {
            onToggleChanged?.invoke(entity, holder.functionToggle.isChecked)
        }

        holder.containerView.isEnabled = entity.isSupport
        // Unsupported rows are drawn at half opacity, for example alpha 0.5 when isSupport is
        // false.
        holder.containerView.alpha = if (entity.isSupport) 1f else .5f
    }
}
