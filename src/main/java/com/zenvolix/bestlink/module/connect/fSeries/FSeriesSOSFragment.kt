/*
 * Edits up to three SOS phone numbers, using either the user's own settings or the family settings
 * depending on whether the "arg1" argument is empty. initialize fills the three
 * AutoCompleteTextView fields from the comma-separated sos string and gives each field its own
 * Adapter. doExtra fills contactList from the phl string. Each adapter's filter then matches typed
 * text against that shared list. Saving validates the fields, sends the non-empty numbers through
 * FSeriesNetworkService, and returns RESULT_OK to the caller.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.FSeriesContact
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.decodeUnicode
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.showErrorToast
import com.jstudio.jkit.StringKit
import com.jstudio.jkit.ToastKit

class FSeriesSOSFragment : CommonFragment() {
    /**
     * Only whether this is null or empty is used: non-empty selects familyFSettings here and the
     * family flag in setSosPhoneNumber.
     */
    private val familyUserId by lazy {
        arguments?.getString("arg1")
    }
    /**
     * Shared by all three adapters' filters and reassigned by loadContacts. As a lateinit, it must
     * be assigned before any filtering reads it.
     */
    private lateinit var contactList: MutableList<FSeriesContact>
    /**
     * Each field has its own adapter, so each dropdown keeps its own filtered data, and the item
     * click listener reads positions back from that same adapter.
     */
    private lateinit var firstAdapter: Adapter
    private lateinit var secondAdapter: Adapter
    private lateinit var thirdAdapter: Adapter

    override fun setViewLayout(): Int = R.layout.fragment_f_series_sos_settings

    override fun initialize() {
        val settings = if (familyUserId.isNullOrEmpty()) {
            DeviceConfigMMKV.fSettings
        } else {
            DeviceConfigMMKV.familyFSettings
        }
        // A null settings object closes the screen with an error toast, but the adapter setup
        // below still runs.
        if (settings == null) {
            pop()
            showErrorToast(R.string.device_setting_is_invalid)
        } else {
            val sos = settings.sos
            if (sos?.isNotEmpty() == true) {
                // For example, sos "111,222" splits into two entries with lastIndex 1, so the
                // fields get "111", "222" and "". Any entries past the third are ignored.
                val split = sos.split(",")
                view?.findViewById<AutoCompleteTextView>(R.id.firstPhoneNum)
                    ?.setText(if (split.lastIndex >= 0) split[0] else "")
                view?.findViewById<AutoCompleteTextView>(R.id.secondPhoneNum)
                    ?.setText(if (split.lastIndex >= 1) split[1] else "")
                view?.findViewById<AutoCompleteTextView>(R.id.thirdPhoneNum)
                    ?.setText(if (split.lastIndex >= 2) split[2] else "")
            }
        }
        firstAdapter = Adapter(supportActivity, null)
        // With threshold 2, the dropdown filter starts only after two characters are typed.
        view?.findViewById<AutoCompleteTextView>(R.id.firstPhoneNum)?.threshold = 2
        view?.findViewById<AutoCompleteTextView>(R.id.firstPhoneNum)?.setAdapter(firstAdapter)
        secondAdapter = Adapter(supportActivity, null)
        view?.findViewById<AutoCompleteTextView>(R.id.secondPhoneNum)?.threshold = 2
        view?.findViewById<AutoCompleteTextView>(R.id.secondPhoneNum)?.setAdapter(secondAdapter)
        thirdAdapter = Adapter(supportActivity, null)
        view?.findViewById<AutoCompleteTextView>(R.id.thirdPhoneNum)?.threshold = 2
        view?.findViewById<AutoCompleteTextView>(R.id.thirdPhoneNum)?.setAdapter(thirdAdapter)
    }

    override fun bindEvent() {
        view?.findViewById<View>(R.id.appBarLeftButton)?.setOnClickListener {
            supportActivity.onBackPressed()
        }

        view?.findViewById<View>(R.id.saveSetting)?.setOnClickListener {
            val firstPhoneNum =
                view?.findViewById<AutoCompleteTextView>(R.id.firstPhoneNum)?.text?.toString()
            val secondPhoneNum =
                view?.findViewById<AutoCompleteTextView>(R.id.secondPhoneNum)?.text?.toString()
            val thirdPhoneNum =
                view?.findViewById<AutoCompleteTextView>(R.id.thirdPhoneNum)?.text?.toString()
            // Empty fields are allowed. Only non-empty ones must pass StringKit.isPhone, and the
            // first field that fails stops the save with its own message.
            if (firstPhoneNum?.isNotEmpty() == true && !StringKit.isPhone(firstPhoneNum)) {
                showErrorToast(R.string.first_num_incorrect)
                return@setOnClickListener
            }
            if (secondPhoneNum?.isNotEmpty() == true && !StringKit.isPhone(secondPhoneNum)) {
                showErrorToast(R.string.second_num_incorrect)
                return@setOnClickListener
            }
            if (thirdPhoneNum?.isNotEmpty() == true && !StringKit.isPhone(thirdPhoneNum)) {
                showErrorToast(R.string.third_num_incorrect)
                return@setOnClickListener
            }
            // Numbers are compacted in field order, so an empty first field with "222" in the
            // second sends ["222"], and that number moves to the first slot.
            val list = mutableListOf<String>()
            if (!firstPhoneNum.isNullOrEmpty()) {
                list.add(firstPhoneNum)
            }
            if (!secondPhoneNum.isNullOrEmpty()) {
                list.add(secondPhoneNum)
            }
            if (!thirdPhoneNum.isNullOrEmpty()) {
                list.add(thirdPhoneNum)
            }
            // The third lambda shows the progress dialog and the fourth dismisses it. The result
            // is set and the screen popped only after setSosPhoneNumber returns without throwing.
            execute(rxLifeScope, {
                FSeriesNetworkService.setSosPhoneNumber(list.toTypedArray(), !familyUserId.isNullOrEmpty())
                setFragmentResult(Activity.RESULT_OK, null)
                ToastKit.show(R.string.save_successful)
                pop()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }

        // The position indexes the filtered list currently shown. Selecting an item replaces the
        // typed text with the contact's phone only, not the name.
        view?.findViewById<AutoCompleteTextView>(R.id.firstPhoneNum)?.setOnItemClickListener { _, _, position, _ ->
            val item = firstAdapter.data?.getOrNull(position)
            if (item != null) {
                view?.findViewById<AutoCompleteTextView>(R.id.firstPhoneNum)?.setText(item.contactPhone ?: "")
            }
        }
        view?.findViewById<AutoCompleteTextView>(R.id.secondPhoneNum)?.setOnItemClickListener { _, _, position, _ ->
            val item = secondAdapter.data?.getOrNull(position)
            if (item != null) {
                view?.findViewById<AutoCompleteTextView>(R.id.secondPhoneNum)?.setText(item.contactPhone ?: "")
            }
        }
        view?.findViewById<AutoCompleteTextView>(R.id.thirdPhoneNum)?.setOnItemClickListener { _, _, position, _ ->
            val item = thirdAdapter.data?.getOrNull(position)
            if (item != null) {
                view?.findViewById<AutoCompleteTextView>(R.id.thirdPhoneNum)?.setText(item.contactPhone ?: "")
            }
        }
    }

    override fun doExtra() {
        // An empty contact list offers to open FSeriesContactFragment under request code 500, or
        // else closes this screen.
        execute(rxLifeScope, {
            contactList = loadContacts()
            if (contactList.isEmpty()) {
                newAlertDialog(R.string.no_contact_set, {
                    startForResult(FSeriesContactFragment(), 500)
                }, { pop() })
            }
        }, {

        }, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Matches the request code used in doExtra. The reloaded list is used the next
                // time a filter runs, and an empty reload does not show the dialog again.
                500 -> {
                    rxLifeScope.launch {
                        contactList = loadContacts()
                    }
                }
            }
        }
    }

    // phl alternates phone numbers (even indices) and unicode-escaped names (odd indices)
    private suspend fun loadContacts(): MutableList<FSeriesContact> {
        val phl = (if (familyUserId.isNullOrEmpty()) DeviceConfigMMKV.fSettings else DeviceConfigMMKV.familyFSettings)?.phl ?: ""
        val phls = phl.split(",")
        // An odd entry count rejects the whole string. An empty phl splits into [""], which has
        // one entry, so it yields an empty list.
        if (phls.size % 2 != 0) {
            return mutableListOf()
        }
        val numList = phls.filterIndexed { index, s -> index % 2 == 0 }
        val nameList = phls.filterIndexed { index, s -> index % 2 == 1 }
        if (numList.size != nameList.size) {
            return mutableListOf()
        }
        // For example, "12345678901,a,555,b" gives numbers [12345678901, 555] and names [a, b].
        // The length filter keeps only phones longer than 10 characters, so only the first contact
        // survives.
        return numList.mapIndexed { index, number -> FSeriesContact(nameList[index].decodeUnicode(), number) }
            .filter { (it.contactPhone?.length ?: 0) > 10 }
            .toMutableList()
    }

    /**
     * Declared inner so its filter can read the fragment's contactList. data starts null, so
     * getCount is 0 until the first filter results are published.
     */
    inner class Adapter(private val context: Context, var data: MutableList<FSeriesContact>?) : BaseAdapter(), Filterable {
        override fun getCount(): Int = data?.size ?: 0

        override fun getItem(position: Int): FSeriesContact = data!![position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Rows are recycled through ViewHolder, so a non-null convertView must carry the
         * ViewHolder that created it in its tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder = ViewHolder.getInstance(context, convertView, parent, position, R.layout.item_rv_sos_auto_text)
            inflateContent(holder, position, getItem(position))
            return holder.convertView!!
        }

        private fun inflateContent(holder: ViewHolder, position: Int, entity: FSeriesContact) {
            holder.getView<TextView>(R.id.sosContactName)?.text = entity.contactName ?: ""
            holder.getView<TextView>(R.id.sosContactPhone)?.text = entity.contactPhone ?: ""
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * A null constraint yields an empty list. Otherwise a contact matches when its
                 * name or phone contains the typed text as a case-sensitive substring, so "55"
                 * matches phone "12355500000". Android's Filter runs this step off the main
                 * thread.
                 */
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    val filterResult = FilterResults()
                    val list = mutableListOf<FSeriesContact>()
                    constraint?.let {
                        list.addAll(contactList.filter {
                            (it.contactName?.contains(constraint) == true || it.contactPhone?.contains(constraint) == true)
                        })
                    }
                    // data is replaced in publishResults, which then notifies the view.
                    filterResult.count = list.size
                    filterResult.values = list
                    return filterResult
                }

                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    @Suppress("UNCHECKED_CAST")
                    data = results?.values as? MutableList<FSeriesContact>
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Inflates the row layout once, stores itself in the view's tag so getInstance can recover it,
     * and caches child views by id in views.
     */
    class ViewHolder(context: Context, parent: ViewGroup, var position: Int, layoutId: Int) {
        private val views = SparseArray<View>()
        var convertView: View? = null

        init {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false)
            convertView?.tag = this
        }

        companion object {
            fun getInstance(context: Context, convertView: View?, parent: ViewGroup, position: Int, layoutId: Int): ViewHolder {
                return if (convertView == null) {
                    ViewHolder(context, parent, position, layoutId)
                } else {
                    val holder = convertView.tag as ViewHolder
                    holder.position = position
                    holder
                }
            }
        }

        /**
         * Looks up a view once and serves it from the cache afterwards. An id missing from the
         * layout returns null. The cast to T is unchecked, so a wrong type argument fails where
         * the result is used, not here.
         */
        fun <T> getView(viewId: Int): T? {
            var view = views.get(viewId)
            if (view == null) {
                view = convertView?.findViewById<View>(viewId) ?: return null
            }
            views.put(viewId, view)
            return view as T
        }
    }
}
