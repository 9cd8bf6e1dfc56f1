/*
 * Response of accessToken: access_token and openid, both non-null strings.
 */
package com.solvotra.qwapp.entity

data class WeiXinEntity(val access_token: String, val openid: String)
