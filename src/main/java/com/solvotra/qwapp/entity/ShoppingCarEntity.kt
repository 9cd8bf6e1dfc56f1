package com.solvotra.qwapp.entity

/** The cart: goods grouped by promotion, and the totals of the checked goods. */
data class ShoppingCarEntity(val goods_list: MutableList<GoodsCart>, val total: CarTotalEntity) {
    /** active is a promotion object, or [] when the group has none. */
    data class GoodsCart(val active: Any?, val goods: MutableList<Good>, val gift: List<Good>?)
    data class Active(val act_id: String, val name: String, val tag: String, val expiry_at: Long)
    /** can_handsel: "0" checked, "1" unchecked, "2" invalid. expiry_at in seconds. isCheck is the edit-mode choice. */
    data class Good(
        val rec_id: String,
        val goods_id: String,
        val goods_name: String,
        val goods_attr: String,
        val goods_price: String,
        val goods_img: String,
        val spm: String?,
        var goods_number: Int,
        var can_handsel: String,
        var expiry_at: Long,
        var isCheck: Boolean
    )
}
