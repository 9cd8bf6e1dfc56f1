/*
 * Models one page of an order list and implements IPageData, so paging code can read the orders
 * and ask whether another page follows. Each order nests its goods lines, and amounts and flags
 * are held as strings.
 */
package com.solvotra.qwapp.entity

import com.zhusx.core.interfaces.IPageData

class OrderListEntity(
    val order_count: String,
    val page_total: Int,
    val order_list: List<OrderItem>
) : IPageData<OrderListEntity.OrderItem> {

    data class OrderItem(
        val order_sn: String,
        val status_text: String,
        val is_comment: String,
        val need_pay: String,
        val need_shou: String,
        val order_amount: String,
        val total: String,
        val goods_list: List<OrderGoodsEntity>,
        val order_id: String
    )

    data class OrderGoodsEntity(
        val goods_id: String,
        val goods_name: String,
        val goods_number: String,
        val goods_price: String,
        val goods_attr: String,
        val goods_thumb: String
    )

    override fun getListData(): List<OrderItem> {
        return order_list ?: ArrayList()
    }

    override fun hasNextPage(page: Int): Boolean {
        // Example: with page_total 3, page 2 returns true and page 3 returns false.
        return page_total > page
    }

}
