/*
 * Checks the sign-in screen's two fragments, each found by type: the home fragment with the day
 * calendar, rewards and sign button, and the task fragment. The first test waits for server data
 * and signs in. It then checks that the points rise once and that a second tap is refused. The
 * second test checks the history link after the activity is recreated.
 */
package com.solvotra.qwapp.ui.user

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.server.ShopServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SignActivityTest : AppTest() {
    @Test
    fun showsCalendarAndTasksAndSignsInOnceADay() {
        signIn()
        val sign = Robolectric.buildActivity(SignActivity::class.java).setup().get()
        // single throws unless exactly one fragment of that type is present.
        val home = sign.supportFragmentManager.fragments.single { it is SignActivity.SignHomeFragment }.requireView()
        val tasks = sign.supportFragmentManager.fragments.single { it is SignActivity.SignTaskFragment }.requireView()
        val text = { v: android.view.View, id: Int -> v.findViewById<TextView>(id).text.toString() }
        val days = { home.findViewById<RecyclerView>(R.id.recyclerViewDay) }
        // The resource id each day's image was made from tells a checked day from a blank one.
        val dayIcon = { i: Int -> shadowOf(days().row(i).findViewById<ImageView>(R.id.iv_image).drawable).createdFromResId }
        idleUntil("the sign info") { text(home, R.id.tv_sign) == "立即签到" }
        assertEquals("已连续签到2天", text(home, R.id.tv_signCount))
        assertEquals(7, days().adapter!!.itemCount)
        // Before signing in, day index 2 shows checked and index 3 blank. After signing in, index
        // 3 turns checked.
        assertEquals(listOf(R.drawable.daily_check, R.drawable.daily_blank), listOf(dayIcon(2), dayIcon(3)))
        assertEquals(3, home.findViewById<RecyclerView>(R.id.recyclerViewReward).adapter!!.itemCount)
        idleUntil("the tasks") { text(tasks, R.id.tv_task1) == "完善个人资料" }
        assertEquals(listOf("绑定手机号", "100%", "已完成"), listOf(text(tasks, R.id.tv_task2), text(tasks, R.id.tv_progress2), text(tasks, R.id.tv_status2)))

        val points = { ShopServer.table("users")[0].asJsonObject["pay_points"].asInt }
        home.findViewById<TextView>(R.id.tv_sign).performClick()
        idleUntil("the sign-in") { text(home, R.id.tv_sign) == "已签到" }
        assertEquals("签到成功，获得5趣豆", ShadowToast.getTextOfLatestToast())
        // The tap adds 5 points, after which the balance must read 125. A second tap must leave it
        // there.
        assertEquals(125, points())
        idleUntil("today marked") { text(home, R.id.tv_signCount) == "已连续签到3天" && dayIcon(3) == R.drawable.daily_check }
        home.findViewById<TextView>(R.id.tv_sign).performClick()
        idleUntil("the server's message") { ShadowToast.getTextOfLatestToast() == "今天已经签到过了" }
        assertEquals(125, points())
    }

    @Test
    fun historyOpensThePointsLogAfterARecreate() {
        signIn()
        // recreate() rebuilds the activity, and get() then returns the new instance, so the
        // fragments are looked up on the rebuilt one.
        val controller = Robolectric.buildActivity(SignActivity::class.java).setup().recreate()
        val sign = controller.get()
        val home = sign.supportFragmentManager.fragments.single { it is SignActivity.SignHomeFragment }.requireView()
        idleUntil("the sign info") { home.findViewById<RecyclerView>(R.id.recyclerViewDay).adapter != null }
        sign.findViewById<TextView>(R.id.tv_history).performClick()
        assertEquals(WebActivity::class.java.name, nextStarted(sign).component!!.className)
    }
}
