/*
 * Nested read-only value classes: HomeEntity holds lists and single Link items plus keyword
 * strings, each FloorCat nests its own category links and Goods list, and each Goods carries one
 * item's fields.
 */
package com.solvotra.qwapp.entity

/**
 * Every property is a non-nullable val, so each instance must supply every list, string and Link;
 * being a data class gives value equality and copy().
 */
data class HomeEntity(val banner: List<Link>, val cat_ads: List<Link>,
                      val cat_recommend: List<Link>,
                      val floor_cat: List<FloorCat>,
                      val hot_key: String,
                      val hot_keywords: List<String>,
                      val ht_ad: Link,
                      val pop_layer: String,
                      val product_announcement: List<Link>,
                      val service: Link,
                      val pop_ad: String,
                      val fc_ad: Link) {
    /**
     * bottom_long, brand_list and longing are typed Any, so their contents are unchecked here;
     * goods_direct is the only numeric field.
     */
    data class FloorCat(val bottom_long: List<Any>, val brand_list: List<Any>,
                        val cat_list: List<Link>,
                        val goods_direct: Int,
                        val goods_list: List<Goods>,
                        val heading: Link,
                        val longing: Any)

    /**
     * price, sale and the is_ flags are Strings, so callers must parse them before doing
     * arithmetic or true/false tests.
     */
    data class Goods(val cat_id: String,
                     val cat_name: String,
                     val goods_cimg: String,
                     val goods_id: String,
                     val goods_img: String,
                     val goods_name: String,
                     val goods_tag: Any,
                     val is_hot: String,
                     val is_new: String,
                     val is_video: String,
                     val price: String,
                     val sale: String,
                     val seller_note: String,
                     val spm: String)
}
