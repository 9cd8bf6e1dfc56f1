/*
 * Carries price strings, an Int count and a nullable activity list; each nested Active has an
 * is_on flag and nullable GoodsEntity gifts.
 */
package com.solvotra.qwapp.entity

data class CarTotalEntity(
    val active: List<CarTotalEntity.Active>?,
    val goods_price: String,
    val jian: String,
    val num: Int,
    val total: String
) {
    data class Active(
        val act_id: String,
        val gift: List<GoodsEntity>?,
        val is_on: Boolean,
        val jian: String,
        val name: String,
        val tag: String
    )
}
