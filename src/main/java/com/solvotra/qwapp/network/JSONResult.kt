package com.solvotra.qwapp.network

import com.zhusx.core.interfaces.IHttpResult

/** The server's envelope: code "200" is success, "1002" an expired token. */
class JSONResult<T> : IHttpResult<T> {
    private var code: String? = null
    private var message: String? = null
    private var data: T? = null

    override fun getCode(): String? = code

    override fun getMessage(): String? = message

    override fun getData(): T? = data

    override fun isSuccess(): Boolean = code == "200"
}
