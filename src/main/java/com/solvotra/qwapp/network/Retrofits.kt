/*
 * Lazily builds one shared Retrofit instance from which API interfaces are created. Its OkHttp
 * client logs full bodies and adds an App-Agent header to every request. createApi builds the
 * instance on first use, and resetUrl drops it so the next createApi rebuilds it from the current
 * Constant.BASE_HOST. The header interceptor branches on the request path: paths containing
 * "token/" get an encrypted device identifier, and all others get the Authorization header from
 * UserInfoManager.
 */
package com.solvotra.qwapp.network

import android.os.Build
import com.solvotra.qwapp.AppApplication
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.tools.getIMEI
import com.zhusx.core.debug.LogUtil
import com.zhusx.core.utils._Base64
import com.zhusx.core.utils._Encryptions
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class Retrofits {
    companion object {
        private var retrofit: Retrofit? = null

        fun <T> createApi(clazz: Class<T>): T {
            if (retrofit == null) {
                init()
            }
            return retrofit!!.create(clazz)
        }

        private fun init() {
            val builder = OkHttpClient().newBuilder()
            val interceptor =
                HttpLoggingInterceptor { s ->
                    if (LogUtil.DEBUG) LogUtil.e(
                        s
                    )
                }
            // BODY logs headers and bodies of each exchange, but the logger prints only when
            // LogUtil.DEBUG is set.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            // Added before the header interceptor, so the logged request lacks App-Agent and
            // Authorization.
            builder.addInterceptor(interceptor)
            // Token requests carry the encrypted device id, all others the Authorization header
            builder.addInterceptor { chain ->
                val requestTime = System.currentTimeMillis()
                val original = chain.request()
                val requestBuilder = original.newBuilder()
                val path = original.url().encodedPath()
                // The getIMEI value is AES-ECB/PKCS5 encrypted and hex-encoded, then
                // Base64-encoded below into uuid; this runs for every request, though only token
                // paths use it.
                val encode: String =
                    _Encryptions.encodeHex(
                        _Encryptions.Symmetry.AES_ECB_PKCS5,
                        "AES_KEY_16_BYTES", getIMEI(AppApplication.app)
                    )
                val uuid: String = _Base64.encode(encode.toByteArray())
                // A substring match, so "token/" anywhere in the path selects this branch.
                if (path.contains("token/")) requestBuilder.addHeader(
                    "App-Agent",
                    "platform=android,package_name=com.solvotra.aishang,app_store_name=as-qq,models=" + URLEncoder.encode(
                        Build.MODEL
                    ) + ",software_version=" + Build.VERSION.SDK_INT + ",version=5.1.9,uuid=" + uuid + ",timestamp=" + requestTime
                ).also {
                    LogUtil.e(
                        "platform=android,package_name=com.solvotra.aishang,app_store_name=as-qq,models=" + URLEncoder.encode(
                            Build.MODEL
                        ) + ",software_version=" + Build.VERSION.SDK_INT + ",version=5.1.9,uuid=" + uuid + ",timestamp=" + requestTime
                    )
                }
                else {
                    requestBuilder.addHeader(
                        "App-Agent",
                        "platform=android,package_name=com.solvotra.aishang,app_store_name=as-qq,models=" + URLEncoder.encode(
                            Build.MODEL
                        ) + ",software_version=" + Build.VERSION.SDK_INT + ",version=5.1.9,timestamp=" + requestTime
                    )
                    // With no stored token, an empty Authorization header is sent rather than
                    // none.
                    requestBuilder.addHeader(
                        "Authorization",
                        UserInfoManager.token?.token ?: ""
                    )
                }
                chain.proceed(requestBuilder.build())
            }
            val okHttpClient: OkHttpClient = builder.build()
            // Scalars is registered first, so String and primitive bodies use it and other types
            // fall through to the Gson factory.
            retrofit = Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(CustomGsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(Constant.BASE_HOST)
                .build()
        }


        /**
         * Already-created API objects keep the old instance.
         */
        fun resetUrl() {
            retrofit = null
        }
    }
}
