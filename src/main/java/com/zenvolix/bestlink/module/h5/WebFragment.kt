/*
 * Hosts a WebView that shows an HTML string, the response to a POST, or a URL, as chosen by the
 * arguments built in getFragment. initialize sets up the settings, dark mode, a JavaScript bridge,
 * both clients and optional pull-to-refresh. doExtra does the actual load, and refresh and the
 * bridge callback both call it again. A page's file request is kept as a ValueCallback: the
 * permission check opens an image picker, and the picker result or a denial handler answers the
 * callback once and then clears it. Back presses step through WebView history, with one exception
 * for a recorded start page.
 */
package com.zenvolix.bestlink.module.h5

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.kroegerama.imgpicker.BottomSheetImagePicker
import com.kroegerama.imgpicker.ButtonType
import kotlinx.android.synthetic.main.fragment_base_web_view.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.RuntimePermissions

/**
 * The PermissionsDispatcher annotation generates openFileChooserWithPermissionCheck and the
 * two-argument onRequestPermissionsResult used below, which link the annotated methods together.
 */
@RuntimePermissions
class WebFragment : CommonFragment(), BottomSheetImagePicker.OnImagesSelectedListener {

    companion object {
        /**
         * Main-frame load failures are redirected to this page, whose address comes from a string
         * resource.
         */
        val DEFAULT_ERROR_PAGE_PATH = forString(R.string.no_network_html_link)

        /**
         * Builds the fragment with its arguments. action 1 loads loadContent as HTML, action 2
         * posts extraContent to the URL in loadContent, and any other value loads loadContent as a
         * URL.
         */
        fun getFragment(
            action: Int,
            loadContent: String? = null,
            enableRefresh: Boolean = false,
            shouldOverrideUrl: Boolean = false,
            extraContent: String? = null
        ) = WebFragment::class.java.newInstance().apply {
            // These keys must match the lazy getters below, which read them back the first time
            // each one is used.
            arguments = bundleOf(
                "operateAction" to action,
                "arg1" to loadContent,
                "arg2" to enableRefresh,
                "arg3" to shouldOverrideUrl,
                "arg4" to extraContent
            )
        }
    }

    private val action by lazy {
        arguments?.getInt("operateAction", 0) ?: 0
    }
    private val loadContent by lazy {
        arguments?.getString("arg1")
    }
    private val enableRefresh by lazy {
        arguments?.getBoolean("arg2") ?: false
    }
    private val shouldOverrideUrl by lazy {
        arguments?.getBoolean("arg3") ?: false
    }
    private val extraContent by lazy {
        arguments?.getString("arg4")
    }

    /**
     * Holds the callback of the page's pending file request. Each path that answers it also sets
     * it back to null, so it is answered at most once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The first URL that finishes loading. It is set once and kept, and onBackPressedSupport
     * compares against it.
     */
    private var originalUrlS: String? = null

    override fun setViewLayout(): Int {
        return R.layout.fragment_base_web_view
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
            setGeolocationEnabled(true) //可用H5地理定位
            setSupportZoom(false) //不支持缩放
        }
        // Runs before any load so that the dark setting is already in place for the first page.
        switchMode()
        // Exposes the bridge to page scripts under the name "basic". The lambda lets the page
        // trigger doExtra again.
        baseWebView.addJavascriptInterface(
            BaseJsInterface(supportActivity) { doExtra() },
            "basic"
        )
        baseWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // At 100 the page counts as loaded and the bar is hidden. Any other value shows
                // the bar and updates it, animated on API 24 and above.
                if (newProgress == 100) {
                    webViewProgress.hide()
                } else {
                    webViewProgress.show()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        webViewProgress.setProgress(newProgress, true)
                    } else {
                        webViewProgress.progress = newProgress
                    }
                }
                super.onProgressChanged(view, newProgress)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // The callback is stored before the permission check, because the picker result
                // arrives later in onImagesSelected.
                this@WebFragment.filePathCallback = filePathCallback
                openFileChooserWithPermissionCheck()
                // Returning true tells the WebView that the request will be answered through the
                // stored callback.
                return true
            }
        }
        baseWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // When overriding is on, every navigation is handled here and true is returned, so
                // the WebView does not load it itself.
                return if (shouldOverrideUrl) {
                    request?.url?.let { url ->
                        if (!handleByWechat(view, url.toString()))
                            view?.loadUrl(url.toString())
                    }
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Any certificate error cancels that load, so the page is not shown.
                handler?.cancel()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures show the error page. Failed subresources, such as
                // images, fall through to the default handling.
                if (request?.isForMainFrame == true && error != null) {
                    view?.loadUrl(DEFAULT_ERROR_PAGE_PATH)
                } else {
                    super.onReceivedError(view, request, error)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                webViewProgress.show()
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                webViewProgress.hide()
                // The elvis operator keeps the first finished URL. Later pages, and the error
                // page, do not replace it.
                originalUrlS = originalUrlS ?: url
                super.onPageFinished(view, url)
            }
        }
        // A listener is only added when the observer is still alive, because adding one to a dead
        // observer throws.
        baseWebView.viewTreeObserver?.let {
            if (it.isAlive) it else null
        }?.addOnScrollChangedListener {
            // The host activity gets scroll offsets only when it is a WebActivity. In any other
            // host, scrolling is ignored.
            if (supportActivity is WebActivity) {
                (supportActivity as? WebActivity)?.onWebViewScroll(baseWebView.scrollY)
            }
        }
        // Consuming long presses stops the WebView's default long-press actions, such as text
        // selection.
        baseWebView.setOnLongClickListener {
            true
        }
        if (enableRefresh) {
            refreshLayout.setEnableRefresh(true)
            refreshLayout.setOnRefreshListener {
                // A refresh reloads the original content, not the current page. The header closes
                // after 500 ms whether or not the load has finished.
                doExtra()
                refreshLayout.finishRefresh(500)
            }
        }
    }

    override fun doExtra() {
        // With null or empty content nothing loads, so the !! below are safe only because of this
        // check.
        if (loadContent.isNullOrEmpty()) return
        when (action) {
            1 -> {
                LogKit.d(javaClass.simpleName, "加载富文本")
                // A null base URL means relative links in the HTML are not resolved against any
                // site.
                baseWebView.loadDataWithBaseURL(null, loadContent!!, "text/html", Charsets.UTF_8.name(), null)
            }
            2 -> {
                LogKit.d(javaClass.simpleName, "post请求：${loadContent}, ${extraContent}")
                // For a POST, the body is extraContent encoded as UTF-8. Without it, nothing is
                // sent or loaded.
                if (!extraContent.isNullOrEmpty()) baseWebView.postUrl(
                    loadContent!!,
                    extraContent!!.toByteArray(Charsets.UTF_8)
                )
            }
            else -> {
                LogKit.d(javaClass.simpleName, "加载url：${loadContent!!}")
                baseWebView.loadUrl(loadContent!!)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is looked up again because the view may already be gone, and findViewById then
        // returns null instead of failing.
        view?.findViewById<WebView>(R.id.baseWebView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        view?.findViewById<WebView>(R.id.baseWebView)?.onPause()
    }

    override fun onDestroyView() {
        try {
            // The WebView is stopped and its listeners are detached before destroy. Any exception
            // is ignored so that super.onDestroyView still runs.
            view?.findViewById<WebView>(R.id.baseWebView)?.run {
                stopLoading()
                webChromeClient = null
                setDownloadListener(null)
                destroy()
            }
        } catch (e: Exception) { }
        super.onDestroyView()
    }

    override fun onBackPressedSupport(): Boolean {
        // When the page is still the recorded first URL and that URL contains the fixed host
        // string, back leaves the fragment. Otherwise back goes through WebView history first.
        return if (originalUrlS != null &&
            originalUrlS!!.contains("support.qq.com") &&
            originalUrlS == baseWebView.url
        ) {
            super.onBackPressedSupport()
        } else {
            if (baseWebView.canGoBack()) {
                baseWebView.goBack()
                true
            } else {
                super.onBackPressedSupport()
            }
        }
    }

    /**
     * 对本页面拦截到的url进行拦截并通过自定义逻辑处理
     * @param webView      当前的WebView
     * @param url          当前拦截到的url
     */
    private fun handleByWechat(webView: WebView?, url: String): Boolean {
        // Returns true in every case that completes, and false only if parsing or starting the
        // activity throws. For example, an app-scheme URL with no matching handler makes the
        // caller load that URL in the WebView.
        try {
            // URLs with this scheme go to an external app through ACTION_VIEW, never to the
            // WebView.
            if (url.startsWith("weixin://")) {
                //用于微信支付
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                webView?.context?.startActivity(intent)
                return true
            }
        } catch (e: Exception) {
            return false
        }
        //其他
        webView?.loadUrl(url)
        return true
    }

    @NeedsPermission(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun openFileChooser() {
        // The provider authority is the package name plus ".fileProvider", which the camera tile
        // uses for captured photos.
        BottomSheetImagePicker.Builder("${supportActivity.packageName}.fileProvider")
            .cameraButton(ButtonType.Tile)
            .galleryButton(ButtonType.Tile)
            .columnSize(R.dimen.columnSize)
            .singleSelectTitle(R.string.choose_photo)
            .emptyText(R.string.no_content_yet)
            .loadingText(R.string.loading)
            .show(childFragmentManager)
    }

    @OnShowRationale(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun onShowRationale() {
        // The callback is answered with null first, so the page's file input does not stay pending
        // while the dialog is open.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        // Instead of asking again, the dialog's action opens the app's system settings page.
        newAlertDialog(R.string.need_camera_permission, {
            IntentKit.toAppSettingPage(supportActivity)
        })
    }

    @OnPermissionDenied(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun onPermissionDenied() {
        // The request is cancelled with null and cleared, so that a later page request can be
        // stored.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        ToastKit.show(R.string.lack_of_needed_permission)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to the generated dispatcher, which then calls openFileChooser or
        // onPermissionDenied.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    private fun switchMode() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // The night bits of the configuration choose the setting. Values other than no,
            // undefined or yes leave it unchanged.
            when (supportActivity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> WebSettingsCompat.setForceDark(
                    baseWebView.settings,
                    WebSettingsCompat.FORCE_DARK_OFF
                )
                Configuration.UI_MODE_NIGHT_YES -> WebSettingsCompat.setForceDark(
                    baseWebView.settings,
                    WebSettingsCompat.FORCE_DARK_ON
                )
            }
        }
    }

    override fun onImagesSelected(uris: List<Uri>, tag: String?) {
        // An empty selection is reported as null, which the WebView treats as a cancelled choice.
        // Otherwise all chosen URIs are passed on.
        if (uris.isEmpty()) {
            filePathCallback?.onReceiveValue(null)
        } else {
            filePathCallback?.onReceiveValue(uris.toTypedArray())
        }
        filePathCallback = null
    }
}
