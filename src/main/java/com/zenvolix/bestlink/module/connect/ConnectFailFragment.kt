/*
 * Screen shown after a connection attempt fails. The back and retry buttons both pop it off the
 * fragment stack. The help tip opens a fixed article URL in WebActivity.
 */
package com.zenvolix.bestlink.module.connect

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.module.h5.WebActivity
import kotlinx.android.synthetic.main.fragment_connect_fail.*

class ConnectFailFragment : CommonFragment() {

    private val type by lazy { arguments?.getInt("arg1") ?: -1 }

    override fun setViewLayout(): Int {
        return R.layout.fragment_connect_fail
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { pop() }
        // Retry only pops this screen and returns to the previous one.
        retry.setOnClickListener {
            pop()
        }
        getHelpTips.setOnClickListener {
            WebActivity.loadUrl(
                supportActivity,
                "https://information.vendor.example/news/detail.html?articleDuid=5eaa16b874144e07b8afd5a929f76031"
            )
        }
    }
}
