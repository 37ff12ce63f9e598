/*
 * Shows how a WeChat payment ended, based on the errCode held by the hosting WXPayEntryActivity.
 * On success it shows a tinted done icon, the success text and the paid amount, and it marks the
 * activity result as OK. A cancelled payment and any other code both show a warning-tinted error
 * icon and hide the amount. The two differ only in their message. Both buttons close the whole
 * activity.
 */
package com.zenvolix.bestlink.wxapi

import android.app.Activity
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.tools.forColor
import com.jstudio.jkit.UIKit
import com.tencent.mm.opensdk.modelbase.BaseResp

class WXPayResultFragment : CommonFragment() {

    /**
     * Lazily cast on first use. The host must be WXPayEntryActivity.
     */
    private val payActivity by lazy { supportActivity as WXPayEntryActivity }

    override fun initialize() {
        payActivity.errCode.let {
            when (it) {
                BaseResp.ErrCode.ERR_OK -> {
                    view?.findViewById<ImageView>(R.id.payResultIcon)!!.let { iv ->
                        iv.setImageResource(R.drawable.ic_done)
                        iv.imageTintList = ColorStateList.valueOf(forColor(com.zenvolix.bestlink.R.color.label_normal))
                    }
                    view?.findViewById<TextView>(R.id.payResultTip)!!.let { tv ->
                        tv.setTextColor(forColor(com.zenvolix.bestlink.R.color.label_normal))
                        tv.setText(R.string.pay_success)
                    }
                    view?.findViewById<TextView>(R.id.payMoney)!!.let { tv ->
                        tv.text = payActivity.price.toString()
                        UIKit.visible(tv)
                    }
                    // Only this branch sets a result, so the starter of the activity sees
                    // RESULT_OK only after a successful payment.
                    payActivity.setResult(Activity.RESULT_OK)
                }
                // Differs from the failure branch below only in the message string.
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    view?.findViewById<ImageView>(R.id.payResultIcon)!!.let { iv ->
                        iv.setImageResource(R.drawable.ic_error)
                        iv.imageTintList = ColorStateList.valueOf(forColor(com.zenvolix.bestlink.R.color.label_warning))
                    }
                    view?.findViewById<TextView>(R.id.payResultTip)!!.let { tv ->
                        tv.setTextColor(forColor(com.zenvolix.bestlink.R.color.label_warning))
                        tv.setText(R.string.pay_is_cancel)
                    }
                    UIKit.gone(view?.findViewById<View>(R.id.payMoney)!!)
                }
                else -> {
                    view?.findViewById<ImageView>(R.id.payResultIcon)!!.let { iv ->
                        iv.setImageResource(R.drawable.ic_error)
                        iv.imageTintList = ColorStateList.valueOf(forColor(com.zenvolix.bestlink.R.color.label_warning))
                    }
                    view?.findViewById<TextView>(R.id.payResultTip)!!.let { tv ->
                        tv.setTextColor(forColor(com.zenvolix.bestlink.R.color.label_warning))
                        tv.setText(R.string.pay_failure)
                    }
                    UIKit.gone(view?.findViewById<View>(R.id.payMoney)!!)
                }
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_wx_pay_result
    }

    /**
     * Both buttons finish the activity, unlike the preview screen, whose back button calls
     * onBackPressedSupport.
     */
    override fun bindEvent() {
        view?.findViewById<View>(R.id.appBarLeftButton)!!.setOnClickListener {
            supportActivity.finish()
        }
        view?.findViewById<View>(R.id.payFinish)!!.setOnClickListener {
            supportActivity.finish()
        }
    }
}
