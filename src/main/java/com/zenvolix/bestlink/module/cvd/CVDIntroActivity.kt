/*
 * Shows a CVD introduction screen and, on entering, asks the server for a CVD calculation for the
 * stored user and the selected family member. If the request yields a result, the activity opens
 * CVDResultActivity and closes. Otherwise the intro content is revealed, so the user can start an
 * evaluation in WebActivity. LoadSir switches the page between loading, error and content states,
 * and its retry reruns doExtra.
 */
package com.zenvolix.bestlink.module.cvd

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.tools.setListRetry
import com.jstudio.jkit.TimeKit
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import rxhttp.toParser
import rxhttp.tryAwait
import java.util.HashMap

class CVDIntroActivity : CommonActivity() {

    override fun setViewLayout(): Int = R.layout.activity_cvd_intro

    private lateinit var loadService: LoadService<Any>

    override fun initialize() {
        loadService = LoadSir.getDefault().register(this)
        findViewById<View>(R.id.appBar).setBackgroundResource(0)
    }

    override fun bindEvent() {
        val back = findViewById<ImageView>(R.id.appBarLeftButton)
        back.setOnClickListener { onBackPressedSupport() }

        setListRetry(loadService) { doExtra() }

        val toEvaluation = findViewById<TextView>(R.id.toEvaluation)
        toEvaluation.setOnClickListener {
            WebActivity.showEvaluationDetail(this, 1)
            // Finishing removes the intro, so leaving the web page does not return here.
            finish()
        }
    }

    override fun doExtra() {
        rxLifeScope.execute({
            // With no stored user or no selected family member, the request is skipped.
            val user = UserConfigMMKV.user ?: return@execute
            val selectedFamilyId = UserConfigMMKV.selectedFamilyId ?: return@execute
            val params = HashMap<String, Any?>()
            params["date"] = TimeKit.toPatternString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
            params["mainUserId"] = user.uid
            params["familyUserId"] = selectedFamilyId
            // tryAwait returns null instead of throwing when the request or parsing fails, so null
            // here leads to the intro content rather than the error page.
            val awaitResult = getRequest("/user/cvd/cvdCalculate", params).toParser(CVDResultDataParser()).tryAwait()
            if (awaitResult == null) loadService.showSuccess()
            else {
                CVDResultActivity.showResult(this@CVDIntroActivity)
                finish()
            }
        }, onError = {
            loadService.showCallback(ListErrorCallback::class.java)
        }, onStart = {
            loadService.showCallback(ListLoadingCallback::class.java)
        })
    }
}
