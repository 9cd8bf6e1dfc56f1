/*
 * Listener for requests that return no data: on completion it shows the response message as a
 * toast through the fragment.
 */
package com.solvotra.qwapp.ui.main

import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

class ShopCarToastListener(
    private val shopCarFragment: ShopCarFragment,

    ):SimpleProgressRequestListener<Void>(shopCarFragment) {
    override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
        shopCarFragment.showToast(result.message)
    }
}
