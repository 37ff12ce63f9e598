/*
 * Shows a non-cancelable pop-up ad built from an AdInfo that show() puts into the arguments bundle
 * under "arg1". initialize() reads that AdInfo and dismisses at once if it is missing. Otherwise
 * it loads the picture into adPicture, makes a tap open the link in WebActivity, and stores the
 * display time in AppConfigMMKV.lastShowAdTime. The close button is wired separately in
 * bindEvent().
 */
package com.zenvolix.bestlink.basic

import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.AdInfo
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.image.ImageKit.loadOssUrl
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.execute
import androidx.fragment.app.FragmentManager

class PopUpAdvertiseDialog : CommonDialogFragment() {

    /**
     * Read once, on first access. The key must match the one show() writes, or data stays null and
     * the dialog closes itself.
     */
    private val data: AdInfo? by lazy {
        arguments?.getParcelable("arg1")
    }

    override fun initialize() {
        // Back press and outside taps do not close it, so only the close button, a picture tap
        // with a link, or the second block given to execute can.
        isCancelable = false
        if (data == null) {
            dismiss()
            return
        }

        rxLifeScope.execute({
            ImageKit.with(this@PopUpAdvertiseDialog)
                .loadOssUrl(data?.pictureUrl)
                .placeHolder()
                .centerCrop()
                .into(requireView().findViewById<ImageView>(R.id.adPicture))
            requireView().findViewById<View>(R.id.adPicture).setOnClickListener {
                // With a null link, a tap does nothing and the dialog stays open.
                data?.link?.let {
                    WebActivity.loadUrl(supportActivity!!, it)
                    dismiss()
                }
            }
            // Records the display time in milliseconds since the epoch.
            AppConfigMMKV.lastShowAdTime = System.currentTimeMillis()
        }, {
            this.dismiss()
        })
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.close).setOnClickListener {
            dismiss()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_home_page_ad
    }

    companion object {

        fun show(fragmentManager: FragmentManager, adInfo: AdInfo) {
            val args = bundleOf(
                "arg1" to adInfo
            )
            val it = PopUpAdvertiseDialog::class.java.newInstance()
            it.arguments = args
            it.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            it.show(fragmentManager, null)
        }

    }
}
