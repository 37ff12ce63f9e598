/*
 * Shows the signed-in user's system messages as a paged list, with pull-to-refresh, load-more and
 * a clear-all action, all backed by server endpoints. initialize creates the adapter and the
 * loading-state wrapper that bindEvent then attaches listeners to. doExtra starts the first fetch,
 * and from then on every onResume fetches again. Tapping a row marks that message read on the
 * server, redraws the row once the call returns, and opens whatever screen its skipParam
 * describes. The clear button asks for confirmation, deletes every message and reloads the list.
 */
package com.zenvolix.bestlink.module.home.personal

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.PushContent
import com.zenvolix.bestlink.entity.SystemMessage
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.push.PushReceiver
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.loadMore
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.refresh
import com.zenvolix.bestlink.tools.setListRetry
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class SystemNotificationFragment : CommonFragment() {

    /**
     * Wraps the refresh layout to show loading, empty and error states. It is assigned in
     * initialize, so bindEvent must run after initialize or setListRetry fails on an uninitialized
     * property.
     */
    private lateinit var loadService: LoadService<Any>

    private lateinit var adapter: SystemNotificationAdapter

    /**
     * Stays false until doExtra runs, so onResume fetches again only after the first load has
     * started.
     */
    private var isLoaded = false

    override fun setViewLayout(): Int {
        return R.layout.fragment_notification_list
    }

    override fun initialize() {
        setAppBarTitle(R.string.system_notification)
        setAppBarOptionButton(R.drawable.ic_clear_message)
        adapter = SystemNotificationAdapter(supportActivity)
        loadService = LoadSir.getDefault().register(requireView().findViewById(R.id.refreshLayout))
        requireView().findViewById<RecyclerView>(R.id.notificationList).addPaddingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.notificationList).adapter = adapter
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.collapseAppBarRightButton).setOnClickListener {
            newAlertDialog(R.string.sure_to_delete_all_sys_message, {
                deleteAllContent()
            })
        }
        loadService.setListRetry { refreshContent() }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refreshContent() }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener { loadMoreContent() }
        // setReadState runs asynchronously, so navigation starts right away without waiting for
        // the read request to finish.
        adapter.setOnItemClickBlock { _, position, _ ->
            val entity = adapter.getItem(position)
            setReadState(position, entity)
            resolvePushContent(entity.skipParam)
        }
    }

    /**
     * Parses a push payload and starts the matching screen. A null json is parsed as an empty
     * string. Any parse exception or null result stops here without an error, and so does a null
     * intent from buildNotificationIntent.
     */
    fun resolvePushContent(json: String?) {
        LogKit.d(PushReceiver::class.java.simpleName, "收到的自定义内容：$json")
        val pushContent = try {
            JsonKit.getInstance().fromJson(json ?: "", PushContent::class.java)
        } catch (ignore: java.lang.Exception) {
            null
        } ?: return
        val target =
            PushReceiver.buildNotificationIntent(supportActivity, pushContent) ?: return
        startActivity(target)
    }

    override fun doExtra() {
        isLoaded = true
        refreshContent()
    }

    /**
     * Reloading on resume lets changes made on screens opened from this list, or from an earlier
     * clear, appear when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        if (isLoaded) {
            refreshContent()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Sends result code -1 with no data every time the view is torn down, however the user
        // left.
        setFragmentResult(-1, null)
    }

    /*
     * ========================================================================================
     * 业务
     * ========================================================================================
     */

    fun refreshContent() {
        // Without a logged-in user no request is made, and the list keeps whatever it already
        // shows.
        val uid = UserConfigMMKV.getUser()?.uid ?: return
        val params = hashMapOf("uid" to uid as Any)
        val adapterLayout = requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Requests the first page of 30 with caching enabled. The helper fills the adapter and
        // drives loadService and the refresh indicator.
        refresh<SystemMessage>(
            params = params,
            pageSize = 30,
            method = "/sys/message/app/user/list/message",
            useCache = true,
            adapter = adapter,
            loadService = loadService,
            refreshLayout = adapterLayout
        )
    }

    /**
     * Uses the pid of the last loaded message as the paging cursor. If the adapter is empty or
     * null, no request is made, so load-more does nothing until a refresh has filled the list.
     */
    private fun loadMoreContent() {
        val uid = UserConfigMMKV.getUser()?.uid ?: return
        // the last loaded message's pid is the index the next page starts after
        val fieldIndex = adapter.collection?.lastOrNull()?.pid ?: return
        val params = hashMapOf("uid" to uid as Any)
        val adapterLayout = requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        loadMore<SystemMessage>(
            params = params,
            pageSize = 30,
            fieldIndex = fieldIndex,
            method = "/sys/message/app/user/list/message",
            refreshLayout = adapterLayout,
            adapter = adapter
        )
    }

    fun deleteAllContent() {
        val uid = UserConfigMMKV.getUser()?.uid ?: return
        // The progress dialog opens before the request and closes when it ends. The list reloads
        // only after the delete call's await returns without throwing. The null argument passes no
        // error handler of its own.
        rxLifeScope.execute({
            val params = hashMapOf("uid" to uid as Any)
            RxHttp.getEncrypt("/sys/message/app/del/user/msg").apply {
                addAll(params)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyDataParser<Any>() {}).await()
            refreshContent()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * The local readState and the row redraw change only after the server call completes. The
     * position is the one captured at click time.
     */
    private fun setReadState(position: Int, sysMessage: SystemMessage) {
        rxLifeScope.launch {
            val params = hashMapOf("duid" to sysMessage.duid)
            RxHttp.getEncrypt("/sys/message/app/user/read/message").apply {
                addAll(params)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyParser<Any>() {}).await()
            sysMessage.readState = 1
            adapter.notifyItemChanged(position)
        }
    }

    companion object {

        /**
         * Binds every row to a single layout, whatever the view type.
         */
        class SystemNotificationAdapter(context: Context) :
            ListAdapter<SystemMessage>(context, null) {

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_system_notification
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SystemMessage) {
                ImageKit.run { with(context).loadOssUrl(entity.icon) }
                    .placeholder(R.mipmap.ic_launcher_round)
                    .error(R.mipmap.ic_launcher_round)
                    .into(holder.containerView!!.findViewById<ImageView>(R.id.sysNotificationIcon))
                holder.containerView!!.findViewById<TextView>(R.id.sysNotificationTitle).text =
                    "「${entity.title}」${entity.content}"
                holder.containerView!!.findViewById<TextView>(R.id.sysNotificationTime).text =
                    entity.createTime
                // Only a readState of exactly 0 shows the unread dot. Any other value, including
                // the 1 set by setReadState, hides it.
                holder.containerView!!.findViewById<View>(R.id.unreadDot).visibility =
                    if (entity.readState == 0) View.VISIBLE else View.GONE
            }
        }
    }

}
