/*
 * Receives WeChat SDK callbacks: onCreate builds the IWXAPI and hands it the launch intent, and
 * onNewIntent does the same for later intents. The SDK then calls onReq or onResp on this handler.
 * For pay responses, onResp posts PayCallBack(true) on success and PayCallBack(false) on cancel or
 * any other error code to the default EventBus, with a toast, then closes the activity.
 */
package com.solvotra.qwapp.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.solvotra.qwapp.entity.PayCallBack
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.EventBus

abstract class WXPayEntryBaseActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        // The non-null assertion holds because api was assigned on the line above.
        api!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replacing the stored intent makes getIntent return the newest one rather than the launch
        // intent.
        setIntent(intent)
        // Depends on onCreate having already set api.
        api!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {

    }

    override fun onResp(resp: BaseResp) {
        resp.let {
            if (it.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
                when (it.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
                        EventBus.getDefault().post(PayCallBack(true))
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        EventBus.getDefault().post(PayCallBack(false))
                        Toast.makeText(this, "取消支付", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        EventBus.getDefault().post(PayCallBack(false))
                        Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // Runs for every response, including non-pay ones, so the activity closes after any
        // callback.
        finish()
    }
}
