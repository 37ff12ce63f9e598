/*
 * Shows the selected family member's glycated hemoglobin history as a list. initialize creates the
 * adapter and wraps the recycler view in a LoadSir load service. doExtra then fetches the records,
 * sorts them and hands them to the adapter. It also switches the load service between the empty
 * placeholder and the list. doExtra depends on the lateinit adapter and loadService that
 * initialize assigns.
 */
package com.zenvolix.bestlink.module.data.bs

import android.content.Context
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.GHbHisItem
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forAttrColor
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.android.synthetic.main.activity_glycated_hemoglobin_history.*
import kotlinx.android.synthetic.main.item_rv_glycated_hemoglobin_history.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class GHbDataHistoryActivity : CommonActivity() {
    lateinit var adapter: GHbHistoryAdapter
    lateinit var loadService: LoadService<Any>

    companion object {
        class GHbHistoryAdapter(context: Context) : ListAdapter<GHbHisItem>(context, null) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_glycated_hemoglobin_history
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: GHbHisItem) {
                holder.value.text = entity.ghb.toString()
                holder.dateTime.text = entity.formatRecordTime
                // Maps the status code to a text and a color attribute: 0 gives too low, 2 gives
                // too high, and any other value, such as 1 or an unknown code, falls through to
                // normal.
                val label = when (entity.status) {
                    0 -> R.string.too_low to R.attr.label_3
                    2 -> R.string.too_high to R.attr.label_4
                    else -> R.string.normal to R.attr.label_normal
                }
                holder.grade.setText(label.first)
                holder.grade.setTextColor(context.forAttrColor(label.second))
            }
        }
    }

    override fun initialize() {
        setAppBarTitle(R.string.glycated_hemoglobin_history)
        adapter = GHbHistoryAdapter(this)
        gHbHistoryRecyclerView.adapter = adapter
        gHbHistoryRecyclerView.addPaddingItemDecoration()
        // Registering wraps the recycler view, so showCallback and showSuccess can swap the
        // placeholder view in or out in its place.
        loadService = LoadSir.default.register(gHbHistoryRecyclerView)
        // The empty-list placeholder has no action button on this screen
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            UIKit.gone(view.findViewById<TextView>(R.id.action))
        }
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }
    }

    override fun doExtra() {
        // With no selected family the screen sends no request, shows no progress dialog and leaves
        // the list empty.
        val fid = UserConfigMMKV.selectedFamilyId ?: return
        // The progress dialog opened in onStart is closed in onFinally; no error handler is
        // passed.
        rxLifeScope.execute({
            // Records come back as an array, which is sorted newest first by recordTimeInMillis.
            val list = RxHttp.getEncrypt("/hemog/selectHistory").apply {
                // The family id is sent under the key uid.
                addAll(hashMapOf("uid" to fid))
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyArrayParser<GHbHisItem>() {}).await()
                .sortedByDescending { it.recordTimeInMillis }

            adapter.setData(list)
            // An empty result shows the placeholder, whose action button is hidden by the callback
            // set in initialize.
            if (list.isEmpty()) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
        }, null, onStart = {
            showProgressDialog(R.string.loading)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_glycated_hemoglobin_history
    }
}
