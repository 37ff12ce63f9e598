/*
 * Binds Evaluation items to rows of the item_rv_sub_module_evaluation layout: a cover image loaded
 * from bgImg, a title, and a subtitle that is hidden when blank.
 */
package com.zenvolix.bestlink.module.data

import android.content.Context
import android.view.View
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.Evaluation
import com.zenvolix.bestlink.image.ImageKit.loadOssUrl
import com.zenvolix.bestlink.image.ImageKit.with
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import kotlinx.android.synthetic.main.item_rv_sub_module_evaluation.*

class EvaluationAdapter(context: Context) : ListAdapter<Evaluation>(context, null) {
    override fun setViewLayout(type: Int): Int {
        return R.layout.item_rv_sub_module_evaluation
    }

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Evaluation) {
        // Unlike the icon in DynamicBoxAdapter, the cover load is not guarded by a null or empty
        // check on bgImg.
        with(context).loadOssUrl(entity.bgImg).centerCrop().placeHolder()
            .into(holder.evaluationCover)
        holder.evaluationTitle.text = entity.title
        holder.evaluationSubTitle.text = entity.subTitle
        // A null or empty subtitle collapses to GONE, so the row takes no space for it.
        holder.evaluationSubTitle.visibility =
            if (entity.subTitle.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
