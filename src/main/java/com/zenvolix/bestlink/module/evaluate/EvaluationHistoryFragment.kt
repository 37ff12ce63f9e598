/*
 * Shows a family member's questionnaire result history in a pull-to-refresh list. initialize
 * builds the adapter and registers a load service on the refresh layout, and bindEvent wires
 * refresh, retry and item taps to both of these lateinit fields. doExtra starts the first refresh.
 * refreshContent posts an encrypted JSON request, fills the adapter and switches the load service
 * between its loading, empty, error and success views. Item taps open the CVD result screen or a
 * web result page, chosen by questionnaire id.
 */
package com.zenvolix.bestlink.module.evaluate

import android.content.Context
import android.view.View
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.entity.EvaluationHistoryResult
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.cvd.CVDResultActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.setListRetry
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.android.synthetic.main.fragment_evaluation_history_list.*
import kotlinx.android.synthetic.main.item_rv_evaluation_history.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class EvaluationHistoryFragment : CommonFragment() {
    override fun setViewLayout(): Int {
        return R.layout.fragment_evaluation_history_list
    }

    /**
     * Set in initialize and read by the click handler and by refreshContent and its callbacks.
     */
    lateinit var adapter: EvaluationHistoryAdapter
    override fun initialize() {
        setAppBarTitle(R.string.history_evaluation)
        adapter = EvaluationHistoryAdapter(supportActivity)
        addPaddingItemDecoration(evaluationList)
        evaluationList.adapter = adapter
        loadService = LoadSir.getDefault().register(refreshLayout)
    }


    /**
     * Wraps refreshLayout so loading, empty and error views can replace the list. It is registered
     * in initialize, after the adapter is attached.
     */
    lateinit var loadService: LoadService<Any>
    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }
        refreshLayout.setOnRefreshListener {
            refreshContent()
        }
        refreshLayout.setOnLoadMoreListener {
            loadMoreContent()
        }
        loadService.setListRetry {
            refreshContent()
        }

        // Taps on questionnaires other than id 1 that have no result page do nothing.
        adapter.setOnItemClickBlock { _, i, _ ->
            val item = adapter.getItem(i)
            val pid = item.questionnairePid
            // questionnaire 1 is the CVD evaluation, which has its own result screen
            if (pid == 1L) {
                CVDResultActivity.showResult(supportActivity)
            } else if (Constants.Questionnaire.isThisQuestionnaireHasResult(pid)) {
                WebActivity.showEvaluationResult(
                    supportActivity,
                    pid,
                    item.questionnaireName
                )
            }
        }
    }

    override fun doExtra() {
        refreshContent()
    }

    private fun refreshContent() {
        // familyUserId is put in as read, even if null, because the map accepts null values.
        val param = hashMapOf<String, Any?>()
        param["familyUserId"] = UserConfigMMKV.selectedFamilyId
        // Without a logged-in uid no request is sent and only the refresh spinner is stopped, so
        // the list keeps whatever it showed before.
        UserConfigMMKV.user?.uid?.let { param["mainUserId"] = it } ?: run {
            refreshLayout.finishRefresh()
            return
        }
        // The second block toasts the error and shows the error view. The third shows the loading
        // view only when the adapter holds no items, so a pull-refresh over existing rows keeps
        // them visible. The last block stops the refresh spinner.
        rxLifeScope.execute({
            val jsonBody = RxHttp.postEncryptJson("/questionnaire/result/history")
            val paramsJson = JsonKit.parseToJson(param)
            // The request goes to the network first and falls back to a cached copy only if that
            // fails.
            jsonBody.setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            // The key embeds the parameter JSON, so each user and family member pair gets its own
            // cache entry.
            jsonBody.setCacheKey("/questionnaire/result/history?json=$paramsJson")
            jsonBody.addAll(paramsJson)
            jsonBody.addHeader("decrypt", "1")
            jsonBody.setDecoderEnabled(true)
            // An anonymous subclass of BodyArrayParser is used so the generic element type
            // survives at runtime for parsing.
            val list = jsonBody.toParser<List<EvaluationHistoryResult>>(object :
                BodyArrayParser<EvaluationHistoryResult>() {})
                .await()
            adapter.setData(list)
            if (list.isNullOrEmpty()) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
            // a full page of 30 means more items may exist
            refreshLayout.setEnableLoadMore(list.size == 30)
        }, {
            ToastKit.show(it.getErrorMsg())
            loadService.showCallback(ListErrorCallback::class.java)
        }, {
            if (adapter.collection.isNullOrEmpty())
                loadService.showCallback(ListLoadingCallback::class.java)
        }, {
            refreshLayout.finishRefresh()
        })


    }


    private fun loadMoreContent() {
        // The history comes in one request, so a load-more ends at once with no more data.
        refreshLayout.finishLoadMoreWithNoMoreData()
    }

    companion object {
        /**
         * Binds one history result per row, using a single row layout for every view type.
         */
        class EvaluationHistoryAdapter(
            context: Context,
        ) : ListAdapter<EvaluationHistoryResult>(context, null) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_evaluation_history
            }

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: EvaluationHistoryResult
            ) {
                val item = entity
                val pid = item.questionnairePid
                ImageKit.loadOssUrl(ImageKit.with(context), item.coverUrl).placeHolder()
                    .into(holder.articleCover)
                holder.evaluationTitle.text = item.questionnaireName
                // Only month and day are shown, so the year is dropped. For example, a result
                // created on 14 March shows the label followed by " : 03/14".
                holder.evaluationTime.text =
                    forString(R.string.evaluate_time) + " : " + TimeKit.toPatternString(item.createTime, "MM/dd")
                // Uses the same check as the click handler, so the result marker appears only on
                // rows whose result page can open on tap.
                holder.evaluationResult.visibility =
                    if (Constants.Questionnaire.isThisQuestionnaireHasResult(pid)) View.VISIBLE else View.GONE
            }
        }
    }

}
