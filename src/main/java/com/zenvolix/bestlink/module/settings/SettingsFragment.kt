/*
 * Shows a settings screen as a list of four entrances. Taps open a sub-screen or a confirmation
 * dialog, and a separate button offers sign-out. initialize builds the adapter over the shared
 * entrances list, bindEvent attaches click handling to that adapter, and doExtra later fills in
 * the cache-size text of the fourth entrance. doExtra and clearCache both write entrances[3].info
 * on the IO dispatcher and then refresh adapter position 3, so the clear-cache entry has to stay
 * at index 3.
 */
package com.zenvolix.bestlink.module.settings

import android.content.Context
import android.webkit.WebStorage

import androidx.lifecycle.rxLifeScope

import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.SettingEntrance
import com.zenvolix.bestlink.image.GlideApp
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.clearFileCache
import com.zenvolix.bestlink.tools.getTotalCacheSize
import com.zenvolix.bestlink.tools.newAlertDialog
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

import kotlinx.android.synthetic.main.fragment_settings.*
import kotlinx.android.synthetic.main.item_rv_function_entrance.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import rxhttp.RxHttpPlugins

class SettingsFragment : CommonFragment() {

    companion object {
        /**
         * Binds each entrance's icon, name string resource and free-text info into the shared item
         * layout.
         */
        class SettingEntranceAdapter(context: Context, collection: List<SettingEntrance>)
            : ListAdapter<SettingEntrance>(context, collection) {
            override fun setViewLayout(type: Int) = R.layout.item_rv_function_entrance

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SettingEntrance) {
                holder.entranceIcon.setImageResource(entity.icon)
                holder.entranceName.setText(entity.name)
                holder.entranceDesc.text = entity.info
            }
        }
    }

    /**
     * Created in initialize and read by bindEvent, doExtra and clearCache, so initialize must run
     * before any of them or reading it throws.
     */
    private lateinit var adapter: SettingEntranceAdapter

    /**
     * Every info starts empty, and only the clear-cache entry at index 3 is ever given text.
     */
    private val entrances = arrayListOf(
        SettingEntrance(1, R.drawable.ic_goal, R.string.goal, ""),
        SettingEntrance(2, R.drawable.ic_account_security, R.string.account_and_security, ""),
        SettingEntrance(3, R.drawable.ic_notification, R.string.notification_setting, ""),
        SettingEntrance(4, R.drawable.ic_delete, R.string.clear_cache, "")
    )

    override fun setViewLayout() = R.layout.fragment_settings

    override fun initialize() {
        setAppBarTitle(R.string.setting)
        adapter = SettingEntranceAdapter(supportActivity, entrances)
        functionRecyclerView.addPaddingItemDecoration()
        functionRecyclerView.adapter = adapter
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }
        // Routing keys on the entrance's name resource id rather than its position, so reordering
        // the list does not change which screen opens; a name with no branch does nothing.
        adapter.setOnItemClickBlock { _, position, _ ->
            when (adapter.getItem(position).name) {
                R.string.account_and_security -> {
                    start(AccountSettingFragment())
                }
                R.string.goal -> {
                    start(GoalSettingFragment())
                }
                R.string.notification_setting -> {
                    start(NotificationSettingFragment())
                }
                R.string.clear_cache -> {
                    newAlertDialog(
                        R.string.clear_cache_confirm,
                        { clearCache() }
                    )
                }
                R.string.language_setting -> {
                    start(LanguageSettingFragment())
                }
            }
        }
        signOut.setOnClickListener {
            newAlertDialog(
                R.string.sign_out_confirm,
                {
                    (CommonApp.obtain() as App).onSignOut()
                }
            )
        }
    }

    override fun doExtra() {
        rxLifeScope.launch {
            // Waits 300 ms, computes the cache size off the main thread, then updates only row 3
            // back on the scope's original context.
            delay(300)
            // Index 3 is the clear-cache entrance, whose info shows the cache size
            withContext(Dispatchers.IO) {
                entrances[3].info = getTotalCacheSize(supportActivity)
            }
            adapter.notifyItemChanged(3)
        }
    }

    private fun clearCache() {
        // Runs the clearing in rxLifeScope, with the last two lambdas showing and then dismissing
        // the progress dialog around the work.
        execute(
            rxLifeScope,
            {
                withContext(Dispatchers.IO) {
                    WebStorage.getInstance().deleteAllData()
                    GlideApp.get(CommonApp.obtain()).clearDiskCache()
                    RxHttpPlugins.getCache().removeAll()
                    clearFileCache(CommonApp.obtain())
                    // Recomputed in the same IO block after the four clears, so row 3 shows the
                    // size left after clearing.
                    entrances[3].info = getTotalCacheSize(supportActivity)
                }
                // The row and the toast update only after one second has passed since the IO work
                // finished.
                delay(1000)
                adapter.notifyItemChanged(3)
                ToastKit.show(R.string.cache_is_cleared)
            },
            null,
            {
                showProgressDialog(R.string.operating)
            },
            {
                dismissProgressDialog()
            }
        )
    }

}
