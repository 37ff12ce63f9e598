/*
 * Shows a blood pressure summary screen built from a control-target card, a health-risk warning
 * card, dynamic boxes, sub-module readings and evaluations. initialize creates the load service
 * and three adapters, and bindEvent and onResume both use them, so initialize must run first.
 * doExtra switches to the loading view and may show a one-time hint popup. onResume fetches every
 * section on each resume, fills the views, and then shows success; any failure shows a toast and
 * the error view instead.
 */
package com.zenvolix.bestlink.module.data.bp

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.module.data.DynamicBoxAdapter
import com.zenvolix.bestlink.module.data.EvaluationAdapter
import com.zenvolix.bestlink.module.data.RiskHistoryActivity
import com.zenvolix.bestlink.module.data.SubModuleAdapter
import com.zenvolix.bestlink.module.data.getControlTarget
import com.zenvolix.bestlink.module.data.getDynamicBoxCardInfo
import com.zenvolix.bestlink.module.data.getEvaluationList
import com.zenvolix.bestlink.module.data.getHealthRiskCardInfo
import com.zenvolix.bestlink.module.data.getSubModule
import com.zenvolix.bestlink.module.data.navigateFromJumpParams
import com.zenvolix.bestlink.module.data.setWarningCardInfo
import com.zenvolix.bestlink.module.evaluate.EvaluationActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.buildReferenceMenu
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.createPopupWindow
import com.jstudio.jkit.gone
import com.jstudio.jkit.visible
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.coroutines.delay
import rxhttp.tryAwait

class BloodPressureDataSummaryActivity: CommonActivity() {

    /**
     * Built lazily, so the popup is only created when doExtra's coroutine first shows it, never
     * once the hint flag is already set.
     */
    private val recordManuallyHint by lazy {
        createPopupWindow(R.layout.view_pop_record_manually_hint)
    }

    /**
     * Assigned in initialize; doExtra, onResume and the input-result callback all switch its
     * state, so none may run before initialize.
     */
    private lateinit var loadService: LoadService<Any>
    override fun initialize() {
        findViewById<CollapsingToolbarLayout>(R.id.collapsingTextToolbar)
            .setBackgroundColor(forAttrColor(R.attr.windowBg_2))
        findViewById<MaterialToolbar>(R.id.toolbar)
            .setTitle(forString(R.string.blood_pressure))
        findViewById<TextView>(R.id.collapseAppBarRightText)
            .setText(R.string.record_manually)

        // Registering wraps this activity's content so it can be swapped among the loading, error
        // and success states.
        loadService = LoadSir.default.register(this)

        dynamicBoxAdapter = DynamicBoxAdapter(this)
        findViewById<RecyclerView>(R.id.dynamicBoxList).adapter = dynamicBoxAdapter

        adapter = SubModuleAdapter(this)
        findViewById<RecyclerView>(R.id.bpModuleList).adapter = adapter

        evaluationAdapter = EvaluationAdapter(this)
        findViewById<RecyclerView>(R.id.evaluationList).adapter = evaluationAdapter

        findViewById<TextView>(R.id.references).buildReferenceMenu()
    }

    /**
     * These lateinit adapters are read by bindEvent and onResume and would throw
     * UninitializedPropertyAccessException if used before initialize assigns them.
     */
    private lateinit var adapter: SubModuleAdapter
    private lateinit var dynamicBoxAdapter: DynamicBoxAdapter
    private lateinit var evaluationAdapter: EvaluationAdapter

    override fun bindEvent() {
        findViewById<ImageView>(R.id.collapseAppBarLeftButton)
            .setOnClickListener { onBackPressedSupport() }

        findViewById<TextView>(R.id.collapseAppBarRightText)
            .setOnClickListener { launchInputBp.launch(Intent(this, InputBloodPressureActivity::class.java)) }

        findViewById<LinearLayout>(R.id.healthCardLevLayout)
            .setOnClickListener { RiskHistoryActivity.showRiskByType(this, "BloodPressure") }

        findViewById<ConstraintLayout>(R.id.healthCardInterruptLayout)
            .setOnClickListener { WebActivity.showHealthPortrait(this) }

        adapter.setOnItemClickBlock { _, i, _ ->
            val item = adapter.getItem(i)
            // Only the "bp_sbp" and "bp_dbp" items open the detail screen; clicks on other items
            // do nothing. The call passes whether the item has data and its record time, or the
            // current time when it has none.
            if (item.itemDict.itemType == "bp_sbp" ||
                item.itemDict.itemType == "bp_dbp") {
                BloodPressureDataActivity.showContent(this,
                    item.itemData != null,
                    item.itemData?.recordTime ?: System.currentTimeMillis())
            }
        }

        dynamicBoxAdapter.setOnItemClickBlock { _, i, _ ->
            val item = dynamicBoxAdapter.getItem(i)
            // Navigation happens only when the item has params; items without them ignore the
            // click.
            item.params?.run { navigateFromJumpParams(item.jumpType, this) }
        }

        findViewById<TextView>(R.id.moreEvaluations).setOnClickListener {
            startActivity(Intent(this, EvaluationActivity::class.java))
        }
        evaluationAdapter.setOnItemClickBlock { _, i, _ ->
            val item = evaluationAdapter.getItem(i)
            // Requires both a title and a questionnaire; the !! cannot fail because the same
            // expression was just checked.
            if (item.title != null && item.params?.questionnaire != null) {
                WebActivity.showEvaluationDetail(this, item.params?.questionnaire!!)
            }
        }
    }

    override fun setViewLayout() = R.layout.activity_blood_pressure_data_summary

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. On RESULT_OK the callback runs before onResume, so doExtra
     * shows the loading view and onResume then reloads the data.
     */
    private val launchInputBp = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            doExtra()//重新加载数据
        }
    }

    override fun doExtra() {
        loadService.showCallback(ListLoadingCallback::class.java)

        // The loading view is shown before this check, so returning early still leaves the screen
        // loading until onResume finishes.
        if (AppConfigMMKV.hasShowBPRecordManuallyHint) return
        rxLifeScope.launch {
            // Waits two seconds before anchoring the popup under the "record manually" text; the
            // flag is saved only after it is shown.
            delay(2_000)
            recordManuallyHint.showAsDropDown(findViewById<TextView>(R.id.collapseAppBarRightText), 0, 0, Gravity.START)
            AppConfigMMKV.hasShowBPRecordManuallyHint = true
            recordManuallyHint.containerView.setOnClickListener {
                recordManuallyHint.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        rxLifeScope.execute({
            // All section sources are obtained before any of them is awaited below; the control
            // target is read directly, while the others are awaited or handed on later.
            val healthRiskCardInfoAsync = getHealthRiskCardInfo("BloodPressure")
            val dynamicBoxInfoAsync = getDynamicBoxCardInfo("BloodPressure")
            val subModuleBPAsync = getSubModule("BloodPressure")
            val evaluationListAsync = getEvaluationList("BloodPressure")
            val bpTarget = getControlTarget("bp")

            val bpTargetData = bpTarget?.targetData
            // The target text is expected as "systolic/diastolic". For example, "130.0/80.0"
            // splits into "130.0" and "80.0" and is shown as "130 unit" and "80 unit". A part that
            // isn't numeric shows as "null", and any text without "/" hides the goal card.
            if (bpTarget != null && !bpTargetData.isNullOrEmpty() && bpTargetData.contains("/")) {
                findViewById<TextView>(R.id.bpControlGoalTitle).visible()
                findViewById<View>(R.id.bpControlGoalLayout).visible()
                val data = bpTargetData.split("/")
                findViewById<TextView>(R.id.bpGoalTitle).text = bpTarget.name
                findViewById<TextView>(R.id.diastolic).text = "${data[1].toDoubleOrNull()?.toInt()} ${bpTarget.targetDataUnit}"
                findViewById<TextView>(R.id.systolic).text = "${data[0].toDoubleOrNull()?.toInt()} ${bpTarget.targetDataUnit}"
            } else {
                findViewById<TextView>(R.id.bpControlGoalTitle).gone()
                findViewById<View>(R.id.bpControlGoalLayout).gone()
            }

            setWarningCardInfo(healthRiskCardInfoAsync)

            // The list is hidden when the result is null or empty; otherwise it is shown and the
            // adapter gets the items.
            findViewById<RecyclerView?>(R.id.dynamicBoxList).apply {
                val dynamicBoxList = dynamicBoxInfoAsync?.tryAwait()
                if (dynamicBoxList.isNullOrEmpty()) {
                    this?.gone()
                } else {
                    this?.visible()
                    dynamicBoxAdapter.setData(dynamicBoxList)
                }
            }

            // A null result is handed straight to setData.
            adapter.setData(subModuleBPAsync?.tryAwait())

            // The evaluation title row and its list are hidden or shown together, depending on
            // whether the awaited list has entries.
            findViewById<LinearLayout?>(R.id.evaluationTitleLayout).apply {
                val recyclerView = this@BloodPressureDataSummaryActivity.findViewById<RecyclerView?>(R.id.evaluationList)
                val evaluationList = evaluationListAsync?.tryAwait()
                if (evaluationList.isNullOrEmpty()) {
                    this?.gone()
                    recyclerView?.gone()
                } else {
                    this?.visible()
                    recyclerView?.visible()
                    evaluationAdapter.setData(evaluationList)
                }
            }

            // When the first two sub-module items both lack data, a dialog offers to open the
            // input screen. Since this runs on every resume, the dialog reappears each time the
            // screen resumes with no data.
            if (adapter.itemCount >= 2 && adapter.getItem(0).itemData == null && adapter.getItem(1).itemData == null) {//无数据弹窗
                                newAlertDialog(
                    R.string.tip_no_bp_his_data,
                    confirm = { launchInputBp.launch(Intent(this@BloodPressureDataSummaryActivity, InputBloodPressureActivity::class.java)) },
                    yesRes = R.string.to_input,
                )
            }
            // Success is shown only after every section has been filled; anything thrown earlier
            // skips this and runs the error block.
            loadService.showSuccess()
        }, {
            // A failure in any section shows its message and replaces the whole content with the
            // list error view.
            ToastKit.show(it.getErrorMsg())
            loadService.showCallback(ListErrorCallback::class.java)
        })


    }
}
