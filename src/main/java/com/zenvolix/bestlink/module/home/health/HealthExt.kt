/*
 * Extension functions that run HealthFragment's health page. loadPageContent fetches the card list
 * for the current user and selected family, stores it in the fragment's dynamicBoxList, starts the
 * card display and then loads the web view for the selected tab. startShowingDynamicContent reads
 * that list and keeps one rotation coroutine in the fragment's autoSwitchContent job, which it
 * cancels once the list is empty. expandCollapseList shows or hides the related list, using the
 * arrow's selected flag as the expanded state.
 */
package com.zenvolix.bestlink.module.home.health

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.lifecycle.rxLifeScope
import androidx.transition.TransitionManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.isRunning
import com.zenvolix.bestlink.tools.safeCancel
import com.zenvolix.bestlink.view.NestedScrollWebView
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.gone
import com.jstudio.jkit.visible
import kotlinx.coroutines.delay
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

fun HealthFragment.loadPageContent() {
    // Exceptions thrown in this block go to LoadPageFailureHandler, which ignores them, so a
    // failing step just skips the steps after it without any message.
    rxLifeScope.execute({
        // Without a logged-in user or a selected family member, nothing is requested and the card
        // box keeps its current state.
        val user = UserConfigMMKV.user ?: return@execute
        val familyUserId = UserConfigMMKV.selectedFamilyId ?: return@execute
        val params = hashMapOf("mainUserId" to user.uid, "familyUserId" to familyUserId)
        // The request tries the network first and reads the cache only if that fails. The cache
        // key appends the JSON of the parameters, so each user and family pair gets its own entry.
        // tryAwait gives null instead of throwing when the request fails, and
        // startShowingDynamicContent then treats that like an empty list.
        dynamicBoxList = RxHttp.getEncrypt("/user/health/getMessageBox")
            .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .setCacheKey("/user/health/getMessageBox" + "?json=${JsonKit.parseToJson(params)}")
            .addAll(params)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(DynamicCardListParser())
            .async(this)
            .tryAwait()
        dynamicBoxList?.isEmpty()
        startShowingDynamicContent()
        // The web page's current parameter counts from one, so the first tab (position 0) sends
        // current=1.
        view?.findViewById<NestedScrollWebView>(R.id.webView)!!.loadUrl("https://m.health-portal.example/#/pages/health/health?current=${view?.findViewById<TabLayout>(R.id.healthTabLayout)!!.selectedTabPosition + 1}")
    }, LoadPageFailureHandler)
}

fun HealthFragment.startShowingDynamicContent() {
    // For a null or empty list, stop any rotation and hide the card box.
    if (dynamicBoxList.isNullOrEmpty()) {
        autoSwitchContent.safeCancel()
        view?.findViewById<View>(R.id.dynamicBoxContent)!!.gone()
        return
    }
    // At most one rotation runs at a time; because each pass reads dynamicBoxList again, a running
    // rotation picks up a new list on its next pass.
    if (autoSwitchContent.isRunning()) return
    // Rotates through the dynamic cards, switching every 8 seconds
    autoSwitchContent = rxLifeScope.launch {
        repeat(Int.MAX_VALUE) {
            // Animates this pass's content change inside the card box.
            TransitionManager.beginDelayedTransition(view?.findViewById<ViewGroup>(R.id.dynamicBoxContent)!!)
            val count = dynamicBoxList?.size ?: 0
            // If the list became empty while the loop runs, hide the box and end the coroutine.
            if (count == 0) {
                view?.findViewById<View>(R.id.dynamicBoxContent)!!.gone()
                return@launch
            } else if (count == 1) {
                view?.findViewById<View>(R.id.dynamicBoxContent)!!.visible()
                val info = dynamicBoxList?.firstOrNull() ?: return@launch
                ImageKit.loadOssUrl(ImageKit.with(this@startShowingDynamicContent), info.bgImg)
                    .placeHolder()
                    .into(view?.findViewById<ImageView>(R.id.articleCover)!!)
                view?.findViewById<TextView>(R.id.cardTitle)!!.text = info.title
                view?.findViewById<TextView>(R.id.cardSubTitle)!!.text = info.subTitle
                // The action stays invisible when params is null or jumpType is 0; a listener is
                // still attached when only params is null.
                view?.findViewById<View>(R.id.cardAction)!!.isInvisible = info.params == null || info.jumpType == 0
                if (info.jumpType != 0) {
                    view?.findViewById<TextView>(R.id.cardAction)!!.setText(R.string.to_evaluate)
                    view?.findViewById<View>(R.id.cardAction)!!.setOnClickListener(FirstCardClickListener(this@startShowingDynamicContent, info))
                } else {
                    view?.findViewById<View>(R.id.cardAction)!!.setOnClickListener(null)
                }
                return@launch
            }
            view?.findViewById<View>(R.id.dynamicBoxContent)!!.visible()
            // Wraps the pass index around the list; with 3 cards, passes 0 to 4 show cards 0, 1,
            // 2, 0, 1.
            val info = dynamicBoxList?.getOrNull(it % (dynamicBoxList?.size ?: 1)) ?: return@launch
            ImageKit.loadOssUrl(ImageKit.with(this@startShowingDynamicContent), info.bgImg)
                .placeHolder()
                .into(view?.findViewById<ImageView>(R.id.articleCover)!!)
            view?.findViewById<TextView>(R.id.cardTitle)!!.text = info.title
            view?.findViewById<TextView>(R.id.cardSubTitle)!!.text = info.subTitle
            view?.findViewById<View>(R.id.cardAction)!!.isInvisible = info.params == null || info.jumpType == 0
            if (info.jumpType != 0) {
                view?.findViewById<TextView>(R.id.cardAction)!!.setText(R.string.to_evaluate)
                view?.findViewById<View>(R.id.cardAction)!!.setOnClickListener(ItemCardClickListener(this@startShowingDynamicContent, info))
            } else {
                view?.findViewById<View>(R.id.cardAction)!!.setOnClickListener(null)
            }
            // Each card stays on screen for eight seconds before the next pass.
            delay(8_000)
        }
    }
}

fun HealthFragment.expandCollapseList() {
    // Animates the list's visibility change along with the arrow rotation.
    TransitionManager.beginDelayedTransition(view?.findViewById<ViewGroup>(R.id.healthLayout)!!)
    // Selected means expanded, so this branch turns the arrow back and hides the list.
    if (view?.findViewById<ImageView>(R.id.healthExpandRelativeList)!!.isSelected) {
        view?.findViewById<View>(R.id.healthExpandRelativeList)!!.animate().setDuration(200).rotation(0f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {
                }

                override fun onAnimationEnd(p0: Animator) {
                }

                override fun onAnimationCancel(p0: Animator) {
                }

                override fun onAnimationRepeat(p0: Animator) {
                }
            })
        view?.findViewById<View>(R.id.healthRelativeList)!!.gone()
    } else {
        // When collapsed, the arrow turns 180 degrees and the list is shown.
        view?.findViewById<View>(R.id.healthExpandRelativeList)!!.animate().setDuration(200).rotation(180f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {
                }

                override fun onAnimationEnd(p0: Animator) {
                }

                override fun onAnimationCancel(p0: Animator) {
                }

                override fun onAnimationRepeat(p0: Animator) {
                }
            })
        view?.findViewById<View>(R.id.healthRelativeList)!!.visible()
    }
    // The flag is flipped last so that it matches the branch just taken.
    view?.findViewById<ImageView>(R.id.healthExpandRelativeList)!!.isSelected =
        !view?.findViewById<ImageView>(R.id.healthExpandRelativeList)!!.isSelected
}
