package com.zenvolix.bestlink.tools

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.network.getRequest
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.scwang.smart.refresh.layout.api.RefreshLayout
import rxhttp.toParser

/** A tap on the error page's action button (or on the page itself) runs [retry]. */
fun LoadService<*>.setListRetry(retry: () -> Unit) = setCallBack(ListErrorCallback::class.java) { _, view ->
    (view.findViewById<View>(R.id.action) ?: view).setOnClickListener { retry() }
}

@JvmName("setListRetryOf")
fun setListRetry(loadService: LoadService<*>, retry: () -> Unit) = loadService.setListRetry(retry)

/** Start of a refresh: a list with no rows shows the loading page; one with rows keeps them under the pull header. */
fun onRefreshEmpty(adapter: RecyclerView.Adapter<*>, loadService: LoadService<*>) {
    if (adapter.itemCount == 0) loadService.showCallback(ListLoadingCallback::class.java)
}

/** A failed refresh shows the error page with the error's text. */
fun LoadService<*>.onRefreshError(error: Throwable) {
    setCallBack(ListErrorCallback::class.java) { _, view -> view.findViewById<TextView>(R.id.errorText)?.text = error.getErrorMsg() }
    showCallback(ListErrorCallback::class.java)
}

fun RefreshLayout.onRefreshFinish(success: Boolean) {
    finishRefresh(success)
}

fun RefreshLayout.onLoadMoreFinish() {
    finishLoadMore()
}

// The same steps handed over as the onError / onStart / onFinally blocks of execute.
fun refreshOnError(loadService: LoadService<*>): (Throwable) -> Unit = { loadService.onRefreshError(it) }
fun refreshErrorHandler(loadService: LoadService<*>) = refreshOnError(loadService)
fun LoadService<*>.refreshError() = refreshOnError(this)

fun refreshOnEmpty(adapter: RecyclerView.Adapter<*>, loadService: LoadService<*>): () -> Unit = { onRefreshEmpty(adapter, loadService) }
fun refreshEmptyHandler(adapter: RecyclerView.Adapter<*>, loadService: LoadService<*>) = refreshOnEmpty(adapter, loadService)
fun RecyclerView.Adapter<*>.refreshEmpty(loadService: LoadService<*>) = refreshOnEmpty(this, loadService)

/** [success] is read when the refresh ends. */
fun refreshOnFinally(refreshLayout: RefreshLayout, success: () -> Boolean): () -> Unit = { refreshLayout.onRefreshFinish(success()) }

fun loadMoreOnFinally(refreshLayout: RefreshLayout): () -> Unit = { refreshLayout.onLoadMoreFinish() }
fun loadMoreFinishHandler(refreshLayout: RefreshLayout) = loadMoreOnFinally(refreshLayout)
fun RefreshLayout.loadMoreFinish() = loadMoreOnFinally(this)

/**
 * Loads the first page ([pageSize] rows, encrypted GET) into [adapter]: empty page or error page as
 * the result asks, load-more on only after a full page; [onSuccess] runs after the rows are in.
 */
inline fun <reified T> LifecycleOwner.refresh(
    params: Map<String, Any?>,
    pageSize: Int = 30,
    method: String,
    useCache: Boolean = false,
    adapter: ListAdapter<T>,
    loadService: LoadService<*>,
    refreshLayout: RefreshLayout,
    crossinline onSuccess: () -> Unit = {}
) {
    var success = false
    rxLifeScope.execute({
        val data = getRequest(method, HashMap(params).apply { put("pageSize", pageSize) }, enableCache = useCache)
            .toParser(object : BodyArrayParser<T>() {}).await()
        success = true
        adapter.setData(data)
        if (data.isEmpty()) loadService.showCallback(ListEmptyCallback::class.java) else loadService.showSuccess()
        refreshLayout.setEnableLoadMore(data.size == pageSize)
        refreshLayout.setNoMoreData(data.size != pageSize)
        onSuccess()
    }, refreshOnError(loadService), refreshOnEmpty(adapter, loadService), { refreshLayout.onRefreshFinish(success) })
}

/** Appends the page after [fieldIndex] (the cursor: the last row's id); a short page ends load-more. */
inline fun <reified T> LifecycleOwner.loadMore(
    params: Map<String, Any?>,
    pageSize: Int = 30,
    fieldIndex: Any,
    method: String,
    adapter: ListAdapter<T>,
    refreshLayout: RefreshLayout,
    crossinline onSuccess: () -> Unit = {}
) {
    rxLifeScope.execute({
        val data = getRequest(method, HashMap(params).apply { put("pageSize", pageSize); put("fieldIndex", fieldIndex) })
            .toParser(object : BodyArrayParser<T>() {}).await()
        adapter.addData(data)
        if (data.size == pageSize) refreshLayout.setEnableLoadMore(true) else refreshLayout.setNoMoreData(true)
        onSuccess()
    }, null, null, loadMoreOnFinally(refreshLayout))
}
