/*
 * Shows a user's cardiovascular risk result and lets them switch risk factors on or off to
 * recompute it. On start, doExtra loads the body shape and the stored result in one coroutine,
 * fills the header numbers and the factor list, and closes the screen if either request yields
 * nothing. Each switch click records 0 or 1 in checkItems under the factor id, then calculate
 * posts every listed factor's flag and animates the three shown numbers from their current text to
 * the new values. The app bar is transparent while scrollY is below 150 and opaque from there on.
 */
package com.zenvolix.bestlink.module.cvd

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.util.SparseIntArray
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.BodyShape
import com.zenvolix.bestlink.entity.CVDResult
import com.zenvolix.bestlink.entity.CVDRiskFactor
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.transparentStatusBar
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.round
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.param.RxHttp

/**
 * bindEvent reads factorAdapter, which is lateinit and assigned in initialize, so initialize must
 * run before bindEvent.
 */
class CVDResultActivity : CommonActivity() {

    companion object {
        /**
         * No extras are passed; the screen reads the user and selected family from UserConfigMMKV
         * itself.
         */
        fun showResult(context: Context) {
            context.startActivity(Intent(context, CVDResultActivity::class.java))
        }
    }

    /**
     * Its collection decides which keys calculate overwrites with switch flags.
     */
    lateinit var factorAdapter: FactorAdapter
    /**
     * Starts false even though initialize makes the bar transparent, so the first scroll event
     * below 150 sets transparent once more and flips this to true.
     */
    private var isAppBarTransparent = false
    /**
     * Maps factor id to 1 (on) or 0 (off); ids 1 to 9 are preset to 0, so every switch starts off,
     * and an id never put reads 0 through SparseIntArray's default.
     */
    val checkItems = SparseIntArray().apply {
        for (index in 1..9) {
            this.put(index, 0)
        }
    }


    override fun setViewLayout(): Int {
        return R.layout.activity_cvd_result
    }

    override fun initialize() {
        setAppBarTitle(R.string.cardiovascular_disease)
        factorAdapter = FactorAdapter(this)
        findViewById<RecyclerView>(R.id.factorList).adapter = factorAdapter

        // Night mode is detected from the night bits of uiMode, choosing the dark green; any other
        // mode gets the light green.
        findViewById<View>(R.id.background).setBackgroundColor(
            if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                Color.parseColor("#FF5E774E")
            } else {
                Color.parseColor("#FFE9F7E0")
            }
        )
        // The bar starts transparent and the status bar is made transparent too, so the colored
        // background shows behind both at the top of the page.
        findViewById<View>(R.id.appBar).setBackgroundColor(forColor(R.color.transparent))
        transparentStatusBar(this, true)
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        //监听滚动
        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener { v: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            //获取滑动控件的高度
            val scrollViewMeasuredHeight = v!!.measuredHeight
            //这个LinearLayout是ScrollView的第一子View
            val LinearLayout = v.getChildAt(0)
            //获取第一子View的高度，即LinearLayout的高度
            val linearLayoutMeasuredHeight = LinearLayout.measuredHeight
            // The flag makes each crossing set the color once instead of on every scroll event;
            // scrolling 100 to 200 turns the bar opaque at the first event at or past 150, and
            // later events skip.
            if (scrollY >= 150) {
                if (isAppBarTransparent) {
                    findViewById<View>(R.id.appBar).setBackgroundColor(forAttrColor(this, R.attr.windowBg_1))
                    isAppBarTransparent = false
                }
            } else {
                if (!isAppBarTransparent) {
                    findViewById<View>(R.id.appBar).setBackgroundColor(forColor(R.color.transparent))
                    isAppBarTransparent = true
                }
            }
        }

        // Stores the new state by id, rebinds the row so its switch is redrawn from checkItems,
        // then recalculates with all factors.
        factorAdapter.onToggleChangedBlock = { isChecked: Boolean, position: Int, cvdFactor: CVDRiskFactor ->
            checkItems.put(cvdFactor.id, if (isChecked) 1 else 0)
            factorAdapter.notifyItemChanged(position)
            calculate()
        }

        findViewById<ImageView>(R.id.info).setOnClickListener {
            WebActivity.loadUrl(
                this,
                "https://information.example/news/detail.html?articleDuid=46d93e49642b44cf87625a4963d4882c"
            )
        }

        // Finishing here keeps this result screen off the back stack once the evaluation page
        // opens.
        findViewById<TextView>(R.id.evaluateAgain).setOnClickListener {
            WebActivity.showEvaluationDetail(this, 1)
            finish()
        }

    }

    override fun doExtra() {
        fetchContent()
    }

    private fun fetchContent() {
        // Both requests run in sequence inside one block; the progress dialog is shown at start
        // and dismissed in onFinally whether the block returns early or not.
        execute(rxLifeScope, block = {
            val bodyShape = fetchBodyShape()
            val cvdResult = fetchCVDResult()
            if (bodyShape == null || cvdResult == null) {
                // Either helper returns null when there is no user, no selected family, or the
                // request fails through tryAwait, so each of those cases closes the screen.
                ToastKit.show(R.string.fetch_content_failed)
                finish()
                return@execute
            }
            findViewById<ImageView>(R.id.avatar).let {
                ImageKit.run {
                    with(this@CVDResultActivity).loadOssUrl(bodyShape.shapePath)
                        .error(R.mipmap.img_no_data_body)
                        .placeholder(R.mipmap.img_no_data_body)
                        .into(it)
                }
            }

            findViewById<TextView>(R.id.heartAge).text = cvdResult.heartAge.toString()
            findViewById<TextView>(R.id.tenYearRisk).text = cvdResult.tenYearNoDeath.round(2)
            findViewById<TextView>(R.id.noCvdComingYear).text = cvdResult.noDiseaseYears.toInt().toString()
            findViewById<TextView>(R.id.evaluateTime).text = forString(R.string.evaluate_time) + ":" + cvdResult.createTime
            if (cvdResult.advice.isNullOrEmpty()) {
                // With no advice text, both the section header and the text are hidden rather than
                // left empty.
                UIKit.gone(findViewById(R.id.healthAnalyse))
                UIKit.gone(findViewById(R.id.evaluateSuggestion))
            } else {
                UIKit.visible(findViewById(R.id.healthAnalyse))
                UIKit.visible(findViewById(R.id.evaluateSuggestion))
                findViewById<TextView>(R.id.evaluateSuggestion).text = cvdResult.advice
            }
            if (cvdResult.interveneTypeList.isNullOrEmpty()) {
                // The factor section appears only when the result has intervention types, which
                // genRiskList turns into the rows the switches act on.
                UIKit.gone(findViewById(R.id.factorLayout))
            } else {
                UIKit.visible(findViewById(R.id.factorLayout))
                factorAdapter.setData(CVDRiskFactor.genRiskList(cvdResult.interveneTypeList!!))
            }
        }, onError = null, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    /**
     * Does nothing when the user or the selected family is missing; the toggled flag stays
     * recorded in checkItems.
     */
    private fun calculate() {
        val user = UserConfigMMKV.user ?: return
        val familyId = UserConfigMMKV.selectedFamilyId ?: return
        // Every known key starts at 0 so all fields are sent, and each listed factor overwrites
        // its own key with its flag; the animations then start from the numbers now shown, parsed
        // from the TextViews, with unparseable text starting at 0.
        execute(rxLifeScope, block = {
            val paramMap = hashMapOf<String, Any?>(
                "familyUserId" to familyId,
                "mainUserId" to user.uid,
                "affluence" to 0,
                "atrialFibrillation" to 0,
                "cholesterol" to 0,
                "chronicNephropathy" to 0,
                "diabetic" to 0,
                "relativeHaveCvd" to 0,
                "rheumatoidArthritis" to 0,
                "sbp" to 0,
                "smoking" to 0,
                "weight" to 0,
            )
            factorAdapter.collection?.forEach { riskFactor ->
                paramMap[riskFactor.key] = checkItems[riskFactor.id]
            }
            val result = RxHttp.postEncryptJson("/user/cvd/cvdCalculateByFactor").addAll(JsonKit.parseToJson(paramMap))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser<CVDResult>(object : BodyDataParser<CVDResult>() {})
                .await()
            val heartValue = findViewById<TextView>(R.id.heartAge).text.toString().toFloatOrNull() ?: 0f
            val tenYearValue = findViewById<TextView>(R.id.tenYearRisk).text.toString().toFloatOrNull() ?: 0f
            val noCVDValue = findViewById<TextView>(R.id.noCvdComingYear).text.toString().toFloatOrNull() ?: 0f
            findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(0, 0, 600)
            ValueAnimator.ofFloat(heartValue, result.heartAge.toFloat()).let {
                // All three animators share a 200 ms delay and a 1000 ms decelerating run,
                // overlapping the 600 ms scroll to the top so the change is seen; a heart age
                // going from 52 to 48 shows 51, 50, 49, 48 because toInt truncates each frame.
                it.startDelay = 200L
                it.duration = 1000
                it.interpolator = DecelerateInterpolator()
                it.addUpdateListener { animation: ValueAnimator ->
                    val value = animation.animatedValue as Float
                    findViewById<TextView>(R.id.heartAge).text = value.toInt().toString()
                }
                it.start()
            }
            ValueAnimator.ofFloat(tenYearValue, result.tenYearNoDeath.toFloat()).let {
                it.startDelay = 200L
                it.duration = 1000
                it.interpolator = DecelerateInterpolator()
                it.addUpdateListener { animation: ValueAnimator ->
                    val value = animation.animatedValue as Float
                    // Frames are formatted with the same round(2) call used when the value was
                    // first filled, so the last frame matches that format.
                    findViewById<TextView>(R.id.tenYearRisk).text = value.toDouble().round(2)
                }
                it.start()
            }
            ValueAnimator.ofFloat(noCVDValue, result.noDiseaseYears.toFloat()).let {
                it.startDelay = 200L
                it.duration = 1000
                it.interpolator = DecelerateInterpolator()
                it.addUpdateListener { animation: ValueAnimator ->
                    val value = animation.animatedValue as Float
                    // toInt truncates as in fetchContent, so 7.9 years shows as 7.
                    findViewById<TextView>(R.id.noCvdComingYear).text = value.toInt().toString()

                }
                it.start()
            }
        }, onError = null, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    /**
     * Returns null without a request when the user or selected family is missing; otherwise sends
     * both ids as a GET, and tryAwait yields null when the request fails.
     */
    private suspend fun fetchBodyShape(): BodyShape? {
        val user = UserConfigMMKV.user
        if (user == null) return null
        val familyUid = UserConfigMMKV.selectedFamilyId
        //未选择家庭成员
        if (familyUid == null) return null
        val params = HashMap<String, Any?>().apply {
            this["mainUserId"] = user.uid
            this["familyUserId"] = familyUid
        }
        return getRequest("/user/cvd/getUserShape", params)
            .toParser(object : BodyDataParser<BodyShape>() {})
            .tryAwait()
    }

    /**
     * Same preconditions and parameters as fetchBodyShape; only the path and the parsed type
     * differ.
     */
    private suspend fun fetchCVDResult(): CVDResult? {
        val user = UserConfigMMKV.user
        if (user == null) return null
        val familyUid = UserConfigMMKV.selectedFamilyId
        //未选择家庭成员
        if (familyUid == null) return null
        val params = HashMap<String, Any?>().apply {
            this["mainUserId"] = user.uid
            this["familyUserId"] = familyUid
        }
        return getRequest("/user/cvd/cvdCalculate", params)
            .toParser(object : BodyDataParser<CVDResult>() {})
            .tryAwait()
    }






    /**
     * Inner so that binding can read the activity's checkItems for each row's switch state.
     */
    inner class FactorAdapter(context: Context) : ListAdapter<CVDRiskFactor>(context, null) {
        override fun setViewLayout(type: Int): Int {
            return R.layout.item_rv_cvd_risk_factor
        }

        override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CVDRiskFactor) {
            holder.containerView!!.let {
                it.findViewById<ShapeableImageView>(R.id.riskFactorIcon)
                    .setImageResource(entity.iconRes)
                it.findViewById<TextView>(R.id.riskTitle)
                    .text = entity.factorName
                it.findViewById<TextView>(R.id.riskDesc)
                    .text = entity.factorDesc
                // The switch is set from checkItems, not left from a previous binding, so a
                // recycled row shows its own factor's state.
                it.findViewById<SwitchMaterial>(R.id.riskFactorSwitch).isChecked = this@CVDResultActivity.checkItems[entity.id] == 1
                // A click listener is used instead of a checked-change listener, so setting
                // isChecked during binding never fires the block; by the time onClick runs the
                // switch has already toggled, so isChecked is the new state.
                it.findViewById<View>(R.id.riskFactorSwitch).setOnClickListener {
                    onToggleChangedBlock?.let { block ->
                        val isCheck = holder.containerView!!.findViewById<SwitchMaterial>(R.id.riskFactorSwitch).isChecked
                        // The position is the one captured at bind time and is passed on to
                        // notifyItemChanged.
                        block.invoke(isCheck, position, entity)
                    }
                }
            }
        }

        /**
         * Set in bindEvent; while null, a click still flips the switch on screen but nothing is
         * recorded or recalculated.
         */
        var onToggleChangedBlock: ((Boolean, Int, CVDRiskFactor) -> Unit)? = null
    }
}
