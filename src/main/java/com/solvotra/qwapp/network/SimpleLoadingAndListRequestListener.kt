/*
 * Connects a SmartRefreshLayout and a recycler adapter to paged HTTP loading. Pull-to-refresh and
 * load-more gestures call LoadData._reLoadData with true or false. onLoadComplete then stops the
 * matching animation, replaces or appends the adapter items, and turns load-more on or off. Paged
 * results are judged against the first page kept from the latest refresh, so a refresh result has
 * to arrive before any load-more result. Plain list, IList and null results switch load-more off.
 */
package com.solvotra.qwapp.network

import android.view.View
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.interfaces.IList
import com.zhusx.core.interfaces.IPageData
import com.zhusx.core.network.HttpRequest

/**
 * Both constructors pass their arguments to LoadingHelper and then call init, so the lateinit
 * fields are set before the refresh listeners are attached.
 */
open class SimpleLoadingAndListRequestListener<T> : LoadingHelper<T> {

    /**
     * Set from the first page of each refresh. Later pages' hasNextPage is asked of this object.
     */
    private var firstPageData: IPageData<*>? = null
    private lateinit var smartRefreshLayout: SmartRefreshLayout
    private lateinit var adapter: _BaseRecyclerAdapter<*>
    private lateinit var loadData: LoadData<T>
    private var listener: SimpleListRequestListener<T>? = null


    private fun init(smartRefreshLayout: SmartRefreshLayout,
                     loadData: LoadData<T>,
                     adapter: _BaseRecyclerAdapter<*>) {
        this.smartRefreshLayout = smartRefreshLayout
        this.loadData = loadData
        this.adapter = adapter
        smartRefreshLayout.setOnRefreshListener {
            // A false return means no request was started, so the refresh animation is stopped at
            // once with no delay. Otherwise it ends in onLoadComplete or onLoadError.
            if (!loadData._reLoadData(true))
                smartRefreshLayout.finishRefresh(0)
        }
        smartRefreshLayout.setOnLoadMoreListener {
            // Same rule for load-more: it finishes at once when nothing was started.
            if (!loadData._reLoadData(false))
                smartRefreshLayout.finishLoadMore(0)
        }
    }

    constructor(resView: View,
                smartRefreshLayout: SmartRefreshLayout,
                loadData: LoadData<T>,
                adapter: _BaseRecyclerAdapter<*>) : super(resView, loadData) {
        init(smartRefreshLayout, loadData, adapter)
    }

    /**
     * The refresh layout itself is the view handed to LoadingHelper.
     */
    constructor(smartRefreshLayout: SmartRefreshLayout,
                loadData: LoadData<T>,
                adapter: _BaseRecyclerAdapter<*>) : super(smartRefreshLayout, loadData) {
        init(smartRefreshLayout, loadData, adapter)
    }

    override fun onLoadComplete(id: Api?, request: HttpRequest, result: IHttpResult<T>) {
        super.onLoadComplete(id, request, result)

        // isRefresh picks which animation to end, so each result closes the gesture that started
        // its request.
        if (request.isRefresh) smartRefreshLayout.finishRefresh()
        else smartRefreshLayout.finishLoadMore()

        when (val data = result.data) {
            is IPageData<*> -> {
                // Only a refresh replaces the kept first page, and load-more pages are never
                // stored. If a load-more page arrives before any refresh page, firstPageData is
                // still null and the !! below throws.
                if (request.isRefresh) firstPageData = data
                if (request.isRefresh)
                    // The cast to List<Nothing?> satisfies the star-projected adapter type. With
                    // erasure, nothing about the elements is checked at runtime.
                    adapter._setItemToUpdate(data.listData as List<Nothing?>)
                else
                    adapter._addItemToUpdate(data.listData as List<Nothing?>)
                // Paging is judged by this refresh's first page with the current page number.
                if (firstPageData!!.hasNextPage(request.currentPage))
                    // Example: after a refresh, the result for page 3 calls
                    // firstPageData.hasNextPage(3). If that returns false, load-more stays hidden
                    // until the next refresh.
                    smartRefreshLayout.setEnableLoadMore(true)
                else
                    smartRefreshLayout.setEnableLoadMore(false)
            }
            is IList<*> -> {
                if (request.isRefresh)
                    adapter._setItemToUpdate(data.listData as List<Nothing?>)
                else
                    adapter._addItemToUpdate(data.listData as List<Nothing?>)
                // An IList carries no paging data, so load-more is switched off even after items
                // are appended.
                smartRefreshLayout.setEnableLoadMore(false)
            }
            is List<*> -> {
                // A bare list always replaces the items, even when it answers a load-more request.
                adapter._setItemToUpdate(data as List<Nothing?>)
                smartRefreshLayout.setEnableLoadMore(false)
            }
            null -> {
                // A null body clears the adapter instead of leaving the old rows on screen.
                adapter._setItemToUpdate(emptyList<Nothing?>())
                smartRefreshLayout.setEnableLoadMore(false)
            }
        }
    }

    override fun onLoadError(id: Api?, request: HttpRequest, data: IHttpResult<T>?, isAPIError: Boolean, error_message: String?) {
        super.onLoadError(id, request, data, isAPIError, error_message)
        // Errors only stop the animation, so the items and the load-more state stay as they were.
        if (request.isRefresh) smartRefreshLayout.finishRefresh()
        else smartRefreshLayout.finishLoadMore()
    }

    /**
     * Final and empty, so subclasses handle list results through onLoadComplete.
     */
    final override fun __onComplete(request: HttpRequest, result: IHttpResult<T>) {

    }


}
