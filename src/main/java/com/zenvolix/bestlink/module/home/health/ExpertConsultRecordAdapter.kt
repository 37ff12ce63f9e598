/*
 * Binds consultation chat records to list rows, choosing one of five row layouts from a two-digit
 * code built from each record's msgMode and msgType. getItemViewType computes the code,
 * setViewLayout maps it to a layout, and fillContent fills that layout's views. The three
 * when-blocks must therefore use the same codes.
 */
package com.zenvolix.bestlink.module.home.health

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.ExpertConsultRecord
import com.zenvolix.bestlink.image.ImageKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

/**
 * @statement 医学咨询会诊记录适配器
 */
class ExpertConsultRecordAdapter(context: Context) : ListAdapter<ExpertConsultRecord>(context, null) {
    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: ExpertConsultRecord) {
        holder.containerView?.findViewById<TextView>(R.id.messageTime)!!.text = entity.msgTime
        // The code is msgMode times 10 plus msgType. For example, msgMode 2 and msgType 1 give 21,
        // a received text. For any code not listed here, only the message time is set.
        when (entity.msgMode * 10 + entity.msgType) {
            // 文本，传出
            11 -> {
                holder.containerView?.findViewById<TextView>(R.id.sendText)!!.text = entity.msgContent
            }
            // 图片，接收 / 传出
            22, 12 -> {
                // A non-empty msgContent is loaded as a remote object URL. A null or empty one
                // falls back to the record's local URI. Both are resized to 400 by 300 and
                // centre-cropped.
                entity.msgContent
                    .takeIf { !it.isNullOrEmpty() }
                    ?.let {
                        ImageKit.run {
                            with(context)
                                .loadOssUrl(it)
                                .override(400, 300)
                                .centerCrop()
                                .placeHolder()
                                .into(holder.containerView?.findViewById<ImageView>(R.id.chatPhoto)!!)
                        }
                    }
                    ?: run {
                        ImageKit.with(context)
                            .load(entity.localeUri)
                            .override(400, 300)
                            .centerCrop()
                            .placeHolder()
                            .into(holder.containerView?.findViewById<ImageView>(R.id.chatPhoto)!!)
                    }
            }
            // 文本，接收
            21 -> {
                holder.containerView?.findViewById<TextView>(R.id.receiveText)!!.text = entity.msgContent
            }
            // 建议，接收
            23 -> {
                holder.containerView?.findViewById<TextView>(R.id.receiveSuggest)!!.text = entity.msgContent
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).msgMode * 10 + getItem(position).msgType
    }

    override fun setViewLayout(type: Int): Int {
        // Any code other than these five gets 0 instead of a layout id.
        return when (type) {
            // 文本，传出
            11 -> R.layout.item_rv_send_text_message
            // 图片，传出
            12 -> R.layout.item_rv_send_photo
            // 图片，接收
            22 -> R.layout.item_rv_receive_photo
            // 文本，接收
            21 -> R.layout.item_rv_receive_text_message
            // 建议，接收
            23 -> R.layout.item_rv_receive_suggest

            else -> 0
        }
    }
}
