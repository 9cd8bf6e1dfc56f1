/*
 * Checks that FeedbackActivity refuses an empty message with a toast. It then checks that the
 * screen sends the chosen type, the message and the contact to the server's feedback table and
 * finishes.
 */
package com.solvotra.qwapp.ui.user

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.server.ShopServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class FeedbackActivityTest : AppTest() {
    @Test
    fun sendsTheTextAndTypeAndAnEmptyTextIsRefused() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        feedback.findViewById<TextView>(R.id.tv_submit).performClick()
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        val tags = feedback.findViewById<RecyclerView>(R.id.recyclerView)
        // The tag's position is what gets stored as type: the fourth tag, index 3, is saved as
        // "3".
        tags.row(3).findViewById<TextView>(R.id.tv_name).performClick()
        assertEquals("售后服务", tags.row(3).findViewById<TextView>(R.id.tv_name).text.toString())
        feedback.findViewById<EditText>(R.id.edit_message).setText("收到的商品有破损")
        // The counter shows the message length over a limit of 500, and the message has 8
        // characters.
        assertEquals("8/500", feedback.findViewById<TextView>(R.id.tv_max).text.toString())
        feedback.findViewById<EditText>(R.id.edit_account).setText("13800000000")
        feedback.findViewById<TextView>(R.id.tv_submit).performClick()
        idleUntil("the feedback sent") { feedback.isFinishing }
        val row = ShopServer.table("feedback")[0].asJsonObject
        assertEquals(listOf("3", "收到的商品有破损", "13800000000"), listOf("type", "content", "contact_code").map { row[it].asString })
    }
}
