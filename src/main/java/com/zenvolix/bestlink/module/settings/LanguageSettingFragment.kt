/*
 * Lets the user pick the app language from a fixed list and relaunches the home screen after a
 * change. initialize wraps the list in an adapter that marks the stored choice. bindEvent needs
 * that adapter. It compares a tapped entry with the stored value and, through a dialog, saves the
 * new value and starts HomeActivity in a fresh task.
 */
package com.zenvolix.bestlink.module.settings

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.Language
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.module.home.HomeActivity
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.newAlertDialog
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

class LanguageSettingFragment : CommonFragment() {

    /**
     * Each id is compared against AppConfigMMKV.languageSetting, and -1 is the follow-system
     * entry.
     */
    private val entrances: ArrayList<Language> =
        arrayListOf(
            Language(-1, R.string.follow_system),
            Language(0, R.string.simplify_chinese),
            Language(1, R.string.traditional_chinese),
            Language(2, R.string.english)
        )

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            _mActivity.onBackPressed()
        }
        adapter.setOnItemClickBlock { _, pos, _ ->
            adapter.getItem(pos).apply {
                // Tapping the entry that is already stored does nothing, so no dialog or restart
                // follows.
                if (this.id != AppConfigMMKV.languageSetting) {
                    newAlertDialog(R.string.confirm_language_setting, {
                        // Stored before restartActivity runs, so the value is already in place
                        // when HomeActivity starts.
                        AppConfigMMKV.languageSetting = this.id
                        restartActivity()
                    })
                }
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_set_language
    }

    private lateinit var adapter: LanguageToggleAdapter

    override fun initialize() {
        setAppBarTitle(R.string.language_setting)
        adapter = LanguageToggleAdapter(_mActivity, entrances)
        requireView().findViewById<RecyclerView>(R.id.functionRecyclerView).run {
            addPaddingItemDecoration(this)
            adapter = this@LanguageSettingFragment.adapter
        }

    }

    fun restartActivity() {
        val intent = Intent()
        intent.setClass(_mActivity, HomeActivity::class.java)
        // CLEAR_TASK combined with NEW_TASK finishes every activity in the current task and makes
        // HomeActivity its new root, so no old screen is left to go back to.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    companion object {

        class LanguageToggleAdapter(context: Context, collection: MutableList<Language>) :
            ListAdapter<Language>(context, collection) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_single_choice
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Language) {
                holder.containerView!!.findViewById<TextView>(R.id.entranceName).setText(entity.name)
                // The mark follows the stored setting at bind time rather than a local selection,
                // so only the row with the saved id is marked. A stored id that matches none of
                // the four entries shows no mark.
                holder.containerView!!.findViewById<View>(R.id.checkMark).visibility = if(entity.id == AppConfigMMKV.languageSetting) View.VISIBLE else View.GONE
            }
        }
    }

}
