/*
 * Runs the login screen, which offers account-and-password, phone-and-SMS-code, WeChat and QQ
 * sign-in, and sends each one through a LoadData request built in initRequest. initView sets up
 * the views, the click handlers and the countdown timer. Registering with EventBus lets wxLogin
 * receive the WeChat authorization code. The WeChat path takes two requests: the code fetches an
 * access token, and that request's completion starts the same third-party login that QQ uses. The
 * account, phone and third-party logins share one progress listener that stores the returned user,
 * posts an event, returns RESULT_OK and closes the screen.
 */
package com.solvotra.qwapp.ui.user

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.util.Base64
import android.view.View

import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.EventEntity
import com.solvotra.qwapp.entity.LoginEntity
import com.solvotra.qwapp.entity.WeiXinEntity
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.zhusx.core.debug.LogUtil
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Encryptions
import com.zhusx.core.utils._Strings

import kotlinx.android.synthetic.main.activity_login.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : BaseActivity() {

    /**
     * Exchanges the WeChat authorization code for a token; its completion feeds threeLoginData.
     */
    private lateinit var accessTokenData: LoadData<WeiXinEntity>
    private lateinit var accountLoginData: LoadData<LoginEntity>
    private lateinit var codeData: LoadData<Void>
    private lateinit var phoneLoginData: LoadData<LoginEntity>
    /**
     * Shared by QQ, which calls _loadData, and WeChat, which calls _refreshData; the "platform"
     * parameter tells the two apart.
     */
    lateinit var threeLoginData: LoadData<LoginEntity>

    /**
     * Created in initView, started only after the SMS code request completes, and cancelled in
     * onDestroy.
     */
    lateinit var timer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initView()
        initRequest()
        // Lets wxLogin receive EventEntity posts; onDestroy undoes this.
        EventBus.getDefault().register(this)
    }

    private fun initRequest() {
        accountLoginData = LoadData(Api.LoginForAccount, this)
        threeLoginData = LoadData(Api.LoginForThree, this)
        phoneLoginData = LoadData(Api.LoginForPhone, this)
        // One listener instance serves all three login requests, so every successful login takes
        // the same path: show the server message, store result.data.user_data as the current user,
        // broadcast, and finish with RESULT_OK.
        object : SimpleProgressRequestListener<LoginEntity>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<LoginEntity>) {
                showToast(result.message)
                UserInfoManager.user = result.data.user_data
                // Posts a plain String, so wxLogin, which takes EventEntity, does not receive it.
                EventBus.getDefault().post("FASFSF")
                // Tells the screen that started this one for a result that the login succeeded.
                setResult(RESULT_OK)
                finish()
            }
        }.apply {
            accountLoginData._setOnLoadingListener(this)
            threeLoginData._setOnLoadingListener(this)
            phoneLoginData._setOnLoadingListener(this)
        }

        codeData = LoadData(Api.SendSMSCode, this)
        object : SimpleProgressRequestListener<Void>(this) {
            // The button is disabled only once the server confirms the send, so a failed request
            // leaves it clickable.
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                showToast(result.message)
                tv_getCode.isEnabled = false
                timer.start()
            }
        }.apply {
            codeData._setOnLoadingListener(this)
        }

        accessTokenData = LoadData(Api.AccessToken, this)
        object : SimpleProgressRequestListener<WeiXinEntity>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<WeiXinEntity>) {
                // Second WeChat step: the token and openid from the AccessToken response go to the
                // same third-party login that QQ uses.
                threeLoginData._refreshData(
                    "platform" to "weixin",
                    "access_token" to result.data.access_token,
                    "openid" to result.data.openid
                )
            }
        }.apply {
            accessTokenData._setOnLoadingListener(this)
        }
    }

    private fun initView() {
        // Third-party options are considered only when UserInfoManager.status is non-zero; with
        // status 0 the WeChat icon keeps its layout visibility and the third-party title is
        // hidden.
        val isShow = UserInfoManager.status != 0
        var is_show_wx = false
        if (isShow) {
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(
                    application,
                    "YOUR_WECHAT_APP_ID",
                    true
                )
                wxApi!!.registerApp("YOUR_WECHAT_APP_ID")
            }
            // The WeChat icon is made visible only when the WeChat app is installed; otherwise the
            // title below is hidden.
            is_show_wx = wxApi!!.isWXAppInstalled
            if (is_show_wx) {
                iv_wxLogin.visibility = View.VISIBLE
            }
        }
        if (!is_show_wx) {
            tv_3logtitle.visibility = View.GONE
        }
        ll_ppcontener.visibility = View.GONE
        //倒计时30秒
        timer =
            object : CountDownTimer(30000, 1000) { //这中CountDownTimer 是安卓自身的 计时器，
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division floors the seconds, for example 29400 ms left shows "29s".
                    tv_getCode.text = "${millisUntilFinished / 1000}s可重新获取"
                }

                override fun onFinish() {
                    //结束后要做的事情
                    tv_getCode.text = "获取短信验证码"
                    // Re-enabling the button here is what allows another code request after the 30
                    // seconds.
                    tv_getCode.isEnabled = true
                }
            }

        // The toggle moves the flipper between its login forms: checked shows the next form and
        // unchecked shows the previous one.
        toggleBtn.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewFlipper.showNext()
            } else {
                viewFlipper.showPrevious()
            }
        }
        iv_wxLogin.setOnClickListener(this)
        iv_qqLogin.setOnClickListener(this)
        tv_accountLogin.setOnClickListener(this)
        tv_phoneLogin.setOnClickListener(this)
        tv_userProtocol.setOnClickListener(this)
        tv_protocol.setOnClickListener(this)
        tv_privateProtocol.setOnClickListener(this)
        tv_getCode.setOnClickListener(this)
        // If the toggle starts unchecked, this fires the listener registered above and advances
        // the flipper once at startup.
        toggleBtn.isChecked = true
        // Phone-class input gives a keypad of digits and phone symbols for typing the code.
        edit_code.inputType = InputType.TYPE_CLASS_PHONE
        // Assigning flags replaces every paint flag with underline alone, which is why
        // anti-aliasing is switched back on next.
        tv_userProtocol.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tv_userProtocol.paint.isAntiAlias = true
        tv_protocol.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tv_protocol.paint.isAntiAlias = true
        tv_privateProtocol.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tv_privateProtocol.paint.isAntiAlias = true
    }

    /**
     * Created lazily by initView or by the WeChat click, whichever runs first, then reused and
     * unregistered in onDestroy.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Every action that contacts a login or SMS endpoint first requires the agreement checkbox;
     * the three protocol links do not.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_wxLogin -> {
                if (!checkbox.isChecked) {
                    showToast("请阅读并同意协议")
                    return
                }
                if (wxApi == null) {
                    wxApi = WXAPIFactory.createWXAPI(
                        application,
                        "YOUR_WECHAT_APP_ID",
                        true
                    )
                    wxApi!!.registerApp("YOUR_WECHAT_APP_ID")
                }
                if (wxApi!!.isWXAppInstalled) {
                    showToast("正在调起,请稍后....")
                    // The authorization request hands off to WeChat; in this class, wxLogin is
                    // what turns a returned EventEntity code into the token request.
                    val req = SendAuth.Req()
                    req.scope = "snsapi_userinfo"
                    req.state = "quwang_wechat_login"
                    wxApi!!.sendReq(req)
                } else {
                    showToast("请安装最新版微信")
                }
            }
            R.id.iv_qqLogin -> {
                if (!checkbox.isChecked) {
                    showToast("请阅读并同意协议")
                    return
                }
                if (mTencent == null) {
                    mTencent = Tencent.createInstance("", this)
                }
                mTencent!!.logout(this)
                // Created once and kept, because onActivityResult must pass this same listener to
                // the SDK when QQ returns.
                if (tencentLoginListener == null) {
                    tencentLoginListener = object : IUiListener {
                        override fun onComplete(result: Any) {
                            if (LogUtil.DEBUG) LogUtil.e(result.toString())
                            try {
                                val jsonObject = result as JSONObject
                                // A missing "openid" or "access_token" throws JSONException, which
                                // is printed, and no login request is sent.
                                val openId = jsonObject.getString("openid")
                                val accessToken = jsonObject.getString("access_token")
                                // QQ sends its openid under "access_uid", while WeChat sends it as
                                // "openid".
                                threeLoginData._loadData(
                                    "platform" to "qq",
                                    "access_uid" to openId,
                                    "access_token" to accessToken
                                )
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }

                        // Cancel and warning do nothing, so the user simply stays on this screen.
                        override fun onCancel() {}
                        override fun onError(e: UiError) {
                            if (LogUtil.DEBUG) LogUtil.e(
                                "onError-> code:" + e.errorCode + ", msg:"
                                        + e.errorMessage + ", detail:" + e.errorDetail
                            )
                        }

                        override fun onWarning(warning: Int) {}
                    }
                }
                mTencent!!.login(this, "all", tencentLoginListener)
            }
            // Each protocol link opens WebActivity with the same extra key and a different value
            // naming the document.
            R.id.tv_privateProtocol -> startActivity<WebActivity>("123123" to "privacy_policy")
            R.id.tv_userProtocol -> startActivity<WebActivity>("123123" to "user_agreement")
            R.id.tv_protocol -> startActivity<WebActivity>("123123" to "legal")
            R.id.tv_getCode -> {
                if (!checkbox.isChecked) {
                    showToast("请阅读并同意协议")
                    return
                }
                // Blank is checked before format, so the user sees the more specific message.
                if (edit_phone.text.toString().isBlank()) {
                    showToast("请输入手机号")
                    return
                }
                if (!_Strings.isMobilePhone(edit_phone.text.toString())) {
                    showToast("请输入正确的手机号")
                    return
                }
                // The number is sent Base64 encoded with "type" fixed at "4"; Base64.DEFAULT adds
                // a trailing newline, so an 11-digit number becomes 16 characters plus "\n".
                codeData._refreshData(
                    "mobile" to Base64.encodeToString(
                        edit_phone.text.toString().toByteArray(), Base64.DEFAULT
                    ),
                    "type" to "4"
                )
            }

            R.id.tv_accountLogin -> {
                //账号密码登录
                val account = edit_account.text.toString()
                if (!checkbox.isChecked) {
                    showToast("请阅读并同意协议")
                    return
                }
                if (account.isBlank()) {
                    showToast("请输入账号/手机号")
                    return
                }
                // The password is read only after the account passes its check.
                val password = edit_password.text.toString()
                if (password.isBlank()) {
                    showToast("请输入密码")
                    return
                }
                // The password goes out only as its hex MD5 digest, which is 32 hex characters.
                accountLoginData._refreshData(
                    "user_name" to account,
                    "password" to _Encryptions.encodeHex(_Encryptions.Digest.MD5, password)
                )
            }
            R.id.tv_phoneLogin -> {
                //手机号验证码登录
                if (!checkbox.isChecked) {
                    showToast("请阅读并同意协议")
                    return
                }
                if (edit_phone.text.toString().isBlank()) {
                    showToast("请输入手机号")
                    return
                }
                // Encoded the same way as in the code request, but this path checks only for blank
                // and does not check the format.
                val phone = Base64.encodeToString(
                    edit_phone.text.toString().toByteArray(), Base64.DEFAULT
                )
                val code = edit_code.text.toString()
                if (code.isBlank()) {
                    showToast("请输入验证码")
                    return
                }
                // The captcha is sent exactly as typed, without encoding.
                phoneLoginData._refreshData("mobile" to phone, "captcha" to code)
            }
        }
    }

    /**
     * Both fields stay null until the first QQ tap.
     */
    private var mTencent: Tencent? = null
    private var tencentLoginListener: IUiListener? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // QQ reports back through this activity's result; forwarding it with the stored listener
        // is what triggers onComplete, and nothing is forwarded before the first QQ tap.
        if (tencentLoginListener != null) Tencent.onActivityResultData(
            requestCode,
            resultCode,
            data,
            tencentLoginListener
        )
    }

    /**
     * Handles only EventEntity posts whose key is "AAAAAA"; their code starts the token request,
     * and other keys are ignored.
     */
    @Subscribe
    fun wxLogin(info: EventEntity) {
        if (info.key == "AAAAAA") {
            accessTokenData._refreshData("code" to info.code)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel() //activty销毁，必须关闭计时器
        // Uses a safe call because wxApi exists only if initView saw a non-zero status or the
        // WeChat icon was tapped.
        wxApi?.unregisterApp()
        // Pairs with the registration in onCreate, so the bus stops delivering to this finished
        // activity.
        EventBus.getDefault().unregister(this)
    }
}
