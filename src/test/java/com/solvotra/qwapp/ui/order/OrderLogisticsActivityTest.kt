/*
 * Opens OrderLogisticsActivity for the first order of orders(3). It checks that the screen lists
 * that order's three logistics entries in the server's order, with the first drawn in font_green
 * and the next in font_default.
 */
package com.solvotra.qwapp.ui.order

import android.content.Intent
import androidx.core.content.ContextCompat
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class OrderLogisticsActivityTest : AppTest() {
    @Test
    fun showsTheServersTrackingEntriesNewestHighlighted() {
        signIn()
        val order = orders(3)[0]
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderLogisticsActivity::class.java).putExtra("EXTRA-ID", order["order_id"].asString)
        val a = Robolectric.buildActivity(OrderLogisticsActivity::class.java, intent).setup().get()
        // Exactly three entries are expected. The texts are compared with the order's logistics
        // array, so the list must keep the server's order.
        idleUntil("the tracking entries") { a.adapter.listData.size == 3 }
        val list = rows(a, R.id.recyclerView)
        val shown = (0..2).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_message) }
        assertEquals(order["logistics"].asJsonArray.map { it.asJsonObject["content"].asString }, shown.map { it.text.toString() })
        assertEquals(ContextCompat.getColor(a, R.color.font_green), shown[0].currentTextColor)
        assertEquals(ContextCompat.getColor(a, R.color.font_default), shown[1].currentTextColor)
    }
}
