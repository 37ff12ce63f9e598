/*
 * Shows one saved risk record: a title, a list of key/value risk factors, and a block of reference
 * lines chosen by card type. Three string intent extras feed it: "arg1" is the title, "arg2" the
 * card type and "arg3" a JSON array of RiskItem. initialize creates the adapter and fills the
 * static text, and doExtra then parses the JSON into that adapter. Because adapter is lateinit,
 * initialize must run before doExtra.
 */
package com.zenvolix.bestlink.module.data

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.RiskItem
import com.zenvolix.bestlink.tools.forString
import com.google.gson.JsonParser
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

class RiskHistoryDetailActivity : CommonActivity() {

    /**
     * The extras are read lazily on first access, so the intent is only touched once the views are
     * being filled.
     */
    private val title: String? by lazy { intent.getStringExtra("arg1") }
    private val cardType: String? by lazy { intent.getStringExtra("arg2") }
    private val riskJson: String? by lazy { intent.getStringExtra("arg3") }
    private lateinit var adapter: RiskFactorAdapter

    override fun setViewLayout(): Int {
        return R.layout.activity_risk_history_detail
    }

    override fun initialize() {
        setAppBarTitle(R.string.statement)
        findViewById<TextView>(R.id.riskTitle).text = title
        adapter = RiskFactorAdapter(this)
        findViewById<RecyclerView>(R.id.factorRecyclerView).adapter = adapter
        // A null or unrecognised card type still writes the header line, just with no references
        // under it.
        buildRiskReferenceWithType(findViewById(R.id.reference), cardType)
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
    }

    override fun doExtra() {
        riskJson.let { json ->
            // A missing or malformed extra results in an empty list
            val itemList: List<RiskItem> = try {
                // The whole map sits inside the try, so one element that fails to convert discards
                // every item. Input that is not a JSON array also ends up as an empty list.
                JsonParser.parseString(json!!).asJsonArray.map {
                    JsonKit.getInstance().fromJson(it, RiskItem::class.java)
                }
            } catch (_: Exception) {
                ArrayList()
            }
            adapter.setData(itemList)
        }
    }

    companion object {
        /**
         * Each row puts the item's key in factorMain and its value in factorSub.
         */
        class RiskFactorAdapter(context: Context) : ListAdapter<RiskItem>(context, null) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_risk_factor
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: RiskItem) {
                holder.containerView?.findViewById<TextView>(R.id.factorMain)!!.text = entity.key
                holder.containerView?.findViewById<TextView>(R.id.factorSub)!!.text = entity.value
            }

        }
    }


    /**
     * The text is built as the localized reference_of_evaluation string followed by ":", a
     * newline, then each reference followed by its own newline. For example, "Sleep" gives the
     * header plus three lines, and the text ends with a trailing newline. The when yields null for
     * unknown types, so the let is skipped.
     */
    private fun buildRiskReferenceWithType(textView: TextView, type: String?) {
        val sb = StringBuilder()
        sb.append(forString(R.string.reference_of_evaluation) + ":")
        sb.append('\n')
        when (type) {
            "BloodPressure" -> getBPReferenceList()
            "BloodLipids" -> getBloodFatsReferenceList()
            "Heart" -> getHeartReferenceList()
            "Sleep" -> getSleepReferenceList()
            "BloodSugar" -> getBloodSugarReferenceList()
            else -> null
        }?.let { ref ->
            ref.forEach { s ->
                sb.append(s)
                sb.append('\n')
            }
        }
        textView.text = sb.toString()
    }

    /**
     * Type strings are matched case-sensitively, so "heart" falls to the else branch rather than
     * here.
     */
    private fun getHeartReferenceList(): List<String> {
        return listOf(
            "[1]2019 ACC/AHA Guideline on the Primary Prevention of Cardiovascular Disease.",
            "[2]2019 EHRA Management of asymptomatic arrhythmias.",
            "[3]2018 ESC/ESH Guidelines for the management of arterial hypertension.[J]. European heart journal.",
            "[4]房颤风险评分C2HEST"
        )
    }

    private fun getBloodFatsReferenceList(): List<String> {
        return listOf(
            "[1]2019 ESC/EAS Guidelines for the management of dyslipidaemias: lipid modification to reduce cardiovascular risk. Eur Heart J. 2019 Aug 31.",
            "[2]SCO Cardiovascular risk chart 10-year risk fatal CVD"
        )
    }

    private fun getSleepReferenceList(): List<String> {
        return listOf(
            "[1]睡眠呼吸暂停与心血管疾病专家共识[J]. 2010.",
            "[2]Netzer NC, Stoohs RA, Netzer CM, Clark K, Strohl KP. Using the Berlin Questionnaire to identify patients at risk for the sleep apnoea syndrome. Ann Intern Med. 1999 Oct 5; 131(7): 485-91",
            "[3]Michelle Riba, Lawson Wulsin, Melvyn Rubenfire. Appendix B: Berlin Questionnaire (for sleep apnea)."
        )
    }

    private fun getBloodSugarReferenceList(): List<String> {
        return listOf("2019 ESC Guidelines on Diabetes, pre-diabetes and cardiovascular diseases in collaboration with EASD(European Heart Journal 2019 - doi/10. 1093/eurheartj/ehz486)")
    }

    private fun getBPReferenceList(): List<String> {
        return listOf("2018 ESC_ESH Guidelines for the management of arterial hypertension")
    }

}
