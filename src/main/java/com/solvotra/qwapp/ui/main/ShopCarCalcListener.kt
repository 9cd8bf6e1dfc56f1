/*
 * Request listener that passes the cart total from a completed response to the fragment's
 * showCalc; its base listener is built with the same fragment.
 */
package com.solvotra.qwapp.ui.main

import com.solvotra.qwapp.entity.CarTotalEntity
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

class ShopCarCalcListener(
    private val shopCarFragment: ShopCarFragment,

):SimpleProgressRequestListener<CarTotalEntity>(shopCarFragment) {
    override fun __onComplete(request: HttpRequest, result: IHttpResult<CarTotalEntity>) {
        shopCarFragment.showCalc(result.data)
    }
}
