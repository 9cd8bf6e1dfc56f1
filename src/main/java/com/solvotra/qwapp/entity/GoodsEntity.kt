package com.solvotra.qwapp.entity

/** The goods card. The is_* flags show a badge when "1"; type 1 is an image card (vpic, link). */
data class GoodsEntity(
    val goods_id: String,
    val goods_name: String?,
    val goods_thumb: String?,
    val price: String?,
    val sold_num: String?,
    val goods_tag: Any?,
    val is_hot: String?,
    val is_new: String?,
    val is_pro: String?,
    val is_act: String?,
    val is_q: String?,
    val is_video: String?,
    val spm: String?,
    val type: Int,
    val vpic: String?,
    val link: String?
)
