/*
 * Tests the order confirm screen against ShopServer, with shared helpers declared before the
 * class. confirm() builds OrderConfirmActivity from an intent, empty for a cart checkout, and
 * waits until the goods list has an adapter, which shows the preview answer has arrived. rows()
 * and laid() measure and lay out a RecyclerView so its children exist for getChildAt. The tests
 * check how goods, coupon and pay discount add up, and what submit writes to the orders and cart
 * tables. They also check what a guest without an address sees.
 */
package com.solvotra.qwapp.ui.order

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.PreConfirmOrderEntity
import com.solvotra.qwapp.entity.User
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.user.AddressActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A phone with the WeChat app: its package, signed with the certificate the WeChat SDK checks, naming its pay entry. */
fun installWeChat() {
    // Reads the SDK's private static signature by reflection, so the installed package carries the
    // signature the SDK compares against.
    val sign = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
    val info = android.content.pm.PackageInfo().apply {
        packageName = "com.tencent.mm"
        signatures = arrayOf(android.content.pm.Signature(sign))
        applicationInfo = android.content.pm.ApplicationInfo().apply {
            packageName = "com.tencent.mm"
            metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI") }
        }
    }
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
}

fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

fun rows(a: Activity, id: Int): RecyclerView = laid(a.findViewById(id))

/**
 * Measure specs of 0 mean UNSPECIFIED. A 1080 by 5000 box leaves room for every row the tests
 * read.
 */
fun laid(list: RecyclerView) = list.apply { measure(0, 0); layout(0, 0, 1080, 5000) }

/**
 * Covers seeded and newly placed orders alike, filtered by status number.
 */
fun orders(status: Int) = ShopServer.table("orders").map { it.asJsonObject }.filter { it["status"].asInt == status }

fun AppTest.confirm(intent: Intent = Intent()): OrderConfirmActivity {
    // setClass changes the caller's intent in place, so a reused intent is pointed at this
    // activity again.
    val a = Robolectric.buildActivity(OrderConfirmActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), OrderConfirmActivity::class.java)).setup().get()
    idleUntil("the order preview") { a.findViewById<RecyclerView>(R.id.recyclerViewGoods).adapter != null }
    return a
}

class OrderConfirmActivityTest : AppTest() {
    @Test
    fun cartCheckoutShowsServerAmountsAndOrdersWhatIsShown() {
        signIn()
        val a = confirm()
        assertEquals("张三", text(a, R.id.tv_name))
        assertEquals(2, a.findViewById<RecyclerView>(R.id.recyclerViewGoods).adapter!!.itemCount)
        assertEquals("¥129.00", text(a, R.id.tv_goodsPrice))
        // no WeChat here: Alipay (1 off) is the first method; the preselected coupon takes 5 off
        assertEquals(listOf("支付宝", "货到付款"), (0..1).map { (rows(a, R.id.recyclerView).getChildAt(it).findViewById<TextView>(R.id.tv_name)).text.toString() })
        assertEquals("已减5.00", text(a, R.id.tv_couponSelect))
        // The amount is 129 − 5 coupon − 1 pay discount = 123. Closing the coupon dialog without a
        // choice drops the coupon, giving 129 − 1 = 128.
        assertEquals("¥123.00", text(a, R.id.tv_payPrice))
        a.findViewById<View>(R.id.tv_couponSelect).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_close).performClick()
        assertEquals("¥128.00", text(a, R.id.tv_payPrice))
        a.findViewById<View>(R.id.tv_submit).performClick()
        // Five orders are seeded, so a sixth means the submit reached the server.
        idleUntil("the order") { ShopServer.table("orders").size() > 5 }
        val order = ShopServer.table("orders").last().asJsonObject
        assertEquals("128.00", order["order_amount"].asString)
        assertEquals("0", order["bonus_id"].asString)
        assertEquals("4", order["pay_id"].asString)
        // Only the ordered lines leave the cart; goods 27 and 30 stay.
        assertEquals(listOf("27", "30"), ShopServer.table("cart").map { it.asJsonObject["goods_id"].asString })
        // the Alipay answer ("not paid") closes the screen; it is awaited, or it closes the next test's screen
        idleUntil("the Alipay answer") { a.isFinishing }
    }

    @Test
    fun aPreviewWithoutAPayDiscountShowsItsAmounts() {
        signIn()
        val a = confirm()
        // no pay discount in the answer, and WeChat Pay alone, which this phone has no app for
        val preview = api("getConfirmOrder")["data"].asJsonObject.apply { remove("pay_jian"); getAsJsonArray("pay_list").apply { remove(2); remove(1) } }
        // Renders the altered preview directly. With no pay discount the amount is 129 − 5 coupon
        // = 124.
        a.initData(Gson().fromJson(preview, PreConfirmOrderEntity::class.java))
        assertEquals("¥124.00", text(a, R.id.tv_payPrice))
    }

    @Test
    fun anAddOnCheckedBeforeAnAddressChangeIsNotPaidFor() {
        signIn()
        val a = confirm()
        val addOns = rows(a, R.id.recyclerViewMoreGoods).adapter
        rows(a, R.id.recyclerViewMoreGoods).getChildAt(0).performClick()
        // The amount is 123 plus 9.90 for the checked add-on.
        assertEquals("¥132.90", text(a, R.id.tv_payPrice))
        a.findViewById<View>(R.id.layout_address).performClick()
        // The address screen's OK result reloads the preview, which gives the add-on list a new
        // adapter.
        shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_OK, Intent())
        idleUntil("the reloaded preview") { a.findViewById<RecyclerView>(R.id.recyclerViewMoreGoods).adapter !== addOns }
        rows(a, R.id.recyclerView).getChildAt(1).performClick() // 货到付款
        // The new amount includes no 9.90 add-on, so the earlier check is not carried over.
        assertEquals("¥134.00", text(a, R.id.tv_payPrice))
    }

    @Test
    fun buyNowShowsPromotionAndGiftAndAsksForAnAddress() {
        val intent = Intent().putExtra("EXTRA-ID", "17").putExtra("EXTRA-num", "1")
        // a guest without addresses
        val guest = confirm(intent)
        assertEquals(View.VISIBLE, guest.findViewById<View>(R.id.layout_address2).visibility)
        guest.findViewById<View>(R.id.tv_submit).performClick()
        assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast())
        // The refused submit adds nothing to the five seeded orders.
        assertEquals(5, ShopServer.table("orders").size())
        signIn()
        val a = confirm(intent)
        assertEquals("满赠", text(a, R.id.tv_activeTag))
        assertEquals("全麦苏打饼干", rows(a, R.id.recyclerViewBottomGift).getChildAt(0).findViewById<TextView>(R.id.tv_goodsName).text.toString())
        assertEquals("¥0", text(a, R.id.tv_freight))
        a.findViewById<View>(R.id.tv_activeDetail).performClick()
        // The dialog's list is measured and laid out by hand, as rows() does, so its first child
        // exists.
        val active = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView).apply { measure(0, 0); layout(0, 0, 1080, 1000) }
        assertEquals("零食满99送饼干", active.getChildAt(0).findViewById<TextView>(R.id.tv_name).text.toString())
    }
}
