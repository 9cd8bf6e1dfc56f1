/*
 * Implements every OnHttpLoadingListener callback as a no-op, so subclasses override only the ones
 * they need.
 */
package com.solvotra.qwapp.network

import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.network.OnHttpLoadingListener

open class SimpleRequestListener<T> : OnHttpLoadingListener<Api, IHttpResult<T>> {

    override fun onLoadStart(api: Api, request: HttpRequest) {

    }

    /**
     * Here errorMessage is declared non-null, unlike in the other listeners.
     */
    override fun onLoadError(api: Api, request: HttpRequest, result: IHttpResult<T>?, isAPIError: Boolean, errorMessage: String) {

    }

    override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<T>) {

    }

}
