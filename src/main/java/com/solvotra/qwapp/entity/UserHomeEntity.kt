/*
 * Immutable holder for a user home payload. Because order and user_data are typed Any, the nested
 * UserData class is not referenced by any field here.
 */
package com.solvotra.qwapp.entity

data class UserHomeEntity(
    val ht_ads: Link,
    val order: Any,
    val order_count: OrderCount?,
    val rec_goods: List<GoodsEntity>,
    val user_data: Any
) {

    data class OrderCount(
        val comment_count: Int,
        val pend_count: Int,
        val send_count: Int,
        val sou_count: Int
    )

    data class UserData(
        val avatar: String,
        val other_name: String,
        val pay_points: String,
        val user_rank: String
    )
}
