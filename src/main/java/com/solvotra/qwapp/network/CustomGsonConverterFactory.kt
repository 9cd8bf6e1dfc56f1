/*
 * Gives Retrofit a Gson converter for every response type and never declines one, so this factory
 * handles all responses. Bodies are parsed straight into the declared type, except a parameterized
 * type whose first argument is Void.
 */
package com.solvotra.qwapp.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/** Reads a JSONResult; for JSONResult<Void> the data is not read at all (nor is Void looked into). */
class CustomGsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {
    companion object {
        fun create() = CustomGsonConverterFactory(Gson())
    }

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        // Only the first type argument is checked, so JSONResult<Void> gives true and a plain
        // class gives false.
        val noData = type is ParameterizedType && type.actualTypeArguments[0] == Void::class.java
        return Converter<ResponseBody, Any> { body ->
            body.use {
                // The body is read into a tree first so the data entry can be removed, and only
                // then bound to the raw JSONResult class.
                if (noData) gson.fromJson(gson.fromJson(it.charStream(), JsonObject::class.java).apply { remove("data") }, JSONResult::class.java)
                else gson.fromJson<Any>(it.charStream(), type)
            }
        }
    }
}
