/*
 * Shows the service agreement screen before the app can be used. It marks the protocol and privacy
 * titles inside the checkFull text as red tappable spans that open the matching web pages. It then
 * fetches the agreement HTML and renders it into agreementContent. The agree button stays disabled
 * and dimmed until non-empty content has been rendered, and only then can the user move on to
 * PermissionStatementFragment. Back presses and the quit button both open the same
 * ConfirmDisagreeDialog.
 */
package com.zenvolix.bestlink.module.launch

import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.Agreement
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.view.AppClickableSpan
import com.jstudio.jkit.gone
import com.jstudio.jkit.visible
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * 服务协议
 */
class UserAgreementFragment : CommonFragment() {
    /**
     * Both titles are read once, lazily, from string resources; initialize looks for these exact
     * strings inside the checkFull text, so that text must contain them word for word.
     */
    companion object {
        val protocol: String by lazy { forString(R.string.service_protocol) }
        val privacy: String by lazy { forString(R.string.privacy_policy) }
    }

    override fun initialize() {
        // Each span starts at the first occurrence of its title and runs for the title's length;
        // for example, a title found at index 10 with length 6 covers offsets 10 to 16.
        val checkFullStatement = view?.findViewById<TextView>(R.id.checkFull)!!.text.toString()
        val startIdx1 = checkFullStatement.indexOf(protocol)
        val startIdx2 = checkFullStatement.indexOf(privacy)
        // Make the protocol and privacy titles clickable links
        val checkFullStatementWithClickable = SpannableString(checkFullStatement).apply {
            AppClickableSpan.setSpan(this, Color.RED, startIdx1, startIdx1 + protocol.length) {
                WebActivity.showUserProtocol(supportActivity)
            }
            AppClickableSpan.setSpan(this, Color.RED, startIdx2, startIdx2 + privacy.length) {
                WebActivity.showPrivacyStatement(supportActivity)
            }
        }
        // The spans only react to taps once LinkMovementMethod is set on the TextView.
        view?.findViewById<TextView>(R.id.checkFull)!!.setText(checkFullStatementWithClickable)
        view?.findViewById<TextView>(R.id.checkFull)!!.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bindEvent() {
        view?.findViewById<View>(R.id.agreeToUse)!!.setOnClickListener {
            start(PermissionStatementFragment())
        }
        view?.findViewById<View>(R.id.quitApp)!!.setOnClickListener {
            showConfirmDisagreeDialog()
        }
    }

    override fun doExtra() {
        fetchStatement()
    }

    /**
     * Always returns true after opening the confirm dialog, so the back key takes the same path as
     * the quit button.
     */
    override fun onBackPressedSupport() = true.apply {
        showConfirmDisagreeDialog()
    }

    private fun showConfirmDisagreeDialog() {
        ConfirmDisagreeDialog().run {
            // The dialog is frameless, uses DialogFragmentTheme and is shown through the parent
            // fragment manager with no tag.
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            show(this@UserAgreementFragment.parentFragmentManager, null)
        }
    }

    private fun fetchStatement() {
        execute(
            rxLifeScope,
            {
                // The agree button is disabled and dimmed before the request, so it cannot be
                // tapped while no agreement text is shown.
                view?.findViewById<TextView>(R.id.agreeToUse)!!.isEnabled = false
                view?.findViewById<TextView>(R.id.agreeToUse)!!.alpha = 0.5f
                // Asks for the agreement of type 3 through an encrypted GET with the decrypt
                // header and the decoder turned on, and parses the body into Agreement.
                val agreement = RxHttp.getEncrypt("/client/agreement/getAgreement")
                    .addAll(mapOf("type" to 3))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyDataParser<Agreement>() {})
                    .await()
                val content = agreement.content
                // On null or empty content the block returns here, so the agree button stays
                // disabled at half alpha.
                if (content.isNullOrEmpty()) return@execute
                // FROM_HTML_MODE_COMPACT needs API 24 (N); older versions use the single-argument
                // fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    view?.findViewById<TextView>(R.id.agreementContent)!!
                        .text = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    view?.findViewById<TextView>(R.id.agreementContent)!!.text = Html.fromHtml(content)
                }
                view?.findViewById<TextView>(R.id.agreeToUse)!!.isEnabled = true
                view?.findViewById<TextView>(R.id.agreeToUse)!!.alpha = 1f
            },
            {
                // Replaces the agreement text with the invalid-content message; the agree button
                // is not re-enabled on this path.
                view?.findViewById<TextView>(R.id.agreementContent)!!
                        .setText(R.string.request_content_invalid)
            },
            {
                // The loading view is shown by this lambda and hidden by the next one.
                view?.findViewById<View>(R.id.loading)!!.visible()
            },
            {
                view?.findViewById<View>(R.id.loading)!!.gone()
            }
        )
    }

    override fun setViewLayout() = R.layout.fragment_user_agreement

}
