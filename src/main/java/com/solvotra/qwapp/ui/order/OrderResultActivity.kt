/*
 * Shows the result of a just-placed order and lets the user finish payment or SMS confirmation for
 * it. `initRequest` builds four requests: order status, code verification, SMS resend and repay.
 * The order-status result drives `initData`, which picks a layout by payment method and decides
 * which other payment method the switch row offers. The repay, verification and SDK payment paths
 * all end by reloading the order status, either directly or through the `PayCallBack` event
 * received in `changeStoreInfo`. A 60-second countdown limits how often the SMS code can be
 * resent.
 */
package com.solvotra.qwapp.ui.order

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.AliPayResult
import com.solvotra.qwapp.entity.CreateOrderEntity
import com.solvotra.qwapp.entity.PayCallBack
import com.solvotra.qwapp.entity.PayEntity
import com.solvotra.qwapp.entity.WxpayString
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.solvotra.qwapp.ui.main.MainActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Systems
import kotlinx.android.synthetic.main.activity_order_create.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

/**
 * 下单中间页
 */
class OrderResultActivity : BaseActivity(), View.OnClickListener {
    /**
     * 下单后的ID
     */
    lateinit var orderId: String
    /**
     * Payment method offered by the switch row: 12 when the order used Alipay (4) and WeChat is
     * installed, 4 when the order used WeChat (12). 0 means no alternative, so a click on the row
     * does nothing.
     */
    var otherPayid: Int = 0
    /**
     * Order-status request. Every other flow ends by reloading it so the page reflects the server
     * state.
     */
    lateinit var  loadData:LoadData<PayEntity>
    /**
     * Requests a new SMS code for this order. A completed request restarts the resend countdown.
     */
    lateinit var codeData:LoadData<Void>
    var phone: String? = null
    /**
     * Nullable only because it is built in `initView`. It is created before any request can
     * complete, so the `?.start()` calls find it set.
     */
    var timer: CountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_create)
        // If the extra is missing, `toString()` on the null String? gives the literal "null",
        // which then goes out as the order id.
        orderId = intent.getStringExtra("EXTRA-ID").toString()
        phone = intent?.getStringExtra("data")
        // Registered before the first request so that a `PayCallBack` posted during payment
        // reaches `changeStoreInfo`. It is unregistered in `onDestroy`.
        EventBus.getDefault().register(this)
        initView()
        initRequest()
    }
    private lateinit var verifyData:LoadData<Void>
    private lateinit var repayData:LoadData<CreateOrderEntity>
    /**
     * Builds each request and its completion handler, then starts only the order-status load. The
     * other three are fired later by user actions.
     */
    private fun initRequest() {
         loadData = LoadData(Api.OrderBought, this@OrderResultActivity)
        loadData._setOnLoadingListener(object : LoadingHelper<PayEntity>(layout_context,loadData){
            override fun __onComplete(request: HttpRequest?, result: IHttpResult<PayEntity>) {
                // `initData` runs before the success check, so the layout is updated from whatever
                // data the result carries.
                initData(result.data)
                if (result.isSuccess){
                    tv_time.isEnabled = false
                    // On a successful load the resend link is disabled and the 60-second countdown
                    // starts, matching the code the server is shown to have just sent.
                    timer?.start()
                    // The ad block is shown only when the response carries an ad. Tapping the
                    // image hands off to the ad's own `goLink`.
                    if(result.data.ads != null){
                        ll_ads.visibility = View.VISIBLE
                        Glide.with(iv_ad)
                                .load(result.data.ads.img_url)
                                .into(iv_ad)

                        iv_ad.setOnClickListener({
                            result.data.ads.goLink(it.context)
                        })

                    }else{
                        ll_ads.visibility = View.GONE
                    }
                }
            }

        })
        // The order id is passed as the URL path id. Later calls to `_reLoadData` reuse these
        // parameters.
        loadData._refreshData(LoadData.URL_PATH_ID to orderId)
        verifyData = LoadData(Api.VerifyCode, this@OrderResultActivity)
        verifyData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this@OrderResultActivity){
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                // After a verification attempt the order is reloaded, so `msg_validate` decides
                // whether the success layout appears.
                loadData._reLoadData(true)
            }

        })
         codeData = LoadData(Api.SendSMSCode, this@OrderResultActivity)
        codeData._setOnLoadingListener(object :SimpleProgressRequestListener<Void>(this@OrderResultActivity){
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                tv_time.isEnabled = false
                timer?.start()
            }

        })

        repayData = LoadData(Api.OrderRePay, this@OrderResultActivity)
        repayData._setOnLoadingListener(object : SimpleProgressRequestListener<CreateOrderEntity>(this@OrderResultActivity){
            override fun __onComplete(request: HttpRequest, result: IHttpResult<CreateOrderEntity>) {
                // Uses the method chosen in `initData`, not the order's original one. The repay
                // response carries the payment string for each SDK, and only the matching one is
                // passed on.
                when(otherPayid){
                    12->{//微信支付
                       wxPay(result.data.wxpay_string)
                    }
                    4->{//支付宝支付
                        alipay(result.data.alipay_string)
                    }
                }
            }

        })
    }



    /**
     * Switches on `pay_id`: "3" is the SMS-code flow, "4" Alipay, "12" WeChat. A null id becomes
     * "" and matches no branch, which leaves the layout untouched apart from hiding the switch
     * row.
     */
    fun initData(data: PayEntity){
        // Hidden first so that a reload after a successful payment does not keep showing a stale
        // switch option.
        ll_repaychanged.visibility = View.GONE
        when((data.pay_id?:"")){
            "3" ->{//云联码支付
                // "1" means the SMS code was already confirmed. Any other value shows the
                // four-digit code entry.
                if (data.msg_validate == "1"){//已经验证了
                    iv_image.visibility = View.VISIBLE
                    iv_image.setImageResource(R.drawable.down_ok)
                    tv_value.visibility = View.GONE
                    tv_status.visibility = View.VISIBLE
                    tv_status.text = "验证成功"
                    tv_submit.visibility = View.GONE
                    layout_code.visibility = View.GONE
                    tv_title.visibility = View.GONE
                    tv_desc.text = "感谢您的支持,我们将优先为您发货,祝生活愉快!"
                }else{
                    iv_image.visibility = View.GONE
                    tv_value.visibility = View.VISIBLE
                    tv_value.text = ""
                    tv_status.visibility = View.GONE
                    tv_submit.visibility = View.GONE
                    layout_code.visibility = View.VISIBLE

                    // `substring(7)` keeps everything after the seventh character. For an 11-digit
                    // mobile number that is the last four digits. A null phone prints "null".
                    tv_desc.text = "为保证您能及时收到商品,避免客服电话打扰确定订单,短信确认后可享受快速发货验证码已发送至手机尾号${phone?.substring(7)}"
                    tv_title.text = "下单成功,请输入短信验证码"
                    tv_title.visibility = View.VISIBLE
                }

            }

            "4" ->{//支付宝支付
                // `is_paid` "1" is the paid state. Any other value shows the failure layout with a
                // retry button.
                if(data.is_paid == "1"){
                    iv_image.visibility = View.VISIBLE
                    iv_image.setImageResource(R.drawable.down_ok)
                    tv_value.textColor = resources.getColor(R.color.font_green)
                    tv_value.text = data.order_amount
                    tv_status.visibility = View.VISIBLE
                    tv_status.text = "支付成功"
                    tv_submit.visibility = View.GONE
                    tv_title.visibility = View.GONE
                }else{//支付失败
                    iv_image.visibility = View.VISIBLE
                    iv_image.setImageResource(R.drawable.done_warn)
                    tv_value.textColor = resources.getColor(R.color.font_red)
                    tv_value.text = data.order_amount
                    tv_status.text = "支付失败"
                    tv_submit.visibility = View.VISIBLE
                    tv_submit.text = "重新支付${data.order_amount}"
                    tv_desc.text = "请重新支付"
                    // Retry reuses the Alipay string from this status response rather than
                    // requesting a new one.
                    tv_submit.setOnClickListener {
                        alipay(data.alipay_string)
                    }
                    // WeChat is offered as the alternative only when the WeChat app is installed.
                    // Otherwise `otherPayid` keeps its previous value.
                    if (WXAPIFactory.createWXAPI(getApplication(), "YOUR_WX_APP_ID", true).isWXAppInstalled){
                        ll_repaychanged.visibility = View.VISIBLE
                        tv_changepay.text = "微信支付"
                        var drawable = resources.getDrawable(R.drawable.pay_wx)
                        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                        tv_changepay.setCompoundDrawables(drawable, null, null, null)
                        otherPayid = 12
                    }

                }
            }
            "12"->{//微信支付
                if(data.is_paid == "1"){
                    iv_image.visibility = View.VISIBLE
                    iv_image.setImageResource(R.drawable.down_ok)
                    tv_value.visibility = View.VISIBLE
                    tv_value.textColor = resources.getColor(R.color.font_green)
                    tv_value.text = data.order_amount
                    tv_status.text = "支付成功"
                    tv_title.visibility = View.GONE
                    tv_submit.visibility = View.GONE
                }else{
                    iv_image.visibility = View.VISIBLE
                    iv_image.setImageResource(R.drawable.done_warn)
                    tv_value.visibility = View.VISIBLE
                    tv_value.textColor = resources.getColor(R.color.font_red)
                    tv_value.text = data.order_amount
                    tv_status.text = "支付失败"
                    tv_desc.text = "请重新支付"
                    tv_submit.visibility = View.VISIBLE
                    tv_submit.text = "重新支付${data.order_amount}"
                    tv_submit.setOnClickListener {
                        wxPay(data.wxpay_string)
                    }
                    // Unlike the Alipay branch, no install check is made here, so Alipay is always
                    // offered as the alternative.
                    ll_repaychanged.visibility = View.VISIBLE
                    tv_changepay.text = "支付宝支付"
                    var drawable = resources.getDrawable(R.drawable.buy_zfb)
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                    tv_changepay.setCompoundDrawables(drawable, null, null, null)
                    otherPayid = 4
                }
            }
        }

    }



    /**
     * 初始化页面
     */
    private fun initView() {
        tv_goShop.setOnClickListener(this)
        tv_order.setOnClickListener(this)
        ll_paychange.setOnClickListener(this)
        // Only `onTextChanged` acts. Every edit redraws the four digit boxes and may submit the
        // code.
        edit_privacy.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                setPassword(s)
            }

        })
        // 60 000 ms with a tick every 1000 ms. A tick at 59 000 ms left shows "59s", because the
        // division is integer.
        timer = object : CountDownTimer(60000,1000) {
            override fun onTick(millisUntilFinished: Long) {
                tv_time.text= "${millisUntilFinished/1000}s可重新获取"
                // Replaces the click handler with an empty one, so taps during the countdown do
                // nothing even if the view is clickable.
                tv_time.setOnClickListener {
                }
            }

            override fun onFinish() {
                tv_time.isEnabled = true
                tv_time.text = "重新获取验证码"
                // Restores the resend action once the countdown ends. The same parameters are sent
                // as in the initial handler below.
                tv_time.setOnClickListener {
                    codeData._refreshData("mobile" to phone , "type" to "1", "order_id" to orderId)
                }
            }
        }
        // Initial handler, used before any countdown has run. Each countdown swaps it out through
        // `onTick` and `onFinish`.
        tv_time.setOnClickListener {
            codeData._refreshData("mobile" to phone , "type" to "1", "order_id" to orderId)

        }
    }
    private var msgApi: IWXAPI? = null
    /**
     * 微信支付
     */
    fun wxPay(en: WxpayString?) {
        // The API object is created lazily and reused. `registerApp` is still called on every
        // payment with the appid from the server.
        if (this.msgApi == null) {
            this.msgApi = WXAPIFactory.createWXAPI(this, null)
        }
        // A missing payload or an empty appid stops here with a toast, and no request is sent to
        // WeChat.
        if (en == null || TextUtils.isEmpty(en.appid)) {
            Toast.makeText(this, "微信appid为空", Toast.LENGTH_SHORT).show()
            return
        }
        val req = PayReq();

        req.appId = en.appid
        req.partnerId = en.partnerid
        req.prepayId = en.prepayid
        req.packageValue = en.wxpackage
        req.nonceStr = en.noncestr
        // The WeChat request takes the timestamp as a string, so the numeric value is converted.
        req.timeStamp = en.timestamp.toString()
        req.sign = en.sign
        this.msgApi!!.registerApp(en.appid)

        this.msgApi!!.sendReq(req)

    }

    /**
     * 支付宝支付
     */
    fun alipay(info: String) {
        // `payV2` blocks until the Alipay flow returns, so it runs on a new thread. The result
        // travels back as a `PayCallBack` event, which `changeStoreInfo` receives on the main
        // thread.
        Thread(Runnable {
            val alipay = PayTask(this@OrderResultActivity)
            val result = alipay.payV2(info, true)
            val payResult = AliPayResult(result)
            val resultStatus = payResult.getResultStatus()
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                // Only success causes a reload in `changeStoreInfo`. A failure event is posted but
                // ignored there.
                EventBus.getDefault().post(PayCallBack(true))
            } else {
                EventBus.getDefault().post(PayCallBack(false))
            }
        }).start()
    }


    /**
     * 根据输入的密码控制数字的显示
     */
    fun setPassword(s: CharSequence) {
        // Copies the first four characters into the four boxes and blanks the rest. Lengths above
        // four match no branch, so the boxes keep their last state.
        when (s.length) {
            0 -> {
                tv_1.text = ""
                tv_2.text = ""
                tv_3.text = ""
                tv_4.text = ""
            }
            1 -> {
                tv_1.text = s[0].toString()
                tv_2.text = ""
                tv_3.text = ""
                tv_4.text = ""
            }
            2 -> {
                tv_1.text = s[0].toString()
                tv_2.text = s[1].toString()
                tv_3.text = ""
                tv_4.text = ""
            }
            3 -> {
                tv_1.text = s[0].toString()
                tv_2.text = s[1].toString()
                tv_3.text = s[2].toString()
                tv_4.text = ""
            }
            4 -> {
                tv_1.text = s[0].toString()
                tv_2.text = s[1].toString()
                tv_3.text = s[2].toString()
                tv_4.text = s[3].toString()
            }
        }
        // Verification fires only at exactly four characters. For example, typing "1234" sends the
        // code once, and deleting one digit and retyping it sends it again.
        if (s.length == 4)
            verifyData._refreshData("mobile" to phone , "type" to "1","captcha" to s,"order_id" to orderId)
    }

    override fun onClick(v: View) {
        when (v.id) {
            com.solvotra.aishang.R.id.tv_goShop -> {
                // `CLEAR_TOP` returns to an existing `MainActivity` by clearing the activities
                // above it, this page included.
                val intent = Intent(this, MainActivity::class.java).putExtra("FDSAF", 0)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
            com.solvotra.aishang.R.id.tv_order -> {
                startActivity<OrderDetailActivity>("EXTRA-ID" to orderId)
                // Finished so that going back from the order detail does not return to this result
                // page.
                finish()
            }
            com.solvotra.aishang.R.id.ll_paychange ->{
                // 0 means `initData` has offered no alternative method. The device IP is sent as
                // `spbill_create_ip` together with the new `pay_id`.
                if (otherPayid != 0){
                    repayData._refreshData("order_id" to orderId,"pay_id" to otherPayid , "spbill_create_ip" to _Systems.getGPRSIp())
                }
            }
        }
    }

    /**
     * Receives the payment outcome on the main thread, which is required because the reload
     * updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeStoreInfo(info: PayCallBack){
        if(info.isSuccess){
            setResult(Activity.RESULT_OK)
            // `RESULT_OK` tells the caller that payment succeeded. The reload then switches the
            // page to its paid layout.
            loadData._reLoadData(true)
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops pending ticks from writing to the views of a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
        timer?.cancel()
    }
}
