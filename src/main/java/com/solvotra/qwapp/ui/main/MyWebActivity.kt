/*
 * Shows a web page in a CustomWebView with a title chosen by the intent's type extra: a
 * caller-supplied URL, or the user agreement or privacy policy page under Constant.BASE_HOST. Each
 * URL gets the same platform and package query parameters, and the user token is added only for
 * pages on the app's own host as judged by isAppHost.
 */
package com.solvotra.qwapp.ui.main

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.widget.CustomWebView

class MyWebActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var type:String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_web)
        // The type extra is required; a missing one throws at the !!, and a type that matches none
        // of the three branches leaves the page blank.
        type = intent?.getStringExtra("123123")!!
        findViewById<ImageView>(R.id.tv_titleBar_back).setOnClickListener(this)
        when(type){
            "web"->{
                findViewById<TextView>(R.id.tv_titleBar_title).text = "体验版"
                val url = intent?.getStringExtra("data")
                val join = if (url?.contains('?') == true) "&" else "?"
                // Only URLs whose host and scheme both match BASE_HOST get the token and go
                // through loadUrlWithToken; all others load with just the plain parameters.
                if (isAppHost(url)) {
                    findViewById<CustomWebView>(R.id.webView).loadUrlWithToken("$url${join}token=${UserInfoManager.token?.token}&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
                } else {
                    findViewById<CustomWebView>(R.id.webView).loadUrl("$url${join}platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
                }
            }
            "user_agreement"->{
                findViewById<TextView>(R.id.tv_titleBar_title).text = "用户协议"
                findViewById<CustomWebView>(R.id.webView).loadUrlWithToken("${Constant.BASE_HOST}web/service/user_agreement?token=${UserInfoManager.token?.token}&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
            }
            "privacy_policy"->{
                findViewById<TextView>(R.id.tv_titleBar_title).text = "隐私政策"
                findViewById<CustomWebView>(R.id.webView).loadUrlWithToken("${Constant.BASE_HOST}web/service/privacy_policy?token=${UserInfoManager.token?.token}&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
            }
        }

    }

    private fun isAppHost(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val target = Uri.parse(url)
        val base = Uri.parse(Constant.BASE_HOST)
        // A URL without a host, such as a relative path, counts as not the app's host.
        val host = target.host ?: return false
        return host.equals(base.host, ignoreCase = true) &&
                target.scheme.equals(base.scheme, ignoreCase = true)
    }

    fun onReturn(v: View) {
        this.finish()
    }

    override fun onClick(v: View) {
        if(v.id == R.id.tv_titleBar_back){
            onBackPressed()
        }
    }
}
