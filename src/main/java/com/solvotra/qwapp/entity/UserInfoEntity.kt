/*
 * Immutable holder for a user profile payload: lists of choices, plus the user's current values,
 * all stored as plain strings.
 */
package com.solvotra.qwapp.entity

data class UserInfoEntity(
    val ganqing_list: List<String>,
    val job_list: List<String>,
    val quxiang_list: List<String>,
    val sex_list: List<String>,
    val user_data: UserData
) {
    /**
     * Every field is a non-null String, including birthday and marriage_status, so these values
     * are kept as unparsed text.
     */
    data class UserData(
        val address: String,
        val avatar: String,
        val birthday: String,
        val marriage_status: String,
        val mobile_phone: String,
        val other_name: String,
        val sex: String,
        val sexual_orientation: String,
        val user_fav: String,
        val user_job: String,
        val user_name: String
    )
}
