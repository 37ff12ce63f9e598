/*
 * Shows and edits a watch's contact list, stored as one comma-separated string of phone and name
 * pairs in device settings. initialize builds the list and its empty-state view, bindEvent wires
 * the buttons, and doExtra loads contacts, which loadContacts parses into the adapter. Edits and
 * deletions change only the adapter's in-memory list until saveContacts flattens it back into
 * pairs and sends it. Three fixed emergency entries sit at the end of the list; adding, numbering
 * and the row menus all rely on that tail position.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.entity.FSeriesContact
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.decodeUnicode
import com.zenvolix.bestlink.tools.encodeToUnicode
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.invisible
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir

class FSeriesContactFragment: CommonFragment() {

    /**
     * Wraps the RecyclerView after register in initialize, so switching between the empty view and
     * the list must wait until initialize has run.
     */
    lateinit var loadService: LoadService<Any>

    /**
     * Assigned in initialize and read in bindEvent, so initialize has to run first or the lateinit
     * access throws.
     */
    lateinit var adapter: ContactAdapter

    /**
     * Reads the "arg1" argument, false when absent; it chooses familyFSettings or fSettings on
     * load and is passed along on save.
     */
    private val isFamilyDevice by lazy {
        arguments?.getBoolean("arg1") ?: false
    }

    override fun initialize() {
        setAppBarTitle(R.string.watch_contact_list)
        setAppBarOptionButton(R.drawable.ic_add)
        adapter = ContactAdapter(supportActivity)
        val contactList = requireView().findViewById<RecyclerView>(R.id.contactList)
        contactList.addPaddingItemDecoration()
        contactList.adapter = adapter
        loadService = LoadSir.getDefault().register(contactList)
        // Replaces the empty view's action text so its button opens the add dialog, the same as
        // the app bar's right button.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, rootView ->
            val action = rootView.findViewById<TextView>(R.id.action)
            action.setText(R.string.to_add_contact)
            action.setOnClickListener {
                showAddOrEditContactDialog(null)
            }
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        requireView().findViewById<View>(R.id.collapseAppBarRightButton).setOnClickListener { showAddOrEditContactDialog(null) }
        adapter.onActionMoreBlock = {
            val contact = adapter.getItem(it)
            showActionMenu(contact, it)
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener { saveContacts() }
    }

    override fun doExtra() {
        loadContacts()
    }

    private fun loadContacts() {
        execute(rxLifeScope, {
            // A missing settings object or a missing phl value both give an empty string.
            val phl = if (isFamilyDevice) {
                DeviceConfigMMKV.familyFSettings?.phl?: ""
            } else {
                DeviceConfigMMKV.fSettings?.phl?: ""
            }
            // stored as "phone,name,phone,name,..."
            val contactsWithComma = phl.split(",")
            // Even positions hold phones and odd positions hold Unicode-encoded names. For
            // example, "111,A,222,B" splits into four parts and gives (A,111) and (B,222). An odd
            // number of parts, including the single part from splitting an empty string, gives an
            // empty list.
            val contacts: MutableList<FSeriesContact> = if (contactsWithComma.size%2 == 0) {
                val oddList = contactsWithComma.filterIndexed { index, s ->
                    index %2 == 0
                }
                val evenList = contactsWithComma.filterIndexed { index, s ->
                    index %2 == 1
                }
                if (oddList.size != evenList.size) {
                    return@execute
                }
                oddList.mapIndexed { index, s ->
                    FSeriesContact(evenList[index].decodeUnicode(), s)
                }.toMutableList()
            } else {
                mutableListOf()
            }
            // Entries whose phone is literally 110, 120 or 119 are dropped before the fixed
            // entries are appended.
            contacts.removeAll {
                it.contactPhone == "110" || it.contactPhone == "120" || it.contactPhone == "119"
            }
            val defaultContacts = mutableListOf(
                FSeriesContact(forString(R.string.police), forString(R.string.police_number)),
                FSeriesContact(forString(R.string.fire), forString(R.string.fire_number)),
                FSeriesContact(forString(R.string.ambulance), forString(R.string.ambulance_number))
            )
            // The three fixed entries are appended unless the last three parsed contacts already
            // equal them in order. This also covers lists shorter than three.
            if (contacts.size < 3 || contacts[contacts.size - 3] != defaultContacts[0] || contacts[contacts.size - 2] != defaultContacts[1] || contacts[contacts.size - 1] != defaultContacts[2]) {
                contacts.addAll(defaultContacts)
            }
            adapter.setData(contacts)
            if (contacts.isNullOrEmpty()) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
        }, {}, onStart = {
            showProgressDialog(R.string.loading)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    private fun saveContacts() {
        // Writes the same phone, name, phone, name layout that loadContacts reads, including the
        // trailing fixed entries. A null phone becomes "000" and a null name becomes "--" before
        // Unicode encoding.
        val data = adapter.collection ?: arrayListOf()
        val command = ArrayList<String>()
        data.forEach {
            command.add(it.contactPhone ?: "000")
            command.add((it.contactName ?: "--").encodeToUnicode())
        }
        // The toast, result and pop happen only after saveContact returns. On an error they are
        // skipped and only the progress dialog is dismissed.
        execute(rxLifeScope, {
            FSeriesNetworkService.saveContact(command.toTypedArray(), isFamilyDevice)
            ToastKit.show(R.string.save_successful)
            setFragmentResult(Activity.RESULT_OK, null)
            pop()
        }, null, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    private fun showActionMenu(contact: FSeriesContact, pos: Int) {
        // Items 0, 1 and 2 are labelled edit, delete and cancel by the second lambda. Choosing 2
        // matches no branch and just closes the menu.
        ListDialog(arrayListOf(0, 1, 2), {
            when (it) {
                0 -> showAddOrEditContactDialog(contact)
                // The deletion happens only after the confirm dialog is accepted. Emptying the
                // list switches to the empty view.
                1 -> newAlertDialog(R.string.sure_to_delete_contact, {
                    adapter.removeData(contact)
                    adapter.notifyItemRangeChanged(pos, 1)
                    if (adapter.collection.isNullOrEmpty()) {
                        loadService.showCallback(ListEmptyCallback::class.java)
                    }
                })
            }
        }, {
            when (it) {
                0 -> forString(R.string.edit)
                1 -> forString(R.string.delete)
                else -> forString(R.string.cancel)
            }
        }).apply {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            show(this@FSeriesContactFragment.parentFragmentManager, this@FSeriesContactFragment.javaClass.simpleName)
        }
    }

    private fun showAddOrEditContactDialog(c: FSeriesContact?) {
        // A null contact means create. The 50 limit is checked only then, and it counts the three
        // fixed entries too.
        if (c == null && adapter.collection?.size == 50) {
            ToastKit.show(R.string.max_amount_of_phones_is_50)
            return
        }
        FSeriesAddContactDialog().apply {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            contact = c
            // Used for edits: the whole list is redrawn and the view switches between empty and
            // loaded.
            onContactChangedBlock = {
                adapter.notifyDataSetChanged()
                if (adapter.collection.isNullOrEmpty()) {
                    loadService.showCallback(ListEmptyCallback::class.java)
                } else {
                    loadService.showSuccess()
                }
            }
            // Inserts at itemCount - 3. For example, with 5 items the new contact goes to index 2,
            // ahead of the fixed tail. This needs at least three items in the list.
            onContactCreatedBlock = {
                // new contacts go before the three emergency numbers
                adapter.addData(adapter.itemCount - 3, listOf(it))
                loadService.showSuccess()
            }
            show(this@FSeriesContactFragment.parentFragmentManager, null)
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_contact
    }

    companion object {

        class ContactAdapter(context: Context) : ListAdapter<FSeriesContact>(context, null) {

            /**
             * Receives the row position that was captured when the row was bound.
             */
            var onActionMoreBlock: ((pos: Int) -> Unit)? = null

            override fun setViewLayout(viewType: Int): Int {
                return R.layout.item_rv_f_series_contact
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, pos: Int, entity: FSeriesContact) {
                val avatar = holder.containerView?.findViewById<View>(R.id.avatar)
                val contactName = holder.containerView!!.findViewById<TextView>(R.id.contactName).apply {
                    text = entity.contactName
                }
                val contactNumber = holder.containerView!!.findViewById<TextView>(R.id.contactNumber).apply {
                    text = entity.contactPhone
                }
                // the last three items are the fixed emergency numbers
                if (pos > itemCount - 4) {
                    // invisible keeps the view's space, so the rows still line up with rows that
                    // show the menu.
                    holder.containerView!!.findViewById<View>(R.id.moreAction).invisible()
                } else {
                    holder.containerView!!.findViewById<View>(R.id.moreAction).visibility = View.VISIBLE
                    // The listener captures the bind-time pos, so the position it reports can go
                    // stale after insertions or removals until the row is rebound.
                    holder.containerView!!.findViewById<View>(R.id.moreAction).setOnClickListener {
                        onActionMoreBlock?.invoke(pos)
                    }
                }
            }
        }
    }
}
