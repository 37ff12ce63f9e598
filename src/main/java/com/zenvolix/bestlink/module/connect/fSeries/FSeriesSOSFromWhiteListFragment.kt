/*
 * Lets the user choose up to three SOS phone numbers from a device's whitelist contacts, check
 * them and save them through FSeriesNetworkService. doExtra fills the three fields from the cached
 * device settings and loads the valid whitelist contacts into contactList. If that list is empty,
 * it offers to open the whitelist contact screen under request code 500, and onFragmentResult
 * reloads the list when that screen returns. Tapping a field opens a picker over contactList that
 * writes the chosen number into that field, and saving sends the non-empty fields in field order.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.entity.FSeriesWhiteListContact
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.showErrorToast
import com.jstudio.jkit.StringKit
import com.jstudio.jkit.ToastKit
import kotlinx.android.synthetic.main.fragment_f_series_sos_from_white_list_settings.*

class FSeriesSOSFromWhiteListFragment : CommonFragment() {

    // Null until a load finishes; written by doExtra and onFragmentResult and read by
    // showListDialog, which won't open while it is null or empty.
    private var contactList: List<FSeriesWhiteListContact>? = null

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }
        saveSetting.setOnClickListener {
            val phone1 = firstPhoneNum.text?.toString()
            val phone2 = secondPhoneNum.text?.toString()
            val phone3 = thirdPhoneNum.text?.toString()

            // An empty field is allowed and skipped; only a non-empty one must pass
            // StringKit.isPhone. Checks run in field order, so only the first bad field is
            // reported.
            if (!phone1.isNullOrEmpty() && !StringKit.isPhone(phone1)) {
                showErrorToast(R.string.first_num_incorrect)
                return@setOnClickListener
            }

            if (!phone2.isNullOrEmpty() && !StringKit.isPhone(phone2)) {
                showErrorToast(R.string.second_num_incorrect)
                return@setOnClickListener
            }

            if (!phone3.isNullOrEmpty() && !StringKit.isPhone(phone3)) {
                showErrorToast(R.string.third_num_incorrect)
                return@setOnClickListener
            }

            // Empty fields are dropped rather than sent as blanks, so with only the first and
            // third filled the array is [phone1, phone3] and the third number moves into the
            // second slot.
            val phoneList = ArrayList<String>()
            if (!phone1.isNullOrEmpty()) {
                phoneList.add(phone1)
            }
            if (!phone2.isNullOrEmpty()) {
                phoneList.add(phone2)
            }
            if (!phone3.isNullOrEmpty()) {
                phoneList.add(phone3)
            }
            // The success block runs only after setSosPhoneNumber returns; it then sets RESULT_OK
            // for the opener and pops. The last two blocks show and dismiss the progress dialog
            // around the request.
            execute(rxLifeScope, {
                FSeriesNetworkService.setSosPhoneNumber(phoneList.toTypedArray(), false)
                setFragmentResult(Activity.RESULT_OK, null)
                ToastKit.show(R.string.save_successful)
                pop()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
        // Fields are filled from the contact picker, so only numbers from contactList get in this
        // way.
        firstPhoneNum.setOnClickListener {
            showListDialog(firstPhoneNum)
        }
        // The clear button follows the field's text; INVISIBLE keeps its layout space so the row
        // doesn't shift.
        firstPhoneNum.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                delFirst.visibility =
                    if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // Setting empty text fires the watcher above, which hides delFirst again.
        delFirst.setOnClickListener {
            firstPhoneNum.text = ""
        }

        // The second and third fields repeat the first field's picker, watcher and clear-button
        // wiring.
        secondPhoneNum.setOnClickListener {
            showListDialog(secondPhoneNum)
        }
        secondPhoneNum.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                delSecond.visibility =
                    if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        delSecond.setOnClickListener {
            secondPhoneNum.text = ""
        }

        thirdPhoneNum.setOnClickListener {
            showListDialog(thirdPhoneNum)
        }
        thirdPhoneNum.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                delThird.visibility =
                    if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        delThird.setOnClickListener {
            thirdPhoneNum.text = ""
        }
    }

    override fun doExtra() {
        val currentSettings = DeviceConfigMMKV.fSettings
        // Without cached settings the screen closes with an error and the contact load below is
        // skipped.
        if (currentSettings != null) {
            val sos = currentSettings.sos ?: ""
            if (sos.isNotEmpty()) {
                // A stored value "a,b" fills the first two fields and sets the third to "";
                // entries past the third are ignored. An empty value leaves all fields untouched.
                val list = sos.split(",")
                firstPhoneNum.text = if (0 in list.indices) list[0] else ""
                secondPhoneNum.text = if (1 in list.indices) list[1] else ""
                thirdPhoneNum.text = if (2 in list.indices) list[2] else ""
            }
        } else {
            pop()
            showErrorToast(R.string.device_setting_is_invalid)
            return
        }
        // All whitelist contacts are fetched, then narrowed by queryValidWhiteListContact. On an
        // empty result the dialog's first action opens FSeriesWhiteListContactFragment for result
        // 500 and its second pops this screen.
        execute(rxLifeScope, {
            contactList = FSeriesNetworkService.queryValidWhiteListContact(
                FSeriesNetworkService.queryAllWhiteListContact()
            )
            if (contactList.isNullOrEmpty()) {
                newAlertDialog(R.string.no_contact_set, {
                    startForResult(FSeriesWhiteListContactFragment(), 500)
                }, {
                    pop()
                })
            }
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Reloads for request 500 whatever the resultCode, and unlike doExtra shows no dialog if
        // the list is still empty.
        if (requestCode == 500) {
            execute(rxLifeScope, {
                contactList = FSeriesNetworkService.queryValidWhiteListContact(
                    FSeriesNetworkService.queryAllWhiteListContact()
                )
            }, null, {
                showProgressDialog(R.string.loading)
            }, {
                dismissProgressDialog()
            })
        }
    }

    private fun showListDialog(textView: TextView) {
        if (contactList.isNullOrEmpty()) {
            ToastKit.show(R.string.no_contact_set)
            return
        }
        ListDialog(contactList!!, {
            // getOrNull makes an index outside the list do nothing instead of throwing; the field
            // gets the contact's whitenumber, while rows show the number and remark.
            contactList?.getOrNull(it)?.let { contact ->
                textView.text = contact.whitenumber
            }
        }) {
            "${it.whitenumber ?: ""}(${it.remark})"
        }
            .apply { setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme) }
            .show(parentFragmentManager, javaClass.simpleName)
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_sos_from_white_list_settings
    }

}
