/*
 * Lets the user pick one of four ring/vibrate profiles for a K-series device and sends each pick
 * to the device service as soon as it is tapped. Two fields share the state: defaultSetting is the
 * profile the list shows as checked and changes before the request runs, while appliedSetting is
 * the last profile the service accepted. commitChange compares the two only on failure, putting
 * the checked row back to the accepted value.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.app.Activity
import android.content.Context

import androidx.lifecycle.rxLifeScope

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.FSeriesProfileSetting
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.setCompoundDrawable
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

import kotlinx.android.synthetic.main.fragment_f_series_set_profile.*
import kotlinx.android.synthetic.main.item_rv_f_series_profile.*

class KSeriesSetProfileFragment : CommonFragment() {
    override fun setViewLayout(): Int = R.layout.fragment_f_series_set_profile
    // Drives the check mark in ProfileAdapter and is the value sent by commitChange.
    private var defaultSetting: Int = 0
    // Rollback target for a failed change; it moves forward only after changeProfile returns
    // normally.
    private var appliedSetting: Int = 0
    private lateinit var adapter: ProfileAdapter
    override fun initialize() {
        // With no cached settings this is 0, which matches none of the four profiles, so no row is
        // checked at first.
        defaultSetting = DeviceConfigMMKV.kSettings?.profile ?: 0
        appliedSetting = defaultSetting
        setAppBarTitle(R.string.scene_mode)
        adapter = ProfileAdapter(
            supportActivity, arrayListOf(
                FSeriesProfileSetting(R.string.vibrate_and_ring, 1),
                FSeriesProfileSetting(R.string.ring, 2),
                FSeriesProfileSetting(R.string.vibrate, 3),
                FSeriesProfileSetting(R.string.silent, 4)
            )
        )
        recyclerView.adapter = adapter
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }
        // The row is marked first and the list redrawn, so the mark moves before the network call
        // finishes.
        adapter.onItemClickBlock = { _, index, _ ->
            val item = adapter.getItem(index)
            defaultSetting = item.profile
            adapter.notifyDataSetChanged()
            commitChange()
        }
    }

    // Reports RESULT_OK on every back press, whether or not a change was saved.
    override fun onBackPressedSupport(): Boolean {
        setFragmentResult(Activity.RESULT_OK, null)
        return super.onBackPressedSupport()
    }

    private fun commitChange() {
        rxLifeScope.execute({
            try {
                KSeriesNetworkService.changeProfile(defaultSetting)
            } catch (e: Throwable) {
                // Example: Silent (4) is tapped while Ring (2) is applied; changeProfile throws,
                // defaultSetting returns to 2 and the redraw moves the mark back to Ring.
                // Rethrowing lets execute handle the error and skips the success toast.
                defaultSetting = appliedSetting
                adapter.notifyDataSetChanged()
                throw e
            }
            appliedSetting = defaultSetting
            ToastKit.show(R.string.save_successful)
        },
            onStart = {
                showProgressDialog(R.string.operating)
            }, onFinally = {
                dismissProgressDialog()
            })
    }


    inner class ProfileAdapter(context: Context, collections: List<FSeriesProfileSetting>) :
        ListAdapter<FSeriesProfileSetting>(context, collections) {
        override fun setViewLayout(viewType: Int): Int = R.layout.item_rv_f_series_profile
        override fun fillContent(
            holder: BaseRecyclerAdapter.Holder,
            position: Int,
            entity: FSeriesProfileSetting
        ) {
            holder.apply {
                profileTitle.setText(entity.titleRes)
                // Only the row whose profile equals defaultSetting gets the mark, and every other
                // row is given null.
                profileTitle.setCompoundDrawable(
                    right = if (entity.profile == defaultSetting) R.drawable.ic_check_mark else null
                )
            }
        }

    }
}
