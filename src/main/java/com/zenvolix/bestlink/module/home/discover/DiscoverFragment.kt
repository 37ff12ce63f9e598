/*
 * This deprecated tab screen shows a fixed web page: it titles the app bar, hides the bar's left
 * button, colours the bar from a theme attribute, and loads a web fragment as its root child.
 */
package com.zenvolix.bestlink.module.home.discover

import android.view.View
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.module.h5.WebFragment
import com.zenvolix.bestlink.tools.forAttrColor
import com.jstudio.jkit.invisible
import me.yokeyword.fragmentation.ISupportFragment

/**
 * @description 发现Fragment
 */
@Deprecated("don't use anymore")
class DiscoverFragment : CommonFragment() {

    override fun initialize() {
        setAppBarTitle(R.string.discover_tab)

        requireView().findViewById<View>(R.id.appBarLeftButton).invisible()
        requireView().findViewById<View>(R.id.appBar)
            .setBackgroundColor(supportActivity.forAttrColor(R.attr.windowBg_1))

        // The web fragment is loaded as a root child into discoverRoot, so its back stack stays
        // inside this fragment instead of the activity's.
        loadRootFragment(
            R.id.discoverRoot,
            WebFragment.getFragment(
                0,
                "https://m.discover-portal.example/#/pages/index/index",
                true
            ) as ISupportFragment
        )
    }

    override fun setViewLayout(): Int = R.layout.fragment_discover
}
