/*
 * Holds sign-in response fields: flag, info text, reward, image URL, point values and count.
 */
package com.solvotra.qwapp.entity

data class SignEntity(
    val flag: Int,
    val img_url: String,
    val info: String,
    val pay_point: Int,
    val pay_points: Int,
    val reward: String,
    val sign_in_count_new: Int
)
