/*
 * Once the pay request completes, a new PayHelp replaces webActivity.payHelp and is given the
 * returned PayEntity to start payment.
 */
package com.solvotra.qwapp.ui.user

import com.solvotra.qwapp.entity.PayEntity
import com.solvotra.qwapp.manager.PayHelp
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

class CoursePayRequestListener(private val webActivity: WebActivity) :
    SimpleProgressRequestListener<PayEntity>(webActivity) {

    override fun __onComplete(request: HttpRequest, result: IHttpResult<PayEntity>) {

        webActivity.payHelp = PayHelp(webActivity)
        webActivity.payHelp!!.toPay(result.data)
    }
}
