/*
 * Follows a delivered order from OrderDetailActivity to OrderCommentActivity and then to
 * GoodsCommentActivity. Each screen is built by hand from the intent the previous one started. The
 * comment screen's intent is fed back to the detail screen with receiveResult, which makes the
 * detail reload and set its own OK result. The stored comment is read from ShopServer's comments
 * table and must then appear first in the goods' comment list.
 */
package com.solvotra.qwapp.ui.order

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.goods.GoodsCommentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class OrderCommentActivityTest : AppTest() {
    @Test
    fun commentIsStoredShownOnTheGoodsAndTheDetailRefreshes() {
        signIn()
        // Picks a status-3 order whose first goods has no comment yet; first throws if the seed
        // has none.
        val order = orders(3).first { it["goods"].asJsonArray[0].asJsonObject["commented"].asInt == 0 }
        val app = RuntimeEnvironment.getApplication()
        val d = Robolectric.buildActivity(OrderDetailActivity::class.java, Intent(app, OrderDetailActivity::class.java).putExtra("EXTRA-ID", order["order_id"].asString)).setup().get()
        idleUntil("the delivered order") { text(d, R.id.tv_status) == "待评价" }
        rows(d, R.id.recyclerView).getChildAt(0).findViewById<View>(R.id.tv_comment).performClick()
        val intent = nextStarted(d)
        // The comment screen gets the goods id 17 under the "data" extra.
        assertEquals("17", intent.getStringExtra("data"))
        val c = Robolectric.buildActivity(OrderCommentActivity::class.java, intent).setup().get()
        c.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        assertEquals("\u6ee1\u610f", text(c, R.id.tv_message))
        c.findViewById<EditText>(R.id.edit_message).setText("好吃")
        c.findViewById<View>(R.id.tv_submit).performClick()
        // The two-character text is refused with a toast and nothing is sent. The longer text set
        // next passes.
        assertEquals("\u8bc4\u8bba\u9700\u8981\u81f3\u5c11\u8f93\u51655\u4e2a\u5b57", ShadowToast.getTextOfLatestToast())
        c.findViewById<EditText>(R.id.edit_message).setText("很新鲜，推荐购买")
        c.findViewById<View>(R.id.tv_submit).performClick()
        idleUntil("the comment sent") { c.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(c).resultCode)
        val stored = ShopServer.table("comments").last().asJsonObject
        // The stored rank is the rating of 4 set above.
        assertEquals(listOf("17", "很新鲜，推荐购买", "4"), listOf("goods_id", "content", "rank").map { stored[it].asString })
        shadowOf(d).receiveResult(intent, Activity.RESULT_OK, null)
        // After the OK result the detail reloads and hides that goods' comment button.
        idleUntil("the detail again") { rows(d, R.id.recyclerView).getChildAt(0).findViewById<View>(R.id.tv_comment).visibility == View.GONE }
        assertEquals(Activity.RESULT_OK, shadowOf(d).resultCode)
        val g = Robolectric.buildActivity(GoodsCommentActivity::class.java, Intent(app, GoodsCommentActivity::class.java).putExtra("EXTRA-ID", "17")).setup().get()
        // an empty list shows one "no comments" row first: wait for a comment's row
        idleUntil("the goods comments") { (g.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0) > 0 && rows(g, R.id.recyclerView).getChildAt(0)?.findViewById<TextView>(R.id.tv_commentMessage) != null }
        assertEquals("很新鲜，推荐购买", rows(g, R.id.recyclerView).getChildAt(0).findViewById<TextView>(R.id.tv_commentMessage).text.toString())
    }
}
