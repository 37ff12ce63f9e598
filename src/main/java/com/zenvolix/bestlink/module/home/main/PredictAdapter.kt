/*
 * Shows four prediction rows on the home screen: an AF risk rate from a questionnaire score, and
 * three cardiovascular figures (ten-year risk, heart age, disease-free years) from one CVD result.
 * The two results arrive through the host HomeActivity's live data, observed with the fragment as
 * lifecycle owner, and are cached in fields. Each new result triggers a full redraw, and
 * fillContent picks the row content by list position. A row whose result has not arrived yet shows
 * a prompt text instead of figures.
 */
package com.zenvolix.bestlink.module.home.main

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.CVDResult
import com.zenvolix.bestlink.entity.QuestionnaireResult
import com.zenvolix.bestlink.module.home.HomeActivity
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.round

/**
 * The collection's Int entries serve only as item ids. Which row is drawn depends on the position
 * alone, so the collection is expected to hold four entries in the order AF, ten-year risk, heart
 * age, disease-free years.
 */
class PredictAdapter(val fragment: HomeFragment, context: Context, collection: List<Int>) : ListAdapter<Int>(context, collection) {

    /**
     * Latest questionnaire result. It stays null until liveC2HESTResult emits, which makes row 0
     * show its prompt.
     */
    private var c2hest: QuestionnaireResult? = null
    /**
     * Latest CVD result, shared by rows 1 to 3. It stays null until liveCvdResult emits.
     */
    private var cvd: CVDResult? = null

    /**
     * Observers are registered only when the context is a HomeActivity. With any other context
     * both fields stay null, and every row keeps showing its prompt.
     */
    init {
        (context as? HomeActivity)?.apply {
            // Using the fragment as lifecycle owner stops updates once the fragment's lifecycle
            // ends, even though the live data belongs to the activity.
            liveCvdResult.observe(this@PredictAdapter.fragment) {
                cvd = it
                notifyDataSetChanged()
            }
            liveC2HESTResult.observe(this@PredictAdapter.fragment) {
                c2hest = it
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The item id is the entry value itself, not its position.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position).toLong()
    }

    /**
     * Every branch sets both the icon and the title, then fills or clears both texts. A recycled
     * view therefore never keeps values from another row. Positions other than 0 to 3 set nothing.
     */
    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Int) {
        when (position) {
            0 -> {
                holder.containerView!!.findViewById<ImageView>(R.id.predictIcon).setImageResource(R.mipmap.ic_af_rate)
                holder.containerView!!.findViewById<TextView>(R.id.predictTitle).setText(R.string.af_risk_rate)
                if (c2hest == null) {
                    holder.containerView!!.findViewById<TextView>(R.id.predictText1).setText("")
                    holder.containerView!!.findViewById<TextView>(R.id.predictText2).setText(R.string.to_evaluate_af_risk_rate)
                } else {
                    // The score is turned into a bucketed rate text. createTime is shown as
                    // stored, while the CVD rows format their time field with a date pattern.
                    holder.containerView!!.findViewById<TextView>(R.id.predictText1).text = getC2HESTRateByScore(c2hest!!.score)
                    holder.containerView!!.findViewById<TextView>(R.id.predictText2).text = c2hest?.createTime
                }
            }
            1 -> {
                holder.containerView!!.findViewById<ImageView>(R.id.predictIcon).setImageResource(R.mipmap.ic_coming_rate)
                holder.containerView!!.findViewById<TextView>(R.id.predictTitle).setText(R.string.coming_ten_years_risk)
                if (cvd == null) {
                    holder.containerView!!.findViewById<TextView>(R.id.predictText1).setText("")
                    holder.containerView!!.findViewById<TextView>(R.id.predictText2).setText(R.string.risk_of_heart_disease_rate)
                } else {
                    // tenYearNoDeath is passed through round(2), and a percent sign is appended.
                    holder.containerView!!.findViewById<TextView>(R.id.predictText1).text = "${cvd!!.tenYearNoDeath.round(2)}%"
                    holder.containerView!!.findViewById<TextView>(R.id.predictText2).text = TimeKit.toPatternString(cvd!!.time, "yyyy-MM-dd")
                }
            }
            2 -> {
                holder.containerView!!.findViewById<ImageView>(R.id.predictIcon).setImageResource(R.mipmap.ic_heart_age)
                holder.containerView!!.findViewById<TextView>(R.id.predictTitle).setText(R.string.heart_aging)
                if (cvd == null) {
                    holder.containerView!!.findViewById<TextView>(R.id.predictText1).setText("")
                    holder.containerView!!.findViewById<TextView>(R.id.predictText2).setText(R.string.evaluate_heart_age)
                } else {
                    // The number is joined directly to the year_old string resource, with no
                    // separator added here.
                    holder.containerView!!.findViewById<TextView>(R.id.predictText1).text = "${cvd!!.heartAge}${R.string.year_old.forString()}"
                    holder.containerView!!.findViewById<TextView>(R.id.predictText2).text = TimeKit.toPatternString(cvd!!.time, "yyyy-MM-dd")
                }
            }
            3 -> {
                holder.containerView!!.findViewById<ImageView>(R.id.predictIcon).setImageResource(R.mipmap.ic_no_disease)
                holder.containerView!!.findViewById<TextView>(R.id.predictTitle).setText(R.string.predict_no_heart_disease_happen)
                if (cvd == null) {
                    holder.containerView!!.findViewById<TextView>(R.id.predictText1).setText("")
                    holder.containerView!!.findViewById<TextView>(R.id.predictText2).setText(R.string.prediction_of_hear_disease_rate)
                } else {
                    // toInt truncates rather than rounds, so 12.8 years shows as 12 followed by
                    // the years text.
                    holder.containerView!!.findViewById<TextView>(R.id.predictText1).text = "${cvd!!.noDiseaseYears.toInt()}${R.string.years.forString()}"
                    holder.containerView!!.findViewById<TextView>(R.id.predictText2).text = TimeKit.toPatternString(cvd!!.time, "yyyy-MM-dd")
                }
            }
        }
    }

    // Maps a C2HEST score to its risk rate text; scores outside 0..10 give an empty text.
    private fun getC2HESTRateByScore(score: Double): String {
        // This checks the cached result, not the score argument, so it returns an empty text while
        // no questionnaire result is held.
        if (c2hest == null) return ""
        // Worked examples: 1.5 falls in the first bucket and gives 0.34%, 3.9 gives 2.6%, and 10.0
        // is still inside the closed range and gives 15.98%.
        val rate: String = when {
            score >= 0.0 && score < 2.0 -> {
                "0.34%"
            }
            score >= 2.0 && score < 4.0 -> {
                "2.6%"
            }
            score in 4.0..10.0 -> {
                "15.98%"
            }
            else -> {
                ""
            }
        }
        return rate
    }

    /**
     * All rows use the same item layout, whatever the view type.
     */
    override fun setViewLayout(type: Int): Int {
        return R.layout.item_rv_predict
    }
}
