/*
 * Shows a paged list of questionnaires for the current user and the selected family member, and
 * opens a web detail page when an item is tapped. initialize builds the adapter and wraps the
 * refresh layout in a LoadSir LoadService. bindEvent wires the app bar buttons, pull-to-refresh,
 * load-more and item clicks, and doExtra runs the first load. refresh replaces the list with the
 * first page, and loadMore appends the page that follows the last shown item. Both read the user
 * from UserConfigMMKV and do nothing when there is none.
 */
package com.zenvolix.bestlink.module.evaluate

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.Questionnaire
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.loadMoreFinishHandler
import com.zenvolix.bestlink.tools.refreshEmptyHandler
import com.zenvolix.bestlink.tools.refreshErrorHandler
import com.zenvolix.bestlink.tools.refreshOnFinally
import com.zenvolix.bestlink.tools.setListRetry
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import kotlin.jvm.internal.Ref
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class EvaluationListFragment : CommonFragment() {

    override fun setViewLayout(): Int = R.layout.fragment_evaluation_list

    companion object {
        /**
         * Binds each Questionnaire to one row of item_rv_evaluation and starts with no data (null
         * passed as the initial collection).
         */
        class EvaluationAdapter(context: Context) : ListAdapter<Questionnaire>(context, null) {

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_evaluation
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Questionnaire) {
                // questionNum both picks the plural form and fills its format argument, so 1 and 5
                // can produce differently worded strings.
                val questionNum =
                    context.resources.getQuantityString(
                        R.plurals.questionnaire_count,
                        entity.questionNum,
                        entity.questionNum
                    )

                // A lastDate of 0 means the questionnaire was never taken. Otherwise the label is
                // followed by " : " and the month/day of that timestamp, for example "... :
                // 03/14".
                val lastDate = if (entity.lastDate == 0L) forString(R.string.not_evaluate_yet) else
                    (forString(R.string.recently_evaluate_time) + " : " + TimeKit.toPatternString(
                        entity.lastDate,
                        "MM/dd"
                    ))

                holder.containerView.findViewById<TextView>(R.id.evaluationTitle).text =
                    entity.title
                holder.containerView.findViewById<TextView>(R.id.evaluationSummary).text =
                    entity.explains
                holder.containerView.findViewById<TextView>(R.id.evaluationDesc).text =
                    "$questionNum | $lastDate"
                ImageKit.loadOssUrl(ImageKit.with(context), entity.coverUrl).placeHolder().centerCrop()
                    .into(holder.containerView.findViewById<ImageView>(R.id.articleCover))
            }

        }
    }

    /**
     * Both lateinit fields are assigned in initialize. Any use before that, from bindEvent,
     * refresh or loadMore, throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: EvaluationAdapter
    private lateinit var loadService: LoadService<Any>

    override fun initialize() {
        setAppBarTitle(R.string.health_evaluation)
        setAppBarOptionButton(R.drawable.ic_history)
        adapter = EvaluationAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.evaluationList).addPaddingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.evaluationList).adapter = adapter
        // Registering the refresh layout lets the service swap it for empty or error callbacks and
        // back to content with showSuccess.
        loadService = LoadSir.getDefault().register(requireView().findViewById<View>(R.id.refreshLayout))
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.collapseAppBarRightButton).setOnClickListener {
            start(EvaluationHistoryFragment())
        }
        // Retrying from an error or empty state reloads the first page, like a pull-to-refresh.
        loadService.setListRetry { refresh() }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            refresh()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            loadMore()
        }
        // The tapped item's pid is the only value passed to the web detail screen.
        adapter.setOnItemClickBlock { _, position, _ ->
            val item = adapter.getItem(position)
            WebActivity.showEvaluationDetail(supportActivity, item.pid)
        }
    }

    /**
     * Stays false until doExtra has made the first load, so onResume does not request before it.
     * After that, every resume reloads the first page.
     */
    private var isLoaded = false
    override fun doExtra() {
        refresh()
        isLoaded = true
    }

    override fun onResume() {
        super.onResume()
        if (isLoaded) refresh()
    }

    private fun refresh() {
        val user = UserConfigMMKV.user ?: return
        val lifeScope = rxLifeScope
        val parameters = HashMap<String, Any?>()
        parameters["mainUserId"] = user.uid
        parameters["familyUserId"] = UserConfigMMKV.selectedFamilyId


        val refreshLayout: RefreshLayout = requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // A BooleanRef lets the request lambda and the finally handler share one flag. It is set
        // only after await returns, so the finally handler reads false when the request failed.
        val hasLoadSuccess = Ref.BooleanRef()
        val pageSize = 30

        lifeScope.execute(
            {
                parameters["pageSize"] = pageSize
                // pageSize is put into parameters before the cache key is built, so the JSON key
                // covers user, family member and page size. Each such combination gets its own
                // cached entry, which is read when the network request fails.
                val list = RxHttp.getEncrypt("/questionnaire/app/page")
                    .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .setCacheKey("/questionnaire/app/page?json=" + JsonKit.parseToJson(parameters))
                    .addAll(parameters)
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyArrayParser<Questionnaire>() {})
                    .await()
                hasLoadSuccess.element = true
                adapter.setData(list)
                if (list.isEmpty())
                    loadService.showCallback(ListEmptyCallback::class.java)
                else
                    loadService.showSuccess()
                // Load-more is enabled only for a full page: 30 items enable it, 12 disable it.
                refreshLayout.setEnableLoadMore(list.size == pageSize)
            },
            refreshErrorHandler(loadService),
            refreshEmptyHandler(adapter, loadService),
            refreshOnFinally(refreshLayout) { hasLoadSuccess.element }
        )
    }

    private fun loadMore() {
        // The last item's pid becomes fieldIndex, the cursor for the next page. With no data or an
        // empty list, nothing is requested.
        val pid = adapter.collection?.lastOrNull()?.pid ?: return
        val user = UserConfigMMKV.user ?: return
        val lifeScope = rxLifeScope
        val parameters = HashMap<String, Any?>()
        parameters["mainUserId"] = user.uid
        parameters["familyUserId"] = UserConfigMMKV.selectedFamilyId

        val refreshLayout: RefreshLayout = requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        val pageSize = 30

        // Unlike refresh, this request sets no cache mode and passes null as the error handler.
        // loadMoreFinishHandler receives the refresh layout to end the load-more state.
        lifeScope.execute(
            {
                parameters["pageSize"] = pageSize
                parameters["fieldIndex"] = pid
                val list = RxHttp.getEncrypt("/questionnaire/app/page")
                    .addAll(parameters)
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyArrayParser<Questionnaire>() {})
                    .await()
                // A full page keeps load-more on. A shorter page is still appended but marks that
                // no more data remains, and an empty page marks the same without changing the
                // adapter.
                if (list.isNotEmpty()) {
                    if (list.size == pageSize) {
                        refreshLayout.setEnableLoadMore(true)
                    } else {
                        refreshLayout.setNoMoreData(true) /* 全部加载 */
                    }
                    adapter.addData(list)
                } else {
                    refreshLayout.setNoMoreData(true) /* 全部加载 */
                }
            },
            null,
            loadMoreFinishHandler(refreshLayout)
        )
    }


}
