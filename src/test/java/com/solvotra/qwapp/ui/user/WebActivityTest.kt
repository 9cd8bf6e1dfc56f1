/*
 * Checks the web page screen and its JavaScript bridge. web builds a WebActivity from a page type
 * and optional data, and bridge fetches the object it registered as zt. The tests check each page
 * type's address and Authorization header, and that each bridge method starts the expected screen
 * or action. They also check that VIP and course purchases make unpaid pay orders and two failed
 * payment answers while the page stays open.
 */
package com.solvotra.qwapp.ui.user

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.entity.PayCallBack
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.tools.JsToAndroid
import com.solvotra.qwapp.ui.goods.CategoryActivity
import com.solvotra.qwapp.ui.goods.GoodsActivity
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.solvotra.qwapp.ui.main.MainActivity
import com.solvotra.qwapp.ui.main.ShopCarActivity
import com.solvotra.qwapp.ui.order.OrderListActivity
import kotlinx.android.synthetic.main.activity_web.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

class WebActivityTest : AppTest() {
    /**
     * Builds the page from the 123123 type and an optional data address. Null data is used for the
     * types that need no address.
     */
    private fun web(type: String, data: String? = null) =
        Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("123123", type).putExtra("data", data)).setup().get()

    /**
     * Returns the object registered under the name zt, so tests call bridge methods directly, as
     * page script would.
     */
    private fun bridge(web: WebActivity) = shadowOf(web.webView).getJavascriptInterface("zt") as JsToAndroid

    @Test
    fun eachPageKindLoadsItsAddressWithTheToken() {
        // There is no signIn here, so the token is the one UserInfoManager already holds.
        val token = UserInfoManager.token!!.token
        val pages = listOf(
            Triple("brand", null, "http://m.shop.example/topic.php?topic_id=9421&token=$token&"),
            Triple("helpCenter", null, "${host}web/help-center?token=$token&"),
            Triple("integration", null, "${host}web/integration?token=$token&"),
            Triple("web", "${host}web/topic?topic_id=5", "${host}web/topic?topic_id=5&token=$token&"))
        for ((type, data, url) in pages) {
            val web = web(type, data)
            // startsWith lets more parameters follow the trailing &. For the web type the given
            // address already has ?topic_id=5, so the token is joined with &.
            assertTrue("$type: ${shadowOf(web.webView).lastLoadedUrl}", shadowOf(web.webView).lastLoadedUrl.startsWith(url))
            assertEquals(token, shadowOf(web.webView).lastAdditionalHttpHeaders["Authorization"])
        }
        assertEquals("客户服务", web("helpCenter").tv_titleBar_title.text.toString())
    }

    @Test
    fun eachBridgeMethodReachesItsScreenOrAction() {
        val web = web("web", "web/topic")
        val zt = bridge(web)
        val opened = { call: () -> Unit -> call(); nextStarted(web) }
        assertEquals(LoginActivity::class.java.name, opened { zt.clickGoLogin() }.component!!.className)
        assertEquals(ShopCarActivity::class.java.name, opened { zt.clickGoCar() }.component!!.className)
        assertEquals(OrderListActivity::class.java.name, opened { zt.clickGoOrderList() }.component!!.className)
        // Before signIn, clickGoBonus leads to login, and after it to CouponActivity. clickGoCar
        // and clickGoOrderList open their screens even before signIn.
        assertEquals(LoginActivity::class.java.name, opened { zt.clickGoBonus() }.component!!.className)
        signIn()
        assertEquals(CouponActivity::class.java.name, opened { zt.clickGoBonus() }.component!!.className)
        opened { zt.clickGoGoods("""{"id":"5","spm":"web.5"}""") }.let {
            assertEquals(GoodsDetailActivity::class.java.name, it.component!!.className)
            // The JSON's id and spm become the EXTRA-ID and KEY extras.
            assertEquals(listOf("5", "web.5"), listOf(it.getStringExtra("EXTRA-ID"), it.getStringExtra("KEY")))
        }
        for ((call, screen) in listOf({ zt.clickGoGoodsList("""{"cat_id":"11"}""") } to GoodsActivity::class.java, { zt.clickGoTopCat("""{"cat_id":"1"}""") } to CategoryActivity::class.java))
            opened(call).let { assertEquals(screen.name, it.component!!.className); assertTrue(it.getStringExtra("EXTRA-ID")!!.isNotEmpty()) }
        for ((call, type) in listOf({ zt.clickGoTopic("""{"topicLink":"web/t"}""") } to "web", { zt.clickGoChannel("""{"channelLink":"web/t"}""") } to "channel",
                { zt.clickGoWenzhang("""{"wenzhangLink":"web/t"}""") } to "wenzhang"))
            // Each link field becomes the data extra, and each method sets its own 123123 type.
            opened(call).let { assertEquals(listOf(type, "web/t"), listOf(it.getStringExtra("123123"), it.getStringExtra("data"))) }
        assertEquals("weixin://dl/business", opened { zt.clickOpenWx("""{"link":"weixin://dl/business"}""") }.dataString)

        zt.clickGoCopy("""{"copy_string":"qw888"}""")
        assertEquals("qw888", (web.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        for (call in listOf({ zt.clickGoKeFu() }, { zt.clickOnKeFu() }, { zt.clickGoKeFuWithArgs("""{"groupId":1,"title":"专题"}""") })) {
            // Resetting first keeps the wait from passing on the previous call's toast.
            ShadowToast.reset()
            call()
            idleUntil("the customer service") { ShadowToast.getTextOfLatestToast() == "在线客服: 客服服务不可用" }
        }
        opened { zt.clickOnHome() }.let {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
            // The -1 default makes a missing FDSAF extra fail. clickOnHome must also finish the
            // web screen.
            assertEquals(0, it.getIntExtra("FDSAF", -1))
        }
        assertTrue(web.isFinishing)
        val other = web("web", "web/topic")
        bridge(other).clickOnFinish()
        idleUntil("the page closed") { other.isFinishing }
    }

    @Test
    fun vipAndCoursePurchaseAskThePayStringAndThePageStaysUnpaid() {
        signIn()
        val web = web("web", "web/vip")
        val zt = bridge(web)
        val orders = { ShopServer.table("pay_orders").map { it.asJsonObject } }
        val answers = mutableListOf<Boolean>()
        // EventBus may deliver on the posting thread rather than the test's, so the list is
        // guarded by a lock.
        val payment = object { @Subscribe fun on(p: PayCallBack) { synchronized(answers) { answers.add(p.isSuccess) } } }
        EventBus.getDefault().register(payment)
        // Called on a new thread and joined at once, so the method runs off the main thread, as a
        // bridge call from page script does.
        thread { zt.clickGoBuyVip("""{"id":"2","pay_id":"12"}""") }.join()
        idleUntil("the WeChat refusal") { ShadowToast.getTextOfLatestToast() == "请安装微信，或选择其他支付方式" }
        // The pay_id 12 request ends in the install-WeChat toast and creates no pay order.
        assertTrue(orders().isEmpty())
        thread { zt.clickGoBuyVip("""{"id":"2","pay_id":"4","consignee":"张三","mobile":"13800000000"}""") }.join()
        thread { zt.clickGoBuyCourse("""{"id":"1","zid":"3","pay_id":"4"}""") }.join()
        idleUntil("the pay orders") { orders().size == 2 && web.payHelp != null }
        // A course order's item joins id and zid with a slash: id 1 and zid 3 give 1/3.
        assertEquals(listOf("vip" to "2", "course" to "1/3"), orders().map { it["kind"].asString to it["item"].asString })
        assertTrue(orders().all { it["paid"].asInt == 0 })
        idleUntil("payment's answers") { synchronized(answers) { answers.size == 2 } }
        // EventBus.getDefault() is shared by the whole process, so the listener is removed before
        // the asserts.
        EventBus.getDefault().unregister(payment)
        assertEquals(listOf(false, false), answers)
        assertFalse(web.isFinishing)
        assertTrue(shadowOf(web.webView).lastLoadedUrl.startsWith("${host}web/vip?"))
    }
}
