/*
 * Lists the current user's chat groups from the server, each shown with a default avatar and
 * "name(peopleNum)". The list reloads every time the fragment becomes visible. The load service
 * switches between the empty, error and content pages, and its retry action runs the same load. On
 * a tap, the adapter's whole collection and the tapped position are written into the hosting
 * MiniChatActivity before GroupChatFragment starts, so that fragment reads its group from the
 * activity.
 */
package com.zenvolix.bestlink.module.home.personal

import android.content.Context
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.ChatGroup
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.tools.setListRetry
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.android.synthetic.main.fragment_mini_chat_list.*
import kotlinx.android.synthetic.main.item_rv_avatar_name.*
import rxhttp.toParser

/**
 * Root of MiniChatActivity: the chat groups of the family's 4G watches. A tap makes that group the
 * activity's current one (groupInfoList / position) and opens its chat.
 */
class MiniChatListFragment : CommonFragment() {

    /**
     * The cast runs on first use, when the fragment is already attached to its activity.
     */
    private val chatActivity by lazy { supportActivity as MiniChatActivity }
    private lateinit var adapter: GroupAdapter
    private lateinit var loadService: LoadService<Any>

    override fun setViewLayout() = R.layout.fragment_mini_chat_list

    override fun initialize() {
        setAppBarTitle(R.string.mini_chat)
        adapter = GroupAdapter(supportActivity)
        groupList.adapter = adapter
        // Registered on the list view, so the empty and error pages take the list's place.
        loadService = LoadSir.getDefault().register(groupList)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { chatActivity.onBackPressedSupport() }
        loadService.setListRetry { loadGroups() }
        // A tap while the collection is still null does nothing: no group is stored and no chat
        // opens.
        adapter.setOnItemClickBlock { _, position, _ ->
            chatActivity.groupInfoList = adapter.collection ?: return@setOnItemClickBlock
            chatActivity.position = position
            start(GroupChatFragment())
        }
    }

    /** Loaded each time the list shows, so a rename or a new group is seen on the way back. */
    override fun onSupportVisible() {
        super.onSupportVisible()
        loadGroups()
    }

    private fun loadGroups() {
        // With no stored user nothing loads, and the view keeps whatever state it showed.
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.execute({
            val list = getRequest("/chat/group/list", hashMapOf("uid" to user.uid))
                .toParser(object : BodyArrayParser<ChatGroup>() {}).await()
            adapter.setData(list)
            // An empty answer shows the empty page. A failed request goes to the second lambda and
            // shows the error page, whose retry was bound in bindEvent.
            if (list.isEmpty()) loadService.showCallback(ListEmptyCallback::class.java) else loadService.showSuccess()
        }, { loadService.showCallback(ListErrorCallback::class.java) })
    }

    companion object {
        class GroupAdapter(context: Context) : ListAdapter<ChatGroup>(context, null) {
            override fun setViewLayout(type: Int) = R.layout.item_rv_avatar_name

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: ChatGroup) {
                holder.avatar.setImageResource(R.mipmap.img_default_avatar)
                holder.name.text = "${entity.name}(${entity.peopleNum})"
            }
        }
    }
}
