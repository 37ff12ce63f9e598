package com.zenvolix.bestlink.module.home.main

import android.content.Context
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.CardModule
import com.zenvolix.bestlink.image.ImageKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.toPatternString
import kotlinx.android.synthetic.main.item_rv_function_entrance.*

/**
 * The health cards at a glance on the home tab: icon, name, and the day of the latest measurement
 * (the card's hint while it has none).
 */
class MainModuleGlanceAdapter(private val fragment: HomeFragment, context: Context, collection: List<CardModule>?) :
    ListAdapter<CardModule>(context, collection) {

    override fun setViewLayout(type: Int) = R.layout.item_rv_function_entrance

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModule) {
        ImageKit.with(fragment).load(entity.cardImg).into(holder.entranceIcon)
        holder.entranceName.text = entity.cardName
        val time = entity.cardData?.recordTime ?: 0
        holder.entranceDesc.text = if (time > 0) time.toPatternString("M/d") else entity.cardSubName
    }
}
