package com.solvotra.qwapp.ui.main

import com.solvotra.qwapp.entity.CarTotalEntity
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

class ShopCarCalcListener3 (
    private val shopCarFragment: ShopCarFragment,

):SimpleProgressRequestListener<CarTotalEntity>(shopCarFragment) {
    /**
     * Same as ShopCarCalcListener: hands the returned cart totals unchanged to the fragment's calc
     * display.
     */
    override fun __onComplete(request: HttpRequest, result: IHttpResult<CarTotalEntity>) {
        shopCarFragment.showCalc(result.data)
    }
}
