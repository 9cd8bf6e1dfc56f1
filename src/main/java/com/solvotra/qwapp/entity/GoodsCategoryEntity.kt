/*
 * Holds one page of a goods category response as paged data: getListData returns goods_list and
 * hasNextPage compares page_total with the given page, so a total of 3 gives true for page 2 and
 * false for page 3.
 */
package com.solvotra.qwapp.entity

import com.zhusx.core.interfaces.IPageData

data class GoodsCategoryEntity(
    val brand_list: Int,
    val cat_ad: List<Any>,
    val cat_name: String,
    val filter_list: List<Filter>,
    val goods_list: List<GoodsEntity>,
    val is_bigshow: Int,
    val page_total: Int,
    val parent: List<Parent>,
    val sub_cat: List<Parent>,
    val label: Int,
    val similar_goods: List<GoodsEntity>
) : IPageData<GoodsEntity> {
    data class Filter(
        val child: List<Child>,
        val id: String,
        val name: String,
        val type: String
    )

    /**
     * Used by both the parent and sub_cat lists, so each entry in either list has only a category
     * id and name.
     */
    data class Parent(
        val cat_id: String,
        val cat_name: String
    )
    data class Child(
        val id: String,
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
