/*
 * Holds one order's payment data: amount, paid flag, Alipay string, WxpayString details and an ads
 * Link.
 */
package com.solvotra.qwapp.entity

data class PayEntity(
    val alipay_string: String,
    val is_paid: String,
    val msg_validate: String,
    val order_amount: String,
    val pay_id: String,
    val pay_points: String,
    val wxpay_string: WxpayString,
    val ads: Link
)
