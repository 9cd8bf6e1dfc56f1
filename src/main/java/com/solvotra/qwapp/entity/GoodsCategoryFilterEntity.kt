/*
 * Holds one page of filtered goods along with category and filter options, and only goods_list
 * feeds the paged list; hasNextPage stays true while page_total exceeds the requested page.
 */
package com.solvotra.qwapp.entity

import com.zhusx.core.interfaces.IPageData

data class GoodsCategoryFilterEntity(
    val cat_list: List<Cat>,
    val filter_body: List<Filter>,
    val filter_sex: List<Filter>,
    val goods_list: List<GoodsEntity>,
    val page_total: Int
) : IPageData<GoodsEntity> {
    data class Cat(
        val cat_id: String,
        val cat_name: String
    )

    data class Filter(
        val id: String,
        val img: String,
        val name: String
    )

    /**
     * 返回list
     */
    override fun getListData(): List<GoodsEntity> = goods_list

    /**
     * 判断是否有下一页
     */
    override fun hasNextPage(page: Int): Boolean = page_total > page
}
