/*
 * Holds one home-page payload as plain data; its Link entries navigate through Link.goLink, and
 * Home0FloorCat groups a heading, an ad and goods links.
 */
package com.solvotra.qwapp.entity

data class HomeEntity0(
    var banner: List<Link>,
    var cat_ads: List<Link>,
    var product_announcement: List<Link>,
    var floor_cat: List<Home0FloorCat>,
    var goods_recommend: List<GoodsEntity>,
    var hot_key: String,
    val hot_keywords: List<String>,
    val ht_ad: Link,
    var pop_layer: String
) {

    data class Home0FloorCat(
        val floor_heading: Link,
        val floor_ad: Link,
        val goods_list: List<Link>
    )
}
