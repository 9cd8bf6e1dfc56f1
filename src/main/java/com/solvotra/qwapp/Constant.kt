package com.solvotra.qwapp

import com.solvotra.qwapp.entity.CategoryHomeEntity
import com.solvotra.qwapp.tools.BooleanAttr

object Constant {
    /** The shop server; the token response may move it. Ends with "/". */
    var BASE_HOST: String? = BuildConfig.BASE_HOST
    var isAgree by BooleanAttr()
    var isOffPushGoods by BooleanAttr()
    /** Cart badge count. */
    var carNum = "0"
    /** The first category response (cat_id "0"). */
    var tabCache: CategoryHomeEntity? = null
}
