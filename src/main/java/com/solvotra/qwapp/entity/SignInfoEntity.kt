package com.solvotra.qwapp.entity

/**
 *
 * @param ad_info Any
 * @param bean_goods List<BeanGood>
 * @param date_list List<Date>
 * @param is_sign_in Int
 * @param product_recommendation List<GoodsEntity>
 * @param reward_list List<Reward>
 * @param sign_in_count_new Int
 * @param sign_points_log_url String
 * @param sign_rules_url String
 * @param today_key Int
 * @constructor
 */
data class SignInfoEntity(
    val ad_info: Any,
    val bean_goods: List<BeanGood>,
    val date_list: List<Date>,
    val is_sign_in: Int,
    val product_recommendation: List<GoodsEntity>,
    val reward_list: List<Reward>,
    val sign_in_count_new: Int,
    val sign_points_log_url: String,
    val sign_rules_url: String,
    val today_key: Int
) {

    /**
     *
     * @property cover_img String
     * @property id Int
     * @property name String
     * @property pay_points Int
     * @property type Int
     * @constructor
     */
    data class BeanGood(
        val cover_img: String,
        val id: Int,
        val name: String,
        val pay_points: Int,
        val type: Int
    )

    /**
     *
     * @property date String
     * @property flag String
     * @property gift_img String
     * @property is_sign String
     * @constructor
     */
    data class Date(
        val date: String,
        val flag: String,
        val gift_img: String,
        val is_sign: String
    )

    /**
     *
     * @property cover_img String
     * @property days Int
     * @property flag Int
     * @property is_receive Int
     * @property receive_url String
     * @property reward_msg String
     * @property title String
     * @constructor
     */
    data class Reward(
        val cover_img: String,
        val days: Int,
        val flag: Int,
        val is_receive: Int,
        val receive_url: String,
        val reward_msg: String,
        val title: String
    )
}
