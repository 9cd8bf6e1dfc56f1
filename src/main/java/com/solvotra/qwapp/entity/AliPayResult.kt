package com.solvotra.qwapp.entity

/** The answer of Alipay's PayTask.payV2: resultStatus "9000" is a payment made. */
class AliPayResult(result: Map<String, String>?) {
    private val resultStatus: String? = result?.get("resultStatus")
    val result: String? = result?.get("result")
    val memo: String? = result?.get("memo")

    fun getResultStatus(): String = resultStatus.orEmpty()
}
