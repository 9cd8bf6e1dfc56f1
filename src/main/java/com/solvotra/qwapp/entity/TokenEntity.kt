/*
 * Immutable record pairing a token with URLs, template ids, a status code, an optional user and
 * start ad, and required update details.
 */
package com.solvotra.qwapp.entity

data class TokenEntity(
    val kefu_url: String,
    val plan_url: String,
    val sites_template_id: Int,
    val category_template_id: Int,
    val users_template_id: Int,
    val token: String,
    val url: String,
    val user_data: User?,
    val vip_url: String,
    val update: Version,
    val start_ad: Link?,
    val status: Int,
    val icp: String
) {
    /**
     * Update details, where is_update is kept as text rather than a boolean.
     */
    data class Version(
        val version: String,
        val update_desc: String,
        val is_update: String,
        val apk_url: String
    )
}
