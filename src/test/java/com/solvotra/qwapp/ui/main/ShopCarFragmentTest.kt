/*
 * Exercises the cart screen against the in-process ShopServer tables, both in MainActivity's cart
 * tab and in ShopCarActivity. Each test signs in and opens one host, then loaded() waits for the
 * fragment and a shown row. The test taps row or bar views and checks the server's cart rows, the
 * row states and the totals bar. Rows are found by their shown goods name, so each name must be on
 * screen once. until() moves the main looper's clock in 100 ms steps, so refresh animations and
 * countdowns advance.
 */
package com.solvotra.qwapp.ui.main

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.PreConfirmOrderEntity
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.solvotra.qwapp.ui.order.OrderConfirmActivity
import com.solvotra.qwapp.ui.user.ActiveDetailActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Seed cart of user demo: 氨基酸洁面乳 100g x1 (满减 promotion), 碧根果 x2 (满赠), 氮化镓快充 x1 unchecked, 迷你电饭煲 off sale. */
@Config(qualifiers = "w400dp-h1600dp")
class ShopCarFragmentTest : AppTest() {
    private lateinit var activity: Activity
    private lateinit var cart: ShopCarFragment

    @Before
    fun signInAsDemo() {
        // Sign-in must succeed. The status is set before any activity is built, so screens read it
        // when they are created.
        assertEquals("200", signIn()["code"].asString)
        UserInfoManager.status = 1
    }

    private fun fromTab() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tab_shopCar).performClick()
        loaded()
    }

    private fun fromActivity() {
        activity = Robolectric.buildActivity(ShopCarActivity::class.java).setup().get()
        loaded()
    }

    private fun loaded() {
        val fragments = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager
        // Waits for items first and then for a shown 碧根果 row, since the adapter can hold data
        // before the RecyclerView has laid out its rows.
        until("the cart") { fragments.fragments.any { it is ShopCarFragment && it.adapter.itemCount > 0 } }
        cart = fragments.fragments.first { it is ShopCarFragment } as ShopCarFragment
        until("its rows") { goodsRow("碧根果") != null }
    }

    /** Runs the main looper, its clock moving on, until the condition holds (animations and countdowns need time). */
    private fun until(what: String, condition: () -> Boolean) = idleUntil(what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Walks the whole tree depth-first, a view before its children, including hidden views.
     * goodsRow then keeps only shown ones.
     */
    private fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /**
     * The row is the name view's grandparent, and a group view is two levels above that. The
     * result is null while no shown row has the name, which loaded() and the until conditions rely
     * on.
     */
    private fun goodsRow(name: String) = views(cart.requireView()).firstOrNull { it.id == R.id.tv_goodsName && (it as TextView).text == name && it.isShown }?.parent?.parent as View?

    private fun tap(name: String, id: Int) = goodsRow(name)!!.findViewById<View>(id).performClick()
    private fun selected(name: String) = goodsRow(name)!!.findViewById<View>(R.id.iv_select).isSelected
    private fun text(id: Int) = cart.requireView().findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = cart.requireView().findViewById<View>(id).performClick()

    /**
     * Looks up goods by exact name; first throws if the seed has no such goods.
     */
    private fun gid(name: String) = ShopServer.table("goods").map { it.asJsonObject }.first { it["name"].asString == name }["id"].asString
    /**
     * Only cart rows of owner "1" count. The result is null once a line is deleted or moved, and
     * several until conditions wait for that.
     */
    private fun line(name: String): JsonObject? = ShopServer.table("cart").map { it.asJsonObject }.firstOrNull { it["owner"].asString == "1" && it["goods_id"].asString == gid(name) }

    @Test
    fun cartTabListsGroupsWithTotalsAndPullReloads() {
        fromTab()
        assertEquals(3, cart.adapter.itemCount)
        assertEquals(listOf(1, 1, 2), cart.adapter.listData.map { it.goods.size })
        assertEquals("￥129.00", text(R.id.tv_total))
        assertEquals("结算(3)", text(R.id.tv_submit))
        assertTrue(selected("碧根果") && !selected("氮化镓快充"))
        assertFalse(goodsRow("迷你电饭煲")!!.findViewById<View>(R.id.iv_select).isEnabled)
        assertEquals("满减", (goodsRow("氨基酸洁面乳")!!.parent.parent as View).findViewById<TextView>(R.id.tv_tag).text)
        // The server row is changed directly and the list is refreshed, so the count must come
        // from the server: 39 + 3×45 = 174.
        line("碧根果")!!.addProperty("goods_number", 3)
        cart.requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoRefresh()
        until("the reloaded cart") { text(R.id.tv_total) == "￥174.00" }
        assertEquals("3", goodsRow("碧根果")!!.findViewById<TextView>(R.id.tv_count).text)
        // 碧根果 now passes 满99 of its promotion: its gift shows under the group
        assertEquals("赠品", (goodsRow("全麦苏打饼干") as ViewGroup).findViewById<TextView>(R.id.tv_tag).text)
    }

    @Test
    fun checkingOneAndSelectAllOrNoneChangeServerAndTotals() {
        fromTab()
        tap("碧根果", R.id.iv_select)
        // With 碧根果 unchecked, only 洁面乳's 39 is left. Select all then gives 39 + 90 + 129 = 258, so
        // 氮化镓快充 costs 129. The off-sale item plays no part.
        until("the unchecked item") { text(R.id.tv_total) == "￥39.00" }
        assertFalse(line("碧根果")!!["checked"].asBoolean)
        assertFalse(selected("碧根果"))
        assertEquals("结算(1)", text(R.id.tv_submit))
        click(R.id.tv_all)
        until("all checked") { text(R.id.tv_total) == "￥258.00" && cart.requireView().findViewById<View>(R.id.tv_all).isSelected }
        assertTrue(listOf("氨基酸洁面乳", "碧根果", "氮化镓快充").all { line(it)!!["checked"].asBoolean && selected(it) })
        assertTrue(cart.requireView().findViewById<View>(R.id.tv_submit).isEnabled)
        click(R.id.tv_all)
        until("none checked") { text(R.id.tv_total) == "￥0.00" && !cart.requireView().findViewById<View>(R.id.tv_all).isSelected }
        assertTrue(listOf("氨基酸洁面乳", "碧根果", "氮化镓快充").none { line(it)!!["checked"].asBoolean || selected(it) })
        assertFalse(cart.requireView().findViewById<View>(R.id.tv_submit).isEnabled)
        assertEquals("结算(0)", text(R.id.tv_submit))
    }

    @Test
    fun failedOrEmptyActionsLeaveTheCartAsItWas() {
        fromTab()
        // Removing the server line makes the check call fail. The row must stay selected and the
        // total must stay 129.
        ShopServer.table("cart").remove(ShopServer.table("cart").indexOf(line("碧根果")))
        tap("碧根果", R.id.iv_select)
        until("the error toast") { ShadowToast.getTextOfLatestToast() == "购物车商品不存在" }
        assertTrue(selected("碧根果"))
        assertEquals("￥129.00", text(R.id.tv_total))
        // Edit mode starts with nothing chosen, so delete only shows a toast and the three rows of
        // owner "1" stay.
        click(R.id.tv_edit)
        click(R.id.tv_delete)
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast())
        assertEquals(3, ShopServer.table("cart").count { it.asJsonObject["owner"].asString == "1" })
    }

    @Test
    fun quantityPlusAndMinusChangeServerAndTotalsButNotBelowOne() {
        fromActivity()
        // Plus adds one unit of 45 (129 → 174) and minus takes it back. At a count of 1, minus
        // only shows a toast and the server keeps 1.
        tap("碧根果", R.id.iv_numAdd)
        until("three") { text(R.id.tv_total) == "￥174.00" }
        assertEquals(3, line("碧根果")!!["goods_number"].asInt)
        assertEquals("3", goodsRow("碧根果")!!.findViewById<TextView>(R.id.tv_count).text)
        tap("碧根果", R.id.iv_numDel)
        until("two") { text(R.id.tv_total) == "￥129.00" }
        assertEquals(2, line("碧根果")!!["goods_number"].asInt)
        tap("氨基酸洁面乳", R.id.iv_numDel)
        assertEquals("不能再减少了哦", ShadowToast.getTextOfLatestToast())
        assertEquals(1, line("氨基酸洁面乳")!!["goods_number"].asInt)
    }

    @Test
    fun deleteOneThenEditModeCollectsAndDeletesTheChosen() {
        fromTab()
        // Deleting the only goods of a group drops the whole group: 129 − 39 = 90.
        tap("氨基酸洁面乳", R.id.iv_del)
        until("the group gone") { line("氨基酸洁面乳") == null && cart.adapter.itemCount == 2 }
        assertEquals("￥90.00", text(R.id.tv_total))
        click(R.id.tv_edit)
        // One frame lets the edit layout show before rows are tapped.
        frame()
        assertEquals(View.VISIBLE, cart.requireView().findViewById<View>(R.id.layout_edit).visibility)
        tap("碧根果", R.id.iv_select)
        // Collect moves the chosen line out of the cart and into the collects table.
        click(R.id.tv_collect)
        until("moved to favourites") { line("碧根果") == null && cart.adapter.itemCount == 1 }
        // the reload's pull-down animation ends before the next action, as it would for a user
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(ShopServer.table("collects").any { it.asJsonObject["owner"].asString == "1" && it.asJsonObject["goods_id"].asString == gid("碧根果") })
        // Select all in edit mode also selects the off-sale row, so the delete below empties the
        // cart.
        click(R.id.tv_allEdit)
        frame()
        assertTrue(selected("氮化镓快充") && selected("迷你电饭煲"))
        click(R.id.tv_delete)
        until("an empty cart") { cart.adapter.itemCount == 0 }
        assertTrue(ShopServer.table("cart").none { it.asJsonObject["owner"].asString == "1" })
    }

    @Test
    fun promotionCountsDownReloadsWhenItEndsAndMoreOpensIt() {
        fromActivity()
        val group = goodsRow("氨基酸洁面乳")!!.parent.parent as View
        assertTrue(goodsRow("氨基酸洁面乳")!!.findViewById<TextView>(R.id.tv_time).text.matches(Regex("剩余 7[01]:\\d\\d:\\d\\d")))
        group.findViewById<View>(R.id.tv_more).performClick()
        val more = nextStarted(activity)
        assertEquals(ActiveDetailActivity::class.java.name, more.component!!.className)
        // More opens the promotion's detail screen with the promotion's id.
        assertEquals("1", more.getStringExtra("EXTRA-ID"))
        // the promotion now ends in 8 s
        val end = ((cart.adapter.listData[0].active as Map<*, *>)["expiry_at"] as Number).toLong()
        // Lowers the stored hours by the seconds still left less 8, expressed in hours. For
        // example, with 255600 s left this gives 72 − 255592 / 3600 ≈ 1.0022 hours.
        ShopServer.table("actives")[0].asJsonObject.addProperty("hours", 72 - (end - System.currentTimeMillis() / 1000 - 8) / 3600.0)
        cart.requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoRefresh()
        until("the short countdown") { goodsRow("氨基酸洁面乳")!!.findViewById<TextView>(R.id.tv_time).text.matches(Regex("剩余 00:00:0\\d")) }
        // At zero the fragment reloads by itself. The groups drop from three to two, and the row
        // no longer shows its timer.
        until("the reload at its end") { cart.adapter.itemCount == 2 }
        assertEquals(View.GONE, goodsRow("氨基酸洁面乳")!!.findViewById<View>(R.id.tv_time).visibility)
    }

    @Test
    fun aGroupsSecondGoodEndingFirstReloadsTheCart() {
        fromActivity()
        // The group's second goods is made already expired and its first an hour away. Then one
        // tick of ShopCarRunnable is run by hand.
        val goods = cart.adapter.listData.first { it.goods.size >= 2 }.goods
        goods[0].expiry_at = System.currentTimeMillis() / 1000 + 3600
        goods[1].expiry_at = System.currentTimeMillis() / 1000 - 1
        ShopCarRunnable(cart).run()
        // A reload replaces listData, so no group holds this same list object any more; the check
        // is identity, not equality.
        until("the reload") { cart.adapter.listData.none { it.goods === goods } }
    }

    @Test
    fun goodsOpensDetailReloadsOnReturnAndSettleOpensOrderConfirm() {
        fromTab()
        tap("碧根果", R.id.tv_goodsName)
        val detail = nextStarted(activity)
        assertEquals(GoodsDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(gid("碧根果"), detail.getStringExtra("EXTRA-ID"))
        line("碧根果")!!.addProperty("goods_number", 5)
        // Coming back from the detail screen reloads the cart even when the result is cancelled:
        // 39 + 5×45 = 264.
        shadowOf(activity).receiveResult(detail, Activity.RESULT_CANCELED, null)
        until("the cart reloaded") { text(R.id.tv_total) == "￥264.00" }
        click(R.id.tv_submit)
        val settle = nextStarted(activity)
        assertEquals(OrderConfirmActivity::class.java.name, settle.component!!.className)
        // Cart checkout passes no extras. The confirm screen shows the checked goods, so 氮化镓快充 and
        // the off-sale item stay out.
        assertNull(settle.extras)
        val confirm = Robolectric.buildActivity(OrderConfirmActivity::class.java, settle).setup().get()
        idleUntil("the order's goods") { confirm.findViewById<RecyclerView>(R.id.recyclerViewGoods).adapter != null }
        val goods = (confirm.findViewById<RecyclerView>(R.id.recyclerViewGoods).adapter as _BaseRecyclerAdapter<*>).listData
        assertEquals(listOf("氨基酸洁面乳", "碧根果"), goods.map { (it as PreConfirmOrderEntity.Goods).goods_name })
    }
}
