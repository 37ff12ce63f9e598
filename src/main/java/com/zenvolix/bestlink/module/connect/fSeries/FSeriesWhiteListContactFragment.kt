/*
 * Shows and edits the whitelist of phone numbers for an F-series watch. doExtra loads the full
 * list from FSeriesNetworkService, which also tells whether a delete is still allowed this month
 * and whether an add is pending. Three emergency entries are appended locally, and the whole list
 * is then pushed back to the watch through saveContact. Adding goes through
 * FSeriesAddContactDialog and then a reload. Deleting goes through
 * FSeriesBatchDeleteContactDialog, whose completion calls doExtra. isFamilyDevice is passed to the
 * query, save and add calls and to the delete dialog.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.content.Context
import android.transition.TransitionManager
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.FSeriesContact
import com.zenvolix.bestlink.entity.FSeriesWhiteListContact
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.module.connect.CommitTicketDialog
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.encodeToUnicode
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.android.synthetic.main.fragment_f_series_white_list_contact.*
import kotlinx.android.synthetic.main.item_rv_f_series_contact.*
import kotlinx.coroutines.delay

class FSeriesWhiteListContactFragment : CommonFragment() {

    companion object {
        class WhiteListContactAdapter(ctx: Context) : ListAdapter<FSeriesWhiteListContact>(ctx, null) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_f_series_contact
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FSeriesWhiteListContact) {
                // A state of 0 marks an entry still in review, and delete_request picks the
                // suffix: 1 shows del_in_review and 0 shows add_in_review. Any other state shows
                // the bare remark.
                val contactName = if (entity.state == 0 && entity.delete_request == 1) {
                    entity.remark + "(" + forString(R.string.del_in_review) + ")"
                } else if (entity.state == 0 && entity.delete_request == 0) {
                    entity.remark + "(" + forString(R.string.add_in_review) + ")"
                } else {
                    entity.remark
                }
                holder.contactName.text = contactName
                holder.contactNumber.text = entity.whitenumber
                UIKit.invisible(holder.moreAction)
            }
        }
    }

    /**
     * Read once from "arg1", and false when the fragment has no arguments.
     */
    private val isFamilyDevice: Boolean by lazy {
        arguments?.getBoolean("arg1") ?: false
    }
    private lateinit var loadService: LoadService<Any>
    private lateinit var adapter: WhiteListContactAdapter
    /**
     * Unfiltered server list, pending entries included, from which the flags and the visible list
     * are derived on each load.
     */
    private var historyWhiteListContacts: List<FSeriesWhiteListContact>? = null
    /**
     * Stays false until the first load succeeds, so a tap on delete before then only shows the
     * toast.
     */
    private var canDeleteThisMonth = false
    private var hasPendingDeleteTask = false

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_white_list_contact
    }

    override fun initialize() {
        setAppBarTitle(R.string.set_relatives_phone)
        adapter = WhiteListContactAdapter(supportActivity)
        contactList.addPaddingItemDecoration()
        contactList.adapter = adapter
        // The empty view's action button retries the whole load.
        loadService = LoadSir.getDefault().register(contactList).apply {
            setCallBack(ListEmptyCallback::class.java) { _, view ->
                view.findViewById<TextView>(R.id.action).setOnClickListener {
                    doExtra()
                }
            }
        }
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }
        addNumber.setOnClickListener {
            showAddContactDialog()
        }
        deleteNumber.setOnClickListener {
            if (canDeleteThisMonth) {
                showDeleteContactDialog()
            } else {
                ToastKit.show(R.string.already_deleted_this_month)
            }
        }
        commitTicket.setOnClickListener {
            CommitTicketDialog().apply {
                arguments = bundleOf("arg1" to 1)
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            }.show(parentFragmentManager, null)
        }
    }

    override fun doExtra() {
        // On failure the error is shown and pop() leaves the screen, so a failed first load never
        // leaves an empty page open. The progress dialog brackets the load.
        execute(rxLifeScope,
            {
                loadContacts()
            }, {
                ToastKit.show(it.getErrorMsg())
                pop()
            }, {
                showProgressDialog(R.string.loading)
            }, {
                dismissProgressDialog()
            }
        )
    }

    /**
     * The full list is fetched first because both flags and the valid list are computed from it.
     * The valid list must be mutable, because the emergency entries are added to it.
     */
    private suspend fun loadContacts() {
        historyWhiteListContacts = FSeriesNetworkService.queryAllWhiteListContact(isFamilyDevice)
        canDeleteThisMonth = FSeriesNetworkService.canDeleteThisMonth(historyWhiteListContacts)
        hasPendingDeleteTask = FSeriesNetworkService.hasPendingDeleteWhiteListTask(historyWhiteListContacts)
        val results = FSeriesNetworkService.queryValidWhiteListContact(historyWhiteListContacts)
        results.addAll(mutableListOf(
            FSeriesWhiteListContact(1, 0, 0, null, null, null, forString(R.string.police_number), forString(R.string.police)),
            FSeriesWhiteListContact(1, 0, 0, null, null, null, forString(R.string.fire_number), forString(R.string.fire)),
            FSeriesWhiteListContact(1, 0, 0, null, null, null, forString(R.string.ambulance_number), forString(R.string.ambulance))
        ))
        adapter.setData(results)
        if (results.isEmpty()) {
            loadService.showCallback(ListEmptyCallback::class.java)
        } else {
            loadService.showSuccess()
        }
        // the three emergency numbers appended above are not counted
        val contactCount = results.size - 3
        alreadyAdded.text = String.format(forString(R.string.already_add_x_contacts), contactCount, 5 - contactCount)
        addNumber.isEnabled = contactCount < 5
        // Runs on every successful load, including the one after an add, so the watch always
        // receives what the adapter now shows.
        setNumberToWatch()
        if (FSeriesNetworkService.hasPendingAddWhiteListTask(historyWhiteListContacts)) {
            // The commit-ticket button appears after a one-second pause, with an animated layout
            // change, only when an add request is pending. Nothing here hides it again.
            delay(1000)
            TransitionManager.beginDelayedTransition(whiteListActionLayout)
            UIKit.visible(commitTicket)
        }
    }

    // sends number and unicode-encoded remark pairs to the watch
    private suspend fun setNumberToWatch() {
        // A null collection sends an empty array.
        val contacts = adapter.collection ?: mutableListOf()
        val temp = mutableListOf<String>()
        // Flattened as alternating pairs, for example [number1, remark1, number2, remark2, …]. The
        // emergency entries are included. A missing number becomes "000" and a missing remark
        // becomes "--" before encoding.
        for (item in contacts) {
            temp.add(item.whitenumber ?: "000")
            temp.add((item.remark ?: "--").encodeToUnicode())
        }
        FSeriesNetworkService.saveContact(temp.toTypedArray(), isFamilyDevice)
    }

    private fun addContact(contact: FSeriesContact) {
        execute(rxLifeScope,
            {
                // Uses the same placeholders as setNumberToWatch for missing fields. The reload
                // afterwards refreshes the flags and pushes the new list to the watch.
                FSeriesNetworkService.addWhiteListContact(contact.contactPhone ?: "000", contact.contactName ?: "--", isFamilyDevice)
                loadContacts()
                ToastKit.show(R.string.save_successful)
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            }
        )
    }

    private fun showAddContactDialog() {
        // 8 is 5 user contacts plus the 3 emergency entries, matching the limit of 5 in the
        // max_amount message.
        if ((adapter.collection?.size ?: 0) >= 8) {
            ToastKit.show(R.string.max_amount_of_phones_is_5)
        } else {
            FSeriesAddContactDialog().apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                onContactCreatedBlock = {
                    addContact(it)
                }
            }.show(parentFragmentManager, null)
        }
    }

    private fun showDeleteContactDialog() {
        // 3 or fewer entries means only the emergency entries remain, so there is nothing to
        // delete.
        if ((adapter.collection?.size ?: 0) <= 3) {
            ToastKit.show(R.string.no_phone_to_delete)
        } else {
            FSeriesBatchDeleteContactDialog().apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                // Reloads after deletion so the flags, the count and the watch stay in step.
                onDeleteFinishBlock = {
                    doExtra()
                }
                isFamilyDevice = this@FSeriesWhiteListContactFragment.isFamilyDevice
            }.show(parentFragmentManager, null)
        }
    }

}
