/*
 * Hosts web content in one screen. Helpers in the companion object pack an operation code, a
 * content string, a title, a title-bar style and flags into intent extras keyed "operateAction"
 * and "arg1" to "arg6", then start the activity. When the activity is created, lazy fields read
 * those extras back. setViewLayout picks one of three layouts from the style, and initialize finds
 * the bar views and places a WebFragment built from the extras into the container. With the
 * transparent style the bar starts see-through, and onWebViewScroll switches it between opaque and
 * transparent, tracking the current state in isAppBarTransparent.
 */
package com.zenvolix.bestlink.module.h5

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.HealthPlan
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.launch.UserAgreementFragment
import com.zenvolix.bestlink.network.HttpKit
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.transparentStatusBar
import com.jstudio.jkit.LogKit
import java.net.URLEncoder

class WebActivity : CommonActivity() {

    /**
     * Assigned in initialize with findViewById, which gives null when the chosen layout lacks the
     * id, so every later use goes through a safe call.
     */
    private var appBar: View? = null
    private var appBarLeftButton: ImageView? = null
    private var appBarTitle: TextView? = null

    /**
     * Only the transparent style sets this to true, in initialize. After that it records the bar's
     * current look so onWebViewScroll repaints only when the threshold is crossed, not on every
     * scroll event.
     */
    private var isAppBarTransparent = false

    /**
     * Lazy, so the intent is read on first access, once the activity has it. If the extra is
     * absent, the value defaults to loading a URL.
     */
    private val action by lazy { intent.getIntExtra("operateAction", OPERATE_LOAD_URL) }
    /**
     * Holds a URL or a rich-text body depending on the action, and is null if absent. It goes
     * unchanged to WebFragment.
     */
    private val loadContent by lazy { intent.getStringExtra("arg1") }
    /**
     * Null here falls back to an empty title in initialize.
     */
    private val title by lazy { intent.getStringExtra("arg2") }
    /**
     * Read first by setViewLayout, before initialize runs. A missing or unknown value gives the
     * normal layout.
     */
    private val titleBarStyle by lazy { intent.getIntExtra("arg3", TITLE_BAR_NORMAL) }
    /**
     * Only showFeedback sets this, and it holds the form-encoded body.
     */
    private val extraContent by lazy { intent.getStringExtra("arg4") }
    /**
     * Only showFeedback sets this to true; every other launcher leaves it false.
     */
    private val shouldOverrideUrl by lazy { intent.getBooleanExtra("arg5", false) }
    /**
     * Set by loadUrl and showDiscoverHome; other launchers leave refresh off.
     */
    private val enableRefresh by lazy { intent.getBooleanExtra("arg6", false) }


    override fun setViewLayout(): Int {
        // For example, style 1 gives the expand layout, 2 the transparent one, and 0 or any other
        // number falls to the else branch.
        return when (titleBarStyle) {
            TITLE_BAR_EXPAND -> R.layout.activity_show_web_view_expand_title_bar
            TITLE_BAR_TRANSPARENT -> R.layout.activity_show_web_view_transparent_title_bar
            else -> R.layout.activity_show_web_view_normal_title_bar
        }
    }

    override fun initialize() {
        setAppBarTitle(title ?: "")
        // The three bar views must be found before the transparent block below styles them.
        appBar = findViewById(R.id.app_bar)
        appBarLeftButton = findViewById(R.id.title_bar_left_btn)
        appBarTitle = findViewById(R.id.title_bar_title)

        // All intent extras, including nulls, are passed through unchanged, and the fragment
        // decides how to use them.
        loadRootFragment(R.id.fragmentContainer, WebFragment.getFragment(action, loadContent, enableRefresh,shouldOverrideUrl, extraContent))
        // The starting look must match isAppBarTransparent = true. Otherwise the first scroll past
        // the threshold would not repaint the bar opaque.
        if (titleBarStyle == TITLE_BAR_TRANSPARENT) {
            transparentStatusBar(this, false)
            isAppBarTransparent = true
            appBar?.setBackgroundColor(forColor(R.color.transparent))
            appBarTitle?.setTextColor(forColor(R.color.white))
            appBarLeftButton?.setColorFilter(forColor(R.color.white))
        }
    }

    override fun bindEvent() {
        // The back button and the title both trigger the same back handling.
        appBarLeftButton?.setOnClickListener { onBackPressedSupport() }
        appBarTitle?.setOnClickListener { onBackPressedSupport() }
    }

    // For the transparent title bar style: the bar becomes opaque once the page has scrolled 200px, and transparent again above that
    fun onWebViewScroll(y: Int) {
        if (titleBarStyle == TITLE_BAR_TRANSPARENT) {
            // The bound is inclusive: y = 200 turns the bar opaque, and y = 199 makes it
            // transparent again.
            if (y >= 200) {
                // Opaque mode takes its colours from theme attributes rather than fixed colours,
                // and clearColorFilter returns the icon to its own colours.
                if (isAppBarTransparent) {
                    transparentStatusBar(this, true)
                    appBar?.setBackgroundColor(forAttrColor(this, R.attr.windowBg_1))
                    appBarTitle?.setTextColor(forAttrColor(this, R.attr.text_1))
                    appBarLeftButton?.clearColorFilter()
                    isAppBarTransparent = false
                }
            } else {
                // Applies the same settings as initialize, so returning to the top looks like the
                // first frame.
                if (!isAppBarTransparent) {
                    transparentStatusBar(this, false)
                    appBar?.setBackgroundColor(forColor(R.color.transparent))
                    appBarTitle?.setTextColor(forColor(R.color.white))
                    appBarLeftButton?.setColorFilter(forColor(R.color.white))
                    isAppBarTransparent = true
                }
            }
        }
    }


    companion object {

        /**
         * Operation codes that the activity only forwards to WebFragment and never acts on itself.
         */
        const val OPERATE_LOAD_URL = 0
        const val OPERATE_LOAD_RICH_CONTENT = 1
        const val OPERATE_POST_URL = 2


        /**
         * Layout and colouring styles, read by setViewLayout, initialize and onWebViewScroll.
         */
        const val TITLE_BAR_NORMAL = 0
        const val TITLE_BAR_EXPAND = 1
        const val TITLE_BAR_TRANSPARENT = 2


        fun loadUrl(
            context: Context,
            url: String,
            title: String = "",
            titleBarStyle: Int = TITLE_BAR_NORMAL,
            enableRefresh: Boolean = false
        ) {
            // An empty URL starts nothing. "arg4" and "arg5" are never set here, so extraContent
            // is null and shouldOverrideUrl is false.
            if (url.isEmpty()) return

            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", url)
            intent.putExtra("arg2", title)
            intent.putExtra("arg3", titleBarStyle)
            intent.putExtra("arg6", enableRefresh)
            context.startActivity(intent)
        }

        fun loadRichText(context: Context, richTextContent: String, title: String = "") {
            // Empty content starts nothing. No style extra is written, so the bar is normal and
            // refresh stays off.
            if (richTextContent.isEmpty()) return

            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_RICH_CONTENT)
            intent.putExtra("arg1", richTextContent)
            intent.putExtra("arg2", title)
            context.startActivity(intent)
        }

        fun showFeedback(context: Context) {
            // With no stored user the feedback page is not opened.
            val user = UserConfigMMKV.user ?: return
            val openId = user.uid
            // Each empty or missing profile field is replaced with a fixed fallback, so every key
            // in the form body gets a value.
            val nickname = if (user.nickName.isNullOrEmpty()) "佚名" else user.nickName
            val avatarUrl =
                if (user.avatar.isNullOrEmpty()) "https://cdn.example/01APP_RESOURCE/04PLACEHOLDER/img_def_avatar.png" else user.avatar
            val phone = if (user.phone.isNullOrEmpty()) "NoContent" else user.phone
            val userName = if (user.userName.isNullOrEmpty()) "NoName" else user.userName

            val url = "https://support.qq.com/product/359835?d-wx-push=1"
            // The form body is a plain key=value string joined with '&', and each value is
            // form-encoded first.
            val post = "nickname=${formEncode(nickname)}" +
                "&avatar=${formEncode(avatarUrl)}" +
                "&openid=${formEncode(openId)}" +
                "&contact=${formEncode(phone)}" +
                "&userName=${formEncode(userName)}"
            // The log holds the full form body, including the contact phone.
            LogKit.d("WebActivity", "link:${url}, params:${post}")
            val intent = Intent(context, WebActivity::class.java)
            // The POST action, together with the body in "arg4" and the flag in "arg5", is the
            // only combination that uses those two extras.
            intent.putExtra("operateAction", OPERATE_POST_URL)
            intent.putExtra("arg1", url)
            intent.putExtra("arg2", forString(R.string.feedback))
            intent.putExtra("arg3", TITLE_BAR_NORMAL)
            intent.putExtra("arg4", post)
            intent.putExtra("arg5", true)
            context.startActivity(intent)
        }

        /**
         * toString runs first, so a null value becomes the text "null". URLEncoder form-encodes,
         * so "a b&c" becomes "a+b%26c".
         */
        private fun formEncode(value: Any?): String = URLEncoder.encode(value.toString(), "UTF-8")

        fun showDiscoverHome(context: Context) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            // Only this launcher and loadUrl callers that ask for it turn pull-to-refresh on.
            intent.putExtra("arg1", "https://h5.example/#/pages/index/index")
            intent.putExtra("arg2", forString(R.string.discover_tab))
            intent.putExtra("arg3", TITLE_BAR_NORMAL)
            intent.putExtra("arg6", true)
            context.startActivity(intent)
        }

        /**
         * date and uId go into the query as they are, without encoding, and the bar title is left
         * empty.
         */
        fun showHealthMonthlyReport(context: Context, date: String, uId: String) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra(
                "arg1",
                "https://h5.example/#/pages/healthReport/index?date=$date&uid=$uId"
            )
            intent.putExtra("arg2", "")
            intent.putExtra("arg3", TITLE_BAR_NORMAL)
            context.startActivity(intent)
        }

        fun showArticleByDuid(context: Context, duid: String) {
            loadUrl(
                context,
                "https://h5.example/#/pages/newsDetail/newsDetail?type=1&duid=$duid",
                forString(R.string.article_detail)
            )
        }

        fun showEvaluationDetail(context: Context, pid: Long) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra(
                "arg1",
                "https://h5.example/#/pages/questionnaire/questionnaire?pid=$pid"
            )
            intent.putExtra("arg2", "")
            intent.putExtra("arg3", TITLE_BAR_NORMAL)
            context.startActivity(intent)
        }

        /**
         * The title goes only into the URL, through Uri.encode, which writes a space as %20 rather
         * than '+'. The bar title itself stays empty.
         */
        fun showEvaluationResult(context: Context, pid: Long, title: String) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra(
                "arg1",
                "https://h5.example/#/pages/questionnaireResult/questionnaireResult?questionnairePid=$pid&title=${Uri.encode(title)}"
            )
            intent.putExtra("arg2", "")
            intent.putExtra("arg3", TITLE_BAR_NORMAL)
            context.startActivity(intent)
        }

        /**
         * Transparent style, so this page gets the scroll-driven bar colouring.
         */
        fun showHealthPortrait(context: Context) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://h5.example/#/pages/healthPortrait/healthPortrait")
            intent.putExtra("arg2", forString(R.string.health_portrait))
            intent.putExtra("arg3", TITLE_BAR_TRANSPARENT)
            context.startActivity(intent)
        }

        /**
         * duid is inserted without encoding, and the bar uses the transparent style.
         */
        fun showSportDetail(context: Context, duid: String) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://h5.example/#/pages/sportDetail/sportDetail?duid=$duid")
            intent.putExtra("arg2", forString(R.string.sport_detail))
            intent.putExtra("arg3", TITLE_BAR_TRANSPARENT)
            context.startActivity(intent)
        }

        fun showSportStatisticDetail(context: Context) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra(
                "arg1",
                "https://h5.example/#/pages/sportStatistics/sportStatistics"
            )
            intent.putExtra("arg2", forString(R.string.sport_statistic))
            intent.putExtra("arg3", TITLE_BAR_NORMAL)
            context.startActivity(intent)
        }

        fun showPlanDetail(context: Context, plan: HealthPlan) {
            // If either field is empty, nothing is opened.
            if (plan.schemeUrl.isEmpty() || plan.duid.isEmpty()) return

            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            // schemeUrl is encoded because it is itself a URL whose '?', '&' and '=' would
            // otherwise split the outer query. duid and type are inserted as they are.
            intent.putExtra(
                "arg1",
                "https://h5.example/#/pages/planDetail/index?url=${Uri.encode(plan.schemeUrl)}&duid=${plan.duid}&type=${plan.type}"
            )
            intent.putExtra("arg2", plan.title)
            intent.putExtra("arg3", TITLE_BAR_NORMAL)
            context.startActivity(intent)
        }

        /**
         * The bar title is empty and the style is transparent.
         */
        fun showFamilyHealth(context: Context) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra(
                "arg1",
                "https://h5.example/#/pages/familyHealthReport/familyHealthReport"
            )
            intent.putExtra("arg2", "")
            intent.putExtra("arg3", TITLE_BAR_TRANSPARENT)
            context.startActivity(intent)
        }

        /**
         * No style extra is written, so the normal bar is used.
         */
        fun showHelpCenter(context: Context) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("operateAction", OPERATE_LOAD_URL)
            intent.putExtra("arg1", "https://h5.example/#/pages/helpCenter/helpCenter")
            intent.putExtra("arg2", forString(R.string.help_center))
            context.startActivity(intent)
        }

        fun showUserProtocol(context: Context) {
            // The language is read from HttpKit when the call runs, so a later language change
            // takes effect the next time the page opens.
            loadUrl(context, "https://h5.example/#/pages/privacyAgreement/privacyAgreement?type=1&duid=0e4363957e3945c2b0bc49cfd9630971:1&lang=${HttpKit.currentLanguage}", UserAgreementFragment.protocol)
        }

        fun showPrivacyStatement(context: Context) {
            loadUrl(context, "https://h5.example/#/pages/privacyAgreement/privacyAgreement?type=2&duid=0e4363957e3945c2b0bc49cfd9630971:1&lang=${HttpKit.currentLanguage}", UserAgreementFragment.privacy)
        }

        fun showOnlineService(context: Context) {
            // The uid is checked first and the token second; if either is missing, nothing is
            // opened.
            val uid = UserConfigMMKV.user?.uid ?: return
            val country = HttpKit.currentCountry
            val lang = HttpKit.currentLanguage
            val token = UserConfigMMKV.user?.token ?: return
            val url = "https://h5.example/#/pages/intelligent/index?uid=${uid}&country=${country}&deviceFlag=e&lang=${lang}&appId=YOUR_APP_ID&appSecret=YOUR_APP_SECRET&token=${token}"
            // loadUrl's empty check never fires here, because the URL is always a non-empty
            // literal with values filled in.
            loadUrl(context, url, forString(R.string.health_housekeeper))
        }


    }

}
