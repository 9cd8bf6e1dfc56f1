/*
 * Covers GoodsDetailActivity: how it renders a goods record, writes browsing history, and serves
 * its spec, coupon, parameter, service and more dialogs. Each test opens a goods through open(),
 * which waits until the activity's data is set. Dialogs are reached through tap(), which idles the
 * main looper and returns the latest dialog. Server effects such as the cart, collects and claimed
 * coupons are checked directly in ShopServer tables. Coupon and collect tests sign in first,
 * because those rows are keyed by the owner "1".
 */
package com.solvotra.qwapp.ui.goods

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.jzvd.JzvdStd
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.User
import com.solvotra.qwapp.manager.BrowserHistoryDb
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.main.MainActivity
import com.solvotra.qwapp.ui.order.OrderConfirmActivity
import com.solvotra.qwapp.ui.user.HistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.greenrobot.eventbus.EventBus
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

class GoodsDetailActivityTest : AppTest() {
    /**
     * Both helpers read a text view's text as a plain String so it can be compared with
     * assertEquals.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the goods as a goods list does, and waits for its data. */
    private fun open(id: String): GoodsDetailActivity {
        // KEY carries goods.$id, the same spm a goods list passes;
        // openedWithoutSpmKeepsTheServersOwn checks the case where it is absent.
        val intent = Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity::class.java).putExtra("EXTRA-ID", id).putExtra("KEY", "goods.$id")
        val activity = Robolectric.buildActivity(GoodsDetailActivity::class.java, intent).setup().get()
        idleUntil("the goods $id") { activity.data != null }
        return activity
    }

    /**
     * If the click opens no new dialog, ShadowDialog still returns whichever dialog was shown
     * last, so callers must only tap views that open one.
     */
    private fun tap(activity: Activity, id: Int): Dialog {
        activity.findViewById<View>(id).performClick()
        // Dialogs are shown through posted work, so the looper is idled before the latest dialog
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun detailShowsTheServersGoodsAndIsAddedToHistory() {
        val activity = open("5")
        assertEquals("丝绒哑光口红", activity.text(R.id.tv_goodsName))
        assertEquals(3, activity.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals("1/3", activity.text(R.id.tv_page))
        // Paging forward and back runs the page listener, and the page label must come back to
        // 1/3.
        activity.findViewById<ViewPager>(R.id.viewPager).apply { currentItem = 1; currentItem = 0 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_video).visibility) // no video
        // The market price of 89.00 less the 10 off coupon gives the 79.00 after-coupon price.
        assertEquals("89.00" to "79.00", activity.text(R.id.tv_market) to activity.text(R.id.tv_quan_end_pric)) // after the 10 off coupon
        assertEquals("5120人购买", activity.text(R.id.tv_count))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_hot).visibility)
        assertEquals("共有3种套餐可选", activity.text(R.id.tv_attrCount))
        assertEquals("个护满199减30" to "满199减30", activity.text(R.id.tv_fullDesc) to activity.text(R.id.tv_full_j))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_coupon).visibility)
        assertEquals("评价(2)" to "糖糖", activity.text(R.id.tv_commentCount) to activity.text(R.id.tv_commentName))
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.recyclerViewImg).adapter!!.itemCount)
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount) // detail pages
        assertEquals("· 木野出品", activity.findViewById<RecyclerView>(R.id.recyclerViewLight).row(0).findViewById<TextView>(R.id.tv_name).text.toString())
        assertTrue(activity.findViewById<RecyclerView>(R.id.recyclerViewGoods).adapter!!.itemCount > 0)
        // Opening a goods puts it first in the browsing history.
        BrowserHistoryDb.getInstance().history[0].let { assertEquals("5" to "丝绒哑光口红", it.id to it.name) }
    }

    @Test
    fun specAddsToCartAndBuyNowOpensTheOrder() {
        val activity = open("5")
        // The same spec dialog serves both the cart and buy buttons; its button label tells which
        // mode it is in.
        val dialog = tap(activity, R.id.tv_addCar)
        assertEquals("添加到购物车", dialog.text(R.id.tv_buy))
        assertEquals("共3项可选,请选择", dialog.text(R.id.tv_total))
        val specs = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // Choosing the third spec changes the shown price to that spec's 95.00.
        specs.row(2).performClick() // 枫叶
        assertEquals("¥95.00", dialog.text(R.id.tv_market))
        // One tap on plus raises the number from 1 to 2.
        dialog.findViewById<View>(R.id.iv_numAdd).performClick()
        dialog.findViewById<View>(R.id.tv_buy).performClick()
        // The cart badge only becomes visible after the server confirms the add.
        idleUntil("the cart count") { activity.findViewById<View>(R.id.tv_shopCount).visibility == View.VISIBLE }
        assertEquals("2", activity.text(R.id.tv_shopCount))
        assertEquals("加入购物车成功", ShadowToast.getTextOfLatestToast())
        val line = ShopServer.table("cart").map { it.asJsonObject }.single { it["goods_id"].asString == "5" }
        // The server line holds product 503, the chosen spec, with quantity 2.
        assertEquals("503" to 2, line["product_id"].asString to line["goods_number"].asInt)

        // The buy dialog keeps the spec and number chosen before, which is why the order gets 503
        // and 2.
        val buy = tap(activity, R.id.tv_buy)
        assertEquals("确定购买", buy.text(R.id.tv_buy))
        buy.findViewById<View>(R.id.tv_buy).performClick()
        nextStarted(activity).let {
            assertEquals(OrderConfirmActivity::class.java.name, it.component!!.className)
            // The goods KEY given in open() is passed on to the order.
            assertEquals(listOf("5", "2", "503", "goods.5"), listOf("EXTRA-ID", "EXTRA-num", "data", "KEY").map { k -> it.getStringExtra(k) })
        }
        // the spec's picture opens the viewer at it; the picture viewed last is chosen
        buy.findViewById<View>(R.id.iv_image).performClick()
        // The picture viewer is started for a result, so its choice can come back to the dialog.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        // It gets all three spec pictures and starts at index 2, the chosen spec's picture.
        assertEquals(3 to 2, pick.getStringArrayListExtra("data")!!.size to pick.getIntExtra("FDSAF", -1))
        val viewer = Robolectric.buildActivity(PhotoViewActivity::class.java, pick).setup().get()
        viewer.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        // The viewer's result is handed back by hand; picture 0 belongs to the first spec, so the
        // price returns to 89.00.
        shadowOf(activity).receiveResult(pick, shadowOf(viewer).resultCode, shadowOf(viewer).resultIntent)
        assertEquals("¥89.00", buy.text(R.id.tv_market))
    }

    @Test
    fun collectAndUncollectToggleOnTheServer() {
        signIn()
        val activity = open("5")
        // Looks for the server's collect row of user 1 for goods 5.
        fun collected() = ShopServer.table("collects").any { it.asJsonObject["owner"].asString == "1" && it.asJsonObject["goods_id"].asString == "5" }
        val more = tap(activity, R.id.tv_titleBar_right)
        assertEquals("收藏商品", more.text(R.id.tv_collect))
        more.findViewById<View>(R.id.tv_collect).performClick()
        // The menu is dismissed only after the server answers.
        idleUntil("collected") { !more.isShowing }
        assertTrue(collected())
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast())
        // tap() returns the same dialog object shown again, which is why the later lines keep
        // using more.
        assertEquals("取消收藏", tap(activity, R.id.tv_titleBar_right).text(R.id.tv_collect))
        more.findViewById<View>(R.id.tv_collect).performClick()
        idleUntil("uncollected") { !more.isShowing }
        // Collecting a second time removes the row rather than adding another one.
        assertFalse(collected())
        assertEquals("收藏商品", more.text(R.id.tv_collect))
    }

    @Test
    fun couponIsClaimedOnceOnTheServer() {
        signIn()
        val activity = open("5")
        val dialog = tap(activity, R.id.tv_coupon)
        val coupons = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // Three coupons are listed, and the user already holds the first two, so their rows read
        // as claimed.
        assertEquals(3, coupons.adapter!!.itemCount) // 5 off and 10 off are the user's already
        assertEquals("已领取", coupons.row(0).findViewById<TextView>(R.id.tv_confirm).text.toString())
        val row = coupons.row(2)
        assertEquals("30" to "立即领取", row.findViewById<TextView>(R.id.tv_value).text.toString() to row.findViewById<TextView>(R.id.tv_confirm).text.toString())
        row.findViewById<View>(R.id.tv_confirm).performClick()
        idleUntil("the claim's answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast())
        // The row's label changes only after the claim succeeds, so the test waits for it.
        idleUntil("claimed") { coupons.row(2).findViewById<TextView>(R.id.tv_confirm).text.toString() == "已领取" }
        assertEquals(1, ShopServer.table("user_coupons").count { it.asJsonObject["owner"].asString == "1" && it.asJsonObject["bid"].asString == "3" })
        coupons.row(2).findViewById<View>(R.id.tv_confirm).performClick()
        // A second claim is refused by the server and no second row is made.
        idleUntil("the server's answer") { ShadowToast.getTextOfLatestToast() == "您已经领取过该优惠券" }
        assertEquals(1, ShopServer.table("user_coupons").count { it.asJsonObject["owner"].asString == "1" && it.asJsonObject["bid"].asString == "3" })
    }

    @Test
    fun anotherAccountsUnclaimedCouponsLookUnclaimed() {
        signIn()
        val activity = open("5")
        val coupons = tap(activity, R.id.tv_coupon).findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("已领取", coupons.row(0).findViewById<TextView>(R.id.tv_confirm).text.toString())
        // After switching accounts, the event is posted just as the login screen posts it; only
        // this makes the open dialog reload its coupons.
        signIn("test")
        EventBus.getDefault().post("FASFSF") // as the login screen does
        idleUntil("the other account's coupons") { coupons.row(0).findViewById<TextView>(R.id.tv_confirm).text.toString() == "立即领取" }
        // An unclaimed row shows its button text in white.
        assertEquals(Color.WHITE, coupons.row(0).findViewById<TextView>(R.id.tv_confirm).currentTextColor)
    }

    @Test
    fun openedWithoutSpmKeepsTheServersOwn() {
        val intent = Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity::class.java).putExtra("EXTRA-ID", "5")
        val activity = Robolectric.buildActivity(GoodsDetailActivity::class.java, intent).setup().get()
        idleUntil("the goods") { activity.data != null }
        // With no KEY extra, the server's own spm for the goods is kept.
        assertEquals("goods.5", activity.data!!.spm)
    }

    @Test
    fun paramsServiceAndMoreDialogs() {
        val activity = open("5")
        val params = tap(activity, R.id.tv_params).findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("品牌" to "木野", params.row(0).let { it.findViewById<TextView>(R.id.tv_name).text.toString() to it.findViewById<TextView>(R.id.tv_value).text.toString() })
        val service = tap(activity, R.id.tv_serviceMessage).findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, service.adapter!!.itemCount)
        assertEquals("正品保障", service.row(0).findViewById<TextView>(R.id.tv_name).text.toString())

        val more = tap(activity, R.id.tv_titleBar_right)
        // Sharing fails on a device without WeChat, with a toast, and leaves the menu open.
        more.findViewById<View>(R.id.tv_share).performClick() // no WeChat on this device
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast())
        assertTrue(more.isShowing)
        more.findViewById<View>(R.id.tv_copy).performClick()
        val clip = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the goods name on the clipboard.
        assertEquals("丝绒哑光口红", clip.primaryClip!!.getItemAt(0).text.toString())
        for ((view, screen) in listOf(R.id.tv_search to SearchActivity::class.java, R.id.tv_history to HistoryActivity::class.java, R.id.tv_home to MainActivity::class.java)) {
            // Each entry is reached by opening the more menu again, since each tap leaves the
            // screen.
            tap(activity, R.id.tv_titleBar_right).findViewById<View>(view).performClick()
            assertEquals(screen.name, nextStarted(activity).component!!.className)
        }
        tap(activity, R.id.tv_service)
        // The customer service answer arrives later, so the test waits for that toast.
        idleUntil("the customer service") { ShadowToast.getTextOfLatestToast() == "在线客服: 客服服务不可用" }
    }

    @Test
    fun photosVideoAndAudio() {
        // Goods 25 has two pictures, a video and an audio track, which the other goods lack.
        val activity = open("25")
        activity.findViewById<RecyclerView>(R.id.recyclerViewImg).row(1).performClick()
        val photos = nextStarted(activity)
        assertEquals(PhotoViewActivity::class.java.name, photos.component!!.className)
        // Tapping the second picture opens the viewer at index 1.
        assertEquals(1, photos.getIntExtra("FDSAF", 0))
        val viewer = Robolectric.buildActivity(PhotoViewActivity::class.java, photos).setup().get()
        val pager = viewer.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(2 to 1, pager.adapter!!.count to pager.currentItem)

        activity.findViewById<View>(R.id.tv_video).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_topVideo).visibility)
        // The video button shows the top player with the goods' video2 URL.
        assertEquals(activity.data!!.video2, activity.findViewById<JzvdStd>(R.id.jzvd).jzDataSource.currentUrl.toString())

        activity.findViewById<View>(R.id.layout_audio).performClick()
        val audio = nextStarted(activity)
        assertEquals(AudioPlayActivity::class.java.name, audio.component!!.className)
        val player = Robolectric.buildActivity(AudioPlayActivity::class.java, audio).setup().get()
        // The audio screen plays the server's audio file for goods 25 and titles it with the goods
        // name.
        player.findViewById<JzvdStd>(R.id.jzvd).jzDataSource.let { assertEquals(ShopServer.url() + "web/audio/25.mp3" to "降噪蓝牙耳机", it.currentUrl.toString() to it.title) }
    }
}
