/*
 * Hosts one of the two relative-binding flows in a single fragment container. Each companion
 * launcher sets an integer extra, 1 for the account flow and 2 for the identifier flow, and
 * `initialize` reads it to pick the root fragment. Back presses pop the fragments stacked above
 * the root before the activity finishes.
 */
package com.zenvolix.bestlink.module.relative

import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity

class BindRelativeActivity : CommonActivity() {

    companion object {
        fun bindRelativeViaAccount(context: Context) {
            context.startActivity(
                Intent(context, BindRelativeActivity::class.java)
                    .apply {
                        putExtra("arg1", 1)
                    }
            )
        }

        fun bindRelativeViaIMEI(context: Context) {
            context.startActivity(
                Intent(context, BindRelativeActivity::class.java)
                    .apply {
                        putExtra("arg1", 2)
                    }
            )
        }
    }

    /**
     * Read lazily on first use in `initialize`. A missing extra defaults to 1, and any value other
     * than 1 selects the identifier fragment.
     */
    private val bindType by lazy { intent.getIntExtra("arg1", 1) }

    override fun initialize() {
        loadRootFragment(
            R.id.fragmentContainer,
            if (bindType == 1) AddByAccountFragment() else AddByImeiFragment()
        )
    }

    override fun setViewLayout() = R.layout.activity_fragment_container

    override fun onBackPressedSupport() {
        // A count above one means a page sits above the root, such as after the identifier page
        // opens the bind-phone page, so only that page is popped.
        if (supportFragmentManager.backStackEntryCount > 1) {
            pop()
        } else {
            ActivityCompat.finishAfterTransition(this)
        }
    }

}
