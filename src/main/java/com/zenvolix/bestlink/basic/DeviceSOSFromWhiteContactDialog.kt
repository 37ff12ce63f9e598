/*
 * Shows a bottom-anchored dialog where the user fills up to three SOS phone slots by picking
 * numbers from a contact list, which a subclass supplies through getContactList and doExtra loads
 * once. Tapping a slot opens a ListDialog over contactList, and each slot's clear button is shown
 * or hidden as its text becomes non-empty or empty. Finish validates the filled slots and sends
 * them in slot order to FSeriesNetworkService when an F-series device is bound, then posts
 * FreeMemberGiveEvent and dismisses. Choosing "not set yet" posts the same event after a
 * confirmation.
 */
package com.zenvolix.bestlink.basic

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.FSeriesWhiteListContact
import com.zenvolix.bestlink.event.FreeMemberGiveEvent
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesNetworkService
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.showErrorToast
import com.jstudio.jkit.StringKit
import com.jstudio.jkit.ToastKit

import org.greenrobot.eventbus.EventBus

/**
 * 从白名单中设置SOS号码
 */
abstract class DeviceSOSFromWhiteContactDialog : CommonDialogFragment() {

    /**
     * Sizes the window here because the dialog window exists by this point: full screen width and
     * 80% of screen height, so a 2000px screen gives 1600px, pinned to the bottom. Touching
     * outside does not cancel it.
     */
    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.let {
            it.setLayout(GlobalVar.obtain().screenWith, (GlobalVar.obtain().screenHeight * 0.8).toInt())
            it.setGravity(Gravity.BOTTOM)
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_sos_settings
    }

    /**
     * Wires three identical slot rows: tap to pick a contact, a watcher that toggles the clear
     * button, and a clear action.
     */
    override fun bindEvent() {
        requireView().findViewById<TextView>(R.id.firstPhoneNum).setOnClickListener {
            showListDialog(requireView().findViewById(R.id.firstPhoneNum))
        }
        requireView().findViewById<TextView>(R.id.firstPhoneNum).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // INVISIBLE rather than GONE keeps the button's space, so the row does not shift
                // as text appears or disappears.
                requireView().findViewById<View>(R.id.delFirst).visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        requireView().findViewById<View>(R.id.delFirst).setOnClickListener {
            // Clearing the text fires the watcher above, which hides this button again.
            requireView().findViewById<TextView>(R.id.firstPhoneNum).text = ""
        }

        requireView().findViewById<TextView>(R.id.secondPhoneNum).setOnClickListener {
            showListDialog(requireView().findViewById(R.id.secondPhoneNum))
        }
        requireView().findViewById<TextView>(R.id.secondPhoneNum).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<View>(R.id.delSecond).visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        requireView().findViewById<View>(R.id.delSecond).setOnClickListener {
            requireView().findViewById<TextView>(R.id.secondPhoneNum).text = ""
        }

        requireView().findViewById<TextView>(R.id.thirdPhoneNum).setOnClickListener {
            showListDialog(requireView().findViewById(R.id.thirdPhoneNum))
        }
        requireView().findViewById<TextView>(R.id.thirdPhoneNum).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<View>(R.id.delThird).visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        requireView().findViewById<View>(R.id.delThird).setOnClickListener {
            requireView().findViewById<TextView>(R.id.thirdPhoneNum).text = ""
        }

        requireView().findViewById<View>(R.id.finish).setOnClickListener {
            val firstPhoneNum = requireView().findViewById<TextView>(R.id.firstPhoneNum).text?.toString()
            val secondPhoneNum = requireView().findViewById<TextView>(R.id.secondPhoneNum).text?.toString()
            val thirdPhoneNum = requireView().findViewById<TextView>(R.id.thirdPhoneNum).text?.toString()
            // Empty slots are allowed; only filled ones must pass StringKit.isPhone. Slots are
            // checked first to third, and the first bad one shows its own error and stops the
            // save.
            if (!firstPhoneNum.isNullOrEmpty() && !StringKit.isPhone(firstPhoneNum)) {
                showErrorToast(R.string.first_num_incorrect)
                return@setOnClickListener
            }
            if (!secondPhoneNum.isNullOrEmpty() && !StringKit.isPhone(secondPhoneNum)) {
                showErrorToast(R.string.second_num_incorrect)
                return@setOnClickListener
            }
            if (!thirdPhoneNum.isNullOrEmpty() && !StringKit.isPhone(thirdPhoneNum)) {
                showErrorToast(R.string.third_num_incorrect)
                return@setOnClickListener
            }
            // Empty slots are skipped rather than sent as blanks, so filling only the second and
            // third slots sends a two-element list [second, third].
            val sosNum = mutableListOf<String>()
            if (!firstPhoneNum.isNullOrEmpty()) {
                sosNum.add(firstPhoneNum)
            }
            if (!secondPhoneNum.isNullOrEmpty()) {
                sosNum.add(secondPhoneNum)
            }
            if (!thirdPhoneNum.isNullOrEmpty()) {
                sosNum.add(thirdPhoneNum)
            }
            // The request runs in the fragment's lifecycle scope, with a progress dialog shown
            // before it and dismissed after it.
            rxLifeScope.execute({
                // With no F-series device bound, nothing is sent and no success toast appears, yet
                // the event is still posted and the dialog still closes.
                if (DeviceConfigMMKV.isFSeriesModelBound()) {
                    FSeriesNetworkService.setSosPhoneNumber(sosNum.toTypedArray())
                    ToastKit.show(R.string.save_successful)
                }
                EventBus.getDefault().post(FreeMemberGiveEvent())
                dismiss()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }

        // Skips setting numbers only after the user confirms, then leaves the same way a save
        // does.
        requireView().findViewById<View>(R.id.notSetYet).setOnClickListener {
            newAlertDialog(R.string.confirm_no_set_yet, {
                EventBus.getDefault().post(FreeMemberGiveEvent())
                dismiss()
            })
        }
    }

    /**
     * Stays null until the load started in doExtra finishes, and showListDialog treats null the
     * same as an empty list.
     */
    var contactList: List<FSeriesWhiteListContact>? = null
    override fun doExtra() {
        rxLifeScope.execute({
            contactList = getContactList()
        })
    }

    /**
     * Writes the chosen contact's whitenumber into the tapped slot. The callback receives a list
     * position, and getOrNull ignores a position outside the list.
     */
    private fun showListDialog(targetText: TextView) {
        if (contactList.isNullOrEmpty()) {
            ToastKit.show(R.string.no_contact_set)
            return
        }
        // Each row reads "number(remark)", and a missing number leaves only the parentheses, for
        // example "(home)".
        val listDialog = ListDialog(contactList!!, {
            contactList?.getOrNull(it)?.also {
                targetText.text = it.whitenumber
            }
        }, {
            "${it.whitenumber ?: ""}(${it.remark})"
        })
        listDialog.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        // The fragment tag comes from the concrete subclass's simple name.
        listDialog.show(parentFragmentManager, this::class.java.simpleName)
    }

    /**
     * Called once from doExtra; returning null or an empty list makes every slot tap show the
     * no-contact toast.
     */
    protected abstract suspend fun getContactList(): List<FSeriesWhiteListContact>?

}
