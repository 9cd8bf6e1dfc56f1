/*
 * Response of getCategoryForId: a titled page with optional banners, sub-categories, hot goods and
 * goods sections.
 */
package com.solvotra.qwapp.entity

data class CategoryEntity(
    val title: String,
    val focus: List<Link>?,
    val sub: List<Sub>,
    val hot_goods: List<GoodsEntity>,
    val cats: List<Cat>,
    val other_goods: List<GoodsEntity>?
) {
    data class Sub(val ico: String, val name: String, val id: String)
    /**
     * One section: optional title and ad link, its sub-categories and goods.
     */
    data class Cat(val title: String?, val ad: Link?, val cat: List<CatX>, val goods: List<GoodsEntity>)
    data class CatX(val name: String, val des: String, val id: String)
}
