/*
 * Holds the detail record for one goods item, with nested data classes for comments, coupons,
 * reductions, share data, services, specs and image sizes. Counts, prices and flags are kept as
 * strings, and several fields are typed Any, so callers must convert or cast them. Only spm,
 * article, cats_rel and a few nested fields are var.
 */
package com.solvotra.qwapp.entity

/**
 * The generated equals and hashCode cover every constructor field, including the var ones, so
 * reassigning spm, article or cats_rel changes the hash of an instance already held in a hash set
 * or map.
 */
data class GoodsDetailEntity(
    val attribute: Any,
    val car_num: String,
    val cat_id: String,
    val cat_name: String,
    val check_id: String,
    val comment: List<Comment>,
    val comment_count: String,
    val des: List<String>,
    val desc: List<Desc>,
    val end_num: String,
    val end_time: String,
    val fimg: String,
    val web_url: String,
    val g_footer: String,
    val gallery: List<String>,
    val goods_active_bonus: Any,
    val goods_full_reduce: Any,
    val goods_bonus: List<GoodsCoupon>,
    val goods_full_reduce_list: List<Reduce>,
    val goods_id: String,
    val goods_name: String,
    val goods_share: GoodsShare,
    val goods_sn: String,
    val goods_spec: Any,
    val goods_tag: Any,
    val goods_thumb: String,
    val hightlight: Any,
    val is_by: String,
    val is_fav: String,
    val is_hot: String,
    val is_new: String,
    val is_on_sale: String,
    val is_pre: String,
    val is_pro: String,
    val is_seckill: String,
    val limit: String,
    val original_price: String,
    val price: String,
    val coupon_after_price: String,
    val price_region: String,
    val rec_goods: Any,
    val sale_note: String,
    val service: String,
    val service_detail: List<ServiceDetail>,
    val sold: String,
    val spec_count: String,
    val timg: String,
    val video: String,
    val video2: String,
    val video_time: String,
    var spm: String,
    var article: Article,
    var cats_rel: List<GoodsCategoryEntity.Parent>
) {

    data class Attribute(
        val name: String,
        val value: String
    )

    data class ActiveGoodsBonus(
        val name: String,
        val p: String,
        val type: String
    )

    /**
     * comment_original_img is List<Any>, unlike comment_img_list, so its elements need a cast
     * before use.
     */
    data class Comment(
        val address: String,
        val avatar: String,
        val comment_img_list: List<String>,
        val comment_original_img: List<Any>,
        val content: String,
        val id: String,
        val user_name: String,
        val vip: String
    )

    /**
     * clicks and loves are Ints, unlike most counts here, which are strings.
     */
    data class Article(
        val tp: String, val title: String,
        val link: String, val img: String,
        val clicks: Int, val loves: Int
    )

    data class GoodsShare(
        val des: String,
        val img: String,
        val title: String,
        val url: String
    )

    data class ServiceDetail(
        val content: String,
        val title: String
    )

    /**
     * Groups one spec with its selectable values; count, is_one and show_price are Ints here,
     * while the outer record keeps counts as strings.
     */
    data class GoodsSpec(
        val count: Int,
        val first: Any,
        val img: List<String>,
        val is_one: Int,
        val name: String,
        val price_region: String,
        val values: List<Value>,
        val show_price: Int
    )

    //优惠
    data class Reduce(
        val bname: String, val gift: String,
        val id: String, val name: String,
        val title: String, val type: String
    )

    //优惠券
    data class GoodsCoupon(
        val des: String,
        var disable: Boolean,
        val id: String,
        val limit: String,
        val min: String,
        val money: String,
        val type: String,
        val use_time: String
    )

    /**
     * checked and index are var so selection state can be changed in place, and both take part in
     * equality.
     */
    data class Value(
        val attr_pic: String,
        val attr_value: String,
        var checked: Boolean,
        val goods_price: String,
        val id: String,
        val label: String,
        val pic_thumb: String,
        val product_sn: String,
        val tip_txt: String,
        var index: Int
    )

    /**
     * width and height stay strings, so any sizing math must parse them first.
     */
    data class Desc(
        val url: String,
        val width: String,
        val height: String
    )
}
