package com.solvotra.qwapp.network

import android.app.Activity
import androidx.fragment.app.Fragment
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.network.OnHttpLoadingListener
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Runs one kind of request (Id) at a time on the IO thread and reports it to the listener on the
 * main thread. It keeps the last parameters, so a reload repeats them, and the last loaded page, so
 * a load-more asks for the next one. An answer for a page that is gone (its activity finishing or
 * destroyed, its fragment no longer added) reaches no listener.
 */
abstract class BaseRetrofitLoadData<Id, Result> {
    private val id: Id?
    private var listener: OnHttpLoadingListener<Id, IHttpResult<Result>>? = null
    private var params: Array<out Any?> = emptyArray()
    private var isRefresh = true
    private var loadedPage = 0
    private var loading = false
    private var onDone: (() -> Unit)? = null
    private var activity: Activity? = null
    private var fragment: Fragment? = null

    constructor(id: Id?) {
        this.id = id
    }

    constructor(id: Id?, activity: Activity?) : this(id) {
        this.activity = activity
    }

    constructor(id: Id?, fragment: Fragment) : this(id) {
        this.fragment = fragment
    }

    private fun isPageGone(): Boolean =
        activity?.let { it.isFinishing || it.isDestroyed } == true || fragment?.isAdded == false

    protected abstract fun getHttpParams(api: Id, o: Array<Any>): Observable<IHttpResult<Result>>

    open fun parseErrorMessage(e: Throwable): String = e.toString()

    /** The page the running request asks for: 1 on a refresh, else the one after the last loaded. */
    protected fun _getNextPage(): Int = if (isRefresh) 1 else loadedPage + 1

    fun _setOnLoadingListener(listener: OnHttpLoadingListener<Id, IHttpResult<Result>>) {
        this.listener = listener
    }

    fun _refreshData(vararg params: Any?): Boolean = request(true, params)

    fun _loadData(vararg params: Any?): Boolean = request(false, params)

    fun _reLoadData(): Boolean = request(isRefresh, params)

    fun _reLoadData(isRefresh: Boolean): Boolean = request(isRefresh, params)

    /** Keeps the parameters for the next reload without sending anything. */
    fun _setRequestParams(vararg params: Any?) {
        this.params = params
    }

    /** Refreshes, and runs onDone once this request succeeds. */
    fun _refreshDataWithExtra(onDone: () -> Unit, vararg params: Any?): Boolean {
        if (loading) return false
        this.onDone = onDone
        return request(true, params)
    }

    @Suppress("UNCHECKED_CAST")
    private fun request(isRefresh: Boolean, params: Array<out Any?>): Boolean {
        val api = id ?: return false
        if (loading) return false
        this.isRefresh = isRefresh
        this.params = params
        val request = HttpRequest()
        request.isRefresh = isRefresh
        request.currentPage = _getNextPage()
        val observable = getHttpParams(api, params as Array<Any>)
        loading = true
        listener?.onLoadStart(api, request)
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                loading = false
                if (isPageGone()) return@subscribe
                if (result.isSuccess) {
                    loadedPage = request.currentPage
                    listener?.onLoadComplete(api, request, result)
                    onDone?.also { onDone = null }?.invoke()
                } else {
                    onDone = null
                    listener?.onLoadError(api, request, result, true, result.message)
                }
            }, { e ->
                loading = false
                if (isPageGone()) return@subscribe
                onDone = null
                listener?.onLoadError(api, request, null, false, parseErrorMessage(e))
            })
        return true
    }
}
