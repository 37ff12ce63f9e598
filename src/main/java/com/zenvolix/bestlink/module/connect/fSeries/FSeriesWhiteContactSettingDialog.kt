/*
 * Manages a white-list contact dialog backed by FSeriesNetworkService. A refresh fetches all
 * contacts, records whether a delete task is pending, and puts only the valid ones in the adapter.
 * Adding a contact posts it, reloads the list and shows a toast. The next action first uploads the
 * adapter's whole list, then opens the SOS-from-white-contact dialog.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.DeviceWhiteContactSettingDialog
import com.zenvolix.bestlink.entity.FSeriesContact
import com.zenvolix.bestlink.entity.FSeriesWhiteListContact
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.encodeToUnicode
import com.jstudio.jkit.ToastKit

class FSeriesWhiteContactSettingDialog : DeviceWhiteContactSettingDialog() {

    override fun nextActionWithDismiss() {
        // The upload finishes before the SOS dialog is created, so that dialog opens only after
        // saveContact returns, and it is not shown if saveContact throws.
        rxLifeScope.launch {
            setToWatch()
            val dialog = FSeriesSOSFromWhiteContactDialog::class.java.newInstance()
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.show(parentFragmentManager, null)
        }
    }

    private suspend fun setToWatch() {
        val data = adapter.collection.orEmpty() as List<FSeriesWhiteListContact>
        val save = ArrayList<String>()
        // Each contact adds two entries, its number and then its Unicode-encoded remark, so two
        // contacts give [n1, r1, n2, r2]; "000" and "--" fill in for nulls.
        data.forEach {
            save.add(it.whitenumber ?: "000")
            save.add((it.remark ?: "--").encodeToUnicode())
        }
        val contacts = save.toTypedArray()
        FSeriesNetworkService.saveContact(contacts)
    }


    /**
     * 从服务器获取列表
     */
    override suspend fun getWhiteListAndRefresh() {
        val allWhiteListContact = FSeriesNetworkService.queryAllWhiteListContact()
        hasPendingDeleteTask =
            FSeriesNetworkService.hasPendingDeleteWhiteListTask(allWhiteListContact)
        val validWhiteListContact =
            FSeriesNetworkService.queryValidWhiteListContact(allWhiteListContact)
        adapter.setData(validWhiteListContact)
    }

    override fun addContact(contact: FSeriesContact) {
        rxLifeScope.execute(block = {
            FSeriesNetworkService.addWhiteListContact(
                contact.contactPhone ?: "000",
                contact.contactName ?: "--"
            )
            getWhiteListAndRefresh()
            ToastKit.show(R.string.save_successful)
        }, null, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

}
