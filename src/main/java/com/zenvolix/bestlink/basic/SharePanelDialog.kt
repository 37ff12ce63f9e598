/*
 * Shows a bottom share sheet with four targets. It can send a web page link to a WeChat chat or to
 * Moments, or copy the link to the clipboard. Callers open it through showShare, which stores the
 * title, content and URL on the instance before showing it. initialize builds the target list
 * adapter and bindEvent then hooks its item clicks, so initialize has to run first because adapter
 * is lateinit. Every item click ends in dismiss, whether or not anything was shared.
 */
package com.zenvolix.bestlink.basic

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.Entrance
import com.zenvolix.bestlink.tools.bmpToByteArray
import com.zenvolix.bestlink.tools.showIconToast
import com.zenvolix.bestlink.wxapi.WeChatHelper
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.setCompoundDrawable
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject

class SharePanelDialog : CommonDialogFragment() {
    /**
     * Assigned in initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: ShareAdapter

    /**
     * Resolved on first use, which is the registerApp call in initialize.
     */
    private val wxApi by lazy { WeChatHelper.iWXApi }
    private var shareTitle = ""
    private var shareContent = ""
    private var shareUrl = ""

    companion object {
        /**
         * The fields are set after construction and before show, so the share methods read these
         * stored values rather than any arguments.
         */
        fun showShare(fragmentManager: FragmentManager, title: String, content: String, url: String) {
            val dialog = SharePanelDialog()
            dialog.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.shareTitle = title
            dialog.shareContent = content
            dialog.shareUrl = url
            dialog.show(fragmentManager, null)
        }

        /**
         * Binds each Entrance to the sharePlatform TextView, taking the label from name and
         * placing the icon above the text.
         */
        class ShareAdapter(context: Context, collection: MutableList<Entrance>) : ListAdapter<Entrance>(context, collection) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Entrance) {
                holder.containerView?.findViewById<TextView>(R.id.sharePlatform)!!.setText(entity.name)
                // 绘制 icon
                holder.containerView?.findViewById<TextView>(R.id.sharePlatform)!!.setCompoundDrawable(top = entity.icon)
                // Entry id 3 is dimmed to half alpha and disabled. The else branch restores full
                // alpha and enabled state because RecyclerView reuses holders, so a view recycled
                // from id 3 would otherwise stay greyed out.
                if (entity.id == 3) {
                    holder.containerView?.findViewById<TextView>(R.id.sharePlatform)!!.alpha = 0.5f
                    holder.containerView?.findViewById<TextView>(R.id.sharePlatform)!!.isEnabled = false
                } else {
                    holder.containerView?.findViewById<TextView>(R.id.sharePlatform)!!.alpha = 1.0f
                    holder.containerView?.findViewById<TextView>(R.id.sharePlatform)!!.isEnabled = true
                }
            }

            override fun setViewLayout(type: Int) = R.layout.item_rv_share_platform
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(GlobalVar.obtain().screenWith, attributes.height)
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun initialize() {
        // Ids 1, 2 and 4 are matched in bindEvent, while id 3 has no branch there.
        adapter =
            ShareAdapter(supportActivity!!, arrayListOf(
                Entrance(1, R.string.wechat_friends, R.mipmap.ic_share_wechat, ""),
                Entrance(2, R.string.moments, R.mipmap.ic_share_moment, ""),
                Entrance(3, R.string.qq, R.mipmap.ic_share_qq, ""),
                Entrance(4, R.string.copy_link, R.mipmap.ic_share_link, "")))
        // The RecyclerView's layout manager is not set here.
        requireView().findViewById<RecyclerView>(R.id.iconList).adapter = adapter

        wxApi.registerApp("YOUR_WECHAT_APP_ID")
    }

    override fun bindEvent() {
        // Dispatches on the entry id rather than the position, so reordering the list keeps each
        // action tied to its target.
        adapter.setOnItemClickBlock { _, position, _ ->
            when(adapter.getItem(position).id) {
                1 -> {
                    // Without WeChat installed only a toast appears, and the panel still closes
                    // below.
                    if (wxApi.isWXAppInstalled) {
                        share2WechatFriend()
                    } else {
                        ToastKit.show(R.string.wechat_not_installed)
                    }
                }
                2 -> {
                    if (wxApi.isWXAppInstalled) {
                        share2Moments()
                    } else {
                        ToastKit.show(R.string.wechat_not_installed)
                    }
                }
                4 -> {
                    // The ?. calls skip the copy when the activity or the clipboard service is
                    // null.
                    val clipboardManager = supportActivity?.let { ContextCompat.getSystemService(it, ClipboardManager::class.java) }
                    clipboardManager?.setPrimaryClip(ClipData.newPlainText("下载应用", shareUrl))
                    showIconToast(R.string.copy_success, R.drawable.ic_done)
                }
            }
            // Runs after every branch, including id 3 and the not-installed cases.
            dismiss()
        }

        requireView().findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
    }

    /**
     * Shares to Moments; the code is identical to share2WechatFriend except for the scene.
     */
    private fun share2Moments() {
        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        // The thumbnail is scaled to 200 by 200. createScaledBitmap can return the source itself
        // when it already has that size, so the original is recycled only when a new bitmap came
        // back; otherwise the bitmap about to be sent would be recycled.
        val sbmp = Bitmap.createScaledBitmap(bitmap, 200, 200, true)
        if (sbmp != bitmap) {
            bitmap.recycle()
        }
        val webpageObject = WXWebpageObject()
        webpageObject.webpageUrl = shareUrl
        val mediaMessage = WXMediaMessage(webpageObject)
        mediaMessage.title = shareTitle
        mediaMessage.description = shareContent
        mediaMessage.thumbData = bmpToByteArray(sbmp, true)
        val req = SendMessageToWX.Req()
        // Appending the current milliseconds gives each request its own transaction string.
        req.transaction = "appdata" + System.currentTimeMillis()
        req.message = mediaMessage
        // WXSceneTimeline targets Moments.
        req.scene = SendMessageToWX.Req.WXSceneTimeline
        wxApi.sendReq(req)
    }

    private fun share2WechatFriend() {
        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        val sbmp = Bitmap.createScaledBitmap(bitmap, 200, 200, true)
        if (sbmp != bitmap) {
            bitmap.recycle()
        }
        val webpageObject = WXWebpageObject()
        webpageObject.webpageUrl = shareUrl
        val mediaMessage = WXMediaMessage(webpageObject)
        mediaMessage.title = shareTitle
        mediaMessage.description = shareContent
        mediaMessage.thumbData = bmpToByteArray(sbmp, true)
        val req = SendMessageToWX.Req()
        req.transaction = "appdata" + System.currentTimeMillis()
        req.message = mediaMessage
        // WXSceneSession sends to a chat instead of Moments.
        req.scene = SendMessageToWX.Req.WXSceneSession
        wxApi.sendReq(req)
    }

    override fun setViewLayout() = R.layout.dialog_fragment_share_panel
}
