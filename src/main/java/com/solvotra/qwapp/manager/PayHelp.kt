/*
 * Starts a payment through one of two SDKs: Alipay when the order string is non-blank, otherwise
 * the WeChat SDK with a signed request built from the entity's fields. The WeChat path only sends
 * the request and handles no result here. The Alipay path runs on a background thread and reports
 * its outcome by posting a PayCallBack on the default EventBus, so a subscriber must already be
 * registered to receive it.
 */
package com.solvotra.qwapp.manager

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.solvotra.qwapp.entity.AliPayResult
import com.solvotra.qwapp.entity.PayCallBack
import com.solvotra.qwapp.entity.PayEntity
import com.solvotra.qwapp.entity.WxpayString
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

/**
 * 支付帮助类
 */
class PayHelp(private val activity: Activity) {
    /**
     * Created lazily on the first wxPay call and reused by later calls on the same PayHelp
     * instance.
     */
    private var msgApi: IWXAPI? = null

    /**
     * Alipay is used whenever alipay_string has non-blank text. Otherwise wxpay_string must be
     * non-null, or wxPay throws.
     */
    fun toPay(payEntity: PayEntity){
        if(payEntity.alipay_string.isNullOrBlank()){
            wxPay(payEntity.wxpay_string)
        }else{
            alipay(payEntity.alipay_string)
        }
    }

    fun wxPay(en: WxpayString) {

        if (msgApi == null) {
            msgApi = WXAPIFactory.createWXAPI(activity, null)
        }
        // An empty appid shows a toast and sends nothing, although msgApi has already been created
        // by this point.
        if (TextUtils.isEmpty(en.appid)) {
            val toast = Toast.makeText(activity, "微信appid为空", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        val req = PayReq()
        req.appId = en.appid
        req.partnerId = en.partnerid
        req.prepayId = en.prepayid
        req.packageValue = en.wxpackage
        req.nonceStr = en.noncestr
        // PayReq takes the timestamp as a string, so the numeric value is converted here.
        req.timeStamp = en.timestamp.toString()
        req.sign = en.sign
        // Registers the appid carried by this order just before sending, so each request goes out
        // under its own appid.
        msgApi!!.registerApp(en.appid)
        msgApi!!.sendReq(req)
    }

    fun alipay(info: String) {
        val runnable = Runnable {
            val alipay = PayTask(activity)
            // payV2 blocks until the Alipay flow ends, which is why this call runs inside the
            // separate thread started below.
            val result = alipay.payV2(info,true)
            val aliPayResult = AliPayResult(result)
            val resultStatus: String = aliPayResult.getResultStatus()
            // Only the status "9000" counts as success; any other status, including an empty one,
            // posts PayCallBack(false).
            if (TextUtils.equals(resultStatus,"9000")){
                // 支付成功
                EventBus.getDefault().post(PayCallBack(true))
            }else{
                // 支付失败
                EventBus.getDefault().post(PayCallBack(false))
            }
        }
        // 必须异步调用
        val payThread = Thread(runnable)
        payThread.start()
    }
}
