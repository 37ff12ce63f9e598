/*
 * Shows a "no bound device" placeholder over the ECG detail layout and offers a button that starts
 * QR scanning to bind a device. loadService is lateinit, so doExtra works only after initialize
 * has set it up.
 */
package com.zenvolix.bestlink.module.data.heart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.loadsir.HealthDataNoDeviceCallback
import com.zenvolix.bestlink.module.connect.DeviceScanQRCodeActivity
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir

class GuideBindEcgDeviceActivity : CommonActivity() {

    private lateinit var loadService: LoadService<Any>

    override fun initialize() {
        loadService = LoadSir.getDefault().register(findViewById<NestedScrollView>(R.id.nestedScrollView))
        // The callback fills in the placeholder view's heart image, title and next-step button
        // whenever this state is shown.
        loadService.setCallBack(HealthDataNoDeviceCallback::class.java) { _, v ->
            v.findViewById<ImageView>(R.id.placeholderImage).setImageResource(R.mipmap.img_heart_placeholder)
            v.findViewById<TextView>(R.id.title).setText(R.string.no_bind_device)
            val nextStep: View = v.findViewById(R.id.nextStep)
            nextStep.setOnClickListener {
                DeviceScanQRCodeActivity.scanAndBindDirectly(this)
                // Finishing after the scan starts removes this empty guide from the back stack.
                finish()
            }
        }
    }

    override fun bindEvent() {
        // The app-bar left button acts as the back action.
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
    }

    override fun doExtra() {
        loadService.showCallback(HealthDataNoDeviceCallback::class.java)
    }


    override fun setViewLayout(): Int {
        return R.layout.activity_heart_ecg_detail
    }
}
