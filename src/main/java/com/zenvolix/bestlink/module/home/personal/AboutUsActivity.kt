/*
 * Shows the app version and a list of links: the user protocol and privacy policy always, plus an
 * optional rate or contact entry. initialize builds the list and the adapter. bindEvent then reads
 * the lateinit adapter, so initialize has to run first. A click is routed by the entry's string
 * resource id, and each one opens a web page, an app store page or a contact dialog.
 */
package com.zenvolix.bestlink.module.home.personal

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.AboutAppEntrance
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.module.launch.SplashScreenActivity
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.isYingYongBaoInstalled
import com.zenvolix.bestlink.tools.toAppStoreDetailPage
import com.jstudio.jkit.PackageKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

class AboutUsActivity: CommonActivity() {

    /**
     * These two entries are always present. bindEvent matches entries by their string resource,
     * not by the leading number.
     */
    private val entrances = arrayListOf(
        AboutAppEntrance(
            1,
            R.string.user_service_protocol,
            "",
            false
        ),
        AboutAppEntrance(
            2,
            R.string.user_privacy_policy,
            "",
            false
        ),
    )

    private lateinit var adapter: EntranceAdapter

    override fun setViewLayout(): Int {
        return R.layout.activity_about_us
    }

    override fun initialize() {
        findViewById<View>(R.id.appBar).setBackgroundColor(R.color.transparent.forColor())
        findViewById<TextView>(R.id.appVersion).text = "${R.string.version.forString()}: ${PackageKit.versionName(this)}"
        // The rate entry needs the store app installed and a non-preview build, while the contact
        // entry needs a preview build. The two are never both added, so the list holds two or
        // three entries.
        if (isYingYongBaoInstalled(this) && !SplashScreenActivity.isPreviewingVersion) {
            entrances.add(AboutAppEntrance(3, R.string.rate_us, "", false))
        }
        if (SplashScreenActivity.isPreviewingVersion) {
            entrances.add(AboutAppEntrance(4, R.string.contact_us, "", false))
        }
        // The adapter is created after the conditional additions, so it sees the final list.
        adapter = EntranceAdapter(this, entrances)
        val rv = findViewById<RecyclerView>(R.id.aboutUsRecyclerView)
        rv.addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.aboutUsRecyclerView).adapter = adapter
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        // The clicked entity's name, a string resource id, picks the action. An entry whose name
        // matches no branch does nothing.
        adapter.setOnItemClickBlock { _, position, _ ->
            when (adapter.getItem(position).name) {
                R.string.rate_us -> {
                    // Passes this package name to toAppStoreDetailPage, which opens the store page
                    // for this app.
                    toAppStoreDetailPage(this, "com.tencent.android.qqdownloader")
                }
                R.string.contact_us -> {
                    // The dialog is built through its no-argument constructor by reflection, then
                    // shown frameless with the dialog theme and no tag.
                    val dialog = ContactUsDialog::class.java.newInstance()
                    dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                    dialog.show(supportFragmentManager, null)
                }
                R.string.user_privacy_policy -> {
                    WebActivity.showPrivacyStatement(this)
                }
                R.string.user_service_protocol -> {
                    WebActivity.showUserProtocol(this)
                }
            }
        }
    }

    companion object {

        /**
         * Binds each entry's name and info text. The icon is always hidden, and the info view is
         * shown only when showExtraInfo is true, drawn on a dot-shaped background in the reverse
         * text color.
         */
        class EntranceAdapter(context: Context, collection: List<AboutAppEntrance>) : ListAdapter<AboutAppEntrance>(context, collection) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: AboutAppEntrance) {
                UIKit.gone(holder.containerView!!.findViewById<View>(R.id.entranceIcon))
                holder.containerView!!.findViewById<TextView>(R.id.entranceName).setText(entity.name)
                holder.containerView!!.findViewById<View>(R.id.entranceDesc).isVisible = entity.showExtraInfo
                holder.containerView!!.findViewById<TextView>(R.id.entranceDesc).text = entity.info
                holder.containerView!!.findViewById<TextView>(R.id.entranceDesc).setTextColor(context.forAttrColor(R.attr.text_1_rev))
                holder.containerView!!.findViewById<View>(R.id.entranceDesc).setBackgroundResource(R.drawable.shape_unread_dot)
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_function_entrance
            }
        }

    }

}
