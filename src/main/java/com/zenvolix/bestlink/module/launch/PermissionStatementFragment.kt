/*
 * Lists seven permission explanations (Bluetooth, camera, storage, location, microphone, phone
 * state and notification reading), taking each row's name and description by position from two
 * parallel string-resource lists. The app-bar left button goes back through the host activity. The
 * save button records agreement with the protocol in AppConfigMMKV and then asks a WelcomeActivity
 * host to advance. No permission is requested from the system here; the screen only shows text and
 * stores the flag.
 */
package com.zenvolix.bestlink.module.launch

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

class PermissionStatementFragment : CommonFragment() {
    /**
     * titles and descriptions are paired by index, so the two lists must stay in the same order
     * and length as the seven adapter items.
     */
    val titles = arrayListOf(
        R.string.bluetooth_permission,
        R.string.camera_permission,
        R.string.storage_permission,
        R.string.location_permission,
        R.string.microphone_permission,
        R.string.phone_state_permission,
        R.string.read_notification_permission,
    )

    val descriptions = arrayListOf(
        R.string.bluetooth_desc,
        R.string.camera_desc,
        R.string.storage_desc,
        R.string.location_desc,
        R.string.microphone_desc,
        R.string.phone_state_desc,
        R.string.read_notification_desc,
    )

    private lateinit var adapter: ListAdapter<Int>

    override fun initialize() {
        setAppBarTitle(R.string.permission_statement)
        adapter =
            object :
                ListAdapter<Int>(supportActivity, arrayListOf(0, 1, 2, 3, 4, 5, 6)) {
                override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Int) {
                    holder.containerView!!.findViewById<TextView>(R.id.permissionName)
                        .setText(titles[position])
                    holder.containerView!!.findViewById<TextView>(R.id.permissionDesc)
                        .setText(descriptions[position])
                }

                override fun setViewLayout(type: Int): Int {
                    return R.layout.item_rv_permission
                }

            }
        requireView().findViewById<RecyclerView>(R.id.permissionsList)
            .addPaddingItemDecoration()
        // The decoration is added before the adapter is attached, so it is in place when the first
        // rows are laid out.
        requireView().findViewById<RecyclerView>(R.id.permissionsList).adapter = adapter
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // Agreement is stored before the cast, so it persists even when the host is not a
            // WelcomeActivity and nothing advances.
            AppConfigMMKV.hasAgreedProtocol = true
            (supportActivity as? WelcomeActivity)?.next()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_permission_statement
    }
}
