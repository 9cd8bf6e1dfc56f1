/*
 * Checks what OrderResultActivity shows after a buy-now order is submitted from
 * OrderConfirmActivity with the second listed pay method. With WeChat installed, the stored order
 * has pay_id 4 and the result screen shows it unpaid; switching pay method moves it to pay_id 12
 * and starts WeChat. In the cash-on-delivery test, run without installWeChat, the result screen
 * shows an SMS code form instead. That test walks through the form's countdown, resend, code check
 * and its two exit buttons.
 */
package com.solvotra.qwapp.ui.order

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.gson.JsonObject
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class OrderResultActivityTest : AppTest() {
    /**
     * Buy-now extras: the goods id under "EXTRA-ID" and a further value under "data". The
     * resulting order is expected to total 93.00.
     */
    private val buyNow = Intent().putExtra("EXTRA-ID", "5").putExtra("data", "501")

    /** Signs in, submits the buy-now order with the second pay method; the confirm screen, the screen it starts and the order. */
    private fun buyWithTheSecondPayMethod(): Triple<OrderConfirmActivity, Intent, JsonObject> {
        signIn()
        val a = confirm(buyNow)
        rows(a, R.id.recyclerView).getChildAt(1).performClick()
        a.findViewById<View>(R.id.tv_submit).performClick()
        // The order is the last row of the server's orders table, the one just submitted. It is
        // the stored row, which is why later assertions see its pay_id and status change.
        return Triple(a, nextStarted(a), ShopServer.table("orders").last().asJsonObject)
    }

    @Test
    fun alipayOrderLandsUnpaidOnResultWhichSwitchesToWeChat() {
        installWeChat()
        // the Alipay SDK, with neither its app nor its service here, answers "not paid"
        val (a, intent, order) = buyWithTheSecondPayMethod()
        assertEquals(OrderResultActivity::class.java.name, intent.component!!.className)
        assertEquals(order["order_id"].asString, intent.getStringExtra("EXTRA-ID"))
        assertEquals("4", order["pay_id"].asString)
        // The confirm screen finishes itself once it has started the result screen.
        assertTrue(a.isFinishing)
        val r = Robolectric.buildActivity(OrderResultActivity::class.java, intent).setup().get()
        idleUntil("the unpaid order") { text(r, R.id.tv_status) == "支付失败" }
        assertEquals("93.00", text(r, R.id.tv_value))
        assertEquals("重新支付93.00", text(r, R.id.tv_submit))
        assertEquals("微信支付", text(r, R.id.tv_changepay))
        // Changing the pay method updates the stored order to pay_id 12 and starts WeChat with a
        // prepay id built from order_sn. paid stays 0 because nothing has been paid.
        r.findViewById<View>(R.id.ll_paychange).performClick()
        val toWeChat = nextStarted(r)
        assertEquals("12", order["pay_id"].asString)
        assertEquals("wx" + order["order_sn"].asString, toWeChat.getStringExtra("_wxapi_payreq_prepayid"))
        assertEquals(0, order["paid"].asInt)
    }

    @Test
    fun cashOnDeliveryChecksTheSmsCodeAndRoutesButtons() {
        val (_, intent, order) = buyWithTheSecondPayMethod()
        // On this path the phone number arrives under "data", and the code form shows it by its
        // last four digits.
        assertEquals("13800000000", intent.getStringExtra("data"))
        val r = Robolectric.buildActivity(OrderResultActivity::class.java, intent).setup().get()
        idleUntil("the code form") { r.findViewById<View>(R.id.layout_code).visibility == View.VISIBLE }
        assertEquals("下单成功,请输入短信验证码", text(r, R.id.tv_title))
        assertTrue(text(r, R.id.tv_desc).endsWith("尾号0000"))
        // after the countdown, a new code can be asked for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("重新获取验证码", text(r, R.id.tv_time))
        r.findViewById<View>(R.id.tv_time).performClick()
        idleUntil("the countdown again") { !r.findViewById<View>(R.id.tv_time).isEnabled }
        // The code comes from ShopServer.smsCode for type "1" and this number. Entering it
        // triggers the check with no submit click, and the order then gets msg_validate "1" and
        // status 1.
        r.findViewById<EditText>(R.id.edit_privacy).setText(ShopServer.smsCode("1", "13800000000"))
        idleUntil("the check") { text(r, R.id.tv_status) == "验证成功" }
        assertEquals("1", order["msg_validate"].asString)
        assertEquals(1, order["status"].asInt)
        // tv_goShop starts MainActivity and leaves this screen open, whereas tv_order opens the
        // order's detail and finishes it.
        r.findViewById<View>(R.id.tv_goShop).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(r).component!!.className)
        assertFalse(r.isFinishing)
        r.findViewById<View>(R.id.tv_order).performClick()
        val detail = nextStarted(r)
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(order["order_id"].asString, detail.getStringExtra("EXTRA-ID"))
        assertTrue(r.isFinishing)
    }
}
