/*
 * Hosts the relatives screens in one fragment container and picks either the relatives list or one
 * relative's detail. The companion helpers put the show type in extra "arg1" and, for the detail
 * screen, the user ID in "arg2". initialize reads both lazily and loads the chosen fragment as the
 * root.
 */
package com.zenvolix.bestlink.module.relative

import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import me.yokeyword.fragmentation.ISupportFragment

class RelativesManagerActivity : CommonActivity() {

    companion object {
        // 显示类型
        const val SHOW_TYPE_LIST = 1 // 列表
        const val SHOW_TYPE_DETAIL = 2 // 详情

        // 打开关系列表
        fun showList(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    RelativesManagerActivity::class.java
                ).apply {
                    putExtra("arg1", SHOW_TYPE_LIST)
                }
            )
        }

        /**
         * 打开关系详情
         * @param context
         * @param familyUserId 默认是不打开，如果传入了就是打开指定ID的详情界面
         */
        fun showDetail(context: Context, familyUserId: String?) {
            context.startActivity(
                Intent(
                    context,
                    RelativesManagerActivity::class.java
                ).apply {
                    putExtra("arg1", SHOW_TYPE_DETAIL)
                    // Because apply is inline, this return leaves showDetail itself, so a null ID
                    // starts no activity at all; an empty string still gets through.
                    putExtra("arg2", familyUserId ?: return)
                }
            )
        }

    }

    private val showType: Int by lazy {
        // A missing extra defaults to the list.
        intent.getIntExtra("arg1", SHOW_TYPE_LIST)
    }

    private val familyUserId: String? by lazy {
        intent.getStringExtra("arg2")
    }

    override fun initialize() {
        // Any show type other than SHOW_TYPE_DETAIL, including an unknown value, falls through to
        // the list.
        val fragment = when (showType) {
            SHOW_TYPE_DETAIL -> {
                // An empty ID, e.g. from showDetail(context, ""), opens the list instead of an
                // empty detail screen.
                if (familyUserId.isNullOrEmpty()) {
                    // 没有值的时候打开列表
                    MyRelativesFragment::class.java.newInstance()
                } else {
                    // 有值的时候打开指定详情
                    RelativeDetailFragment::class.java.newInstance().apply {
                        // The ID is handed to the detail fragment under its own "arg1" argument
                        // key, which is separate from the activity's extras.
                        arguments = bundleOf(
                            "arg1" to familyUserId
                        )
                    }
                }
            }
            else -> {
                MyRelativesFragment::class.java.newInstance()
            }
        }
        loadRootFragment(R.id.fragmentContainer, fragment as ISupportFragment)

    }

    override fun onBackPressedSupport() {
        val count = supportFragmentManager.backStackEntryCount
        // Pop while more than one entry is on the back stack. With one entry or none there is
        // nothing to pop back to, so the activity finishes with its exit transition.
        if (count > 1) {
            pop()
        } else {
            ActivityCompat.finishAfterTransition(this)
        }
    }

    override fun setViewLayout() = R.layout.activity_fragment_container

}
