/*
 * Checks each home, category and user-centre template id that ShopServer can name in its token.
 * For each id the main screen is rebuilt, the links it serves are found on screen and tapped, and
 * every started activity must carry the link's id or page. start sets the ids and builds
 * MainActivity, shown finds the views bound to links, and target finds what a tap reaches.
 * tapLinks and entries return failure messages instead of asserting, so one assertEquals against
 * an empty list reports every failing variant at once.
 */
package com.solvotra.qwapp.ui.STemplate

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.bumptech.glide.request.SingleRequest
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.entity.TokenEntity
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.main.MainActivity
import com.solvotra.qwapp.ui.main.served
import com.solvotra.qwapp.ui.main.serverLinks
import com.solvotra.qwapp.ui.main.signInAndTell
import com.solvotra.qwapp.ui.main.signOut
import com.solvotra.qwapp.ui.order.OrderListActivity
import com.solvotra.qwapp.ui.user.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import android.webkit.WebView
import com.solvotra.qwapp.widget.dialog.FullWebDialog
import com.solvotra.qwapp.ui.goods.SearchActivity
import com.solvotra.qwapp.ui.goods.SearchResultActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

class TemplatePagesTest : AppTest() {
    /**
     * Holds the activity built by the previous start, which is torn down before the next one so
     * only one MainActivity runs at a time.
     */
    private var last: ActivityController<MainActivity>? = null

    /** As the splash screen does: the token answers the server's template ids and MainActivity starts with them. */
    private fun start(home: Int = 1, category: Int = 1, user: Int = 1, tab: Int = 0): MainActivity {
        ShopServer.homeTemplateId = home
        ShopServer.categoryTemplateId = category
        ShopServer.userTemplateId = user
        // Reads the token as the splash screen would, so the template ids come back from the
        // server rather than being set directly.
        val token = Gson().fromJson(JsonParser.parseString(URL(host + "api/token/get").readText()).asJsonObject["data"], TokenEntity::class.java)
        UserInfoManager.token = token
        UserInfoManager.sites_template_id = token.sites_template_id
        UserInfoManager.category_template_id = token.category_template_id
        UserInfoManager.users_template_id = token.users_template_id
        UserInfoManager.status = 1
        // This is null on the first start in a test.
        last?.pause()?.stop()?.destroy()
        last = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = last!!.get()
        // Home tests keep tab 0, the category tests pass 1 and the user-centre test passes 3.
        a.switchTab(tab)
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    /** Shown views bound to a served link: text views with its title, list cells holding it, images loading its picture. */
    private fun shown(a: MainActivity, links: List<Link>): List<Pair<View, Link>> {
        val root = a.window.decorView
        // A tall exact height lets long pages lay out in full, so links far down a page are found
        // too.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 20000)
        val found = mutableListOf<Pair<View, Link>>()
        // SingleRequest keeps its model in a private field, and reading it shows which URL a Glide
        // image view is loading.
        val model = SingleRequest::class.java.getDeclaredField("model").apply { isAccessible = true }
        fun walk(v: View) {
            // A hidden view and its whole subtree are skipped.
            if (!v.isShown) return
            if (v is TextView) links.firstOrNull { it.title == v.text.toString() }?.let { found.add(v to it) }
            val adapter = (v as? RecyclerView)?.adapter as? _BaseRecyclerAdapter<*>
            // A list cell counts when its adapter item is a Link whose img_url matches a served
            // one. One view can be added more than once, for example as text and as an image.
            if (adapter != null) for (k in 0 until v.childCount) (adapter.getItem((v as RecyclerView).getChildAdapterPosition(v.getChildAt(k))) as? Link)
                ?.let { l -> links.firstOrNull { it.img_url == l.img_url } }?.let { found.add(v.getChildAt(k) to it) }
            (v.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? SingleRequest<*>)?.let { r -> links.firstOrNull { it.img_url == model.get(r) } }
                ?.let { found.add(v to it) }
            if (v is ViewGroup) for (k in 0 until v.childCount) walk(v.getChildAt(k))
        }
        walk(root)
        return found
    }

    /** The view a tap on v reaches: v, else the nearest ancestor, else the first descendant with a click listener. */
    private fun target(v: View): View? {
        // Climbs from v through its parents first. Only if none of them has a listener are v's
        // children searched, depth first and in order.
        var up: View? = v
        while (up != null) {
            if (up.hasOnClickListeners()) return up
            up = up.parent as? View
        }
        if (v is ViewGroup) for (k in 0 until v.childCount) target(v.getChildAt(k))?.let { return it }
        return null
    }

    /** Taps every shown link that opens a screen with its id or page; what went wrong, if anything. */
    private fun tapLinks(a: MainActivity, links: List<Link>, what: String): List<String> {
        var found = listOf<Pair<View, Link>>()
        try {
            // Polls with the clock running until at least one link appears. If the wait times out,
            // its AssertionError becomes a failure message instead.
            runUntil("the served links on $what") { found = shown(a, links); found.isNotEmpty() }
        } catch (e: AssertionError) {
            return listOf("$what shows none of ${links.map { it.title }}")
        }
        // Only links of types 5, 10, 11, 14 and 15, or of type 12 with a link other than "0", are
        // expected to start a screen. Links whose views no tap reaches are dropped.
        val taps = found.filter { it.second.type in listOf(5, 10, 11, 14, 15) || it.second.type == 12 && it.second.link != "0" }
            .mapNotNull { (view, link) -> target(view)?.let { it to link } }
        if (taps.isEmpty()) return listOf("$what has no tap opening a screen in ${found.map { it.second.title + ":" + it.second.type }}")
        return taps.mapNotNull { (view, link) ->
            view.performClick()
            val intent = shadowOf(a).nextStartedActivity
            shadowOf(Looper.getMainLooper()).idle()
            // A tap passes when it started an activity whose EXTRA-ID extra, or else its data
            // extra, equals the link's link. For example, a link "12" needs EXTRA-ID "12".
            if (intent != null && link.link == (intent.getStringExtra("EXTRA-ID") ?: intent.getStringExtra("data"))) null
            else "$what: tapping ${link.title} (${link.type}:${link.link}) on ${view.javaClass.simpleName} ${view.id} gave $intent ${intent?.extras}"
        }
    }

    /** Taps the search and customer-service entries a page wires; what went wrong, if anything. */
    private fun entries(a: MainActivity, what: String): List<String> {
        // The page is the last BaseFragment that isn't hidden, so tabs switched away from are
        // ignored.
        val page = a.supportFragmentManager.fragments.last { it is BaseFragment && !it.isHidden }.requireView()
        // An id counts only if the page has that view, the view is shown and it has a click
        // listener. Any other id yields no message.
        fun wired(id: Int) = page.findViewById<View>(id)?.takeIf { it.isShown && it.hasOnClickListeners() }
        val search = listOf(R.id.tv_search, R.id.iv_search, R.id.iv_search2, R.id.iv_message).mapNotNull { id -> wired(id)?.let { v ->
            v.performClick()
            val screen = shadowOf(a).nextStartedActivity?.component?.className
            // Every search entry must open SearchActivity or SearchResultActivity.
            if (screen in listOf(SearchActivity::class.java.name, SearchResultActivity::class.java.name)) null else "$what: search ${v.id} opened $screen"
        } }
        return search + listOf(R.id.iv_kf, R.id.iv_message_1, R.id.tv_help, R.id.tv_service).mapNotNull { id -> wired(id)?.let { v ->
            ShadowToast.reset()
            v.performClick()
            val help = shadowOf(a).nextStartedActivity?.getStringExtra("123123")
            shadowOf(Looper.getMainLooper()).idle()
            // The tap passes when the help centre page opened or the fixed toast text appeared.
            if (help == "helpCenter" || ShadowToast.getTextOfLatestToast() == "在线客服: 客服服务不可用") null else "$what: service ${v.id} opened $help"
        } }
    }

    @Test
    fun homeVariantsShowTheirLinksAndRouteTaps() {
        // Pairs each home template id with the position string that serverLinks is given for its
        // links.
        val positions = mapOf(3 to "1341", 4 to "1351", 5 to "1386", 6 to "1396", 7 to "1406", 8 to "1416", 9 to "1426", 10 to "1432", 11 to "1517")
        // Each start rebuilds MainActivity, and failures from all variants are collected before
        // one assertion.
        val failures = positions.flatMap { (id, position) -> start(home = id).let { tapLinks(it, serverLinks(position), "home $id") + entries(it, "home $id") } }.toMutableList()
        // This is set before template 2 starts, so its page opens the pop-up web dialog checked
        // below.
        ShopServer.popLayer = "web/integration"
        val a = start(home = 2)
        // Template 2's links come from the cat_ads of served("getHome0") rather than from a
        // position.
        failures += tapLinks(a, serverLinks("", served("getHome0").asJsonObject["cat_ads"]), "home 2") + entries(a, "home 2")
        assertEquals(listOf<String>(), failures)
        val pop = ShadowDialog.getLatestDialog() as FullWebDialog
        assertTrue(pop.isShowing)
        // The dialog's WebView must have loaded the popLayer page on the test host, with a query
        // appended.
        assertTrue(shadowOf(pop.findViewById<WebView>(R.id.webView)).lastLoadedUrl.startsWith(host + "web/integration?"))
    }

    @Test
    fun categoryVariantsShowTheirLinksAndRouteTaps() {
        val positions = mapOf(2 to "1346", 3 to "1356", 4 to "1391", 5 to "1401", 6 to "1411", 7 to "1421", 8 to "1431", 9 to "1437", 10 to "1522")
        assertEquals(listOf<String>(), positions.flatMap { (id, position) -> start(category = id, tab = 1).let { tapLinks(it, serverLinks(position), "category $id") + entries(it, "category $id") } })
        for ((id, least) in mapOf(3 to 7, 4 to 6)) {
            // Removes ads from the front until fewer than least remain. With 9 ads and a least of
            // 7, three are removed and 6 stay, and the restarted page must then show the minimum's
            // toast.
            ShopServer.ads(positions.getValue(id)).run { while (size() >= least) remove(0) }
            start(category = id, tab = 1)
            idleUntil("the toast of category $id") { ShadowToast.getTextOfLatestToast() == "广告位数据不能少于$least" }
        }
    }

    @Test
    fun userCentreVariantsShowTheUserAndOpenTheirEntries() {
        for (id in 2..9) {
            val a = start(user = id, tab = 3)
            // Unlike entries, this takes the last BaseFragment whether it is hidden or not.
            val page = a.supportFragmentManager.fragments.last { it is BaseFragment }.requireView()
            fun tap(view: Int, screen: Class<*>) {
                page.findViewById<View>(view).performClick()
                assertEquals("user $id", screen.name, nextStarted(a).component!!.className)
            }
            // The ad image being shown marks the page as loaded.
            idleUntil("the page of user $id") { page.findViewById<View>(R.id.iv_ad).isShown }
            assertEquals("登录/注册", page.findViewById<TextView>(R.id.tv_name).text.toString())
            // Template 2 puts the collect entry on a different view from the other templates.
            val collect = if (id == 2) R.id.ll_collect else R.id.tv_collect
            // While signed out, collect leads to the login screen and shows a toast.
            tap(collect, LoginActivity::class.java)
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
            tap(R.id.iv_head, LoginActivity::class.java)
            tap(R.id.layout_history, HistoryActivity::class.java)
            tap(R.id.tv_setting, SettingActivity::class.java)
            tap(R.id.tv_order_5, OrderListActivity::class.java)
            // Only templates 4 to 9 wire this order entry, and only templates 4 and 5 make the
            // name itself a login entry.
            if (id in 4..9) tap(R.id.tv_order_1, OrderListActivity::class.java)
            if (id in 4..5) tap(R.id.tv_name, LoginActivity::class.java)
            assertEquals(listOf<String>(), entries(a, "user $id"))
            signInAndTell()
            // Waits for the signed-in user's name to replace the login text.
            idleUntil("the user on user $id") { page.findViewById<TextView>(R.id.tv_name).text.toString() == "演示用户" }
            tap(collect, CollectActivity::class.java)
            tap(R.id.tv_coupon, CouponActivity::class.java)
            // Template 8's head opens settings instead of the profile.
            tap(R.id.iv_head, if (id == 8) SettingActivity::class.java else UserInfoActivity::class.java)
            signOut()
            // Signing out must bring back the login text before the next template starts.
            idleUntil("the login entry again on user $id") { page.findViewById<TextView>(R.id.tv_name).text.toString() == "登录/注册" }
        }
    }
}
