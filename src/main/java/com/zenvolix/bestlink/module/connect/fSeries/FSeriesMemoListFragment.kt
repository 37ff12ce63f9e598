/*
 * Shows the signed-in user's memos in a list and lets the user add, edit, delete and switch each
 * one on or off through encrypted memo endpoints. `initialize` builds the adapter and wraps the
 * list in a load service that shows either the rows or an empty view. `bindEvent` connects the
 * adapter callbacks to the detail screen, the delete dialog and the toggle request. Adding or
 * editing, toggling and deleting all end in `refreshMemoList`, which replaces `memos` and the
 * adapter data together. The companion object turns each memo's cron string into the reminder text
 * shown on its row.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.MemoData
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.view.SwipeMenuLayout
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.invisible
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_f_series_memo_list.*
import kotlinx.android.synthetic.main.item_rv_f_series_memo.*
import me.yokeyword.fragmentation.ISupportFragment.RESULT_OK
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpNoBodyParam

class FSeriesMemoListFragment : CommonFragment() {
    /**
     * Replaced whole on each refresh; click callbacks index into it by row position, so it must
     * stay in the same order as the adapter data.
     */
    private var memos: List<MemoData> = mutableListOf()
    private lateinit var adapter: MemoAdapter
    private lateinit var loadServer: LoadService<Any>


    override fun initialize() {
        setAppBarTitle(R.string.event_memo)
        adapter = MemoAdapter(supportActivity)
        memoList.adapter = adapter
        memoList.addPaddingItemDecoration()
        // Registering wraps `memoList`, so the load service can swap between the list and the
        // empty callback view.
        loadServer = LoadSir.getDefault().register(memoList)
        // The empty view's action button is hidden, leaving only the empty message.
        loadServer.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.action).invisible()
        }
    }

    /**
     * Shared by the add and edit screens, so `onFragmentResult` refreshes after either one returns
     * OK.
     */
    private val requestCodeX = 444

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressedSupport() }
        addNewMemo.setOnClickListener {
            // Counts the last fetched list: with 3 memos the toast is shown and no detail screen
            // opens.
            if (memos.size >= 3) {
                ToastKit.show(R.string.memo_count_limit)
                return@setOnClickListener
            }
            startForResult(FSeriesMemoDetailFragment(), requestCodeX)
        }
        adapter.onContentClickBlock = {
            startForResult(
                FSeriesMemoDetailFragment::class.java.newInstance().apply {
                    // Passes the tapped memo's duid, content and cron under arg1, arg2 and arg3.
                    arguments = bundleOf(
                        "arg1" to memos[it].duid, "arg2" to memos[it].content, "arg3" to memos[it].cron
                    )
                }, requestCodeX
            )
        }
        adapter.onDelClickBlock = { swipeMenuLayout, position ->
            newAlertDialog(R.string.confirm_delete_memo, { deleteMemo(swipeMenuLayout, position) })
        }
        // Sends state 1 or 0 from the switch. Success and error both refresh, so the switch is
        // redrawn from the server's data either way.
        adapter.onToggleFunction = { duid, state ->
            rxLifeScope.launch({
                (RxHttp.getEncrypt("/memoria/book/switch/$duid") as RxHttpNoBodyParam).apply {
                    addAll(hashMapOf("state" to if (state) 1 else 0))
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }
                    .toParser(object : BodyParser<Any>() {})
                    .await()
                refreshMemoList()
            }, { refreshMemoList() })
        }
    }

    override fun doExtra() {
        refreshMemoList()
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == requestCodeX && resultCode == RESULT_OK) refreshMemoList()
    }

    private fun refreshMemoList() {
        // With no stored user nothing is requested and the list keeps its current rows.
        val user = UserConfigMMKV.user ?: return
        // The block after `null` shows a progress dialog for the load, and the last block
        // dismisses it.
        rxLifeScope.execute({
            memos = (RxHttp.getEncrypt("/memoria/book/user") as RxHttpNoBodyParam).apply {
                addAll(hashMapOf("uid" to user.uid))
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
                .toParser(object : BodyArrayParser<MemoData>() {})
                .await()
            adapter.setData(memos)
            // Zero rows shows the empty callback instead of the list.
            if (adapter.itemCount == 0)
                loadServer.showCallback(ListEmptyCallback::class.java)
            else
                loadServer.showSuccess()
        }, null, {
            showProgressDialog(R.string.loading)
        }) {
            dismissProgressDialog()
        }
    }

    private fun deleteMemo(swipeMenuLayout: SwipeMenuLayout, position: Int) {
        rxLifeScope.launch {
            // The delete endpoint takes a JSON array of duids, sent here with a single entry.
            val list = mutableListOf(memos[position].duid)
            RxHttp.deleteJsonArray("/memoria/book/list").apply {
                addAll(JsonKit.parseToJson(list))
                addHeader("decrypt", "0")
                setDecoderEnabled(false)
            }
                .toParser(object : BodyParser<Any>() {})
                .await()
            // Runs only after the delete request returns. The row is closed and removed locally
            // first, then the refresh reloads the list from the server.
            swipeMenuLayout.quickClose()
            adapter.removeData(position)
            adapter.notifyItemRangeChanged(position, 1)
            refreshMemoList()
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_f_series_memo_list

    companion object {
        // cron fields: second minute hour day month week year
        fun getTimeByCron(cron: String): String {
            // Splits on single spaces. Three forms are handled. A last field of `?` is daily, e.g.
            // "0 5 9 * * ?" gives the everyday text plus "9:5" with no padding. A day field of `?`
            // is weekly and uses the day names. Otherwise field 6 is the year, giving a
            // 16-character yyyy-MM-dd HH:mm string, so day 3 and minute 5 become 03 and 05.
            val split = cron.split(" ")
            return if (split.last() == "?") {
                //每天
                "${forString(R.string.everyday)} ${split[2]}:${split[1]}"
            } else if (split[3] == "?") {
                //每周
                "${getWeek(split.last())} ${split[2]}:${split[1]}"
            } else {
                "${split[6]}-${formatTime(split[4])}-${formatTime(split[3])} ${formatTime(split[2])}:${formatTime(split[1])}"
            }
        }

        private fun formatTime(time: String): String {
            // Pads one character to two, so "5" becomes "05".
            return if (time.length <= 1) "0$time" else time
        }

        private fun checkMemoEnable(time: String): Boolean {
            // Parses the time in the default locale and returns true only while that time is still
            // in the future.
            val day = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .parse(time)
            return Calendar.getInstance().time.compareTo(day) < 0
        }

        private fun getWeek(weekString: String): String {
            val sb = StringBuilder()
            // Numbers 1 to 7 map to Sunday through Saturday. Any other number adds only a space,
            // and a non-numeric entry throws NumberFormatException. Each day name is followed by a
            // space, so "2,4" gives the Monday and Wednesday names, each with a trailing space.
            for (week in weekString.split(",").map { it.toInt() }) {
                when (week) {
                    1 -> sb.append(forString(R.string.sunday)) //周日
                    2 -> sb.append(forString(R.string.monday)) //周一
                    3 -> sb.append(forString(R.string.tuesday)) //周二
                    4 -> sb.append(forString(R.string.wednesday)) //周三
                    5 -> sb.append(forString(R.string.thursday)) //周四
                    6 -> sb.append(forString(R.string.friday)) //周五
                    7 -> sb.append(forString(R.string.saturday)) //周六
                }
                sb.append(" ")
            }
            return sb.toString()
        }

        /**
         * Binds each memo row and hands clicks to the callbacks the fragment sets in `bindEvent`.
         */
        class MemoAdapter(context: Context) : ListAdapter<MemoData>(context, null) {
            var onContentClickBlock: ((Int) -> Unit)? = null
            var onDelClickBlock: ((SwipeMenuLayout, Int) -> Unit)? = null
            var onToggleFunction: ((String, Boolean) -> Unit)? = null

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: MemoData) {
                val timeStr = getTimeByCron(entity.cron)
                holder.time.text = "${forString(R.string.memo_remind_time)}: $timeStr"
                // a dated memo whose time has already passed is shown disabled
                val disable =
                    (timeStr.length == 16) && (!checkMemoEnable(timeStr))
                holder.contentLayout.alpha = if (disable) 0.5f else 1f
                holder.toggle.isEnabled = !disable
                // The checked state comes from the server's state field (1 means on), even when
                // the switch is disabled.
                holder.toggle.isChecked = entity.state == 1
                holder.memoContent.text = entity.content
                // The content click passes the position captured at bind time, while delete reads
                // `bindingAdapterPosition` when clicked.
                holder.contentLayout.setOnClickListener { onContentClickBlock?.invoke(position) }
                holder.delMemo.setOnClickListener {
                    onDelClickBlock?.invoke(
                        holder.swipeMenuLayout,
                        holder.bindingAdapterPosition
                    )
                }
                // `isChecked` is read after the click has flipped it, so the callback receives the
                // new state.
                holder.toggle.setOnClickListener {
                    onToggleFunction?.invoke(
                        entity.duid,
                        holder.toggle.isChecked
                    )
                }
            }

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_f_series_memo
        }
    }
}
