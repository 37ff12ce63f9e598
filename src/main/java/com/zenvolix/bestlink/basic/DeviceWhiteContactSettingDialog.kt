/*
 * An abstract bottom-sheet dialog for managing a whitelist of up to five phone contacts, with the
 * fetching, adding and "next" behaviour supplied by subclasses. initialize attaches a
 * WhiteListContactAdapter to the list, and doExtra then runs getWhiteListAndRefresh in a
 * lifecycle-bound coroutine before filling in the count tip. The add button checks the shared
 * adapter count and the hasPendingDeleteTask flag, then opens FSeriesAddContactDialog, whose
 * result is passed to addContact. The "not set yet" button posts FreeMemberGiveEvent only after
 * the user confirms.
 */
package com.zenvolix.bestlink.basic

import android.content.Context
import android.view.Gravity
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.FSeriesContact
import com.zenvolix.bestlink.entity.FSeriesWhiteListContact
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesAddContactDialog
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.invisible
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.zenvolix.bestlink.event.FreeMemberGiveEvent
import kotlinx.android.synthetic.main.dialog_fragment_white_contact_setting.*
import kotlinx.android.synthetic.main.item_rv_f_series_contact.*
import org.greenrobot.eventbus.EventBus

abstract class DeviceWhiteContactSettingDialog : CommonDialogFragment() {

    protected abstract suspend fun getWhiteListAndRefresh()

    /**
     * While a subclass sets this to true, the add button shows a "wait" toast and does not open
     * the add dialog.
     */
    protected var hasPendingDeleteTask = false

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.let { dw ->
            dw.setLayout(GlobalVar.obtain().screenWith, (GlobalVar.obtain().screenHeight * 0.8).toInt())
            dw.setGravity(Gravity.BOTTOM)
        }
    }

    override fun setViewLayout() = R.layout.dialog_fragment_white_contact_setting

    /**
     * Declared lateinit, so any access before initialize assigns it throws.
     */
    protected lateinit var adapter:WhiteListContactAdapter

    override fun initialize() {
        adapter = WhiteListContactAdapter(requireContext())
        contactList.adapter = adapter
        contactList.addPaddingItemDecoration()
    }

    override fun bindEvent() {
        addContact.setOnClickListener {
            // More than four rows means five contacts are already listed, which is the limit the
            // toast states.
            if (adapter.itemCount > 4) {
                ToastKit.show(R.string.max_amount_of_phones_is_5)
                return@setOnClickListener
            }
            if (hasPendingDeleteTask) {
                ToastKit.show(R.string.wait_for_pending_task)
                return@setOnClickListener
            }

            FSeriesAddContactDialog().apply {
                setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                // The created contact is forwarded to the subclass's addContact; this dialog does
                // not add it to the adapter itself.
                onContactCreatedBlock = { this@DeviceWhiteContactSettingDialog.addContact(it) }
                show(this@DeviceWhiteContactSettingDialog.parentFragmentManager, null)
            }
        }
        nextStep.setOnClickListener {
            // The subclass action runs before the dialog dismisses itself.
            nextActionWithDismiss()
            dismiss()
        }
        notSetYet.setOnClickListener {
            newAlertDialog(R.string.confirm_no_set_yet, {
                EventBus.getDefault().post(FreeMemberGiveEvent())
                this.dismiss()
            })
        }
    }

    protected abstract fun addContact(contact: FSeriesContact)

    protected abstract fun nextActionWithDismiss()

    override fun doExtra() {
        rxLifeScope.launch {
            getWhiteListAndRefresh()
            // Runs only after the fetch returns, so the counts reflect the refreshed list; with 3
            // rows it shows 3 added and 2 remaining.
            contactNumTip.text = String.format(forString(R.string.already_add_x_contacts), adapter.itemCount, 5 - adapter.itemCount)
        }
    }

    companion object {
        /**
         * 白名单联系人的的展示
         */
        class WhiteListContactAdapter(context: Context) : ListAdapter<FSeriesWhiteListContact>(context) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FSeriesWhiteListContact) {
                holder.contactName.text =
                    when {
                        // state 0 marks a pending review: delete_request 1 labels it as a deletion
                        // under review, and 0 as an addition under review.
                        entity.state == 0 && entity.delete_request == 1 -> {
                            "${entity.remark}(${forString(R.string.del_in_review)})"
                        }
                        entity.state == 0 && entity.delete_request == 0 -> {
                            "${entity.remark}(${forString(R.string.add_in_review)})"
                        }
                        else -> {
                            // Any other state shows the bare remark.
                            entity.remark
                        }
                    }
                holder.contactNumber.text = entity.whitenumber
                // The per-row more-actions control is hidden for whitelist rows.
                holder.moreAction.invisible()
            }

            override fun setViewLayout(type: Int) = R.layout.item_rv_f_series_contact
        }
    }

}
