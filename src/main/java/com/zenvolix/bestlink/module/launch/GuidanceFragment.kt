/*
 * Shows a three-page swipeable guide in which each page takes its image, title and description by
 * position from three parallel resource arrays. A circle indicator is tied to the same pager. The
 * start button is visible only while the last page is selected. Pressing it stores in
 * AppConfigMMKV that the guide has been shown and, when the host is a WelcomeActivity, moves the
 * host to its next step.
 */
package com.zenvolix.bestlink.module.launch

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import me.relex.circleindicator.CircleIndicator3

class GuidanceFragment : CommonFragment() {
    /**
     * images, titles and describes are indexed by page position, so all three must hold at least
     * as many entries as the adapter list below.
     */
    val images = intArrayOf(
        R.mipmap.img_guide_1,
        R.mipmap.img_guide_2,
        R.mipmap.img_guide_3,
    )
    val titles = intArrayOf(R.string.guide_title_1, R.string.guide_title_2, R.string.guide_title_3)
    val describes =
        intArrayOf(R.string.guide_desc_1, R.string.guide_desc_2, R.string.guide_desc_3)

    private lateinit var pagerAdapter: ListAdapter<Int>
    override fun initialize() {
        // The items 0, 1 and 2 only set the page count to three; fillContent reads from the arrays
        // by position and never uses the entity value.
        pagerAdapter = object : ListAdapter<Int>(supportActivity, arrayListOf(0, 1, 2)) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Int) {
                holder.containerView!!.findViewById<ImageView>(R.id.guidanceImage)
                    .setImageResource(images[position])
                holder.containerView!!.findViewById<TextView>(R.id.guidanceTitle)
                    .setText(titles[position])
                holder.containerView!!.findViewById<TextView>(R.id.guidanceDesc)
                    .setText(describes[position])
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_pager_guidance_content
            }

        }
        requireView().findViewById<ViewPager2>(R.id.guidancePager).adapter = pagerAdapter
        // The pager already has its adapter at this point, so the indicator sees all three pages
        // when it binds.
        requireView().findViewById<CircleIndicator3>(R.id.indicator)
            .setViewPager(requireView().findViewById(R.id.guidancePager))
    }

    override fun bindEvent() {
        requireView().findViewById<ViewPager2>(R.id.guidancePager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Only position 2 shows the button, so pages 0 and 1 hide it; adding a page
                    // means changing this index too.
                    requireView().findViewById<View>(R.id.startUsing).isVisible = 2 == position
                }
            })
        requireView().findViewById<View>(R.id.startUsing).setOnClickListener {
            // The flag is saved even when the host is not a WelcomeActivity, in which case the
            // click stores it and nothing else happens.
            AppConfigMMKV.hasShowGuidance = true
            (supportActivity as? WelcomeActivity)?.next()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_guidance
    }
}
