/*
 * Lets the user file a support ticket by choosing a ticket type and typing its text, then sending
 * both to the server. initialize reads the preset type from the "arg1" argument into defTicketType
 * and sets up ticketTypeSelector to match. bindEvent wires the list picker, which overwrites
 * defTicketType and the label, and the confirm button. commitTicket checks both inputs, then posts
 * uid, type and issue through RxHttp.postEncryptJson inside rxLifeScope, and closes the dialog
 * once the response is parsed.
 */
package com.zenvolix.bestlink.module.connect

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.parseToJson
import com.jstudio.jkit.setCompoundDrawable
import kotlinx.android.synthetic.main.dialog_fragment_commit_ticket.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class CommitTicketDialog : CommonDialogFragment() {

    // 1 = SIM ticket, 2 = membership ticket, anything else = not chosen yet
    private var defTicketType = 0

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_commit_ticket
    }

    override fun initialize() {
        // A missing argument gives 0, which takes the else branch.
        defTicketType = arguments?.getInt("arg1") ?: 0
        when (defTicketType) {
            1 -> {
                ticketTypeSelector.setText(R.string.sim_type_ticket)
                ticketTypeSelector.isEnabled = false
                ticketTypeSelector.alpha = 0.5f
                // Clears all four compound drawables of the locked selector.
                ticketTypeSelector.setCompoundDrawable(null, null, null, null)
            }
            2 -> {
                ticketTypeSelector.setText(R.string.membership_type_ticket)
                ticketTypeSelector.isEnabled = false
                ticketTypeSelector.alpha = 0.5f
                ticketTypeSelector.setCompoundDrawable(null, null, null, null)
            }
            else -> {
                // defTicketType keeps its value here, so with no preset the label reads the SIM
                // type but commitTicket refuses until the user picks from the list.
                ticketTypeSelector.setText(R.string.sim_type_ticket)
                ticketTypeSelector.isEnabled = true
                ticketTypeSelector.alpha = 1f
            }
        }
    }

    override fun bindEvent() {
        ticketTypeSelector.setOnClickListener {
            ListDialog(
                arrayListOf(R.string.sim_type_ticket, R.string.membership_type_ticket),
                {
                    // List positions follow the arrayListOf order: index 0 maps to type 1 and
                    // index 1 maps to type 2.
                    when (it) {
                        0 -> {
                            defTicketType = 1
                            ticketTypeSelector.setText(R.string.sim_type_ticket)
                        }
                        1 -> {
                            defTicketType = 2
                            ticketTypeSelector.setText(R.string.membership_type_ticket)
                        }
                    }
                },
                { it.forString() })
                .also { it.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme) }
                .show(parentFragmentManager, javaClass.simpleName)
        }
        confirm.setOnClickListener {
            commitTicket()
        }
    }

    private fun commitTicket() {
        if (defTicketType != 1 && defTicketType != 2) {
            ToastKit.show(R.string.choose_ticket_type)
            return
        }
        // Trimming makes whitespace-only input count as empty.
        val content = ticketContent.text?.toString()?.trim()
        if (content.isNullOrEmpty()) {
            ToastKit.show(R.string.plz_fill_ticket_content)
            return
        }
        // The last two lambdas show a progress dialog before the request and hide it afterwards.
        rxLifeScope.execute({
            // With no stored user uid, return@execute leaves the block before any request, and the
            // dialog stays open.
            val params = hashMapOf("uid" to (UserConfigMMKV.user?.uid ?: return@execute), "type" to defTicketType, "issue" to content)
            RxHttp.postEncryptJson("/work/order/addWorkOrder").apply {
                addAll(parseToJson(params))
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyParser<Any>() {}).await()
            ToastKit.show(R.string.commit_succeeded)
            dismiss()
        }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
    }
}
