/*
 * Lets the user pick one of four ring or vibrate profiles for an F-series device and sends each
 * pick straight to the device. defaultSetting marks the checked row and savedSetting holds the
 * last value the device accepted, and both start from the cached setting. A click moves the mark
 * and then calls commitChange, which puts the mark back on savedSetting if the request fails.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.FSeriesProfileSetting
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.setCompoundDrawable
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

class FSeriesSetProfileFragment : CommonFragment() {

    private lateinit var adapter: ProfileAdapter
    /**
     * Profile currently checked in the list, which can run ahead of the device until commitChange
     * finishes.
     */
    private var defaultSetting = 0
    /**
     * Last profile the device accepted, used to roll back the check mark when a change fails.
     */
    private var savedSetting = 0
    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_set_profile
    }

    override fun initialize() {
        // With no cached settings this is 0, which matches none of the four rows, so no row starts
        // checked.
        defaultSetting = DeviceConfigMMKV.fSettings?.profile ?: 0
        savedSetting = defaultSetting
        setAppBarTitle(R.string.scene_mode)
        adapter = ProfileAdapter(
            supportActivity,
            arrayListOf(
                FSeriesProfileSetting(R.string.vibrate_and_ring, 1),
                FSeriesProfileSetting(R.string.ring, 2),
                FSeriesProfileSetting(R.string.vibrate, 3),
                FSeriesProfileSetting(R.string.silent, 4),
            )
        )
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = adapter
    }

    override fun bindEvent() {
        view?.findViewById<View>(R.id.appBarLeftButton)!!.setOnClickListener {
            supportActivity.onBackPressed()
        }
        adapter.setOnItemClickBlock { _, position, _ ->
            val item = adapter.getItem(position)
            defaultSetting = item.profile
            // Redraws all rows so the check mark moves before the request is sent.
            adapter.notifyDataSetChanged()
            commitChange()
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // Reports RESULT_OK whether or not any change was saved.
        setFragmentResult(Activity.RESULT_OK, null)
        return super.onBackPressedSupport()
    }

    private fun commitChange() {
        rxLifeScope.execute({
            FSeriesNetworkService.run {
                // Captured before the request, so a click made while it runs cannot change the
                // value recorded as saved.
                val target = defaultSetting
                try {
                    changeProfile(target)
                } catch (e: Throwable) {
                    defaultSetting = savedSetting
                    adapter.notifyDataSetChanged()
                    // Rethrown so the failure still leaves this block and the success toast and
                    // savedSetting update are skipped.
                    throw e
                }
                savedSetting = target
                ToastKit.show(R.string.save_successful)
            }
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    inner class ProfileAdapter(context: Context, collection: List<FSeriesProfileSetting>) :
        ListAdapter<FSeriesProfileSetting>(context, collection) {
        override fun setViewLayout(type: Int): Int {
            return R.layout.item_rv_f_series_profile
        }

        override fun fillContent(
            holder: BaseRecyclerAdapter.Holder,
            position: Int,
            entity: FSeriesProfileSetting
        ) {
            holder.containerView?.findViewById<TextView>(R.id.profileTitle)!!.setText(entity.titleRes)
            // Only the row whose profile equals defaultSetting gets the right-hand check mark, so
            // picking ring (2) checks only the second row.
            holder.containerView?.findViewById<TextView>(R.id.profileTitle)!!.setCompoundDrawable(
                right = (if (entity.profile == defaultSetting) R.drawable.ic_check_mark else null)
            )
        }

    }
}
