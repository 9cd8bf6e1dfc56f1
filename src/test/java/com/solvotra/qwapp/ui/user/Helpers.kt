package com.solvotra.qwapp.ui.user

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.entity.User
import com.solvotra.qwapp.manager.UserInfoManager
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Signs the test's session in on the server, as the login screen does, and stores the user; returns the server's answer. */
fun AppTest.signIn(name: String = "demo", password: String = "123456"): JsonObject {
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
fun AppTest.api(path: String): JsonObject {
    val c = URL(host + "api/" + path).openConnection()
    c.setRequestProperty("Authorization", UserInfoManager.token!!.token)
    return JsonParser.parseString(c.getInputStream().reader().readText()).asJsonObject
}

/** The view of a list's row, laid out as on a phone screen. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** As idleUntil, with the main looper's clock running too: pull-to-refresh and timers move on it. */
fun AppTest.idleRunning(what: String, condition: () -> Boolean) = try {
    idleUntil(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }
} catch (e: AssertionError) {
    throw AssertionError("${e.message}; last toast: ${ShadowToast.getTextOfLatestToast()}")
}
