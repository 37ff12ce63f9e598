/*
 * Hosts one health-report fragment, chosen from the launch intent. The companion helpers start
 * this activity with an operateAction code and an argument extra, and initialize reads both lazily
 * to load either the interpretation result for a duid or the report list. Each touch event also
 * goes to an optional checkFocusInEditText callback.
 */
package com.zenvolix.bestlink.module.report

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import androidx.core.os.bundleOf
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity

class HealthReportActivity : CommonActivity() {
    companion object {
        const val LOAD_REPORT_LIST = 1
        const val LOAD_REPORT_DETAIL = 2

        fun loadReport(context: Context, userId:String) {
            val intent = Intent(context, HealthReportActivity::class.java)
            intent.putExtra("operateAction", LOAD_REPORT_LIST)
            intent.putExtra("arg2", userId)
            context.startActivity(intent)
        }

        fun loadReportDetail(context: Context, duid: String) {
            val intent = Intent(context, HealthReportActivity::class.java)
            intent.putExtra("operateAction", LOAD_REPORT_DETAIL)
            intent.putExtra("arg3", duid)
            context.startActivity(intent)
        }
    }
    /**
     * A missing operateAction defaults to LOAD_REPORT_LIST, so only LOAD_REPORT_DETAIL selects the
     * detail fragment.
     */
    val action by lazy { intent.getIntExtra("operateAction",LOAD_REPORT_LIST) }
    val userId by lazy { intent.getStringExtra("arg2") }
    val duid by lazy { intent.getStringExtra("arg3") }

    var checkFocusInEditText:((mv:MotionEvent)->Unit)? =null

    override fun initialize() {
        val fragment = if(LOAD_REPORT_DETAIL ==action){
            ReportInterpretResultFragment().apply {
                // The duid travels under arg1 in the fragment's arguments.
                arguments = bundleOf("arg1" to duid)
            }
        }else{
            HealthReportFragment()
        }
        loadRootFragment(R.id.fragmentContainer, fragment)
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

    override fun dispatchTouchEvent(mv: MotionEvent?): Boolean {
        // The callback runs after normal dispatch and never changes the returned handled flag;
        // null events skip it.
        val handled = super.dispatchTouchEvent(mv)
        mv?.let { checkFocusInEditText?.invoke(it) }
        return handled
    }
}
