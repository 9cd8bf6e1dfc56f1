package com.solvotra.qwapp.entity

import com.google.gson.annotations.SerializedName

/** WeChat's pay request, as the server signs it. */
data class WxpayString(
    val appid: String?,
    val partnerid: String?,
    val prepayid: String?,
    val noncestr: String?,
    val sign: String,
    val timestamp: Any?,
    @SerializedName("package") val wxpackage: String?
)
