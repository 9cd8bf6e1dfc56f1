/*
 * Bundles a Bonus, a category list and a goods list with page_total, and, unlike the list
 * entities, implements no paging interface.
 */
package com.solvotra.qwapp.entity

data class CouponDetailEntity(
    val goods_list: List<GoodsEntity>,
    val cat_list: List<Cat>,
    val bonus: Bonus,
    val page_total: Int
) {

    data class Bonus(
        val des: String,
        val use_time: String,
        val money: String,
        val min_price: String
    )

    data class Cat(
        val cat_id: String,
        val cat_name: String
    )
}
