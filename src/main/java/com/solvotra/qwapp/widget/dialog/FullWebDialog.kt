/*
 * Hosts a web page in a full-screen dialog with JavaScript enabled and a JsToAndroid bridge that
 * receives both the activity and this dialog. setUrl loads the page with the current user token
 * sent twice: once as an Authorization header and once as a query parameter beside a fixed
 * platform value.
 */
package com.solvotra.qwapp.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color

import com.solvotra.qwapp.R
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.tools.JsToAndroid
import com.solvotra.qwapp.widget.CustomWebView
import com.zhusx.core.utils._Requests

class FullWebDialog(activity: Activity) : Dialog(activity, R.style.dialog_fullscreen) {
    init {
        setContentView(R.layout.dialog_webview)

        findViewById<CustomWebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<CustomWebView>(R.id.webView).setBackgroundColor(Color.parseColor("#11000000"))
        findViewById<CustomWebView>(R.id.webView).addJavascriptInterface(JsToAndroid(activity, this), "zt")
    }

    fun setUrl(url: String?) {

        // With no token, both the header and the token parameter receive null.
        val header = mutableMapOf<String, String?>()
        header["Authorization"] = UserInfoManager.token?.token

        val param: MutableMap<String, Any?> = mutableMapOf()
        param["platform"] = "android"
        param["token"] = UserInfoManager.token?.token

        val requestUrl = _Requests.encodeUrl(url, param)
        findViewById<CustomWebView>(R.id.webView).loadUrl(requestUrl, header)
    }
}
