/*
 * Shows a paged list of replies to the user's comments, marking each one read when its reply
 * button is used. initialize builds the adapter and wraps refreshLayout in a LoadSir service, and
 * bindEvent then wires refresh, load-more, retry and the reply click to them, so it relies on both
 * lateinit fields being set first. refreshContent fetches the first page of 30, falling back to a
 * cached copy, and replaces the list. loadMoreContent sends the last item's pid as a cursor and
 * appends the result. Tapping reply opens the article and asks the server to mark the reply read,
 * then clears that row's unread dot.
 */
package com.zenvolix.bestlink.module.home.personal

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.ReplyMessage
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.setListRetry
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.scwang.smart.refresh.layout.api.RefreshLayout
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_notification_list.*
import kotlinx.android.synthetic.main.item_rv_received_comment.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class CommentNotificationFragment : CommonFragment() {

    /**
     * Stays false until doExtra starts the first load, so onResume reloads only after that.
     */
    private var isLoaded: Boolean = false
    lateinit var adapter: CommentNotificationAdapter
    private lateinit var loadService: LoadService<Any>

    companion object {

        class CommentNotificationAdapter(context: Context) : ListAdapter<ReplyMessage>(context, null) {

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_received_comment

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: ReplyMessage) {
                ImageKit.loadOssUrl(ImageKit.with(context), entity.avatar).avatar().into(holder.commentNotificationIcon)
                // Cover is decoded at 210 x 150 pixels, three times the 70 x 50 base size.
                ImageKit.loadOssUrl(ImageKit.with(context), entity.articleCovers).placeHolder().override(70 * 3, 50 * 3).into(holder.commentArticleCover)
                holder.commentNotificationTitle.text = entity.replyUserName
                // compare calendar days in UTC+8
                if ((today.timeInMillis + 3600 * 8 * 1000) / (1000 * 60 * 60 * 24) == (entity.createTimeStamp + 3600 * 8 * 1000) / (1000 * 60 * 60 * 24)) {
                    // Same-day replies show HH:mm and older ones MM-dd. Adding 28,800,000 ms
                    // before dividing by 86,400,000 gives a UTC+8 day index. For example,
                    // timestamp 57,600,000 becomes 86,400,000, which is day 1, because 16:00 UTC
                    // is already midnight of the next day in UTC+8.
                    holder.commentNotificationTime.text =
                        "${forString(R.string.reply_you_at)} ${TimeKit.toPatternString(entity.createTimeStamp, "HH:mm")}"
                } else {
                    holder.commentNotificationTime.text =
                        "${forString(R.string.reply_you_at)} ${TimeKit.toPatternString(entity.createTimeStamp, "MM-dd")}"
                }
                holder.commentNotificationContent.text = entity.content
                // The original-content view is hidden on every bind.
                UIKit.gone(holder.commentNotificationOriginContent)
                // A readState of 0 means unread; setReadReply sets it to 1 after the server call
                // returns.
                holder.unreadDot.visibility = if (entity.readState == 0) View.VISIBLE else View.GONE
                holder.reply.setOnClickListener {
                    // bindingAdapterPosition is read at click time, so it reflects the row's
                    // current position. A null findArticleDuid makes the click do nothing.
                    onClickReply?.invoke(holder.bindingAdapterPosition, entity.duid, entity.findArticleDuid ?: return@setOnClickListener)
                }
            }

            /**
             * Taken once when the adapter is built, so "today" stays at that moment for as long as
             * this adapter lives.
             */
            private val today = Calendar.getInstance()
            /**
             * Assigned by the fragment in bindEvent; while it is null, clicks are ignored.
             */
            var onClickReply: ((position: Int, duid: String, articleDuid: String) -> Unit)? = null
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_notification_list

    override fun initialize() {
        setAppBarTitle(R.string.received_comments)
        adapter = CommentNotificationAdapter(supportActivity)
        addPaddingItemDecoration(notificationList)
        notificationList.adapter = adapter
        // Registering on refreshLayout lets the empty and success callbacks take its place on
        // screen.
        loadService = LoadSir.getDefault().register(refreshLayout)
        loadService.setCallBack(ListEmptyCallback::class.java) { _: Context, view: View ->
            view.findViewById<TextView>(R.id.emptyText).setText(R.string.no_reply_yet)
        }
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener { supportActivity.onBackPressed() }
        loadService.setListRetry { refreshContent() }
        refreshLayout.setOnRefreshListener { refreshContent() }
        refreshLayout.setOnLoadMoreListener { loadMoreContent() }
        // Opens the article first, then marks the reply read in the background.
        adapter.onClickReply = { position: Int, duid: String, articleDuid: String ->
            WebActivity.showArticleByDuid(supportActivity, articleDuid)
            setReadReply(position, duid)
        }
    }

    override fun doExtra() {
        isLoaded = true
        refreshContent()
    }

    override fun onResume() {
        super.onResume()
        if (isLoaded) refreshContent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Reports result -1 with no data whenever the view is torn down.
        setFragmentResult(-1, null)
    }

    /**
     * 设置已读
     */
    private fun setReadReply(position: Int, duid: String) {
        // Without a logged-in user nothing is sent and the dot stays.
        val uid = UserConfigMMKV.user?.uid ?: return
        rxLifeScope.launch {
            val params = hashMapOf("duid" to duid, "uid" to uid)
            RxHttp.getEncrypt("/find/comment/read/reply").apply {
                addAll(params)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyParser<Any>() {}).await()
            // Runs only once await has returned, so the row updates after the server call
            // finishes. It uses the position captured at click time.
            adapter.getItem(position).readState = 1
            adapter.notifyItemChanged(position)
        }
    }

    private fun refreshContent() {
        val uid = UserConfigMMKV.user?.uid ?: return
        val params = hashMapOf<String, Any>("uid" to uid)
        // Captured once so the callbacks below use the layout that was present when the request
        // started.
        val refreshLayout: RefreshLayout = this.refreshLayout
        // Becomes true only when the page arrives, and is passed to finishRefresh as the success
        // flag.
        var hasLoadSuccess = false
        // The second block shows the empty view. The third chooses empty or success from the
        // adapter's current item count. The last block always ends the refresh animation.
        rxLifeScope.execute({
            params["pageSize"] = 30
            val collection: List<ReplyMessage> = RxHttp.getEncrypt("/find/comment/reply/list/user").apply {
                // Tries the network first and reads the cache only if it fails. The cache key
                // embeds the params as JSON, including pageSize, which is set just above.
                setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                setCacheKey("/find/comment/reply/list/user?json=${JsonKit.parseToJson(params)}")
                addAll(params)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyArrayParser<ReplyMessage>() {}).await()
            hasLoadSuccess = true
            adapter.setData(collection)
            if (collection.isNullOrEmpty()) loadService.showCallback(ListEmptyCallback::class.java)
            else loadService.showSuccess()
            // A full page of 30 suggests more rows exist; 29 or fewer turns load-more off.
            refreshLayout.setEnableLoadMore(collection.size == 30)
        }, {
            loadService.showCallback(ListEmptyCallback::class.java)
        }, {
            if (adapter.itemCount == 0) loadService.showCallback(ListEmptyCallback::class.java)
            else loadService.showSuccess()
        }, {
            refreshLayout.finishRefresh(hasLoadSuccess)
        })
    }

    private fun loadMoreContent() {
        val uid = UserConfigMMKV.user?.uid ?: return
        // The last loaded item's pid is the paging cursor. An empty or null list means no request
        // is made.
        val pid = adapter.collection?.lastOrNull()?.pid ?: return
        val params = hashMapOf<String, Any>("uid" to uid)
        val refreshLayout: RefreshLayout = this.refreshLayout
        rxLifeScope.execute({
            params["pageSize"] = 30
            params["fieldIndex"] = pid
            val collection: List<ReplyMessage> = RxHttp.getEncrypt("/find/comment/reply/list/user").apply {
                addAll(params)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyArrayParser<ReplyMessage>() {}).await()
            // Empty result ends paging. Exactly 30 keeps load-more on. Fewer than 30 appends the
            // rows and marks the end.
            if (collection.isNullOrEmpty()) refreshLayout.setNoMoreData(true)
            else {
                if (collection.size == 30) refreshLayout.setEnableLoadMore(true)
                else refreshLayout.setNoMoreData(true)
                adapter.addData(collection)
            }
        }, null, null, { refreshLayout.finishLoadMore() })
    }
}
