package com.solvotra.qwapp.entity

/** pay_id "3" cash on delivery, "4" Alipay, "12" WeChat. */
data class CreateOrderEntity(val pay_id: String, val order_id: String, val alipay_string: String, val wxpay_string: WxpayString)
