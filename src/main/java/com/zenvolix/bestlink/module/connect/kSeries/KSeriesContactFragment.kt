/*
 * Shows, edits and saves a watch contact list for either the family device or the regular device.
 * The "arg1" argument decides which device's stored settings are read and which flag goes to the
 * network calls. On start, the stored comma-separated string is parsed into contacts in the
 * adapter, and the load service swaps between the list and an empty view. Adding, editing and
 * deleting change only the adapter, through the add/edit dialog and the item action menu. Nothing
 * is sent until the save button is pressed; that then issues up to three requests, returns an OK
 * result and closes the fragment.
 */
package com.zenvolix.bestlink.module.connect.kSeries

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
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesAddContactDialog
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.decodeUnicode
import com.zenvolix.bestlink.tools.encodeToUnicode
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir

class KSeriesContactFragment: CommonFragment() {

    companion object {
        /**
         * Binds each contact's name and phone and passes the bound position to onActionMoreBlock
         * when its more-action view is tapped.
         */
        class ContactAdapter(context: Context): ListAdapter<FSeriesContact>(context = context) {

            var onActionMoreBlock: ((Int) -> Unit)? = null

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_f_series_contact
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FSeriesContact) {
                holder.containerView!!.findViewById<TextView>(R.id.contactName).text = entity.contactName
                holder.containerView!!.findViewById<TextView>(R.id.contactNumber).text = entity.contactPhone
                holder.containerView!!.findViewById<View>(R.id.moreAction).setOnClickListener {
                    onActionMoreBlock?.invoke(position)
                }
            }
        }
    }

    /**
     * Read once, on first use; missing arguments or a missing key give false, which selects the
     * regular device's settings and flag.
     */
    private val isFamilyDevice: Boolean by lazy {
        arguments?.getBoolean("arg1")?:false
    }

    private lateinit var adapter: ContactAdapter
    private lateinit var loadService: LoadService<Any>

    override fun setViewLayout() = R.layout.fragment_f_series_contact

    override fun initialize() {
        setAppBarTitle(R.string.watch_contact_list)
        setAppBarOptionButton(R.drawable.ic_add)

        adapter = ContactAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.contactList).addPaddingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.contactList).adapter = adapter

        // Registering wraps the RecyclerView so later showCallback and showSuccess calls swap what
        // it displays; the callback setter points the empty view's action button at the add
        // dialog.
        loadService = LoadSir.getDefault().register(requireView().findViewById<RecyclerView>(R.id.contactList))
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.action).run {
                setText(R.string.to_add_contact)
                setOnClickListener {
                    showAddOrEditContactDialog(null)
                }
            }
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.collapseAppBarRightButton).setOnClickListener {
            showAddOrEditContactDialog(null)
        }
        // getItem may return null, in which case no menu is shown.
        adapter.onActionMoreBlock = {
            adapter.getItem(it)?.apply {
               showActionMenu(this, it)
            }
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            saveContacts()
        }
    }

    override fun doExtra() {
        loadContacts()
    }

    private fun loadContacts() {
        rxLifeScope.execute({
            // phl alternates phone numbers and unicode-encoded names
            val originCollect = if(isFamilyDevice)  DeviceConfigMMKV.getFamilyKSettings()?.phl?.split(",")?: mutableListOf() else DeviceConfigMMKV.getKSettings()?.phl?.split(",")?: mutableListOf()
            val tempCollect : MutableList<FSeriesContact> =  mutableListOf()
            // An odd-sized split is treated as malformed and yields no contacts. Example:
            // "123,abc,456,def" gives numbers 123 and 456 with names abc and def, so two contacts.
            // A missing settings object gives an empty list (size 0), so no contacts either.
            if (originCollect.size % 2 == 0) {
                val indexes = originCollect.filterIndexed { index, s -> index % 2 == 0 }
                val names = originCollect.filterIndexed { index, s -> index %2 == 1 }
                if (indexes.size != names.size) return@execute
                indexes.forEachIndexed { index, number ->
                    tempCollect.add(FSeriesContact(contactName = names[index].decodeUnicode(), contactPhone = number))
                }
            }
            adapter.setData(tempCollect)
            if(tempCollect.isEmpty())  loadService.showCallback(ListEmptyCallback::class.java)
            else loadService.showSuccess()
        }, {}, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    private fun saveContacts() {
        val data = adapter.getCollection()?: mutableListOf()

        val phones = mutableListOf<String>()
        val phones2 = mutableListOf<String>()
        val phones3 = mutableListOf<String>()

        // contacts are sent in groups of five, at most fifteen in total
        data.forEachIndexed { index, contact ->
            val phone = contact.contactPhone ?: "000"
            val name = contact.contactName?: "--"

            // Indexes 15 and above match no branch and are dropped. Example: 7 contacts put 10
            // entries (5 pairs) in phones and 4 entries (2 pairs) in phones2.
            when(index) {
                in 0..4 -> {
                    // The apply receiver is just the Boolean from add; it only orders the writes
                    // as phone then encoded name, the reverse of the decoding in loadContacts.
                    phones.add(phone).apply { phones.add(name.encodeToUnicode()) }
                }
                in 5..9 -> {
                    phones2.add(phone).apply { phones2.add(name.encodeToUnicode()) }
                }
                in 10..14 -> {
                    phones3.add(phone).apply { phones3.add(name.encodeToUnicode()) }
                }
            }
        }

        rxLifeScope.execute({
            // The calls run one after another; if one throws, the later calls, the toast and pop()
            // in this block do not run.
            if(phones.isNotEmpty()) KSeriesNetworkService.saveContact(phones.toTypedArray(), isFamilyDevice)
            if(phones2.isNotEmpty()) KSeriesNetworkService.saveContact2(phones2.toTypedArray(), isFamilyDevice)
            if(phones3.isNotEmpty()) KSeriesNetworkService.saveContact3(phones3.toTypedArray(), isFamilyDevice)
            ToastKit.show(R.string.save_successful)
            // The result is set before pop() so the caller receives it.
            setFragmentResult(Activity.RESULT_OK, null)
            pop()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    private fun showActionMenu(contactInfo: FSeriesContact, position: Int) {
        // Items 0, 1 and 2 are labelled edit, delete and cancel by the label lambda below;
        // choosing 2 matches no branch and only closes the menu.
        ListDialog(arrayListOf(0, 1, 2), {
            if(it == 0) {
                showAddOrEditContactDialog(contactInfo)
            }else if(it == 1) {
                newAlertDialog(R.string.sure_to_delete_contact, {
                    adapter.removeData(contactInfo)
                    adapter.notifyItemRangeChanged(position, 1)
                    // Deleting the last contact switches back to the empty view.
                    if(adapter.getCollection().isNullOrEmpty()) loadService.showCallback(ListEmptyCallback::class.java)
                })
            }
        }) {
            when (it) {
                0 -> {
                    R.string.edit
                }
                1 -> {
                    R.string.delete
                }
                else -> R.string.cancel
            }.forString()
        }.apply {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        }.show(parentFragmentManager, javaClass.simpleName)
    }

    fun showAddOrEditContactDialog(contact: FSeriesContact? = null) {
        if(contact == null) {
            // Only new contacts are capped; an edit passes a non-null contact and skips the check.
            // The cap of 15 matches the three groups of five sent by saveContacts.
            if((adapter.getCollection()?.size?:0) >= 15) {
                ToastKit.show(R.string.max_amount_of_phones_is_15)
                return
            }
        }
        FSeriesAddContactDialog().apply {
            this.contact = contact
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            // For an edit the fragment adds no item and only redraws, then picks the empty or list
            // view from the adapter's current contents.
            onContactChangedBlock = {
                adapter.notifyDataSetChanged()
                if(adapter.getCollection().isNullOrEmpty()) loadService.showCallback(ListEmptyCallback::class.java)
                else loadService.showSuccess()
            }
            // A new contact is appended to the adapter and the list view is shown, even if the
            // empty view was showing.
            onContactCreatedBlock = {
                adapter.addData(it)
                loadService.showSuccess()
            }
        }.show(parentFragmentManager, null)
    }

}
