/*
 * Lets the user edit up to three SOS phone numbers, pre-filled from the cached device settings,
 * and save them through KSeriesNetworkService. Whether the "arg1" argument holds a family user id
 * decides which settings object is read, and that same choice drives both the prefill and
 * loadContacts. doExtra fills the shared contactList field, which every Adapter filter searches
 * once the user has typed two characters. Picking a suggestion copies its phone into that field.
 * If no contacts exist, a dialog offers KSeriesContactFragment, and when it returns result -1 for
 * request 500 the list is reloaded.
 */
package com.zenvolix.bestlink.module.connect.kSeries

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

class KSeriesSOSFragment : CommonFragment() {
    /**
     * Read lazily. A null or empty value selects kSettings, while any other value selects
     * familyKSettings and sends true as the flag to setSosPhoneNumber.
     */
    val familyUserId by lazy { arguments?.getString("arg1") }
    private lateinit var firstAdapter: Adapter
    private lateinit var secondAdapter: Adapter
    private lateinit var thirdAdapter: Adapter

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_sos_settings
    }

    override fun initialize() {
        val kSettings = if (familyUserId.isNullOrEmpty()) DeviceConfigMMKV.kSettings else DeviceConfigMMKV.familyKSettings
        if(kSettings == null){
            pop()
            showErrorToast(R.string.device_setting_is_invalid)
        }else{
            val sosNumbers = kSettings.sos?:""
            if(sosNumbers.isNotEmpty()){
                // The stored sos string lists the slots in order, separated by commas. For example
                // "111,222" fills the first two fields, and getOrNull leaves the third empty.
                val ss = sosNumbers.split(",")
                requireView().findViewById<AutoCompleteTextView>(R.id.firstPhoneNum).setText(ss.getOrNull(0) ?: "")
                requireView().findViewById<AutoCompleteTextView>(R.id.secondPhoneNum).setText(ss.getOrNull(1) ?: "")
                requireView().findViewById<AutoCompleteTextView>(R.id.thirdPhoneNum).setText(ss.getOrNull(2) ?: "")
            }
        }

        // Each field has its own adapter, so filtering one field does not replace the suggestions
        // under another. Data starts as null, so getCount is 0 until a filter publishes results.
        firstAdapter = Adapter(supportActivity, null)
        requireView().findViewById<AutoCompleteTextView>(R.id.firstPhoneNum).setThreshold(2)
        requireView().findViewById<AutoCompleteTextView>(R.id.firstPhoneNum).setAdapter(firstAdapter)

        secondAdapter = Adapter(supportActivity, null)
        requireView().findViewById<AutoCompleteTextView>(R.id.secondPhoneNum).setThreshold(2)
        requireView().findViewById<AutoCompleteTextView>(R.id.secondPhoneNum).setAdapter(secondAdapter)

        thirdAdapter = Adapter(supportActivity, null)
        requireView().findViewById<AutoCompleteTextView>(R.id.thirdPhoneNum).setThreshold(2)
        requireView().findViewById<AutoCompleteTextView>(R.id.thirdPhoneNum).setAdapter(thirdAdapter)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            val firstPhone = requireView().findViewById<AutoCompleteTextView>(R.id.firstPhoneNum).text?.toString()
            val secondPhone = requireView().findViewById<AutoCompleteTextView>(R.id.secondPhoneNum).text?.toString()
            val thirdPhone = requireView().findViewById<AutoCompleteTextView>(R.id.thirdPhoneNum).text?.toString()
            // An empty field is allowed and skipped. A non-empty field must pass
            // StringKit.isPhone, checked from first to third, so only the first bad field's toast
            // is shown.
            if (!firstPhone.isNullOrEmpty() && !StringKit.isPhone(firstPhone)) {
                showErrorToast(R.string.first_num_incorrect)
                return@setOnClickListener
            }

            if (!secondPhone.isNullOrEmpty() && !StringKit.isPhone(secondPhone)) {
                showErrorToast(R.string.second_num_incorrect)
                return@setOnClickListener
            }

            if (!thirdPhone.isNullOrEmpty() && !StringKit.isPhone(thirdPhone)) {
                showErrorToast(R.string.third_num_incorrect)
                return@setOnClickListener
            }

            // Only non-empty numbers are sent, so gaps collapse: filling just the first and third
            // fields sends the two-element array [first, third].
            val data = mutableListOf<String>()
            if(!firstPhone.isNullOrEmpty()){
                data.add(firstPhone)
            }
            if(!secondPhone.isNullOrEmpty())
                data.add(secondPhone)
            if(!thirdPhone.isNullOrEmpty())
                data.add(thirdPhone)

            // The result, toast and pop() follow setSosPhoneNumber in the same block, so they are
            // reached only if that call returns without throwing.
            execute(this.rxLifeScope, block = {
                KSeriesNetworkService.setSosPhoneNumber(data.toTypedArray(), !familyUserId.isNullOrEmpty())
                setFragmentResult(-1,null)
                ToastKit.show(R.string.save_successful)
                pop()
            }, onStart = {showProgressDialog(R.string.operating)}, onFinally = {dismissProgressDialog()})
        }

        // The position indexes the adapter's current filtered data, not contactList, so the lookup
        // goes through firstAdapter.data. If getOrNull finds no entry at that position, the
        // handler returns without changing the field.
        requireView().findViewById<AutoCompleteTextView>(R.id.firstPhoneNum).setOnItemClickListener { parent, view, position, id ->
            val entity = firstAdapter.data?.getOrNull(position) ?:return@setOnItemClickListener
            requireView().findViewById<AutoCompleteTextView>(R.id.firstPhoneNum).setText(entity.contactPhone ?: "")
        }
        requireView().findViewById<AutoCompleteTextView>(R.id.secondPhoneNum).setOnItemClickListener { parent, view, position, id ->
            val entity = secondAdapter.data?.getOrNull(position) ?:return@setOnItemClickListener
            requireView().findViewById<AutoCompleteTextView>(R.id.secondPhoneNum).setText(entity.contactPhone ?: "")
        }
        requireView().findViewById<AutoCompleteTextView>(R.id.thirdPhoneNum).setOnItemClickListener { parent, view, position, id ->
            val entity = thirdAdapter.data?.getOrNull(position) ?:return@setOnItemClickListener
            requireView().findViewById<AutoCompleteTextView>(R.id.thirdPhoneNum).setText(entity.contactPhone ?: "")
        }
    }

    /**
     * Every Adapter filter reads this field. Each load assigns a new list rather than changing the
     * old one.
     */
    lateinit var contactList : List<FSeriesContact>
    override fun doExtra() {
        execute(this.rxLifeScope, {
            contactList = loadContacts()
            if(contactList.isEmpty()){
                // The first action opens KSeriesContactFragment with request code 500, which
                // onFragmentResult matches; the other action calls pop().
                newAlertDialog(R.string.no_contact_set, {  startForResult(KSeriesContactFragment(), 500) }, { pop() })
            }
        }, {}, {showProgressDialog(R.string.loading)}, {dismissProgressDialog()})
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // -1 is the same code this fragment sets after a save. Only that code for request 500
        // triggers a reload.
        if(resultCode == -1 && requestCode == 500){
            rxLifeScope.launch{
                contactList = loadContacts()
            }
        }
    }

    private suspend fun loadContacts(): MutableList<FSeriesContact> {
        // The contact list is stored as alternating number and name, for example "n1,a,n2,b" gives
        // two pairs.
        val contacts = (if (familyUserId.isNullOrEmpty()) DeviceConfigMMKV.kSettings else DeviceConfigMMKV.familyKSettings)?.phl ?: ""
        // An empty string splits into one empty element, which is an odd count, so it yields an
        // empty list.
        val list = contacts.split(",")
        //There must be an even number
        if (list.size % 2 != 0) return mutableListOf()
        val numbers = list.filterIndexed { i, _ -> i % 2 == 0 }
        val names = list.filterIndexed { i, _ -> i % 2 == 1 }
        if (names.size != numbers.size) return mutableListOf()
        // Each name is passed through decodeUnicode and paired with the number at the same index.
        // Entries whose phone has 10 or fewer characters are dropped, so "12345,a" yields nothing.
        return names.mapIndexed { i, s -> FSeriesContact(s.decodeUnicode(), numbers[i]) }
            .filter { (it.contactPhone?.length ?: 0) > 10 }
            .toMutableList()
    }

    /**
     * getItem uses data!!, which relies on the list only asking for positions below getCount;
     * getCount is 0 while data is null.
     */
    inner class Adapter(private val context: Context, var data: List<FSeriesContact>?) : BaseAdapter(), Filterable {
        override fun getItem(position: Int): FSeriesContact {
            return data!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return data?.size ?: 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // When a row is recycled, the holder kept in convertView's tag is reused; otherwise
            // item_rv_sos_auto_text is inflated.
            val holder = ViewHolder.getInstance(context, convertView, parent, position, R.layout.item_rv_sos_auto_text)
            val item = getItem(position)
            inflateContent(holder, position, item)
            return holder.convertView!!
        }

        private fun inflateContent(holder: ViewHolder, position: Int, entity: FSeriesContact) {
            holder.getView<TextView>(R.id.sosContactName)?.setText(entity.contactName ?: "")
            holder.getView<TextView>(R.id.sosContactPhone)?.setText(entity.contactPhone ?: "")
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * Matching is a substring test on the name or the phone. CharSequence.contains is
                 * called with its default ignoreCase of false, so "Ann" does not match "ann". A
                 * null constraint yields zero results.
                 */
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    val filterResults = FilterResults()
                    val result = mutableListOf<FSeriesContact>()
                    if (constraint != null) {
                        val insensitiveCase = contactList
                            .filter { (it.contactName?.contains(constraint) ?: false) || (it.contactPhone?.contains(constraint) ?: false) }
                        result.addAll(insensitiveCase)
                    }
                    filterResults.count = result.size
                    filterResults.values = result
                    return filterResults
                }
                /**
                 * The filtered list replaces data. If results is null, or its values are not a
                 * list, data becomes null and the dropdown shows no rows.
                 */
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    @Suppress("UNCHECKED_CAST")
                    data = results?.values as? List<FSeriesContact>
                    notifyDataSetChanged()
                }
            }
        }
    }

    class ViewHolder(context: Context, parent: ViewGroup, var position: Int, layoutId: Int) {

        /**
         * Caches child views by id, so repeated binds of a recycled row skip findViewById.
         */
        private val views: SparseArray<View> = SparseArray()
        var convertView: View?

        init {
            val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
            // The tag stores this holder so that getInstance can recover it when the row's view is
            // handed back for reuse.
            view.tag = this
            convertView = view
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> getView(viewId: Int): T? {
            // On the first request for an id the view is found and cached. An id missing from the
            // layout returns null and is not cached. The cast is unchecked, so asking for the
            // wrong T fails only where the caller uses the result.
            var view = views[viewId]
            if (view == null) {
                view = convertView?.findViewById(viewId)
                if (view == null)
                    return null
            }
            views.put(viewId, view)
            return view as T
        }

        companion object {
            fun getInstance(context: Context, convertView: View?, parent: ViewGroup, position: Int, layoutId: Int): ViewHolder {
                return if (convertView == null) {
                    ViewHolder(context, parent, position, layoutId)
                } else {
                    // Every convertView passed in is expected to carry a ViewHolder tag set by the
                    // init block. Its position is refreshed for the row now being bound.
                    val holder = convertView.tag as ViewHolder
                    holder.position = position
                    holder
                }
            }
        }
    }
}
