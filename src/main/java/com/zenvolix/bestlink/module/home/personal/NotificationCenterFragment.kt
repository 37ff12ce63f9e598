package com.zenvolix.bestlink.module.home.personal

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.NotificationEntrance
import com.zenvolix.bestlink.entity.ReplyMessage
import com.zenvolix.bestlink.entity.SystemMessage
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.gone
import com.jstudio.jkit.visible
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait

class NotificationCenterFragment : CommonFragment() {

    /**
     * One code serves both child screens, so a result from either one triggers the same refresh.
     */
    private val requestCode = 1000
    private lateinit var adapter: NotificationTypeAdapter

    override fun setViewLayout(): Int = R.layout.fragment_notification_list

    /**
     * Order is fixed: index 0 is system notifications and index 1 is comment replies. The click
     * handler and refreshContent both rely on these positions.
     */
    val data: ArrayList<NotificationEntrance> = arrayListOf(
        NotificationEntrance(
            1, R.string.system_notification, R.mipmap.ic_message_system, forString(R.string.no_content_yet)
        ),
        NotificationEntrance(
            2, R.string.received_comments, R.mipmap.ic_message_comments, forString(R.string.no_content_yet)
        )
    )

    override fun initialize() {
        setAppBarTitle(R.string.notification_center)
        adapter = NotificationTypeAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.notificationList).addPaddingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.notificationList).adapter = adapter
        adapter.setData(data)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        // Position 0 opens system notifications; every other position opens comments.
        adapter.setOnItemClickBlock { _, position, _ ->
            if (position == 0) {
                startForResult(SystemNotificationFragment(), requestCode)
            } else {
                startForResult(CommentNotificationFragment(), requestCode)
            }
        }
    }

    override fun doExtra() {
        refreshContent()
    }

    /**
     * Only RESULT_OK refreshes; a cancelled or other result keeps the current rows.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            refreshContent()
        }
    }

    private fun refreshContent() {
        // With no stored user, nothing is requested and the rows keep what they show.
        val uid = UserConfigMMKV.getUser()?.uid ?: return
        // The requests run one after another. tryAwait yields null on failure, so that entry falls
        // back to the placeholder.
        rxLifeScope.launch {
            val systemMsg = getRequest(
                method = "/sys/message/app/user/last/message",
                params = hashMapOf("uid" to uid)
            )
                .toParser<SystemMessage>(SystemMessageParser())
                .async(this)
                .tryAwait()
            val replyMsg = getRequest(
                method = "/find/comment/reply/last/user",
                params = hashMapOf("uid" to uid)
            )
                .toParser<ReplyMessage>(ReplyMessageParser())
                .async(this)
                .tryAwait()
            // The unread count is asked for only when a latest reply exists; if that request
            // fails, the count is 0.
            if (replyMsg != null) {
                val unReadNum = getRequest(
                    method = "/find/comment/reply/un/read/num",
                    params = hashMapOf("uid" to uid)
                )
                    .toParser<Int>(UnReadNumParser())
                    .async(this)
                    .tryAwait()
                replyMsg.unReadNum = unReadNum ?: 0
            }
            if (systemMsg != null) {
                // Title "A" and content "B" become 「A」B.
                data[0].content = "\u300c${systemMsg.title}\u300d${systemMsg.content}"
                data[0].time = systemMsg.createTime
                data[0].unReadNum = systemMsg.unReadNum
            } else {
                data[0].content = forString(R.string.no_content_yet)
                data[0].time = ""
                data[0].unReadNum = 0
            }
            if (replyMsg != null) {
                data[1].content = "${replyMsg.replyUserName} ${forString(R.string.someone_has_replied_you)}"
                data[1].time = replyMsg.createTime
                data[1].unReadNum = replyMsg.unReadNum
            } else {
                data[1].content = forString(R.string.no_content_yet)
                data[1].time = ""
                data[1].unReadNum = 0
            }
            // Both rows may have changed, so the whole list is rebound.
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
        }
    }

    companion object {
        class NotificationTypeAdapter(context: Context) : ListAdapter<NotificationEntrance>(context, null) {

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_main_notification

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: NotificationEntrance) {
                holder.containerView!!.findViewById<ImageView>(R.id.notificationTypeIcon)
                    .setImageResource(entity.icon)
                holder.containerView!!.findViewById<TextView>(R.id.notificationTypeName)
                    .setText(entity.name)
                // Empty or null content hides the preview line instead of showing a blank one.
                if (entity.content.isNullOrEmpty()) {
                    holder.containerView!!.findViewById<View>(R.id.notificationContent).gone()
                } else {
                    holder.containerView!!.findViewById<View>(R.id.notificationContent).visible()
                    holder.containerView!!.findViewById<TextView>(R.id.notificationContent)
                        .text = entity.content
                }
                holder.containerView!!.findViewById<TextView>(R.id.notificationTime)
                    .text = entity.time
                // A count of zero or below hides the badge.
                holder.containerView!!.findViewById<View>(R.id.unreadDot).visibility =
                    if (entity.unReadNum <= 0) View.GONE else View.VISIBLE
                holder.containerView!!.findViewById<TextView>(R.id.unreadDot).text =
                    entity.unReadNum.toString()
            }
        }
    }
}
