/*
 * Runs a camera scanner for device binding and routes each decoded code to the next step. Camera
 * permission gates initScanView, which starts continuous decoding. Each scan pauses the view, and
 * handleDeviceLogic tries a bind link alias, then an IMEI, then a MAC, then a few known app
 * strings, then an 11-character code. Failures end in an error dialog whose retry resumes the
 * scanner. The showType extra chooses the visible controls and whether the outcome goes back
 * through setResult (TYPE_NONE) or opens another screen.
 */
package com.zenvolix.bestlink.module.connect

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.AlertDialog
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.DeviceModelInfo
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.event.RefreshMembershipStatus
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.relative.BindRelativeActivity
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.tools.extractImei
import com.zenvolix.bestlink.tools.extractMacAddress
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.showErrorToast
import com.zenvolix.bestlink.tools.showIconToast
import com.zenvolix.bestlink.tools.transparentStatusBar
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import org.greenrobot.eventbus.EventBus
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.param.RxHttp

/**
 * PermissionsDispatcher generates initScanViewWithPermissionCheck and the two-argument
 * onRequestPermissionsResult used below from the annotated methods of this class.
 */
@RuntimePermissions
class DeviceScanQRCodeActivity : CommonActivity(), BarcodeCallback {

    /**
     * Values for the "operateAction" extra read into showType. TYPE_NONE makes the screen return
     * its outcome to the caller. TYPE_MEMBER_ACTIVE changes only how 11-character codes are
     * answered.
     */
    companion object {
        const val TYPE_NONE = 0
        const val TYPE_ACTION_BUTTON = 1

        const val TYPE_TEXT_MANUALLY = 2 // for bind device manually
        const val TYPE_MEMBER_ACTIVE = 3

        const val CODE_BUSINESS_TYPE_DOCTOR = 1

        /**
         * Launches with TYPE_ACTION_BUTTON, so a successful scan opens the following screens
         * instead of returning a result.
         */
        fun scanAndBindDirectly(context: Context) {
            Intent(context, DeviceScanQRCodeActivity::class.java).apply {
                putExtra("operateAction", TYPE_ACTION_BUTTON)
                context.startActivity(this)
            }
        }
    }

    /**
     * Assigned only in initScanView, so scanning must be started through that method before
     * barcodeResult can run.
     */
    private lateinit var beepManager: BeepManager

    /**
     * A missing extra falls back to TYPE_ACTION_BUTTON, not TYPE_NONE.
     */
    private val showType by lazy { intent.getIntExtra("operateAction", TYPE_ACTION_BUTTON) }


    override fun initialize() {
        transparentStatusBar(this, false)
        findViewById<View>(R.id.appBar).setBackgroundColor(forColor(R.color.transparent))
        findViewById<ImageView>(R.id.appBarLeftButton).apply {
            setColorFilter(forColor(R.color.white))
            setBackgroundResource(R.drawable.shape_alpha_black_circle)
        }
        findViewById<DecoratedBarcodeView>(R.id.barcodeView).apply {
            setStatusText("")
        }
        // TYPE_MEMBER_ACTIVE has no branch, so the layout's default visibility stays as it is.
        when (showType) {
            TYPE_NONE -> {
                UIKit.invisible(findViewById<ConstraintLayout>(R.id.extraGroup))
            }
            TYPE_ACTION_BUTTON -> {
                UIKit.visible(findViewById<ConstraintLayout>(R.id.extraGroup))
                UIKit.gone(findViewById<TextView>(R.id.bindManuallyText))
            }
            TYPE_TEXT_MANUALLY -> {
                UIKit.visible(findViewById<ConstraintLayout>(R.id.extraGroup))
                UIKit.gone(findViewById<TextView>(R.id.bindManually))
                UIKit.gone(findViewById<TextView>(R.id.bindForFamily))
                findViewById<TextView>(R.id.bindingHint).setText(R.string.scan_code_on_device)
                findViewById<TextView>(R.id.bindManuallyText).text =
                    SpannedString(SpannableStringBuilder().apply {
                        append(forString(R.string.can_not_scan_qr_code))
                        append("？")
                        val underlineSpan = UnderlineSpan()
                        // The start is taken before the click_this text is appended, so the
                        // underline covers only that text. If can_not_scan_qr_code has length 10,
                        // the full-width question mark makes it 11, and the span runs from 11 to
                        // the end of click_this.
                        val spanStart = length
                        append(forString(R.string.click_this))
                        setSpan(underlineSpan, spanStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        append(" ")
                        append(forString(R.string.bind_manually))
                    })
            }
        }
    }

    /**
     * Each alternative binding path finishes this screen, so going back does not land on a paused
     * scanner.
     */
    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        findViewById<TextView>(R.id.bindManually).setOnClickListener {
            AddNewDeviceActivity.bindNewDeviceManually(this)
            finish()
        }

        findViewById<TextView>(R.id.bindManuallyText).setOnClickListener {
            AddNewDeviceActivity.bindNewDeviceManually(this)
            finish()
        }

        findViewById<TextView>(R.id.bindForFamily).setOnClickListener {
            BindRelativeActivity.bindRelativeViaIMEI(this)
            finish()
        }
    }

    override fun setViewLayout() = R.layout.activity_scan_qrcode_camera

    /**
     * The generated wrapper calls initScanView right away if the camera is granted. Otherwise it
     * requests the permission and continues from onRequestPermissionsResult.
     */
    override fun doExtra() {
        initScanViewWithPermissionCheck()
    }

    /**
     * Camera preview follows the activity lifecycle. barcodeResult also pauses it, and only the
     * retry button in showCodeError resumes it.
     */
    override fun onResume() {
        super.onResume()
        findViewById<DecoratedBarcodeView>(R.id.barcodeView).resume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<DecoratedBarcodeView>(R.id.barcodeView).pause()
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    fun initScanView() {
        findViewById<DecoratedBarcodeView>(R.id.barcodeView).apply {
                // Limiting decoding to QR, Code 128 and Code 39 keeps other symbologies from
                // producing results.
                setDecoderFactory(
                    DefaultDecoderFactory(
                        arrayListOf(
                            BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39
                        )
                    )
                )
                // Continuous mode keeps sending results to barcodeResult until the view is paused.
                decodeContinuous(this@DeviceScanQRCodeActivity)
            }
        beepManager = BeepManager(this)
    }

    /**
     * The scanner view gets first chance at key events, and the activity handles them only when
     * the view does not.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return findViewById<DecoratedBarcodeView>(R.id.barcodeView).onKeyDown(keyCode, event) ||
            super.onKeyDown(keyCode, event)
    }

    /**
     * Runs when camera access was permanently refused. Both buttons finish the screen, and the
     * positive one also opens the app's system settings page.
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    fun onShowRationale() {
        newAlertDialog(R.string.need_camera_permission, {
            IntentKit.toAppSettingPage(this)
            finish()
        }, { finish() })
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    fun onCameraPermissionDenied() {
        ToastKit.show(R.string.lack_of_needed_permission)
        finish()
    }

    /**
     * Passes the result to the generated dispatcher, which calls initScanView,
     * onCameraPermissionDenied or onShowRationale.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun barcodeResult(result: BarcodeResult?) {
        result ?: return
        beepManager.playBeepSoundAndVibrate()
        // Pausing stops further callbacks while the network lookups and dialogs run, so one scan
        // is handled at a time.
        findViewById<DecoratedBarcodeView>(R.id.barcodeView).pause()
        val resultText = result.text
        if (!resultText.isNullOrEmpty()) {
            handleDeviceLogic(resultText)
        } else {
            showCodeError(R.string.unable_to_decode_scan_result)
        }
    }

    /**
     * Every exception thrown in the first block, including those from findDeviceInLibrary, ends in
     * the error block, which shows its message with a retry option.
     */
    private fun handleDeviceLogic(resultText: String) {
        rxLifeScope.execute({
            val platformDeviceAlias: String? = getAliasWithBindCheck(resultText)
            // tryAwait yields null when the request fails, so a bind link whose alias cannot be
            // resolved falls through to the IMEI and MAC checks instead of showing an error.
            if (!platformDeviceAlias.isNullOrEmpty()) {
                val platformSupportDevice: PlatformSupportDevice? =
                    getRequest("/client/device/by/alias", hashMapOf("deviceAlias" to platformDeviceAlias))
                        .toParser(object : BodyDataParser<PlatformSupportDevice>() {})
                        .tryAwait()
                platformSupportDevice?.let {
                    // Fills deviceDuid from duid only when it is empty.
                    if (it.deviceDuid.isNullOrEmpty()){
                        it.deviceDuid = it.duid
                    }
                    Intent(
                        this@DeviceScanQRCodeActivity,
                        ScanContainerActivity::class.java
                    ).apply {
                        putExtra("arg1", it)
                        startActivity(this)
                    }
                    finish()
                    return@execute
                }
            }
            val imei = resultText.extractImei()
            if (imei != null) {
                findDeviceInLibrary(imei)
                return@execute
            } else {
                val macAddress = resultText.extractMacAddress()
                // Under TYPE_NONE a recognised MAC address is ignored and the text goes on to the
                // string checks, while an IMEI is still looked up.
                if (showType == TYPE_NONE || macAddress == null) {
                    // Case-insensitive matches. Under TYPE_NONE they cancel silently. Otherwise
                    // they open manual binding.
                    if (resultText.contains("com.jiai.fullwatch", true) ||
                        resultText.contains("vphband", true) ||
                        resultText.contains("SmartHealth", true)
                    ) {
                        if (showType != TYPE_NONE) {
                            AddNewDeviceActivity.bindNewDeviceManually(this@DeviceScanQRCodeActivity)
                        } else {
                            setResult(RESULT_CANCELED)
                        }
                        finish()
                        return@execute
                    }
                    // Accepts exactly 11 uppercase letters or digits. For example, "AB12CD34EF5"
                    // under TYPE_MEMBER_ACTIVE is returned as RESULT_OK with arg1. Any other type
                    // returns RESULT_CANCELED. "ab12cd34ef5" fails the check and reaches the
                    // exception below.
                    if (resultText.length == 11 && resultText.all { it in '0'..'9' || it in 'A'..'Z' }) {
                        if (showType != TYPE_MEMBER_ACTIVE) {
                            setResult(RESULT_CANCELED)
                        } else {
                            setResult(RESULT_OK, Intent().apply {
                                putExtra("arg1", resultText)
                            })
                        }
                        finish()
                        return@execute
                    }
                    throw Exception(forString(R.string.code_not_supported))
                }
                // macAddress is non-null here, because every path through the if block above
                // returns or throws.
                this@DeviceScanQRCodeActivity.findDeviceInLibrary(macAddress)
                return@execute
            }
        }, {
            showCodeError(it.getErrorMsg())
        })
    }

    /**
     * Makes two encrypted lookups in sequence: the scanned id gives the model's alias and name,
     * and the alias gives the full device record. Since await throws on failure, a network or
     * parse error aborts before any result is set.
     */
    private suspend fun findDeviceInLibrary(uuid: String) {
        val deviceModelInfo: DeviceModelInfo = RxHttp.getEncrypt("/device/getInfoByUuid").apply {
            addAll(hashMapOf("uuid" to uuid))
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(object : BodyDataParser<DeviceModelInfo>() {}).await()
        // An empty alias means the model is unknown, and the message here is what the error dialog
        // shows.
        if (deviceModelInfo.deviceAlias.isNullOrEmpty()) {
            throw Exception(forString(R.string.sorry_model_is_not_supported))
        }
        val platformSupportDevice: PlatformSupportDevice =
            RxHttp.getEncrypt("/client/device/by/alias").apply {
                addAll(hashMapOf("deviceAlias" to deviceModelInfo.deviceAlias))
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyDataParser<PlatformSupportDevice>() {}).await()
        // F- and K-series devices are keyed by IMEI. The other listed series are keyed by MAC and get
        // "0000" as the password when none is supplied.
        if (platformSupportDevice.isFSeries) {
            // The scanned id goes into imei or mac by series, and the other field is cleared. A
            // device matching none of the series flags keeps both fields as returned.
            platformSupportDevice.imei = deviceModelInfo.uuid
            platformSupportDevice.mac = null
        } else if (platformSupportDevice.isASeries) {
            platformSupportDevice.mac = deviceModelInfo.uuid
            platformSupportDevice.imei = null
            if (platformSupportDevice.password.isNullOrEmpty()) {
                platformSupportDevice.password = "0000"
            }
        } else if (platformSupportDevice.isSSeries) {
            platformSupportDevice.mac = deviceModelInfo.uuid
            platformSupportDevice.imei = null
            if (platformSupportDevice.password.isNullOrEmpty()) {
                platformSupportDevice.password = "0000"
            }
        } else if (platformSupportDevice.isGSeries) {
            platformSupportDevice.mac = deviceModelInfo.uuid
            platformSupportDevice.imei = null
            if (platformSupportDevice.password.isNullOrEmpty()) {
                platformSupportDevice.password = "0000"
            }
        } else if (platformSupportDevice.isKSeries) {
            platformSupportDevice.imei = deviceModelInfo.uuid
            platformSupportDevice.mac = null
            if (platformSupportDevice.password.isNullOrEmpty()) {
                platformSupportDevice.password = "0000"
            }
        }
        // Unlike handleDeviceLogic, deviceDuid is always overwritten with duid here, and the name
        // comes from the model lookup.
        platformSupportDevice.name = deviceModelInfo.deviceName
        platformSupportDevice.deviceDuid = platformSupportDevice.duid
        // TYPE_NONE hands the device back to the caller. Other types continue straight to
        // connecting through AddNewDeviceActivity.
        if (showType == TYPE_NONE) {
            setResult(RESULT_OK, Intent().apply {
                putExtra("arg1", platformSupportDevice)
            })
        } else {
            AddNewDeviceActivity.connectDeviceDirectly(this, platformSupportDevice)
        }
        finish()
    }

    /**
     * Needs a logged-in user: without a uid it returns before any request and does not finish.
     * duid is sent only when non-empty. The progress dialog is shown on start and dismissed on
     * completion.
     */
    private fun bindDoctor(duid: String? = null) {
        rxLifeScope.execute({
            val map = hashMapOf<String, String>()
            val uid = UserConfigMMKV.user?.uid ?: return@execute
            map["uid"] = uid
            if (!duid.isNullOrEmpty()) {
                map["duid"] = duid
            }
            RxHttp.getEncrypt("/doctor/bind").apply {
                addAll(map)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyDataParser<Boolean>() {}).await().also {
                if (it) {
                    showIconToast(R.string.bind_doctor_success, R.drawable.ic_done)
                } else {
                    showErrorToast(R.string.bind_doctor_failed)
                }
                // The membership refresh event is posted whether the server answered true or
                // false, and the screen then finishes in both cases.
                EventBus.getDefault().post(RefreshMembershipStatus())
            }
            finish()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    // Alias from a link whose "action" query parameter is "bind", otherwise null
    private fun getAliasWithBindCheck(content: String): String? {
        // getQueryParameter throws on non-hierarchical URIs such as "tel:123" or a MAC address
        // "AA:BB:…" (read as scheme "AA"), so those are no bind links and go on to the IMEI/MAC checks.
        val uri = Uri.parse(content)
        // Returning null here makes the queries below safe to call.
        if (!uri.isHierarchical) return null
        val action = uri.getQueryParameter("action")
        // The comparison is case-sensitive, so "action=Bind" yields null. A URI with query
        // "action=bind&alias=ABC" yields "ABC".
        if (action == "bind") {
            val alias = uri.getQueryParameter("alias")
            if (!alias.isNullOrEmpty()) {
                return uri.getQueryParameter("alias")
            }
        }
        return null
    }

    /**
     * Used when the scan decodes to empty text. Retry resumes the paused scanner, and the other
     * button cancels back to the caller.
     */
    private fun showCodeError(@StringRes hintRes: Int = R.string.code_not_supported) {
        newAlertDialog(hintRes, {
            findViewById<DecoratedBarcodeView>(R.id.barcodeView).resume()
        }, {
            setResult(RESULT_CANCELED)
            finish()
        }, R.string.retry)
    }

    /**
     * The title is fixed and the error text becomes the message, which lets request and parse
     * failures be shown as they are.
     */
    private fun showCodeError(hint: String) {
        AlertDialog(
            R.string.code_not_supported, R.string.retry, R.string.cancel, {
                findViewById<DecoratedBarcodeView>(R.id.barcodeView).resume()
            }, {
                setResult(RESULT_CANCELED)
                finish()
            }).apply {
            // Not cancelable, so the user must pick retry or cancel, and the scanner is not left
            // paused behind a dismissed dialog.
            isCancelable = false
            setStyle(
                DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme
            )
            setMessage(hint)
            show(supportFragmentManager, javaClass.simpleName)
        }
    }

}
