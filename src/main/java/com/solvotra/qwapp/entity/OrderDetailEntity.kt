/*
 * Response of getOrderDetail: the status banner, the order summary, contact and payment fields,
 * and the ordered goods.
 */
package com.solvotra.qwapp.entity

data class OrderDetailEntity(
    val status: Status,
    val order: Order,
    val mobile: String,
    val wuliu: Any?,
    val need_pay: String,
    val need_shou: String,
    val order_sn: String,
    val goods_list: List<Goods>
) {
    data class Status(val ico: String, val bg_img: String, val bg_color: String, val name: String, val txt: String)
    /**
     * Amounts and times come as strings; discount, invoice and payment fields may be null, and
     * wxpay_string is left untyped.
     */
    data class Order(
        val consignee: String,
        val address: String,
        val goods_amount: String,
        val shipping_fee: String,
        val order_amount: String,
        val add_time: String,
        val order_sn: String,
        val pay_name: String,
        val payment_discount_price: String?,
        val cod_discount_price: String?,
        val total_jian: String?,
        val invoice_no: String?,
        val pay_id: String?,
        val alipay_string: String?,
        val wxpay_string: Any?
    )
    /**
     * One ordered goods line; quantity, price and every flag arrive as strings, none nullable.
     */
    data class Goods(
        val goods_thumb: String,
        val goods_name: String,
        val goods_number: String,
        val goods_price: String,
        val goods_attr: String,
        val can_pinglun: String,
        val order_id: String,
        val goods_id: String,
        val spm: String
    )
}
