/*
 * Shows the stored user's account entries as a list and routes taps on them. initialize builds the
 * rows from the stored user and hands them to a RecyclerView adapter. bindEvent needs that adapter
 * to be set, and it dispatches each tap by the row's string resource. The nested adapter draws
 * each row as a label plus a description, with the icon and arrow hidden.
 */
package com.zenvolix.bestlink.module.settings

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.login.EmailAddressInputFragment
import com.zenvolix.bestlink.module.login.MobileNumInputFragment
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.gone

class AccountSettingFragment : CommonFragment() {

    private lateinit var adapter: AccountSettingAdapter
    /**
     * Only initialize fills this list, by appending, and nothing clears it; the adapter below
     * wraps this same list instance.
     */
    private val accountList = ArrayList<AccountSetting>()

    override fun setViewLayout(): Int {
        return R.layout.fragment_account_security
    }

    override fun initialize() {
        setAppBarTitle(R.string.account_and_security)
        // With no stored user the list stays empty. The phone row needs a non-empty phone. The
        // email row and the password reset row both need a non-empty email, so a user with only a
        // phone gets one row.
        UserConfigMMKV.user?.let { user ->
            if (!user.phone.isNullOrEmpty()) {
                accountList.add(
                    AccountSetting(
                        R.string.phone_number,
                        user.phone!!
                    )
                )
            }
            if (!user.email.isNullOrEmpty()) {
                accountList.add(
                    AccountSetting(
                        R.string.email,
                        user.email!!
                    )
                )
                // Empty content sets this row's description text to an empty string when the row
                // is bound.
                accountList.add(
                    AccountSetting(
                        R.string.reset_account_password,
                        ""
                    )
                )
            }
        }
        adapter = AccountSettingAdapter(_mActivity, accountList)
        requireView().findViewById<RecyclerView>(R.id.functionRecyclerView).run {
            addPaddingItemDecoration(this)
            // Inside run, a bare adapter means the RecyclerView's property, so the fragment's
            // field has to be reached through the qualified this.
            adapter = this@AccountSettingFragment.adapter
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            _mActivity.onBackPressed()
        }
        // Reads the lateinit adapter, so initialize must already have assigned it; otherwise this
        // access throws.
        adapter.setOnItemClickBlock { _, pos, _ ->
            when (adapter.getItem(pos).name) {
                R.string.email -> {
                    changeOrBindEmail()
                }
                R.string.phone_number -> {
                    changeOrBindPhoneNum()
                }
                // Reuses the email input screen for the reset row, passing arg1 set to 13 in its
                // arguments.
                R.string.reset_account_password -> start(EmailAddressInputFragment().apply { arguments = bundleOf("arg1" to 13) })
            }
        }
        requireView().findViewById<View>(R.id.logOut).setOnClickListener { start(LogOutConfirmFragment()) }
    }

    // Opens the binding flow only when no phone number is bound yet
    private fun changeOrBindPhoneNum() {
        if (UserConfigMMKV.user?.phone.isNullOrEmpty()) {
            // BIND PHONE NUMBER
            start(MobileNumInputFragment())
        }
    }

    // Opens the binding flow only when no email address is bound yet
    private fun changeOrBindEmail() {
        if (UserConfigMMKV.user?.email.isNullOrEmpty()) {
            // BIND EMAIL, MOVE TO INPUT FRAGMENT
            start(EmailAddressInputFragment())
        }
    }

    companion object {

        /**
         * name is a string resource id that serves both as the visible label and as the click
         * dispatch key; content is the plain description text.
         */
        data class AccountSetting(val name: Int, val content: String)

        class AccountSettingAdapter(context: Context, collection: MutableList<AccountSetting>) :
            ListAdapter<AccountSetting>(context, collection) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_function_entrance
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: AccountSetting) {
                // The shared entrance layout has an icon and an arrow that these rows never show.
                holder.containerView!!.findViewById<View>(R.id.entranceIcon).gone()
                holder.containerView!!.findViewById<View>(R.id.entranceArrow).gone()
                holder.containerView!!.findViewById<TextView>(R.id.entranceName).setText(entity.name)
                holder.containerView!!.findViewById<TextView>(R.id.entranceDesc).setText(entity.content)
            }
        }
    }


}
