package com.solvotra.qwapp

import android.app.Application
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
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
        // every refresh layout pulls and loads more through these; the layouts name none
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ -> ClassicsHeader(context) }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ -> ClassicsFooter(context) }
        if (Constant.isAgree) installSDK(this)
    }
}
