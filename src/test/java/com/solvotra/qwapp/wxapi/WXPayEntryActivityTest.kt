/*
 * Plays a WeChat payment round trip from end to end. The confirm screen's submit starts WeChat
 * with a prepay id, and the latest order is read. weChatAnswers then sends a PayResp through the
 * SDK's MMessageActV2 channel from a context that claims WeChat's package, and builds
 * WXPayEntryActivity from the intent that starts. A cancel leads to the order result screen in its
 * failed state. A second failure from there leaves that screen open and the order unpaid.
 */
package com.solvotra.qwapp.wxapi

import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.order.OrderResultActivity
import com.solvotra.qwapp.ui.order.confirm
import com.solvotra.qwapp.ui.order.installWeChat
import com.solvotra.qwapp.ui.order.text
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class WXPayEntryActivityTest : AppTest() {
    /** The WeChat app answering a payment: it starts <app>.wxapi.WXPayEntryActivity through the SDK's channel. */
    private fun weChatAnswers(errCode: Int): WXPayEntryActivity {
        val app = RuntimeEnvironment.getApplication()
        val bundle = Bundle().apply {
            // toBundle writes the errCode into the same bundle the channel sends.
            PayResp().also { it.errCode = errCode }.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        // The wrapper reports WeChat's package name, so the message appears to be sent by WeChat.
        MMessageActV2.send(object : ContextWrapper(app) { override fun getPackageName() = "com.tencent.mm" }, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            content = "weixin://pay"
            this.bundle = bundle
        })
        // send starts an activity through the application, and the entry activity is built from
        // that intent.
        return Robolectric.buildActivity(WXPayEntryActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun weChatCancelAndFailureReachConfirmAndResult() {
        installWeChat()
        signIn()
        val a = confirm(Intent().putExtra("EXTRA-ID", "5").putExtra("data", "501"))
        a.findViewById<View>(R.id.tv_submit).performClick()
        val toWeChat = nextStarted(a)
        val order = ShopServer.table("orders").last().asJsonObject
        assertEquals("12", order["pay_id"].asString)
        assertEquals("com.tencent.mm", toWeChat.component!!.packageName)
        // The prepay id is the order's sn with wx in front: sn 123 gives wx123.
        assertEquals("wx" + order["order_sn"].asString, toWeChat.getStringExtra("_wxapi_payreq_prepayid"))
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL).isFinishing)
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast())
        val result = nextStarted(a)
        assertEquals(OrderResultActivity::class.java.name, result.component!!.className)
        // A cancel starts OrderResultActivity from the confirm screen and finishes that screen.
        assertTrue(a.isFinishing)
        val r = Robolectric.buildActivity(OrderResultActivity::class.java, result).setup().get()
        idleUntil("the unpaid order") { text(r, R.id.tv_status) == "支付失败" }
        assertEquals("支付宝支付", text(r, R.id.tv_changepay))
        r.findViewById<View>(R.id.tv_submit).performClick()
        assertEquals("com.tencent.mm", nextStarted(r).component!!.packageName)
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_COMM).isFinishing)
        // Idling the main looper runs posted work before the status is read again. The status must
        // still show the failed text.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("支付失败", text(r, R.id.tv_status))
        assertFalse(r.isFinishing)
        assertEquals(0, order["paid"].asInt)
    }
}
