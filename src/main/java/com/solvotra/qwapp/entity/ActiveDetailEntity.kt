/*
 * Data model for an activity detail: one page of goods with page_total, a list of grade tiers with
 * their gifts, and the activity's name, time window and gifts.
 */
package com.solvotra.qwapp.entity

data class ActiveDetailEntity(
    val goods_list: List<GoodsEntity>,
    val page_total: Int,
    val grade: List<Gradle>,
    val active: Active
) {
    data class Gradle(
        val gift: List<Gift>,
        val has_gift: String,
        val ke: Int,
        val title: String
    )

    data class Active(
        val act_name: String,
        val end_time: String,
        val gift: List<Gift>,
        val has_gift: String,
        val start_time: String
    )

    /**
     * goods_price is an Int while market_price and goods_number are Strings.
     */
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
}
