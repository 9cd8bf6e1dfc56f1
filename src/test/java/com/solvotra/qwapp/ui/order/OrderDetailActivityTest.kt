/*
 * Checks that an order placed with pay_id 12 opens in OrderDetailActivity as unpaid, with the
 * logistics link hidden, and that its confirm button hands payment to WeChat. The order is created
 * through api and looked up again with orders(0) to read its order_sn. The detail screen gets the
 * order id under "EXTRA-ID". WeChat is installed first so that the click can start an Intent into
 * its package.
 */
package com.solvotra.qwapp.ui.order

import android.content.Intent
import android.view.View
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class OrderDetailActivityTest : AppTest() {
    @Test
    fun unpaidOrderPaysAgainThroughWeChat() {
        installWeChat()
        signIn()
        val id = api("confirmOrder?is_single=1&goods_id=6&consignee=Tester&mobile=13800000000&province=1&city=101&district=10101&address=x&pay_id=12")["data"].asJsonObject["order_id"].asString
        val order = orders(0).first { it["order_id"].asString == id }
        val d = Robolectric.buildActivity(OrderDetailActivity::class.java, Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity::class.java).putExtra("EXTRA-ID", id)).setup().get()
        idleUntil("the unpaid order") { text(d, R.id.tv_status) == "待付款" }
        assertEquals("立即支付", text(d, R.id.tv_confirm))
        assertEquals(View.GONE, d.findViewById<View>(R.id.tv_logistics).visibility)
        d.findViewById<View>(R.id.tv_confirm).performClick()
        val toWeChat = nextStarted(d)
        assertEquals("com.tencent.mm", toWeChat.component!!.packageName)
        // The expected prepay id is the order_sn with "wx" in front, which ties the payment
        // request to this exact order.
        assertEquals("wx" + order["order_sn"].asString, toWeChat.getStringExtra("_wxapi_payreq_prepayid"))
        assertEquals("Sign=WXPay", toWeChat.getStringExtra("_wxapi_payreq_packagevalue"))
    }
}
