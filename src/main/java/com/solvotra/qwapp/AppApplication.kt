package com.solvotra.qwapp

import android.app.Application
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhusx.core.utils._Systems

/** The application context read by the preference delegates in tools/. */
lateinit var _app: Application

/** Starts the SDKs that may only run after the user agreed to the privacy terms. */
fun installSDK(application: Application) {
    WXAPIFactory.createWXAPI(application, null).registerApp("YOUR_WECHAT_APP_ID")
}

class AppApplication : Application() {
    companion object {
        lateinit var app: AppApplication
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        _app = this
        _Systems.init(this)
        if (Constant.isAgree) installSDK(this)
    }
}
