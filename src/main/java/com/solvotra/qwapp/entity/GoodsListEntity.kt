/*
 * Wraps one page of goods; hasNextPage is true while page_total exceeds the page number passed in.
 */
package com.solvotra.qwapp.entity

import com.zhusx.core.interfaces.IPageData

data class GoodsListEntity(
    val goods: List<GoodsEntity>,
    val page_total: Int
) : IPageData<GoodsEntity> {
    /**
     * 返回list
     */
    override fun getListData(): List<GoodsEntity> = goods

    /**
     * 判断是否有下一页
     */
    override fun hasNextPage(page: Int): Boolean = page_total > page
}
