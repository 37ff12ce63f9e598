/*
 * Lets the user view and edit three SOS phone numbers in a dialog. Subclasses supply the loading
 * and saving through two suspend methods. initialize fills the three fields from
 * getCurrentSOSNumber, and the finish button reads them back and passes them to saveSOSNumber.
 * Both exit buttons end by posting a FreeMemberGiveEvent and dismissing.
 */
package com.zenvolix.bestlink.basic

import android.view.View
import android.widget.EditText
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.event.FreeMemberGiveEvent
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.newAlertDialog
import org.greenrobot.eventbus.EventBus

abstract class DeviceSOSSettingDialog : CommonDialogFragment() {

    override fun initialize() {
        rxLifeScope.launch {
            // Missing positions become empty text. For example, a one-item list fills only the
            // first field and clears the other two, and any items past the third are ignored.
            getCurrentSOSNumber().also {
                requireView().findViewById<EditText>(R.id.firstPhoneNum).setText(it.getOrNull(0) ?: "")
                requireView().findViewById<EditText>(R.id.secondPhoneNum).setText(it.getOrNull(1) ?: "")
                requireView().findViewById<EditText>(R.id.thirdPhoneNum).setText(it.getOrNull(2) ?: "")
            }
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.finish).setOnClickListener {
            rxLifeScope.execute {
                val firstPhoneNum = requireView().findViewById<EditText>(R.id.firstPhoneNum).text.toString()
                val secondPhoneNum = requireView().findViewById<EditText>(R.id.secondPhoneNum).text.toString()
                val thirdPhoneNum = requireView().findViewById<EditText>(R.id.thirdPhoneNum).text.toString()

                // If saving throws, the event post and dismiss below do not run, so the dialog
                // stays open.
                saveSOSNumber(firstPhoneNum, secondPhoneNum, thirdPhoneNum)
                EventBus.getDefault().post(FreeMemberGiveEvent())
                dismiss()
            }
        }

        requireView().findViewById<View>(R.id.notSetYet).setOnClickListener {
            // Skipping the numbers first asks for confirmation, then posts the same event as
            // finishing.
            newAlertDialog(R.string.confirm_no_set_yet, {
                EventBus.getDefault().post(FreeMemberGiveEvent())
                dismiss()
            })
        }
    }

    override fun setViewLayout() = R.layout.dialog_fragment_device_sos_settings

    protected abstract suspend fun saveSOSNumber(phone1: String, phone2: String, phone3: String)
    protected abstract suspend fun getCurrentSOSNumber(): List<String>
}
