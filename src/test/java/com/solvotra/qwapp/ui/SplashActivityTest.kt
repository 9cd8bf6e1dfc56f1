/*
 * Drives SplashActivity through each way it can start, against ShopServer. The tests cover
 * first-run consent and its linked pages, the countdown, a tapped start ad, back during the
 * countdown and a deep link. Each test builds the activity, acts on a view or on the consent
 * dialog, then reads the intents it started with nextStarted or started. These helpers wait on the
 * main looper because the token request runs on another thread.
 */
package com.solvotra.qwapp.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.solvotra.qwapp.ui.main.MainActivity
import com.solvotra.qwapp.ui.main.MyWebActivity
import com.solvotra.qwapp.ui.goods.CategoryActivity
import com.solvotra.qwapp.ui.user.CouponActivity
import kotlinx.android.synthetic.main.activity_splash.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class SplashActivityTest : AppTest() {

    @Test
    fun firstStartAgreeStoresSessionAndOpensMain() {
        // Undoes the base class's agreement so the consent dialog appears.
        Constant.isAgree = false
        ShopServer.homeTemplateId = 4
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tv_agree).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(splash).component!!.className)
        assertTrue(Constant.isAgree)
        assertTrue(Constant.isOffPushGoods)
        assertNotNull(UserInfoManager.token!!.token)
        // The id 4 set on the server comes back through the token's answer.
        assertEquals(4, UserInfoManager.sites_template_id)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun consentLinksOpenTheirPages() {
        Constant.isAgree = false
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val content = dialog.findViewById<TextView>(R.id.tv_content)
        val spans = (content.text as Spanned).getSpans(0, content.text.length, ClickableSpan::class.java)
        // The first span opens the user agreement and the second the privacy policy, and each page
        // is told apart by its 123123 extra.
        spans[0].onClick(content)
        assertEquals("user_agreement", nextStarted(splash).getStringExtra("123123"))
        spans[1].onClick(content)
        assertEquals("privacy_policy", nextStarted(splash).getStringExtra("123123"))
        // Declining opens a web page and leaves the agreement unset.
        dialog.findViewById<View>(R.id.tv_noagree).performClick()
        val web = nextStarted(splash)
        assertEquals(MyWebActivity::class.java.name, web.component!!.className)
        assertEquals("web", web.getStringExtra("123123"))
        assertFalse(Constant.isAgree)
    }

    @Test
    fun laterStartCountsDownThenOpensMain() {
        // The base class has already agreed, so no dialog shows and the countdown starts at once.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, splash.tv_time.visibility)
        // Real time passes while the looper idles, and MainActivity is expected only after the
        // last tick.
        idleUntil("the countdown's last tick") { splash.tv_time.text.toString() == "0 跳过" }
        assertEquals(MainActivity::class.java.name, nextStarted(splash).component!!.className)
    }

    @Test
    fun startAdTapOpensMainThenTheAdsLink() {
        // the token's answer replaces the stored ad by the server's, whose link is a category; with none, the tapped ad's opens
        for ((serverAd, page) in listOf(true to CategoryActivity::class.java, false to CouponActivity::class.java)) {
            ShopServer.startAd = serverAd
            UserInfoManager.startAd = Link(null, null, ShopServer.url() + "img/ad.png", "0", "ad", "", 8)
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            splash.iv_lauchv.performClick()
            // started returns both intents in order: MainActivity first, then the ad's screen.
            val (main, ad) = started(splash, 2)
            assertEquals(MainActivity::class.java.name, main.component!!.className)
            assertEquals(page.name, ad.component!!.className)
        }
    }

    @Test
    fun backDuringTheCountdownOpensNothing() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        controller.get().onBackPressed()
        // Tearing the activity down right after back checks that no pending countdown step opens
        // anything later.
        controller.pause().stop().destroy()
        // Six seconds of real time are idled away, which stays within idleUntil's 15 s default
        // timeout.
        val end = System.currentTimeMillis() + 6000
        idleUntil("the countdown's time") { System.currentTimeMillis() > end }
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun deepLinkOpensItsScreenOverMain() {
        // The URI's id=12 and type=1 lead to the goods detail screen, with 12 as its EXTRA-ID.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("quapp://id=12&type=1"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // Tapping the countdown skips it.
        splash.tv_time.performClick()
        val (main, goods) = started(splash, 2)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(GoodsDetailActivity::class.java.name, goods.component!!.className)
        assertEquals("12", goods.getStringExtra("EXTRA-ID"))
    }
}
