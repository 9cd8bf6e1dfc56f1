/*
 * Hosts a WebView whose page is chosen by the "123123" intent extra. onCreate reads that extra
 * into type. init configures the view, a chrome client and a link-routing client, and initView
 * maps type to a title and a URL, most built from Constant.BASE_HOST plus the user's token and
 * fixed query parameters. Page scripts reach the activity through JsToAndroid under the name "zt".
 * coursePayStringCreat and vipPayStringCreat parse JSON and start LoadData payment requests, whose
 * outcome comes back as PayCallBack events on EventBus. File inputs in the page open one system
 * chooser, and onActivityResult routes its result to whichever upload callback is pending.
 */
package com.solvotra.qwapp.ui.user

import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.PayCallBack
import com.solvotra.qwapp.entity.PayEntity
import com.solvotra.qwapp.manager.PayHelp
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.tools.JsToAndroid
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhusx.core.helper._WebViewHelper
import com.zhusx.core.utils._Systems
import kotlinx.android.synthetic.main.activity_web.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class WebActivity : BaseActivity() {

    /**
     * Request code that lets onActivityResult tell the file chooser's result apart from any other
     * result.
     */
    private val FILE_CHOOSER_RESULT_CODE = 11
    /**
     * Pending single-file callback from the openFileChooser hooks; it is held until
     * onActivityResult answers it, then cleared.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending multi-file callback from onShowFileChooser; onActivityResultAboveL answers it with
     * an array or null and then clears it.
     */
    private var mUploadCallbackAboveL: ValueCallback<Array<Uri>>? = null

    /**
     * Page key from the launching intent; initView switches on it and onReceivedTitle checks it.
     */
    private lateinit var type: String
    var payHelp: PayHelp? = null
    /**
     * Set only when a VIP payment request is sent; changeStoreInfo reads it to step back one page
     * instead of reloading, then clears it.
     */
    private var isBuyVip: Boolean = false
    private lateinit var payCourseData: LoadData<PayEntity>
    private lateinit var payVipData: LoadData<PayEntity>
    /**
     * Created by the first pay_id "12" request and reused by later ones.
     */
    private var wxApi: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // Registered before any page loads, so payment events can reach this activity; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this)

        // The extra is required: without it the !! throws during onCreate.
        type = intent?.getStringExtra("123123")!!

        // init must run first so the clients and settings are in place before initView loads a
        // URL.
        init()
        initView()
        findViewById<ImageView>(R.id.tv_titleBar_back).setOnClickListener(this)
    }

    private fun init() {
        window.setFormat(PixelFormat.TRANSLUCENT)
        // Resize mode shrinks the layout when the keyboard opens, keeping focused page inputs in
        // view.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val settings = webView.settings
        // JavaScript must be on for the "zt" bridge added below to be reachable from the page.
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.setSupportZoom(false)
        // With these two settings the page is laid out by its viewport and zoomed out to fit the
        // screen width.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        webView.webChromeClient = object : WebChromeClient() {

            // One helper per client; each progress update is passed on to it with red and white
            // colors.
            val helper = _WebViewHelper(webView)
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                helper.onProgressChanged(view, newProgress, Color.RED, Color.WHITE)
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                // Only "web" pages take the document's title; every other key keeps the title set
                // in initView or taken from EXTRA_TITLE.
                if (type == "web") {
                    tv_titleBar_title.text = title
                }
            }

            // Older WebView file chooser callbacks
            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                // The accept type is ignored; openFileChooseProcess always offers any file type.
                mUploadMessage = uploadMsg
                openFileChooseProcess()
            }

            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                mUploadMessage = uploadMsg
                openFileChooseProcess()
            }

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String,
                                         capture: String) {
                mUploadMessage = uploadMsg
                openFileChooseProcess()
            }

            // Returning true means the app owns filePathCallback and must answer it later, which
            // onActivityResultAboveL does, even with null on cancel.
            override fun onShowFileChooser(webView: WebView,
                                                    filePathCallback: ValueCallback<Array<Uri>>,
                                                    fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                mUploadCallbackAboveL = filePathCallback
                openFileChooseProcess()
                return true
            }

        }
        webView.webViewClient = createWebViewClient()

        // js调用 java
        webView.addJavascriptInterface(JsToAndroid(this), "zt")
    }

    private fun openFileChooseProcess() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "*/*"
        startActivityForResult(
                Intent.createChooser(i, "File Browser"),
                FILE_CHOOSER_RESULT_CODE)
    }

    /**
     * Each known key sets a fixed title and loads one page; an unknown key leaves the WebView
     * empty. When UserInfoManager.token is null, string concatenation writes the text null into
     * the token parameter.
     */
    private fun initView() {
        when (type) {
            "user_agreement" -> {
                tv_titleBar_title.text = "用户协议"
                webView.loadUrlWithToken(Constant.BASE_HOST + "web/service/user_agreement?token=" + UserInfoManager.token?.token+"&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
            }
            "sdk_shared_information" -> {
                tv_titleBar_title.text = "第三方共享个人信息"
                webView.loadUrlWithToken(Constant.BASE_HOST + "web/service/sdk_shared_information?token=" + UserInfoManager.token?.token+"&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
            }
            "legal" -> {
                tv_titleBar_title.text = "法律申明"
                webView.loadUrlWithToken(Constant.BASE_HOST + "web/service/legal?token=" + UserInfoManager.token?.token+"&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
            }
            "user_info_collect_table" -> {
                tv_titleBar_title.text = "个人信息收集清单"
                webView.loadUrlWithToken(Constant.BASE_HOST + "web/service/user_info_collect_table?token=" + UserInfoManager.token?.token+"&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
            }
            "about_us" -> {
                tv_titleBar_title.text = "关于我们"
                webView.loadUrlWithToken(Constant.BASE_HOST + "web/service/about_us?token=" + UserInfoManager.token?.token+"&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
            }
            "permission_description" -> {
                tv_titleBar_title.text = "应用权限说明"
                webView.loadUrlWithToken(Constant.BASE_HOST + "web/service/permission_description?token=" + UserInfoManager.token?.token+"&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
            }
             "privacy_policy" -> {
            tv_titleBar_title.text = "隐私政策"
            webView.loadUrlWithToken(Constant.BASE_HOST + "web/service/privacy_policy?token=" + UserInfoManager.token?.token+"&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
        }
            "icp_string" -> {
                tv_titleBar_title.text = "备案号 "
                // This key loads an outside page with plain loadUrl and none of the query
                // parameters the other keys add.
                webView.loadUrl("https://beian.miit.gov.cn")
            }
            "brand" -> {
                tv_titleBar_title.text = "品牌故事"
                webView.loadUrlWithToken("http://m.shop.example/topic.php?topic_id=9421&token=" + UserInfoManager.token?.token+"&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
            }
            "integration" -> {
                tv_titleBar_title.text = "积分商城"
                webView.loadUrlWithToken(Constant.BASE_HOST + "web/integration?token=" + UserInfoManager.token?.token+"&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
            }
            "kefu" -> {
                tv_titleBar_title.text = "在线客服"
                // Loads whatever URL the token carries, or an empty string when the token or its
                // kefu_url is null.
                webView.loadUrlWithToken(UserInfoManager.token?.kefu_url.orEmpty())
            }
            "helpCenter"->{
                tv_titleBar_title.text = "客户服务"
                webView.loadUrlWithToken(Constant.BASE_HOST + "web/help-center?token=" + UserInfoManager.token?.token+"&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
            }
            "wenzhang", "web", "channel" -> {
                // A title passed as EXTRA_TITLE replaces the bar text when present.
                val intent = intent
                if (intent != null) {
                    val title = intent.getStringExtra(Intent.EXTRA_TITLE)
                    if (title != null) {
                        tv_titleBar_title.text = title
                    }
                }
                var data: String? = intent?.getStringExtra("data")
                // Relative paths are joined to the base host with exactly one slash
                if (data != null && Constant.BASE_HOST != null && !data.startsWith("http")) {
                    val baseUrl = Constant.BASE_HOST!!
                    if (baseUrl.endsWith("/") && data.startsWith("/")) {
                        data = baseUrl + data.substring(1)
                    } else if (baseUrl.endsWith("/") || data.startsWith("/")) {
                        data = Constant.BASE_HOST + data
                    } else {
                        data = Constant.BASE_HOST + "/" + data
                    }
                }
                // The separator follows any query already present: "page?id=3" gets "&token=…",
                // while "page" gets "?token=…".
                webView.loadUrlWithToken(data + (if (data?.contains('?') == true) "&" else "?") + "token=" + UserInfoManager.token?.token+"&platform=android&package_name=com.solvotra.aishang&version=5.1.9&app_store_name=as-qq")
            }
            else -> {
            }
        }
    }

    /**
     * optString returns an empty string for missing keys, so absent fields are sent empty, while
     * malformed JSON throws JSONException to the caller.
     */
    @Throws(JSONException::class)
    fun coursePayStringCreat(info: String) {
        val jsonObject = JSONObject(info)
        val courseId = jsonObject.optString("id")
        val catId = jsonObject.optString("zid")
        val couponcode = jsonObject.optString("bonus_code")
        val payId = jsonObject.optString("pay_id")

        // For pay_id "12" the WeChat app must be installed. If it is not, a background thread
        // waits about 100 ms and reloads the page on the UI thread, a toast is shown, and no
        // request is sent.
        if (payId == "12") {
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(application, "YOUR_WECHAT_APP_ID", true)
                wxApi!!.registerApp("YOUR_WECHAT_APP_ID")
            }
            if (!wxApi!!.isWXAppInstalled) {
                object : Thread() {
                    override fun run() {
                        super.run()
                        try {
                            Thread.sleep(100)
                            this@WebActivity.runOnUiThread { webView.reload() }
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                    }
                }.start()
                this.showToast("请安装微信，或选择其他支付方式")
                return
            }
        }

        // Each call replaces payCourseData with a new LoadData. Course id and zid go in as
        // positional arguments, and the rest as named pairs, with the device IP from
        // _Systems.getGPRSIp().
        payCourseData = LoadData(Api.PayCourse, this)
        payCourseData._setOnLoadingListener(CoursePayRequestListener(this))
        payCourseData._refreshData(courseId, catId,
                "pay_id" to payId,
                "spbill_create_ip" to _Systems.getGPRSIp(),
                "bonus_code" to couponcode
                )
    }


    /**
     * Follows the same path as coursePayStringCreat but sends a VIP order with delivery address
     * fields to Api.Pay and marks the purchase as VIP.
     */
    @Throws(JSONException::class)
    fun vipPayStringCreat(info: String) {
        val jsonObject = JSONObject(info)
        val vipId = jsonObject.optString("id")
        val consignee = jsonObject.optString("consignee")
        val mobile = jsonObject.optString("mobile")
        val address = jsonObject.optString("address")
        val payId = jsonObject.optString("pay_id")
        val proGoodsSn = jsonObject.optString("pro_goods_sn")
        val otherGoodsSn = jsonObject.optString("other_goods_sn")
        val bonusId = jsonObject.optString("bonus_id")
        val vipSettingId = jsonObject.optString("vip_setting_id")
        val province = jsonObject.optString("province")
        val city = jsonObject.optString("city")
        val district = jsonObject.optString("district")


        if (payId == "12") {
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(application, "YOUR_WECHAT_APP_ID", true)
                wxApi!!.registerApp("YOUR_WECHAT_APP_ID")
            }
            if (!wxApi!!.isWXAppInstalled) {
                object : Thread() {
                    override fun run() {
                        super.run()
                        try {
                            Thread.sleep(100)
                            this@WebActivity.runOnUiThread { webView.reload() }
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                    }
                }.start()
                this.showToast("请安装微信，或选择其他支付方式")
                return
            }
        }

        // Set only after the WeChat check passes, so a refused payment leaves the flag as it was.
        isBuyVip = true
        payVipData = LoadData(Api.Pay, this)
        payVipData._setOnLoadingListener(VipPayRequestListener(this))
        payVipData._refreshData(vipId,
                "pay_id" to payId,
                "consignee" to consignee,
                "spbill_create_ip" to _Systems.getGPRSIp(),
                "mobile" to mobile,
                "city" to city,
                "pro_goods_sn" to proGoodsSn,
                "other_goods_sn" to otherGoodsSn,
                "bonus_id" to bonusId,
                "address" to address,
                "vip_setting_id" to vipSettingId,
                "district" to district,
                "province" to province
 )

    }

    /**
     * The title bar's back arrow goes through onBackPressed, so it steps back in web history
     * before closing.
     */
    override fun onClick(v: View) {
        if (v.id == com.solvotra.aishang.R.id.tv_titleBar_back) {
            onBackPressed()
        }
    }

    /**
     * Chooser results go to the pending upload callback; any other request that returns RESULT_OK
     * rebuilds the page through initView.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // With no pending callback there is nothing to answer.
            if (null == mUploadMessage && null == mUploadCallbackAboveL) return
            var result: Uri? = intent?.data
            // The multi-file callback takes priority when both are set.
            if (null != mUploadCallbackAboveL) {
                onActivityResultAboveL(requestCode, resultCode, intent)
            } else if (null != mUploadMessage) {
                //处理选择的图片，回调给HTML中的file控件
                result = if (resultCode != RESULT_OK) null else result
                mUploadMessage?.onReceiveValue(result)
                mUploadMessage = null
            }
        } else if (resultCode == RESULT_OK) {
            initView()
        }
    }

    /**
     * Builds the answer for onShowFileChooser: a multi-selection fills the array from clipData,
     * then a non-null dataString replaces it with that single Uri. A result other than RESULT_OK
     * reloads the page and answers null.
     */
    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || mUploadCallbackAboveL == null) return
        var results: Array<Uri>? = null
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                val dataString = intent.dataString
                val clipData = intent.clipData
                if (clipData != null) {
                    // Example: three selected files give a three-element array, one Uri per clip
                    // item.
                    results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                }
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }
            }

        }else{
            webView.reload()
        }
        // Answering even with null completes the request the WebView is waiting on; clearing the
        // field afterwards stops a second answer.
        mUploadCallbackAboveL?.onReceiveValue(results)
        mUploadCallbackAboveL = null
    }

    /**
     * Receives string events; only the exact value "FASFSF" rebuilds the page through initView.
     */
    @Subscribe
    fun changeUserInfo(info: String) {
        if (info == "FASFSF")
            initView()
    }

    /**
     * Runs on the main thread. A successful VIP purchase with web history steps back one page and
     * clears isBuyVip. Any other success reloads, and failures are ignored. Example: with isBuyVip
     * true but no history, the page reloads and the flag stays true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeStoreInfo(info: PayCallBack) {
        if (isBuyVip && webView.canGoBack() && info.isSuccess) {
            isBuyVip = false
            webView.goBack()
        } else if (info.isSuccess) {
            webView.reload()
        }
    }

    /**
     * WebView history is used up before the activity finishes.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }
    }

    /** Pages load here; any other scheme (weixin://, alipays://, tel:, quapp://) goes to the app that takes it. */
    private fun createWebViewClient(): WebViewClient = object : WebViewClient() {
        // Both http and https begin with "http", so returning false keeps them in this WebView.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("http")) return false
            // With no app to take the scheme, startActivity throws; the error is printed and true
            // is still returned, so the WebView does not try to load the link itself.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }
    }

    /**
     * Unregistering stops EventBus from delivering to a destroyed activity; destroy releases the
     * WebView's resources.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        webView.destroy()
    }

    override fun onPause() {
        super.onPause()
        // Pause and resume are forwarded so the WebView stops and restarts its own processing
        // along with the activity.
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }
}
