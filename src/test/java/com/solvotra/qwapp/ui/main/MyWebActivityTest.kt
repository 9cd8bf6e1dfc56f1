/*
 * Drives MyWebActivity and the home pop-layer dialog under Robolectric, and checks which URL each
 * web view loads. The first test builds the activity once per case. Each case passes a page type
 * under the "123123" extra and an optional "data" URL, then reads the shadow web view's last
 * loaded URL. Only the URL's prefix is compared, so any parameters after the trailing & may vary.
 * The second test sets ShopServer.popLayer before MainActivity starts, waits for the
 * FullWebDialog, and closes it through the JavaScript interface registered as "zt".
 */
package com.solvotra.qwapp.ui.main

import android.content.Intent
import android.webkit.WebSettings
import android.widget.TextView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.tools.JsToAndroid
import com.solvotra.qwapp.widget.CustomWebView
import com.solvotra.qwapp.widget.dialog.FullWebDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MyWebActivityTest : AppTest() {
    @Test
    fun opensTheAgreementPrivacyAndPlainPages() {
        // Pages on host must carry this token; the !! fails the test here if no token is set.
        val token = UserInfoManager.token!!.token
        for ((type, data, url) in listOf(Triple("user_agreement", null, "${host}web/service/user_agreement?token=$token&"),
                Triple("privacy_policy", null, "${host}web/service/privacy_policy?token=$token&"),
                Triple("web", "${host}web/topic", "${host}web/topic?token=$token&"),
                Triple("web", "${host}web/topic?id=7", "${host}web/topic?id=7&token=$token&"),
                Triple("web", "http://m.shop.example/a", "http://m.shop.example/a?platform=android&"))) {
            val page = Robolectric.buildActivity(MyWebActivity::class.java, Intent().putExtra("123123", type).putExtra("data", data)).setup().get()
            val loaded = shadowOf(page.findViewById<CustomWebView>(R.id.webView)).lastLoadedUrl
            assertTrue("$type: $loaded", loaded.startsWith(url))
        }
        val page = Robolectric.buildActivity(MyWebActivity::class.java, Intent().putExtra("123123", "privacy_policy")).setup().get()
        assertEquals("隐私政策", page.findViewById<TextView>(R.id.tv_titleBar_title).text.toString())
        // Back in the title bar must finish the activity.
        page.findViewById<android.view.View>(R.id.tv_titleBar_back).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun theHomePopLayerShowsItsPageAndCloses() {
        ShopServer.popLayer = "web/pop"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil("the pop layer") { ShadowDialog.getLatestDialog() is FullWebDialog }
        val dialog = ShadowDialog.getLatestDialog() as FullWebDialog
        assertTrue(dialog.isShowing)
        val web = dialog.findViewById<CustomWebView>(R.id.webView)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("${host}web/pop?"))
        (shadowOf(web).getJavascriptInterface("zt") as JsToAndroid).clickPopCloses("{}")
        assertFalse(dialog.isShowing)
    }
}
