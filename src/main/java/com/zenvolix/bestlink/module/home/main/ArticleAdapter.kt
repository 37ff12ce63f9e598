/*
 * Binds Article items into rows whose layout the caller supplies, loading each cover image and
 * filling the title and description text. Every view type uses layoutRes, so that layout must hold
 * articleCover, articleTitle and articleDesc views.
 */
package com.zenvolix.bestlink.module.home.main

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.Article
import com.zenvolix.bestlink.image.ImageKit
import com.jstudio.jkit.StringKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

class ArticleAdapter(val fragment: CommonFragment? = null, context: Context, val layoutRes: Int, collection: List<Article>? = null) :
    ListAdapter<Article>(context, collection) {

    override fun setViewLayout(type: Int): Int {
        return layoutRes
    }

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Article) {
        // Image loading is tied to the fragment when one is given, and to the adapter's context
        // otherwise; both branches use the same request options.
        if (fragment == null) {
            ImageKit.loadOssUrl(ImageKit.with(context), entity.covers)
                .placeHolder()
                .centerCrop()
                .into(holder.containerView!!.findViewById<ImageView>(R.id.articleCover))
        } else {
            ImageKit.loadOssUrl(ImageKit.with(fragment), entity.covers)
                .placeHolder()
                .centerCrop()
                .into(holder.containerView!!.findViewById<ImageView>(R.id.articleCover))
        }
        holder.containerView!!.findViewById<TextView>(R.id.articleTitle).text = entity.title
        // The description text is built by passing source and pastTime to StringKit.combineString.
        holder.containerView!!.findViewById<TextView>(R.id.articleDesc).text =
            StringKit.combineString(" ", "", entity.source, entity.pastTime)
    }
}
