/*
 * Holds one order summary as nested data classes, with amounts, counts and ids kept as strings
 * except Gift.goods_price; a few properties are var, so totals, fees, the pay list and
 * Goods.isCheck can be reassigned after construction.
 */
package com.solvotra.qwapp.entity

/**
 * Only address is nullable; every other constructor parameter must be non-null, and bonus_list is
 * typed List<Any>, so its elements need a type check or cast before use.
 */
data class PreConfirmOrderEntity(
    val active: List<Active>,
    val active_jian: String,
    val address: AddressEntity?,
    val bonus_count: String,
    val bonus_id: String,
    var bonus_jian: String,
    val bonus_list: List<Any>,
    var fee: String,
    val fee_goods_amount: String,
    val gift_list: List<Gift>,
    val goods_amount: String,
    val goods_count: String,
    val goods_list: List<Goods>,
    val pay_id: String,
    var pay_jian: String,
    var pay_list: List<Pay>,
    var ship_fee: String,
    var total: String,
    var total_jian: String,
    val vip_jian: String,
    val unsettled_tips:Link,
    val jiagou: Jiagou
) {

    data class Active(
        val name: String,
        val act_id: String,
        val tag: String,
    )

    data class Gift(
        val goods_attr: String,
        val goods_id: String,
        val goods_name: String,
        val goods_number: String,
        val goods_price: Int,
        val goods_sn: String,
        val market_price: String,
        val product_id: String
    )

    data class Bonus(
        val bonus_id: String,
        val disable: Boolean,
        val type_id: String,
        val type_money: String,
        val type_name: String
    )

    /**
     * youfei is Any, so callers must check its runtime type; isCheck is mutable yet still takes
     * part in equals and hashCode, so changing it changes equality and hash-based lookup.
     */
    data class Goods(
        val can_handsel: String,
        val cat_id: String,
        val extension_code: String,
        val goods_attr: String,
        val goods_id: String,
        val goods_img: String,
        val goods_name: String,
        val goods_number: String,
        val goods_price: String,
        val goods_sn: String,
        val goods_total: String,
        val is_gift: String,
        val is_special: String,
        val lock: Boolean,
        val market_price: String,
        val parent_id: String,
        val product_id: String,
        val rec_id: String,
        val refs: String,
        val tag: String,
        val youfei: Any,
        var isCheck: Boolean,
    )

    data class Pay(
        val fee_amount: String,
        val id: String,
        val jian: String,
        val name: String,
        val on: Boolean,
        val txt: String
    )
    /**
     * jiagou_goods reuses the Goods shape, so these entries carry the same fields and isCheck
     * flag.
     */
    data class Jiagou(
        val jiagou_title: String,
        val jiagou_goods: List<Goods>
    )

}
