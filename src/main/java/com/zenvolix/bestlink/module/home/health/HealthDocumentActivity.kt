/*
 * Shows a health document screen in a fragment container, for either the current user or the
 * selected family member. Their id is passed in the arg1 extra and exposed as familyUserId.
 */
package com.zenvolix.bestlink.module.home.health

import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import me.yokeyword.fragmentation.ISupportFragment

class HealthDocumentActivity : CommonActivity() {
    val familyUserId: String? by lazy { intent.getStringExtra("arg1") }

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, HealthDocumentFragment() as ISupportFragment)
    }

    override fun setViewLayout(): Int = R.layout.activity_fragment_container

    override fun onBackPressedSupport() {
        // Pops inner fragments while more than one back-stack entry exists. At the last entry it
        // finishes the activity with its exit transition.
        if (supportFragmentManager.backStackEntryCount > 1) {
            pop()
        } else {
            ActivityCompat.finishAfterTransition(this)
        }
    }

    companion object {
        fun viewMyDocument(context: Context) {
            val intent = Intent(context, HealthDocumentActivity::class.java)
            // If the stored user or its uid is null, nothing is started.
            val userId = UserConfigMMKV.user?.uid ?: return
            intent.putExtra("arg1", userId)
            context.startActivity(intent)
        }

        fun viewRelativesDocument(context: Context) {
            val intent = Intent(context, HealthDocumentActivity::class.java)
            // Works the same way with the selected family id; a null id starts nothing.
            val userId = UserConfigMMKV.selectedFamilyId ?: return
            intent.putExtra("arg1", userId)
            context.startActivity(intent)
        }
    }
}
