/*
 * Shows the signed-in user's linked relatives and lets them link a new one or open a relative's
 * details. The list rows come only from a local database observer, while getRelatives asks
 * Repository.updateRelative for data and uses its result just to choose the status page (empty,
 * success, error or loading). bindEvent relies on loadService and adapter, so initialize must
 * assign both first.
 */
package com.zenvolix.bestlink.module.relative

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.database.AppDatabase
import com.zenvolix.bestlink.database.Repository
import com.zenvolix.bestlink.entity.Relative
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.home.personal.PersonalDetailActivity
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.setListRetry
import com.zenvolix.bestlink.view.AvatarView
import com.jstudio.jkit.StringKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir

import kotlinx.android.synthetic.main.fragment_my_relatives.*

class MyRelativesFragment : CommonFragment() {

  private lateinit var adapter: RelativeAdapter

  // Wraps refreshLayout and switches it between the list and the empty, error and loading pages.
  private lateinit var loadService: LoadService<Any>

  override fun setViewLayout(): Int {
    return R.layout.fragment_my_relatives
  }

  override fun initialize() {
    setAppBarTitle(R.string.associate_with_relative)
    // Registering over refreshLayout lets the status pages cover the list area.
    loadService = LoadSir.getDefault().register(refreshLayout)
    adapter = RelativeAdapter(supportActivity)
    relativeList.addPaddingItemDecoration()
    relativeList.adapter = adapter
    // Starts on the content page so the list area shows before the first fetch returns.
    loadService.showSuccess()
  }

  override fun bindEvent() {
    collapseAppBarLeftButton.setOnClickListener {
      supportActivity.onBackPressed()
    }

    associateRelative.setOnClickListener {
      // The position in this list maps to the when branches: 0 links by account, 1 by IMEI.
      ListDialog(arrayListOf(R.string.associate_via_account, R.string.associate_via_imei), {
        when (it) {
          0 -> BindRelativeActivity.bindRelativeViaAccount(supportActivity)
          1 -> BindRelativeActivity.bindRelativeViaIMEI(supportActivity)
        }
      }, ::forString).apply {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        show(this@MyRelativesFragment.parentFragmentManager, this@MyRelativesFragment.javaClass.simpleName)
      }
    }

    loadService.setListRetry {
      getRelatives()
    }

    // This observer is the only place rows reach the adapter; getRelatives never sets data itself.
    AppDatabase.obtain().relativeDao().getRelatives().observe(this) {
      adapter.setData(it)
    }

    refreshLayout.setOnRefreshListener {
      getRelatives()
    }

    adapter.setOnItemClickBlock { _, index, _ ->
      // The signed-in user opens the personal detail page instead of a relative's
      if (adapter.getItem(index).familyUserId == UserConfigMMKV.user?.uid) {
        startActivity(Intent(supportActivity, PersonalDetailActivity::class.java))
      } else {
        // The relative's familyUserId is passed under "arg1", so this key must match what
        // RelativeDetailFragment reads.
        start(RelativeDetailFragment().apply {
          arguments = bundleOf(
            "arg1" to adapter.getItem(index).familyUserId
          )
        })
      }
    }
  }

  override fun doExtra() {
    getRelatives()
  }

  private fun getRelatives() {
    execute(rxLifeScope, {
      // A null or empty result shows the empty page; for example, an empty list gives true and
      // shows ListEmptyCallback.
      Repository.updateRelative().isNullOrEmpty().apply {
        if (this) {
          loadService.showCallback(ListEmptyCallback::class.java)
        } else {
          loadService.showSuccess()
        }
      }

      // The list has no paging, so load-more is turned off after each fetch.
      refreshLayout.setNoMoreData(true)
    }, {
      loadService.showCallback(ListErrorCallback::class.java)
    }, {
      // The loading page appears only when the adapter has no rows, so a pull-to-refresh over
      // existing rows keeps them visible.
      if (adapter.collection.isNullOrEmpty()) {
        loadService.showCallback(ListLoadingCallback::class.java)
      }
    }, {
      // Ends the refresh animation started by the pull-to-refresh listener.
      refreshLayout.finishRefresh()
    })
  }

  companion object {

    /**
     * Binds each Relative to a row, showing the signed-in user's own entry as "myself" with no
     * account label.
     */
    class RelativeAdapter(context: Context) : ListAdapter<Relative>(context, null) {
      override fun setViewLayout(type: Int): Int {
        return R.layout.item_rv_relative
      }

      override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Relative) {
        if (entity.familyUserId == UserConfigMMKV.user?.uid) {
          holder.containerView!!.findViewById<TextView>(R.id.relativeName).setText(R.string.myself)
          holder.containerView!!.findViewById<TextView>(R.id.rightText).text = ""
        } else {
          holder.containerView!!.findViewById<TextView>(R.id.relativeName).text = entity.nickName
          holder.containerView!!.findViewById<TextView>(R.id.rightText).text = forString(R.string.relatives_account)
        }
        holder.containerView!!.findViewById<AvatarView>(R.id.relativeAvatar).auto(entity)
        // Risks are joined with a full-width semicolon, so ["a", "b"] shows "a；b"; the description
        // is hidden when there are no risks.
        if (entity.riskList.isNullOrEmpty()) {
          UIKit.gone(holder.containerView!!.findViewById<View>(R.id.relativeDesc))
          holder.containerView!!.findViewById<TextView>(R.id.relativeDesc).setTextColor(context.forAttrColor(R.attr.colorPrimary))
        } else {
          UIKit.visible(holder.containerView!!.findViewById<View>(R.id.relativeDesc))
          holder.containerView!!.findViewById<TextView>(R.id.relativeDesc).text = StringKit.combineString("；", entity.riskList!!)
          holder.containerView!!.findViewById<TextView>(R.id.relativeDesc).setTextColor(context.forAttrColor(R.attr.colorPrimary))
        }
      }
    }
  }
}
