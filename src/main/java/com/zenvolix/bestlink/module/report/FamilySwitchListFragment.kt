/*
 * Lists the family members fetched for the signed-in user, each with its VIP state, and returns
 * the tapped one to the caller. doExtra fetches the list for the current user's uid, parses it
 * with FamilySwitchListParser and hands it to FamilyAdapter, which fills each row with a name, a
 * VIP summary and an avatar. initialize must run before bindEvent, because bindEvent reads the
 * lateinit adapter that initialize creates.
 */
package com.zenvolix.bestlink.module.report

import android.app.Activity.RESULT_OK
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.RelationVipEntity
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.view.AvatarView
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import kotlinx.android.synthetic.main.fragment_family_switch_list.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * 家庭成员列表
 */
class FamilySwitchListFragment : CommonFragment() {
    /**
     * Created in initialize; reading it any earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: FamilyAdapter
    companion object {
        /**
         * Maps vipType codes 1 to 3 to an edition label followed by the VIP label; null or any
         * other code yields an empty string, so the row text then begins with a space.
         */
        private fun getVipTypeById(vipTypeId: Int?) = when(vipTypeId){
            1 -> forString(R.string.family_edition) + forString(R.string.vip)
            2 ->forString(R.string.majordomo_edition) + forString(R.string.vip)
            3 -> forString (R.string.expert_edition) + forString(R.string.vip)
            else -> ""
        }

        class FamilyAdapter(context: Context):ListAdapter<RelationVipEntity>(context){
            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: RelationVipEntity
            ) {
                // The signed-in user's own row shows only userName, falling back to nickName;
                // every other row adds its relation in parentheses after the name.
                holder.containerView!!.findViewById<TextView>(R.id.relativeName).text =
                    if(entity.uid == UserConfigMMKV.user?.uid){
                        entity.userName ?: entity.nickName
                    }else{"${(entity.userName?:entity.nickName)}(${entity.relation})"}
                holder.containerView!!.findViewById<TextView>(R.id.relativeDesc).text =
                    when (entity.vipState) {
                        0 -> forString(R.string.no_open_vip)
                        1 ->
                            "${getVipTypeById(entity.vipType)} ${entity.effectiveDate?.let {
                                TimeKit.toPatternString(it, "yyyy-MM-dd")
                            } ?: ""}${forString(R.string.expire)}"
                        2 -> "${getVipTypeById(entity.vipType)} ${forString(R.string.expired)}"
                        else -> forString(R.string.uncertainty)
                    }

                // A null or empty avatar uses the bundled default image instead of loading
                // anything.
                if (entity.avatar.isNullOrEmpty()) {
                    holder.containerView!!.findViewById<AvatarView>(R.id.relativeAvatar).setImageResource(R.mipmap.img_default_avatar)
                } else {
                    // Otherwise the avatar goes through loadOssUrl and the avatar style, and is
                    // center-cropped into the same view.
                    ImageKit.run { ImageKit.with(context).loadOssUrl(entity.avatar) }.avatar().centerCrop()
                        .into(holder.containerView!!.findViewById<ImageView>(R.id.relativeAvatar))
                }
            }
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_relative
        }
    }
    override fun initialize() {
        setAppBarTitle(R.string.switch_family)
        // The adapter takes the host activity as its context, so supportActivity must already be
        // attached here.
        adapter = FamilyAdapter(supportActivity!!)

        familyRecyclerView.adapter= adapter
        familyRecyclerView.addPaddingItemDecoration()
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener{
            supportActivity!!.onBackPressedSupport()
        }
        // Returns RESULT_OK with the row's uid as arg1 and userName as arg2, then pops this
        // fragment so the caller gets the choice.
        adapter.setOnItemClickBlock { _, position, _ ->
            val entity = adapter.getItem(position)
            setFragmentResult(RESULT_OK, bundleOf(
                "arg1" to entity.uid ,
                "arg2" to entity.userName ,
            ))
            pop()
        }
    }

    override fun doExtra() {
        // Runs in rxLifeScope, so the request is bound to this fragment's lifecycle.
        rxLifeScope.execute {
            // Without a signed-in user no request is made and the list stays empty.
            val sUid=UserConfigMMKV.user?: return@execute
            // Encrypted GET for this user's list, sent with the decrypt header and decoding
            // enabled, then parsed by FamilySwitchListParser.
            val data=RxHttp.getEncrypt("/vip/device/switch/friends/${sUid.uid}")
                .addHeader("decrypt","1")
                .setDecoderEnabled(true)
                .toParser(FamilySwitchListParser())
                .await()
            // Hands the parsed list to the adapter only after await returns.
            adapter.setData(data)
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_family_switch_list
    }
}
