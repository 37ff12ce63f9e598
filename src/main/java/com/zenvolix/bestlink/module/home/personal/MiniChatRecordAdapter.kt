/*
 * Binds chat records into a RecyclerView list with five row kinds: sent or received text, sent or
 * received audio, and a tip. getItemViewType derives the kind from msgType and whether the
 * record's uid equals userUid. setViewLayout maps that kind to a layout, and fillContent derives
 * it again to fill that layout's views. Received rows also get the sender's name and avatar, and
 * audio rows show a duration and report taps by position to onAudioMsgClick.
 */
package com.zenvolix.bestlink.module.home.personal

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.ChatRecord
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.tools.MediaPlayUtil
import com.zenvolix.bestlink.tools.decodeUnicode
import com.zenvolix.bestlink.tools.getAmrDuration
import com.zenvolix.bestlink.view.AudioMessageTextView
import com.zenvolix.bestlink.view.AvatarView
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.visible
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

class MiniChatRecordAdapter(context: Context, private val userUid: String) : ListAdapter<ChatRecord>(context) {

    /**
     * Fixed when the adapter is built; fillContent looks for it in each createTime to decide
     * whether to drop the date.
     */
    private val today = TimeKit.toPatternString(Calendar.getInstance().timeInMillis, "yyyy-MM-dd")

    // 1/2: sent/received text, 3/4: sent/received audio, 0: tip
    override fun getItemViewType(position: Int): Int {
        // Any msgType other than 1 or 2 becomes a tip row, whoever sent it.
        return when(getItem(position).msgType) {
            1 -> {
                if (userUid == getItem(position).uid) {
                    1
                } else {
                    2
                }
            }
            2 -> {
                if (userUid == getItem(position).uid){
                    3
                } else {
                    4
                }
            }
            else -> {
                0
            }
        }
    }

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: ChatRecord) {
        val messageTime = holder.containerView?.findViewById<TextView>(R.id.messageTime)
        // substring(11) assumes createTime begins with the 10-character date plus one separator,
        // so a same-day "yyyy-MM-dd HH:mm" shows only the time.
        messageTime!!.text = if (entity.createTime.contains(today)) entity.createTime.substring(11) else entity.createTime

        // Deriving the kind again picks the branch that matches the layout from setViewLayout, so
        // each findViewById targets that layout's views.
        when(getItemViewType(position)) {

            1 -> {
                // originText is shown as-is when present; otherwise content goes through
                // decodeUnicode.
                holder.containerView?.findViewById<TextView>(R.id.sendText)!!.text = entity.originText ?: entity.content.decodeUnicode()
            }

            2 -> {
                setOppositeNameAndAvatar(holder, entity.userName, entity.avatar)
                holder.containerView?.findViewById<TextView>(R.id.receiveText)!!.text = entity.originText ?: entity.content.decodeUnicode()
            }

            3 -> {
                holder.containerView?.findViewById<AudioMessageTextView>(R.id.sendAudioMessage)!!.run{
                    initStyle(this, entity) {
                        // The position is captured at bind time; if onAudioMsgClick is null, the
                        // tap does nothing.
                        onAudioMsgClick?.invoke(position)
                    }
                }
            }

            4 -> {
                setOppositeNameAndAvatar(holder, entity.userName, entity.avatar)
                holder.containerView?.findViewById<AudioMessageTextView>(R.id.receiveAudioMessage)!!.run{
                    initStyle(this, entity) {
                        onAudioMsgClick?.invoke(position)
                    }
                }
            }

            else -> {
                holder.containerView?.findViewById<TextView>(R.id.tipContent)!!.text = entity.content
            }

        }
    }


    private fun setOppositeNameAndAvatar(holder: BaseRecyclerAdapter.Holder, name: String, avatar: String?) {

        // A null or empty avatar gets the bundled default image instead of a load.
        if (avatar.isNullOrEmpty()) {
            holder.containerView?.findViewById<AvatarView>(R.id.oppositeAvatar)!!.setImageResource(R.mipmap.img_default_avatar)
        } else {
            ImageKit.loadOssUrl(ImageKit.with(context), avatar)
                .into(holder.containerView?.findViewById<ImageView>(R.id.oppositeAvatar)!!)
        }

        holder.containerView?.findViewById<View>(R.id.oppositeName)!!.visible()
        holder.containerView?.findViewById<TextView>(R.id.oppositeName)!!.text = name

    }

    private fun initStyle(messageView: AudioMessageTextView, entity: ChatRecord, onPress: () -> Unit) {

        // A positive length is read as milliseconds and rounded: 1400 gives 1.4 + 0.5 = 1.9, which
        // rounds to 2. A length of zero or less falls back to calDuration.
        val duration = if (entity.length > 0) entity.length.div(1000f).plus(0.5f).roundToInt() else calDuration(
            entity.localAmrPath,
            entity.amrOssUrl,
            entity.content
        )

        messageView.setWidth(200)
        messageView.setText(duration.toString())
        messageView.setOnClickListener {
            onPress()
        }

    }

   private fun calDuration(localPath: String?, ossUrl: String, hexString: String): Int {
        // Sources are tried in order: local file, then OSS URL, then the hex string in content.
        // The first two give milliseconds, rounded as in initStyle.
        return if (localPath.isNullOrEmpty()) {
            // The 7D01 pair is replaced last, so a restored 7D cannot join the digits after it
            // into another escape pair. getAmrDuration's result is used unconverted.
            if (ossUrl.isNotEmpty()) {
                MediaPlayUtil.getAudioDuration(ossUrl).div(1000f).plus(0.5f).roundToInt()
            } else {
                // undo the 7D-escaping of the hex-encoded AMR data
                hexString.uppercase(Locale.getDefault()).replace("7D02", "5B")
                    .replace("7D03", "5D")
                    .replace("7D04", "2A")
                    .replace("7D05", "2C")
                    .replace("7D01", "7D").getAmrDuration()
            }
        } else {
            MediaPlayUtil.getAudioDuration(localPath).div(1000f).plus(0.5f).roundToInt()
        }
    }

    /**
     * Set by the owner; it receives the adapter position of a tapped audio row.
     */
    var onAudioMsgClick: ((pos: Int) -> Unit)? = null

    /**
     * This must agree with getItemViewType: kinds 1 to 4 get their own layouts, and 0 gets the tip
     * layout.
     */
    override fun setViewLayout(type: Int) = when(type) {
        1 -> R.layout.item_rv_send_text_message
        2 -> R.layout.item_rv_receive_text_message
        3 -> R.layout.item_rv_send_audio_message
        4 -> R.layout.item_rv_receive_audio_message
        else -> R.layout.item_rv_mini_chat_tip_in_group
    }

}
