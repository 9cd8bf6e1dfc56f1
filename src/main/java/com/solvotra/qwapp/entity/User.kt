/*
 * User profile where birthday, mobile_phone, other_name and sex are mutable and the other fields
 * are read-only strings.
 */
package com.solvotra.qwapp.entity

data class User(
    val avatar: String,
    var birthday: String,
    val is_vip: String,
    var mobile_phone: String,
    var other_name: String,
    var sex: String,
    val vip_end_date: String,
    val is_bought_vip: String,
    val user_id: String
)
