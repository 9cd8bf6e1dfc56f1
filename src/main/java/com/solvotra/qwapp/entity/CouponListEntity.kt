/*
 * Holds one flat record whose fields, money included, are all Strings.
 */
package com.solvotra.qwapp.entity

data class CouponListEntity(
    val des: String,
    val id: String,
    val money: String,
    val tp: String,
    val use_time: String
)
