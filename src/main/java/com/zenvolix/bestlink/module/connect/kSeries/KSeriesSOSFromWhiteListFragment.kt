/*
 * A settings page where the user picks up to three SOS phone numbers for a device, each taken from
 * the device's valid white-list contacts, and saves them through KSeriesNetworkService. doExtra
 * first fills the three fields from the comma-separated sos string in DeviceConfigMMKV.kSettings,
 * then loads the contacts into contactList, which showListDialog reads whenever a field is tapped.
 * If no valid contacts exist, the user is sent to KSeriesWhiteListContactFragment under request
 * code 500, and onFragmentResult reloads contactList when it returns. Saving checks all three
 * fields before any network call is made.
 */
package com.zenvolix.bestlink.module.connect.kSeries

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

class KSeriesSOSFromWhiteListFragment : CommonFragment() {

    // Valid white-list contacts from the latest query. It stays null until the first query
    // finishes, and showListDialog will not open while it is null or empty.
    private var contactList: List<FSeriesWhiteListContact>? = null

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }
        saveSetting.setOnClickListener {
            val firstPhone = firstPhoneNum.text?.toString()
            val secondPhone = secondPhoneNum.text?.toString()
            val thirdPhone = thirdPhoneNum.text?.toString()
            // Each field must be empty or pass StringKit.isPhone. The checks run from first to
            // third, so only the first bad field is reported: a bad second and third number shows
            // only second_num_incorrect.
            if (firstPhone.isNullOrEmpty() || StringKit.isPhone(firstPhone)) {
                if (secondPhone.isNullOrEmpty() || StringKit.isPhone(secondPhone)) {
                    if (thirdPhone.isNullOrEmpty() || StringKit.isPhone(thirdPhone)) {
                        // Empty fields are dropped rather than kept as blanks. If only the first
                        // and third are filled, the list has two entries and the third number
                        // moves into the second slot.
                        val list = ArrayList<String>()
                        if (!firstPhone.isNullOrEmpty()) {
                            list.add(firstPhone)
                        }
                        if (!secondPhone.isNullOrEmpty()) {
                            list.add(secondPhone)
                        }
                        if (!thirdPhone.isNullOrEmpty()) {
                            list.add(thirdPhone)
                        }
                        execute(rxLifeScope, {
                            // The result is set, the toast shown and the page popped only if this
                            // call returns without throwing, since the block runs in order.
                            KSeriesNetworkService.setSosPhoneNumber(list.toTypedArray(), false)
                            setFragmentResult(Activity.RESULT_OK, null)
                            ToastKit.show(R.string.save_successful)
                            pop()
                        }, null, { showProgressDialog(R.string.operating) }) {
                            dismissProgressDialog()
                        }
                    } else {
                        showErrorToast(R.string.third_num_incorrect)
                    }
                } else {
                    showErrorToast(R.string.second_num_incorrect)
                }
            } else {
                showErrorToast(R.string.first_num_incorrect)
            }
        }

        firstPhoneNum.setOnClickListener {
            showListDialog(firstPhoneNum)
        }
        // Shows delFirst only while the field holds text. INVISIBLE keeps the icon's layout space,
        // so the field does not shift. The second and third fields repeat this pattern with their
        // own delete icons.
        firstPhoneNum.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
            }

            override fun afterTextChanged(text: Editable?) {
                delFirst.visibility = if (text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        delFirst.setOnClickListener {
            // Clearing the text fires the watcher above, which hides delFirst again.
            firstPhoneNum.text = ""
        }
        secondPhoneNum.setOnClickListener {
            showListDialog(secondPhoneNum)
        }
        secondPhoneNum.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
            }

            override fun afterTextChanged(text: Editable?) {
                delSecond.visibility = if (text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        delSecond.setOnClickListener {
            secondPhoneNum.text = ""
        }
        thirdPhoneNum.setOnClickListener {
            showListDialog(thirdPhoneNum)
        }
        thirdPhoneNum.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
            }

            override fun afterTextChanged(text: Editable?) {
                delThird.visibility = if (text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }
        })
        delThird.setOnClickListener {
            thirdPhoneNum.text = ""
        }
    }

    override fun doExtra() {
        val kSettings = DeviceConfigMMKV.kSettings
        if (kSettings != null) {
            val sos = kSettings.sos ?: ""
            // A missing or empty sos string leaves all three fields as they are.
            if (sos.isNotEmpty()) {
                // SOS numbers are stored comma-separated
                val list = sos.split(",")
                // getOrNull covers stored strings with fewer than three entries. For example,
                // "111,222" fills the first two fields and sets the third to an empty string.
                firstPhoneNum.text = list.getOrNull(0) ?: ""
                secondPhoneNum.text = list.getOrNull(1) ?: ""
                thirdPhoneNum.text = list.getOrNull(2) ?: ""
            }
        } else {
            // With no stored device settings the page closes and the contact query below is not
            // started.
            pop()
            showErrorToast(R.string.device_setting_is_invalid)
            return
        }
        execute(rxLifeScope, {
            // Contacts are fetched in two steps: first the full white list, then the subset that
            // queryValidWhiteListContact returns. Only the filtered list is kept.
            val whiteList = KSeriesNetworkService.queryAllWhiteListContact()
            val validList = KSeriesNetworkService.queryValidWhiteListContact(whiteList)
            contactList = validList
            if (validList.isNullOrEmpty()) {
                // With no valid contacts the dialog offers two choices. The first opens the
                // contact editor for a result under code 500; the second closes this page.
                newAlertDialog(R.string.no_contact_set, {
                    startForResult(KSeriesWhiteListContactFragment(), 500)
                }, {
                    pop()
                })
            }
        }, null, {
            showProgressDialog(R.string.loading)
        }) {
            dismissProgressDialog()
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Only code 500, the contact editor started from doExtra, triggers a reload. resultCode is
        // not checked, so the list is refreshed even when the editor returns without saving.
        if (requestCode == 500) {
            execute(rxLifeScope, {
                contactList = KSeriesNetworkService.queryValidWhiteListContact(
                    KSeriesNetworkService.queryAllWhiteListContact()
                )
            }, null, {
                showProgressDialog(R.string.loading)
            }) {
                dismissProgressDialog()
            }
        }
    }

    private fun showListDialog(tv: TextView) {
        val list = contactList
        if (list.isNullOrEmpty()) {
            ToastKit.show(R.string.no_contact_set)
            return
        }
        // The click callback reads contactList again by position instead of the list captured
        // above, so a position with no entry leaves the field unchanged. Each row shows the number
        // followed by the remark in parentheses, as in "5550100(Home)".
        val dialog = ListDialog(list, { position ->
            contactList?.getOrNull(position)?.let {
                tv.text = it.whitenumber
            }
        }) {
            "${it.whitenumber ?: ""}(${it.remark})"
        }
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        // The dialog is shown on parentFragmentManager and tagged with this class's simple name.
        dialog.show(parentFragmentManager, javaClass.simpleName)
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_sos_from_white_list_settings
    }
}
