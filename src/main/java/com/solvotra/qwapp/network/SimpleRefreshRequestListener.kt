/*
 * Ties a SmartRefreshLayout to one LoadData. A pull reloads as a refresh with the stored
 * parameters. Both a completion and an error end the refresh animation, and only a success reaches
 * __onComplete.
 */
package com.solvotra.qwapp.network

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.network.OnHttpLoadingListener

/** Pull to refresh repeats the last request; there is no load-more. */
abstract class SimpleRefreshRequestListener<T>(private val smartRefreshLayout: SmartRefreshLayout, loadData: LoadData<T>) :
    OnHttpLoadingListener<Api, IHttpResult<T>> {
    init {
        smartRefreshLayout.setEnableLoadMore(false)
        smartRefreshLayout.setOnRefreshListener {
            // false means nothing was sent, for example because a load is already running, so no
            // callback would end the animation; finishing it here stops it from spinning on.
            if (!loadData._reLoadData(true)) smartRefreshLayout.finishRefresh(0)
        }
    }

    override fun onLoadStart(api: Api, request: HttpRequest) {
    }

    override fun onLoadError(api: Api, request: HttpRequest, result: IHttpResult<T>?, isAPIError: Boolean, errorMessage: String?) {
        smartRefreshLayout.finishRefresh()
    }

    override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<T>) {
        smartRefreshLayout.finishRefresh()
        __onComplete(request, result)
    }

    abstract fun __onComplete(request: HttpRequest, result: IHttpResult<T>)
}
