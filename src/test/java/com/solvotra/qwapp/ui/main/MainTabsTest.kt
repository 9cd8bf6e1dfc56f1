/*
 * Checks the main screen's four tabs, namely how tabs are made and switched and what the category
 * and mine pages do, and where every ad link type leads. Top-level helpers sign in or out the way
 * the app's own screens do, read server data for the session, and find a tab's view by its
 * fragment type. Tabs are made on first tap and later only shown or hidden; a new intent with the
 * FDSAF extra selects a tab. One test leaves the mine tab while its request is still out and
 * records any exception handed to the thread's handler. Link tests load the server's links for ad
 * position 1341 and follow each through goLink.
 */
package com.solvotra.qwapp.ui.main

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.entity.User
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.BaseRetrofitLoadData
import com.solvotra.qwapp.network.Retrofits
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.goods.CategoryActivity
import com.solvotra.qwapp.ui.goods.GoodsActivity
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.solvotra.qwapp.ui.goods.SearchActivity
import com.solvotra.qwapp.ui.order.OrderListActivity
import com.solvotra.qwapp.ui.user.*
import com.zhusx.core.adapter._BaseRecyclerAdapter
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Signs in and tells the app, as LoginActivity does. */
fun AppTest.signInAndTell() {
    // Signing in alone does not update pages that are already open; the posted event is what tells
    // them.
    signIn()
    EventBus.getDefault().post("FASFSF")
}

/** Signs out on the server and in the app, as the settings screen does. */
fun AppTest.signOut() {
    // The logout is sent straight to the server with the session token, then the app's own user
    // data is cleared.
    val c = URL(host + "api/logout").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.setRequestProperty("Authorization", UserInfoManager.token!!.token)
    c.inputStream.readBytes()
    UserInfoManager.exit()
}

/** The data of a server answer to this session. */
fun AppTest.served(path: String): JsonElement = api(path)["data"]

/** The links the server stores for an ad position. */
fun AppTest.serverLinks(id: String, data: JsonElement = served("getADsForId/$id")): List<Link> =
    Gson().fromJson(data, object : TypeToken<List<Link>>() {}.type)

/**
 * The tab must already have been opened, because first throws if no fragment of that type exists.
 */
inline fun <reified T : Fragment> MainActivity.page(): View = supportFragmentManager.fragments.first { it is T }.requireView()

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

class MainTabsTest : AppTest() {
    // Status 1 is set so that the category and cart tabs are present.
    private fun main(): MainActivity {
        UserInfoManager.status = 1
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        // Tab switches go through posted fragment work, so the looper is idled after each tap.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Only BaseFragment subclasses are counted, which leaves out any other fragments in the
    // manager.
    private fun fragments(a: MainActivity) = a.supportFragmentManager.fragments.filter { it is BaseFragment }

    @Test
    fun tabsAreMadeOnFirstTapThenShownOrHidden() {
        UserInfoManager.status = 1
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        // At start only the home tab's fragment is made.
        assertEquals(1, fragments(a).size)
        a.tap(R.id.tab_category)
        a.tap(R.id.tab_mine)
        val cat = fragments(a).first { it is CategoryFragment }
        val mine = fragments(a).first { it is MineFragment }
        assertTrue(cat.isHidden && !mine.isHidden && fragments(a)[0].isHidden)
        a.tap(R.id.tab_category)
        a.tap(R.id.tab_category)
        // Tapping a tab that already exists makes no new fragment, so three remain after two taps
        // on category.
        assertEquals(3, fragments(a).size)
        assertTrue(!cat.isHidden && mine.isHidden)
        // A new intent with FDSAF set to 2 selects the cart tab and checks its button.
        controller.newIntent(Intent(a, MainActivity::class.java).putExtra("FDSAF", 2))
        shadowOf(Looper.getMainLooper()).idle()
        val cart = fragments(a).first { it is ShopCarFragment }
        assertTrue(!cart.isHidden && cat.isHidden && a.findViewById<android.widget.RadioButton>(R.id.tab_shopCar).isChecked)
        controller.newIntent(Intent(a, MainActivity::class.java).putExtra("FDSAF", 0))
        shadowOf(Looper.getMainLooper()).idle()
        // Index 0 brings home back; the cart fragment is kept, hidden, so there are four
        // fragments.
        assertTrue(!fragments(a)[0].isHidden && cart.isHidden && fragments(a).size == 4)
    }

    @Test
    fun categoryTabLoadsCategoriesSwitchesAndOpensGoods() {
        val a = main()
        a.tap(R.id.tab_category)
        val v = a.page<CategoryFragment>()
        val tabs = v.findViewById<RecyclerView>(R.id.recyclerViewCategory)
        val list = v.findViewById<RecyclerView>(R.id.recyclerView)
        // The tab list and the section list load separately, so both are awaited.
        idleUntil("the categories") { tabs.adapter!!.itemCount == 4 && list.adapter!!.itemCount > 0 }
        assertEquals("服饰鞋包", tabs.row(1).text(R.id.tv_name))
        assertEquals("护肤", list.row(0).text(R.id.tv_title))
        // The category tabs are cached in Constant.tabCache, starting from cat_id 0.
        assertEquals("0", Constant.tabCache!!.cat_id)
        // a row that showed the picture section, scrolled back to a category section, shows its header
        val recycled = (list.adapter as _BaseRecyclerAdapter<*>).run { createViewHolder(list, 0).also { bindViewHolder(it, 2); bindViewHolder(it, 0) } }
        assertEquals(View.VISIBLE, recycled.itemView.findViewById<View>(R.id.ll_head).visibility)
        tabs.row(1).findViewById<View>(R.id.tv_name).performClick()
        idleUntil("the clothes category") { list.adapter!!.itemCount > 0 && list.row(0).text(R.id.tv_title) == "男装" }
        // Only the selected tab shows its marker.
        assertEquals(View.VISIBLE, tabs.row(1).findViewById<View>(R.id.iv_select).visibility)
        assertEquals(View.GONE, tabs.row(0).findViewById<View>(R.id.iv_select).visibility)
        val cells = list.row(0).findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("T恤", cells.row(0).text(R.id.tv_name))
        cells.row(0).performClick()
        val goods = nextStarted(a)
        assertEquals(GoodsActivity::class.java.name, goods.component!!.className)
        // The T恤 cell opens GoodsActivity with its category id 211.
        assertEquals("211", goods.getStringExtra("EXTRA-ID"))
        a.tap(R.id.layout_search)
        assertEquals(SearchActivity::class.java.name, nextStarted(a).component!!.className)
        // a later category tab shows the cached tabs first, even with the server out of reach
        Constant.BASE_HOST = "http://localhost:9/"
        Retrofits.resetUrl()
        val b = main()
        b.tap(R.id.tab_category)
        assertEquals(4, b.page<CategoryFragment>().findViewById<RecyclerView>(R.id.recyclerViewCategory).adapter!!.itemCount)
    }

    @Test
    fun mineTabShowsLoginEntryOrTheUserAndOpensItsEntries() {
        val a = main()
        a.tap(R.id.tab_mine)
        val v = a.page<MineFragment>()
        // Signed out, the page shows an ad image in place of the member level.
        idleUntil("the signed-out page") { v.findViewById<View>(R.id.iv_ad).isShown }
        assertEquals("登录/注册", v.text(R.id.tv_nickName))
        v.findViewById<View>(R.id.iv_ad).performClick()
        assertEquals("web/integration", nextStarted(a).getStringExtra("data"))
        assertEquals(View.GONE, v.findViewById<View>(R.id.layout_level).visibility)
        // These entries need a session: each sends to login with a toast.
        for (id in listOf(R.id.tv_collect, R.id.tv_coupon, R.id.tv_shop)) {
            v.findViewById<View>(id).performClick()
            assertEquals(LoginActivity::class.java.name, nextStarted(a).component!!.className)
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        }
        val plain = mapOf(R.id.tv_history to HistoryActivity::class.java, R.id.tv_feedback to FeedbackActivity::class.java,
            R.id.tv_setting to SettingActivity::class.java, R.id.iv_header to LoginActivity::class.java)
        for ((id, screen) in plain) {
            v.findViewById<View>(id).performClick()
            assertEquals(screen.name, nextStarted(a).component!!.className)
        }
        v.findViewById<View>(R.id.tv_service).performClick()
        assertEquals("helpCenter", nextStarted(a).getStringExtra("123123"))
        // The order buttons pass their position, 0 to 4, as the FDSAF extra.
        listOf(R.id.tv_orderAll, R.id.tv_orderPay, R.id.tv_orderSend, R.id.tv_orderTake, R.id.tv_orderComment).forEachIndexed { k, id ->
            v.findViewById<View>(id).performClick()
            val order = nextStarted(a)
            assertEquals(OrderListActivity::class.java.name, order.component!!.className)
            assertEquals(k, order.getIntExtra("FDSAF", -1))
        }
        // The open page updates only through the event posted by signInAndTell.
        signInAndTell()
        idleUntil("the signed-in page") { v.text(R.id.tv_nickName) == "演示用户" }
        assertEquals("积分 120", v.text(R.id.tv_integral))
        assertEquals("等级 黄金会员", v.text(R.id.tv_level))
        // One order awaits payment, and its count is shown on that button.
        assertEquals("1", v.text(R.id.tv_orderPayNum))
        val entries = mapOf(R.id.tv_collect to CollectActivity::class.java, R.id.tv_coupon to CouponActivity::class.java,
            R.id.tv_shop to WebActivity::class.java, R.id.iv_header to UserInfoActivity::class.java)
        for ((id, screen) in entries) {
            v.findViewById<View>(id).performClick()
            assertEquals(screen.name, nextStarted(a).component!!.className)
        }
        // pull to refresh shows what the server now holds
        ShopServer.table("users")[0].asJsonObject.addProperty("pay_points", 300)
        v.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoRefresh()
        runUntil("the refreshed points") { v.text(R.id.tv_integral) == "积分 300" }
        signOut()
        // signOut clears the session, and the page returns to its signed-out look.
        idleUntil("the signed-out page again") { v.text(R.id.tv_nickName) == "登录/注册" }
    }

    @Test
    fun leavingTheMineTabWhileItsRequestIsOutEndsWithNoException() {
        signIn()
        UserInfoManager.status = 1
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val mine: MineFragment
        // Tapping, looking up the fragment and destroying the activity all happen inside the lock,
        // so the page is gone before its answer is handled.
        synchronized(ShopServer::class.java) { // the server answers once the page is gone
            controller.get().tap(R.id.tab_mine)
            mine = controller.get().supportFragmentManager.fragments.first { it is MineFragment } as MineFragment
            controller.pause().stop().destroy()
        }
        // The fragment's pending request and its loading flag are reached by reflection, because
        // the test needs to know when the late answer has been handled.
        val request = MineFragment::class.java.getDeclaredField("loadData").apply { isAccessible = true }.get(mine)
        val loading = BaseRetrofitLoadData::class.java.getDeclaredField("loading").apply { isAccessible = true }
        // Rx hands a listener's exception to the thread's handler, which ends the app on a phone
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // The handler is swapped so that a late exception is recorded, and it is always restored
        // in finally.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            idleUntil("the late answer") { !loading.getBoolean(request) }
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
        // Any recorded throwable means the late answer crashed against the destroyed page.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun eachLinkTypeReachesItsScreenOrAction() {
        val a = main()
        // Links are keyed by type and link, so a type can appear more than once with different
        // links.
        val links = serverLinks("1341").associateBy { "${it.type}:${it.link}" }
        val screens = mapOf("5:web/help-center" to WebActivity::class.java, "8:" to CouponActivity::class.java,
            "10:25" to GoodsDetailActivity::class.java, "11:112" to GoodsActivity::class.java, "12:1" to CategoryActivity::class.java,
            "14:web/channel/vip" to WebActivity::class.java, "15:web/article/1" to WebActivity::class.java)
        for ((key, screen) in screens) {
            links.getValue(key).goLink(a)
            val intent = nextStarted(a)
            assertEquals(screen.name, intent.component!!.className)
            // The link arrives as the data or EXTRA-ID extra; type 8 has an empty link, so no
            // extra is expected.
            assertEquals(links.getValue(key).link.ifEmpty { null }, intent.getStringExtra("data") ?: intent.getStringExtra("EXTRA-ID"))
        }
        links.getValue("10:25").goLink(a)
        // The goods link also carries its ad position's KEY, ad.2.
        assertEquals("ad.2", nextStarted(a).getStringExtra("KEY"))
        val browser = links.values.first { it.type == 6 }
        browser.goLink(a)
        val view = nextStarted(a)
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Type 6 opens the link in an outside browser through ACTION_VIEW.
        assertEquals(browser.link, view.dataString)
        assertTrue(browser.link.startsWith("http"))
        // Type 9 copies its link to the clipboard and shows a toast instead of opening a screen.
        links.getValue("9:QW2024").goLink(a)
        assertEquals("QW2024", (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制到粘贴板", ShadowToast.getTextOfLatestToast())
        // the WeChat SDK finds no WeChat here: the mini program request starts nothing
        links.values.first { it.type == 16 }.goLink(a)
        // Category link 0 switches to the category tab in place, with no new screen.
        links.getValue("12:0").goLink(a)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(fragments(a).first { it is CategoryFragment }.isHidden)
    }
}
