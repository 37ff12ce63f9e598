/*
 * A fragment that shows a chat group's name, pinned state and member list, all read from the group
 * held by the hosting MiniChatActivity. Renaming goes through an input dialog and an encrypted
 * POST, and the pin toggle sends its own POST. Members come from the activity's cached list, or
 * from an encrypted GET when that list is empty. A new name lives only in the groupName view until
 * onDestroyView compares it with the activity's group name, writes it back and reports RESULT_OK,
 * or reports RESULT_CANCELED if nothing changed.
 */
package com.zenvolix.bestlink.module.home.personal

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Context

import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.GroupMemberInfo
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.newInputDialog
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

import kotlinx.android.synthetic.main.fragment_chat_group_info.*
import kotlinx.android.synthetic.main.item_rv_avatar_name.*
import kotlinx.coroutines.CancellationException

import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class ChatGroupInfoFragment: CommonFragment() {
    /**
     * The cast runs on first access and throws ClassCastException if the fragment is hosted by any
     * other activity type.
     */
    private   val  chatActivity : MiniChatActivity by lazy {
        supportActivity as MiniChatActivity
    }
    override  fun  setViewLayout(): Int = R.layout.fragment_chat_group_info

    override  fun  initialize () {
        setAppBarTitle(R.string.chat_group_detail_info)
        // relateAdapter is lateinit, so it must be assigned here before doExtra or
        // getGroupMemberInfo touches it.
        relateAdapter = MemberAdapter(supportActivity)
        relationRecyclerView.adapter = relateAdapter
        groupName.text = chatActivity.group.name
        // The group stores pinning as an int; only 1 checks the toggle.
        isTopToggle.isChecked =chatActivity.group.isTop == 1
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressedSupport() }

        groupNameLayout.setOnClickListener {
            newInputDialog(R.string.set_group_chat_name, R.string.input_group_name,
                { inputString ->
                    if (inputString.toString() != groupName.text){
                        // The request is sent only when the entered text differs from the shown
                        // name, so confirming the same name sends nothing.
                        rxLifeScope.execute {
                            val params = HashMap<String, Any?>().apply {
                                put("duid", chatActivity.group.groupId)
                                put("icon", "")
                                put("imei", chatActivity.group.imei)
                                put("name", inputString.toString())
                            }
                            RxHttp.postEncryptJson("/chat/group/update")
                                .addAll(JsonKit.parseToJson(params)).addHeader("decrypt", "1").setDecoderEnabled(true)
                                .toParser(object : BodyParser<Any>() {}).await()
                            ToastKit.show(R.string.modify_success)
                            // The view changes only after await returns, so on a failed request
                            // the old name stays and onDestroyView sees no change.
                            groupName.text = inputString.toString()
                        }
                    }
                },
                defContent = groupName.text.toString())

        }

        // The listener reads isChecked after the toggle has already flipped, so the new state is
        // the one requested.
        isTopToggle.setOnClickListener { topGroupOrNot(isTopToggle.isChecked) }
    }

    private lateinit var relateAdapter : MemberAdapter

    override fun  doExtra() {

        // Fetched members are handed only to the adapter and never stored in
        // chatActivity.groupMemberList, so an empty cache means a fetch each time the fragment
        // opens.
        if (chatActivity.groupMemberList.isEmpty()) {
            getGroupMemberInfo()
        }else{
            relateAdapter.setData(chatActivity.groupMemberList)
        }
    }


    private  fun  getGroupMemberInfo() {
        rxLifeScope.execute({
            val params = HashMap<String, Any?>().apply {
                put("groupId", chatActivity.group.groupId)
            }
            RxHttp.getEncrypt("/chat/group/user/list")
                .addAll(params)
                .addHeader("decrypt", "1").setDecoderEnabled(true)
                .toParser(object : BodyArrayParser<GroupMemberInfo>() {}).await().apply {
                    relateAdapter.setData(this)
                }
        }, null, {
            // These last two lambdas show a progress dialog before the request and dismiss it
            // afterwards.
            showProgressDialog(R.string.loading)
        },{
            dismissProgressDialog()
        })
    }

    private  fun topGroupOrNot (isTop : Boolean) {
        // With no stored user the method returns without a request, and the toggle keeps its
        // flipped state.
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.execute {
            val params = HashMap<String, Any?>().apply {
                put("groupId", chatActivity.group.groupId)
                put("istop", if (isTop) 1 else 0)
                put("uid", user.uid)
            }
            try {
                RxHttp.postEncryptJson("/chat/group/top/one")
                    .addAll(JsonKit.parseToJson(params)).addHeader("decrypt", "1").setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {}).await()
            } catch (e: Throwable) {
                // A failed request flips the toggle back, for example checked back to unchecked
                // when pinning fails. Cancellation keeps the new state, and the rethrow lets
                // execute's own error handling run.
                if (e !is CancellationException) isTopToggle.isChecked = !isTop
                throw e
            }
            // The activity's group records the new pin state only after the request succeeds.
            chatActivity.group.isTop = if (isTop) 1 else 0
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (groupName.text.toString() == chatActivity.group.name) {
            setFragmentResult(RESULT_CANCELED,null)
        }else {
            chatActivity.group.name = groupName.text.toString()
            // The new name goes back under the "arg1" key.
            setFragmentResult(RESULT_OK, bundleOf("arg1" to groupName.text.toString()))
        }
    }

    companion object {
        class MemberAdapter(context : Context) : ListAdapter<GroupMemberInfo>(context, null) {
            override fun setViewLayout(type: Int): Int { return R.layout.item_rv_avatar_name }
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: GroupMemberInfo) {
                // A null or empty avatar shows the bundled default image, and any other value is
                // loaded through ImageKit and center-cropped.
                if (entity.avatar.isNullOrEmpty()) holder.avatar.setImageResource(R.mipmap.img_default_avatar)
                else ImageKit.loadOssUrl(ImageKit.with(context), entity.avatar).centerCrop().into(holder.avatar)
                holder.name.text = entity.userName
            }
        }
    }
}
