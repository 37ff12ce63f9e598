/*
 * Hosts a WebView that shows remote payment, membership and report pages. The companion functions
 * start this activity with a page address in the "arg1" extra. initialize sets up the WebView:
 * settings, a JavaScript bridge, progress tracking and URL routing. doExtra then loads the lazily
 * read address. Lifecycle overrides pass resume and pause to the WebView and tear it down on
 * destroy, while back presses walk the page history first.
 */
package com.zenvolix.bestlink.module.h5

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.jstudio.jkit.ToastKit
import kotlinx.android.synthetic.main.activity_show_recharge_web_view.*

class RechargeActivity : CommonActivity() {

    companion object {
        /**
         * The family id is read from UserConfigMMKV when this is called, so changing the selected
         * family afterwards does not affect an activity already started.
         */
        fun showVipCenter(context: Context){
            val intent = Intent(context, RechargeActivity::class.java)
            intent.putExtra("arg1", "https://m.vendor.example/#/pages/member/index?duid=${UserConfigMMKV.selectedFamilyId}")
            context.startActivity(intent)
        }

        fun loadPaySurveyReport(context: Context){
            val intent = Intent(context, RechargeActivity::class.java)
            // A missing user makes the safe call put the text "null" into paymentUid.
            intent.putExtra("arg1", "https://m.vendor.example/#/pages/unlockReport/unlockExaminationReport?date=&uid=${UserConfigMMKV.selectedFamilyId}&paymentUid=${UserConfigMMKV.user?.uid}")
            context.startActivity(intent)
        }

        fun loadPayMonthReport(context: Context, date: String){
            val intent = Intent(context, RechargeActivity::class.java)
            // The non-null assertion throws NullPointerException when no user is stored, before
            // the activity starts.
            intent.putExtra("arg1", "https://m.vendor.example/#/pages/unlockReport/unlockHealthReport?date=${date}&uid=${UserConfigMMKV.selectedFamilyId}&paymentUid=${UserConfigMMKV.user!!.uid}")
            context.startActivity(intent)
        }

        fun loadPayEcgRecord(context: Context, ecgDuid: String, price: Double){
            val intent = Intent(context, RechargeActivity::class.java)
            // The price goes in through Double.toString, so 9.9 becomes "9.9" and 10.0 becomes
            // "10.0".
            intent.putExtra("arg1", "https://m.vendor.example/#/pages/pay/pay?ecgDuid=${ecgDuid}&price=${price}")
            context.startActivity(intent)
        }
    }

    // This is read from the intent on first access and is null when the extra is absent.
    private val url: String? by lazy { this.intent.getStringExtra("arg1") }

    override fun setViewLayout(): Int {
        return R.layout.activity_show_recharge_web_view
    }

    override fun initialize() {
        baseWebView.settings.apply {
            allowFileAccess = true
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setGeolocationEnabled(true)
            setSupportZoom(false)
            // Only the night and not-night modes are mapped; any other uiMode value leaves the
            // WebView's default force-dark setting in place.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> WebSettingsCompat.setForceDark(baseWebView.settings, WebSettingsCompat.FORCE_DARK_OFF)
                    Configuration.UI_MODE_NIGHT_YES -> WebSettingsCompat.setForceDark(baseWebView.settings, WebSettingsCompat.FORCE_DARK_ON)
                }
            }
        }

        // The callback passed to the bridge reloads the starting address through doExtra; pages
        // reach the bridge under the name "basic".
        baseWebView.addJavascriptInterface(BaseJsInterface(this) {
            this.doExtra()
        }, "basic")
        baseWebView.webChromeClient = object : WebChromeClient(){
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // At 100 the bar is hidden; below that it is shown and updated, with animation
                // only on API 24 and above.
                when{
                    newProgress == 100 -> webViewProgress.hide()
                    else -> {
                        webViewProgress.show()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            webViewProgress.setProgress(newProgress, true)
                        } else {
                            webViewProgress.progress = newProgress
                        }
                    }
                }
                super.onProgressChanged(view, newProgress)
            }
        }

        baseWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request skips routing and falls back to the default behaviour.
                val currentUrl: String = (request?.url ?: return super.shouldOverrideUrlLoading(
                    view,
                    request
                )).toString()
                when {
                    // WeChat links are handed to the system as an external intent. If nothing can
                    // handle it, the exception becomes a toast and the link is still consumed.
                    currentUrl.startsWith("weixin://") -> {
                        //判断跳转的是微信
                        try {
                            startActivity(Intent("android.intent.action.VIEW", Uri.parse(currentUrl)))
                        } catch (e: Exception) {
                            ToastKit.show("该手机没有安装微信")
                        }
                        return true
                    }
                    currentUrl.startsWith("http") || currentUrl.startsWith("https") -> {
                        // The payment host is loaded again by this WebView with an explicit
                        // Referer header, and the original navigation is cancelled.
                        if (currentUrl.contains("wx.tenpay.com")) {
                            //微信支付页面需要带上Referer头
                            val extraHeaders: MutableMap<String, String> = HashMap()
                            extraHeaders["Referer"] = "https://m.vendor.example"
                            view?.loadUrl(currentUrl, extraHeaders)
                            return true
                        }
                    }
                    else -> return true
                }
                // Returning false lets the WebView load ordinary http(s) pages itself.
                return false
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Every certificate error aborts the request rather than proceeding.
                handler?.cancel()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures swap in the local error page; failed subresources such
                // as images or scripts go to the default handling.
                if (request?.isForMainFrame == true && error != null){
                    view?.loadUrl(WebFragment.DEFAULT_ERROR_PAGE_PATH)
                }else{
                    super.onReceivedError(view, request, error)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                webViewProgress.show()
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                webViewProgress.hide()
                super.onPageFinished(view, url)
            }

        }

        // Returning true consumes the long press. That happens unless the starting address is the
        // member-centre page, and also when the address is null.
        baseWebView.setOnLongClickListener {
            //屏蔽非会员中心页面的长按
            url?.contains("https://m.vendor.example/#/pages/member/index")?.not() ?: true
        }
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }
    }

    override fun doExtra() {
        // Nothing loads when no address was passed in.
        url?.let {
            baseWebView.loadUrl(it)
        }
    }

    override fun onResume() {
        super.onResume()
        baseWebView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        baseWebView?.onPause()
    }

    override fun onDestroy() {
        try {
            // The client and listener are cleared before destroy so the WebView stops calling back
            // into this activity. The exceptions caught here are ignored so that super.onDestroy
            // still runs.
            baseWebView?.run {
                stopLoading()
                webChromeClient = null
                setDownloadListener(null)
                destroy()
            }
        }catch (_: Exception){

        }
        super.onDestroy()
    }

    override fun onBackPressedSupport() {
        // Back goes through the WebView history first and only closes the activity when there is
        // no earlier page.
        if (baseWebView.canGoBack()){
            baseWebView.goBack()
        }else{
            super.onBackPressedSupport()
        }
    }
}
