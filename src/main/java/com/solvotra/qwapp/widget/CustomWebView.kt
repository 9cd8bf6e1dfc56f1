/*
 * Extends WebView so that every instance runs the same setup from each constructor. It also offers
 * a loader that attaches the stored user token both as an Authorization header and as a query
 * parameter. Once Constant.isAgree is true, the loader also builds an App-Agent header that
 * describes the device and the app and carries a timestamp. That header includes a device
 * identifier that is encrypted and then Base64 encoded.
 */
package com.solvotra.qwapp.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.solvotra.qwapp.AppApplication
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.tools.getIMEI
import com.zhusx.core.utils._Base64
import com.zhusx.core.utils._Encryptions
import com.zhusx.core.utils._Requests
import java.net.URLEncoder

class CustomWebView : WebView {

    constructor(context: Context): super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // Mixed content mode is only available from Lollipop on, and never-allow stops an HTTPS
        // page from loading HTTP resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // An empty client keeps link navigation inside this view instead of handing it to an
        // external browser.
        webViewClient = object : WebViewClient() {}
        settings.javaScriptEnabled = true
    }

    fun loadUrlWithToken(url: String) {
        val headers = mutableMapOf<String?, String?>()
        // The value is null when no user token is held.
        headers["Authorization"] = UserInfoManager.token?.token
        // Device details are read and sent only after consent; without it, only the Authorization
        // header goes out.
        if (Constant.isAgree) {
            val timestamp = System.currentTimeMillis()
            val imei = getIMEI(AppApplication.app)
            // The IMEI is AES-ECB encrypted with a fixed key and hex encoded, and the next line
            // Base64 encodes that hex string again.
            val uuid = _Encryptions.encodeHex(_Encryptions.Symmetry.AES_ECB_PKCS5, "AES_KEY_16_CHARS", imei)
            val baseUuid = _Base64.encode(uuid.toByteArray())
            headers["App-Agent"] = "platform=android,package_name=com.solvotra.aishang," +
                    "app_store_name=as-qq,models=${URLEncoder.encode(Build.MODEL)}," +
                    "software_version=${Build.VERSION.SDK_INT},version=5.1.9," +
                    "uuid=$baseUuid,timestamp=$timestamp"
        }

        val params = mutableMapOf<String, Any?>(
                "platform" to "android",
                "token" to UserInfoManager.token?.token,
                "package_name" to "com.solvotra.aishang"
        )
        // The library helper merges these params into the query string of the given url.
        val realUrl = _Requests.encodeUrl(url, params)
        loadUrl(realUrl, headers)
    }
}
