/*
 * Exposes one page of goods as list data for IPageData.
 */
package com.solvotra.qwapp.entity

import com.zhusx.core.interfaces.IPageData

data class CollectListEntity(
    val goods_list: List<GoodsEntity>,
    val page: Int,
    val page_total: Int
) : IPageData<GoodsEntity> {

    override fun getListData(): List<GoodsEntity> {
        return goods_list
    }

    /**
     * With page_total 3, page 2 returns true and page 3 returns false.
     */
    override fun hasNextPage(page: Int): Boolean {
        return page_total > page
    }
}
