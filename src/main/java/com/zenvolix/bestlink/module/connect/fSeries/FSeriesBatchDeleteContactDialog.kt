/*
 * Shows the device's whitelist contacts and sends a delete request for at most two of them.
 * doExtra fetches the full list once, derives the monthly limit and pending-task flags from it,
 * and fills the adapter with the valid subset. It enables the confirm button only when every check
 * passes. The adapter keeps checked state per row position, and getSelectedContacts maps those
 * positions back into its collection. Cancel, a failed load and a sent request each call
 * onDeleteFinishBlock before dismissing.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.content.Context
import android.util.SparseBooleanArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment
import com.zenvolix.bestlink.entity.FSeriesWhiteListContact
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

class FSeriesBatchDeleteContactDialog : CommonDialogFragment() {

    companion object {
        class Adapter(context: Context, collection: MutableList<FSeriesWhiteListContact>? = null) :
            ListAdapter<FSeriesWhiteListContact>(context, collection) {
            /**
             * Maps row position to its checked flag; unchecking stores false rather than removing
             * the key, so counting must look at values, not size.
             */
            private val sparseArray: SparseBooleanArray = SparseBooleanArray()
            /**
             * Recomputed after each toggle; false once two rows are checked, which blocks a third
             * while still letting a checked row be cleared.
             */
            private var canSelectMore = true
            /**
             * Counts only true values; e.g. after checking rows 0 and 3 and unchecking 0, the
             * array holds two keys but this returns 1.
             */
            fun getCheckedCount(): Int {
                var checkedCount = 0
                for (index in 0 until sparseArray.size()) {
                    val key = sparseArray.keyAt(index)
                    val checked = sparseArray.valueAt(index)
                    if (checked) checkedCount++
                }
                return checkedCount
            }

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_select_contact_to_remove
            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: FSeriesWhiteListContact
            ) {
                // Status text exists only for state 0: delete_request 1 gives the delete-review
                // label, 0 the add-review label, and any other case an empty string.
                val contactStatus = if (entity.state == 0) {
                    if (entity.delete_request == 1)
                        R.string.del_in_review.forString()
                    else if (entity.delete_request == 0)
                        R.string.add_in_review.forString()
                    else ""
                } else ""

                // SparseBooleanArray returns false for positions never toggled, so untouched rows
                // draw unchecked.
                holder.containerView.findViewById<ImageView>(R.id.checkbox)
                    .setImageResource(if (sparseArray[position]) R.drawable.ic_checked else R.drawable.ic_unchecked)

                // 审核中的
                if (entity.state == 0) {
                    // Both branches set alpha and enabled explicitly because holders are recycled
                    // and would otherwise keep the previous row's look.
                    holder.containerView.alpha = 0.5f
                    holder.containerView.findViewById<ImageView>(R.id.checkbox).isEnabled = false
                } else {
                    holder.containerView.alpha = 1f
                    holder.containerView.findViewById<ImageView>(R.id.checkbox).isEnabled = true
                }

                holder.containerView.findViewById<TextView>(R.id.contactName).text =
                    entity.remark
                holder.containerView.findViewById<TextView>(R.id.contactPhone).text =
                    entity.whitenumber
                holder.containerView.findViewById<TextView>(R.id.contactStatus).text = contactStatus

                holder.containerView.findViewById<View>(R.id.checkbox).setOnClickListener {
                    // A tap is honored while fewer than two are checked, or when this row is
                    // already checked so it can be cleared. Example: with rows 1 and 2 checked,
                    // tapping row 5 shows the limit toast, while tapping row 2 unchecks it and
                    // count 1 re-enables selection.
                    if (canSelectMore || sparseArray[position]) {
                        val currentState = sparseArray[position]
                        sparseArray.put(position, !currentState)
                        canSelectMore = getCheckedCount() < 2
                        // Redraws only this row so its checkbox image follows the new flag.
                        notifyItemChanged(position)
                    } else {
                        ToastKit.show(R.string.two_contact_at_most)
                    }
                }
            }

            /**
             * Each true key is a row position used to index collection, so results follow the
             * array's ascending key order and the call throws if collection is null.
             */
            fun getSelectedContacts(): List<FSeriesWhiteListContact> {
                val contacts = mutableListOf<FSeriesWhiteListContact>()
                for (index in 0 until sparseArray.size()) {
                    val key = sparseArray.keyAt(index)
                    val value = sparseArray.valueAt(index)
                    if (value) contacts.add(collection!![key])
                }
                return contacts
            }
        }
    }

    override fun setViewLayout(): Int = R.layout.dialog_fragment_f_series_delete_white_list_contact

    /**
     * Full list from doExtra; the month-limit and pending-task flags are derived from all of it,
     * not just the listed subset.
     */
    private var historyWhiteListContacts: List<FSeriesWhiteListContact>? = null
    private lateinit var adapter: Adapter
    /**
     * These start in the blocking state until doExtra replaces them from the loaded list.
     */
    private var hasPendingDeleteTask = true
    private var hasPendingAddTask = true
    private var canOperateDel = false

    /**
     * Invoked on cancel, on load failure and after a delete request is sent, each time just before
     * dismiss.
     */
    var onDeleteFinishBlock: (() -> Unit)? = null
    /**
     * Passed to every FSeriesNetworkService call in doExtra and deleteContacts, so it should be
     * set before those run.
     */
    var isFamilyDevice = false

    override fun initialize() {
        // Not cancelable, so the dialog closes only through paths that also call
        // onDeleteFinishBlock.
        isCancelable = false
        adapter = Adapter(supportActivity!!)
        requireView().findViewById<RecyclerView>(R.id.contactList).addPaddingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.contactList).adapter = adapter

    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.cancel).setOnClickListener {
            onDeleteFinishBlock?.invoke()
            dismiss()
        }

        requireView().findViewById<View>(R.id.confirmDelete).setOnClickListener {
            deleteContacts()
        }
    }

    override fun doExtra() {
        // The progress dialog is shown on start and hidden in onFinally whether loading succeeds
        // or fails.
        rxLifeScope.execute({
            historyWhiteListContacts = FSeriesNetworkService.queryAllWhiteListContact(isFamilyDevice)
            canOperateDel =
                FSeriesNetworkService.canDeleteThisMonth(historyWhiteListContacts)
            hasPendingDeleteTask =
                FSeriesNetworkService.hasPendingDeleteWhiteListTask(historyWhiteListContacts)
            hasPendingAddTask =
                FSeriesNetworkService.hasPendingAddWhiteListTask(historyWhiteListContacts)
            val validContacts =
                FSeriesNetworkService.queryValidWhiteListContact(historyWhiteListContacts)
            adapter.setData(validContacts)

            // Enabled only when a delete is allowed this month and no add or delete is pending.
            requireView().findViewById<TextView>(R.id.confirmDelete).isEnabled =
                canOperateDel && !hasPendingDeleteTask && !hasPendingAddTask

            // The month-limit hint takes priority; the pending-task hint shows only when deleting
            // is otherwise allowed.
            if (!canOperateDel) {
                UIKit.visible(requireView().findViewById(R.id.canNotDelHint))
                requireView().findViewById<TextView>(R.id.canNotDelHint)
                    .setText(R.string.already_deleted_this_month)
            } else {
                if (hasPendingAddTask || hasPendingDeleteTask) {
                    UIKit.visible(requireView().findViewById(R.id.canNotDelHint))
                    requireView().findViewById<TextView>(R.id.canNotDelHint)
                        .setText(R.string.wait_for_pending_task)
                }
            }

        }, {
            // Any load failure closes the dialog after a toast, notifying the caller as cancel
            // does.
            ToastKit.show(it.getErrorMsg())
            onDeleteFinishBlock?.invoke()
            dismiss()
        }, onStart = {
            showProgressDialog(R.string.loading)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    private fun deleteContacts() {
        rxLifeScope.execute({
            val contacts = adapter.getSelectedContacts()
            // An empty selection only toasts and returns, leaving the dialog open.
            if (contacts.isEmpty()) {
                ToastKit.show(R.string.plz_select_num_to_del)
                return@execute
            }

            // The toast, callback and dismiss below run only after this call returns.
            FSeriesNetworkService.deleteWhiteListContact(contacts, isFamilyDevice)
            ToastKit.show(R.string.del_num_request_sent)
            onDeleteFinishBlock?.invoke()
            dismiss()
        }, onStart = {
            showProgressDialog(R.string.loading)
        }, onFinally = {
            dismissProgressDialog()
        })
    }
}
