/*
 * Shows a device's whitelist contacts and lets the user add, batch-delete or file a ticket, then
 * pushes the resulting list to the watch. doExtra wraps loadContacts with a progress dialog;
 * loadContacts fetches the full contact history, derives the delete and pending-task flags, and
 * fills the adapter with the valid contacts. It then updates the count text and the add button and
 * sends the list to the watch. The add and delete dialogs call back into addContact or doExtra, so
 * every change ends in a full reload. initialize must run before any load, because adapter and
 * loadService are lateinit.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.content.Context
import android.transition.TransitionManager
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.FSeriesContact
import com.zenvolix.bestlink.entity.FSeriesWhiteListContact
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.module.connect.CommitTicketDialog
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesAddContactDialog
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesBatchDeleteContactDialog
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.encodeToUnicode
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.invisible
import com.jstudio.jkit.visible
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.coroutines.delay

class KSeriesWhiteListContactFragment : CommonFragment() {
    private lateinit var adapter: WhiteListContactAdapter
    private lateinit var loadService: LoadService<Any>
    /**
     * Full server result that the flags and the valid list are derived from; null until the first
     * load.
     */
    private var historyWhiteListContacts: List<FSeriesWhiteListContact>? = null
    /**
     * Stays false until loadContacts runs, so tapping delete before a load shows the toast instead
     * of the dialog.
     */
    private var canDeleteThisMonth: Boolean = false
    private var hasPendingDeleteTask = false
    /**
     * Read from the "arg1" argument, false when there are no arguments; passed to every service
     * call and to the delete dialog.
     */
    val isFamilyDevice by lazy { arguments?.getBoolean("arg1") ?: false }

    override fun initialize() {
        setAppBarTitle(R.string.set_relatives_phone)
        adapter = WhiteListContactAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.contactList).also {
            it.addPaddingItemDecoration()
            it.adapter = adapter
            // Registering on the list lets the empty and success states replace the RecyclerView.
            loadService = LoadSir.getDefault().register(it)
        }
        // The empty-state action button reruns the same load as the initial one.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.action).setOnClickListener { doExtra() }
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        requireView().findViewById<View>(R.id.addNumber).setOnClickListener { showAddContactDialog() }
        requireView().findViewById<View>(R.id.deleteNumber).setOnClickListener {
            if (canDeleteThisMonth) showDeleteContactDialog() else ToastKit.show(R.string.already_deleted_this_month)
        }
        requireView().findViewById<View>(R.id.commitTicket).setOnClickListener {
            CommitTicketDialog().apply {
                arguments = bundleOf("arg1" to 1)
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                show(this@KSeriesWhiteListContactFragment.parentFragmentManager, null)
            }
        }
    }

    override fun doExtra() {
        // If the load fails, the message is shown and the fragment is popped, so the user leaves
        // the screen.
        rxLifeScope.execute({ loadContacts() }, {
            ToastKit.show(it.getErrorMsg())
            pop()
        }, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    suspend fun loadContacts() {
        historyWhiteListContacts = KSeriesNetworkService.queryAllWhiteListContact(isFamilyDevice)
        // Both flags and the valid list are computed from the history fetched above, so these
        // calls must follow it.
        canDeleteThisMonth = KSeriesNetworkService.canDeleteThisMonth(historyWhiteListContacts)
        hasPendingDeleteTask = KSeriesNetworkService.hasPendingDeleteWhiteListTask(historyWhiteListContacts)
        val contacts = KSeriesNetworkService.queryValidWhiteListContact(historyWhiteListContacts)
        adapter.setData(contacts)
        if (contacts.isEmpty()) loadService.showCallback(ListEmptyCallback::class.java) else loadService.showSuccess()
        // With 3 contacts the text is formatted with 3 added and 2 remaining, from the limit of 5.
        requireView().findViewById<TextView>(R.id.alreadyAdded).text = String.format(forString(R.string.already_add_x_contacts), contacts.size, 5 - contacts.size)
        requireView().findViewById<View>(R.id.addNumber).isEnabled = contacts.size < 5
        // Reads adapter.collection, so it must run after setData to send the refreshed list.
        setNumberToWatch()
        // Only when a pending add task exists does it wait one second and then reveal the ticket
        // button with an animated layout change.
        if (KSeriesNetworkService.hasPendingAddWhiteListTask(historyWhiteListContacts).not()) return
        delay(1000L)
        TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.whiteListActionLayout))
        requireView().findViewById<View>(R.id.commitTicket).visible()
    }

    // Sends number / unicode-encoded remark pairs of the listed contacts to the watch
    private suspend fun setNumberToWatch() {
        // Each contact becomes two entries, so two contacts give [number1, remark1, number2,
        // remark2]. A missing number becomes "000" and a missing remark becomes "--" before
        // encoding.
        val whiteNumberArgs = (adapter.collection ?: mutableListOf()).flatMap { listOf(it.whitenumber ?: "000", (it.remark ?: "--").encodeToUnicode()) }
        KSeriesNetworkService.saveContact(whiteNumberArgs.toTypedArray(), isFamilyDevice)
    }

    private fun addContact(contact: FSeriesContact) {
        rxLifeScope.execute({
            // The reload afterwards refreshes the list and re-syncs the watch. No error handler is
            // passed here.
            KSeriesNetworkService.addWhiteListContact(contact.contactPhone ?: "000", contact.contactName ?: "--", isFamilyDevice)
            loadContacts()
            ToastKit.show(R.string.save_successful)
        }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
    }

    private fun showAddContactDialog() {
        // Repeats the limit that disables the add button, for taps made before that state is
        // updated.
        if ((adapter.collection?.size ?: 0) >= 5) {
            ToastKit.show(R.string.max_amount_of_phones_is_5)
            return
        }
        FSeriesAddContactDialog().apply {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            onContactCreatedBlock = { addContact(it) }
            show(this@KSeriesWhiteListContactFragment.parentFragmentManager, null)
        }
    }

    private fun showDeleteContactDialog() {
        // Covers both a null collection and an empty one.
        if (adapter.collection.isNullOrEmpty()) {
            ToastKit.show(R.string.no_phone_to_delete)
            return
        }
        FSeriesBatchDeleteContactDialog().apply {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            // After deletion, doExtra reloads with a progress dialog, as the initial load does.
            onDeleteFinishBlock = { this@KSeriesWhiteListContactFragment.doExtra() }
            isFamilyDevice = this@KSeriesWhiteListContactFragment.isFamilyDevice
            show(this@KSeriesWhiteListContactFragment.parentFragmentManager, null)
        }
    }

    override fun setViewLayout() = R.layout.fragment_f_series_white_list_contact

    companion object {
        class WhiteListContactAdapter(context: Context) : ListAdapter<FSeriesWhiteListContact>(context, null) {

            override fun setViewLayout(type: Int) = R.layout.item_rv_f_series_contact

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FSeriesWhiteListContact) {
                // A contact with state 0 and delete_request 1 gets the remark plus the
                // delete-in-review label. State 0 with delete_request 0 gets the add-in-review
                // label. Any other combination shows the plain remark.
                holder.itemView.findViewById<TextView>(R.id.contactName).text = when {
                    entity.state == 0 && entity.delete_request == 1 -> "${entity.remark}(${forString(R.string.del_in_review)})"
                    entity.state == 0 && entity.delete_request == 0 -> "${entity.remark}(${forString(R.string.add_in_review)})"
                    else -> entity.remark
                }
                holder.itemView.findViewById<TextView>(R.id.contactNumber).text = entity.whitenumber
                // Rows in this list offer no per-item actions.
                holder.itemView.findViewById<View>(R.id.moreAction).invisible()
            }
        }
    }
}
