package com.solvotra.qwapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.solvotra.qwapp.entity.User
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import com.solvotra.qwapp.entity.TokenEntity
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Retrofits
import com.solvotra.qwapp.server.ShopServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import java.util.concurrent.TimeUnit
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Each test starts against a fresh stand-in server, as a user who agreed to the terms and is not signed in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** The stand-in server's address: -Dshop.port picks another port than the app's default. */
    val host = "http://localhost:${System.getProperty("shop.port", "8765")}/"

    @Before
    fun freshServerAndApp() {
        ShopServer.start(host.substringAfterLast(":").trimEnd('/').toInt())
        ShopServer.reset()
        ShopServer.homeTemplateId = 1
        ShopServer.categoryTemplateId = 1
        ShopServer.userTemplateId = 1
        ShopServer.tokenStatus = 1
        // the app's objects outlive a test in Robolectric's class loader
        Constant.isAgree = true
        Constant.BASE_HOST = host
        Constant.carNum = "0"
        Constant.tabCache = null
        // a session, as the splash screen fetches it
        val body = java.net.URL(ShopServer.url() + "api/token/get").readText()
        UserInfoManager.token = Gson().fromJson(JsonParser.parseString(body).asJsonObject["data"], TokenEntity::class.java)
        UserInfoManager.user = null
        UserInfoManager.startAd = null
        UserInfoManager.status = 0
        Retrofits.resetUrl()
    }

    /** Runs the main looper until the condition holds: requests run on other threads. */
    fun idleUntil(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; last toast: ${ShadowToast.getTextOfLatestToast()}")
            Thread.sleep(20)
        }
    }

    /**
     * idleUntil with the main looper's clock running: pull-to-refresh, load more and timers move on it. With a
     * refresh layout, also waits until it is at rest again, as a user does before the next tap.
     */
    fun runUntil(what: String, srl: SmartRefreshLayout? = null, condition: () -> Boolean) =
        idleUntil(what) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); condition() && srl?.state ?: RefreshState.None == RefreshState.None }

    /** The view of a list's row, laid out as on a phone screen. */
    fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Signs the test's session in on the server, as the login screen does, and stores the user; returns the server's answer. */
    fun signIn(name: String = "demo", password: String = "123456"): JsonObject {
        val md5 = MessageDigest.getInstance("MD5").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
        val c = URL(host + "api/loginForAccount").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", UserInfoManager.token!!.token)
        c.outputStream.use { it.write("""{"user_name":"$name","password":"$md5"}""".toByteArray()) }
        val answer = JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
        if (answer["code"].asString == "200") UserInfoManager.user = Gson().fromJson(answer["data"].asJsonObject["user_data"], User::class.java)
        return answer
    }
    
    /** The server's answer to a GET of api/<path> in the test's session. */
    fun api(path: String): JsonObject {
        val c = URL(host + "api/" + path).openConnection()
        c.setRequestProperty("Authorization", UserInfoManager.token!!.token)
        return JsonParser.parseString(c.getInputStream().reader().readText()).asJsonObject
    }

    /** The activities this one started, first to last. */
    fun started(from: Activity, count: Int): List<Intent> {
        val intents = mutableListOf<Intent>()
        idleUntil("$count activities started by ${from.javaClass.simpleName}") {
            shadowOf(from).nextStartedActivity?.let { intents.add(0, it) }
            intents.size >= count
        }
        return intents
    }

    /** The next activity that this one started. */
    fun nextStarted(from: Activity): Intent {
        var intent: Intent? = null
        idleUntil("an activity started by ${from.javaClass.simpleName}") {
            intent = shadowOf(from).nextStartedActivity
            intent != null
        }
        return intent!!
    }
}
