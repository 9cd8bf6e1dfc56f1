/*
 * Checks CollectActivity against the server's collects table. Goods collected by owner "1" are
 * listed with the last one added first, in pages of 10. One is removed through a confirmation
 * dialog, and a row opens GoodsDetailActivity with its goods id.
 */
package com.solvotra.qwapp.ui.user

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import kotlinx.android.synthetic.main.activity_collect.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog

class CollectActivityTest : AppTest() {
    @Test
    fun listsPagesRemovesAndOpensTheCollectedGoods() {
        signIn()
        // Adds goods 4 to 12, 14 and 15, eleven rows, for owner "1". The second page brings the
        // list to 14, so it counts three collected goods besides these.
        for (g in (4..12) + listOf(14, 15)) ShopServer.table("collects").add(JsonObject().apply { addProperty("owner", "1"); addProperty("goods_id", "$g") })
        val collect = Robolectric.buildActivity(CollectActivity::class.java).setup().get()
        val adapter = collect.recyclerView.adapter!!
        // The first page holds 10 rows. autoLoadMore fetches the remaining 4 once the layout is
        // back at RefreshState.None.
        runUntil("the first page") { adapter.itemCount == 10 }
        val name = { i: Int -> collect.recyclerView.row(i).findViewById<TextView>(R.id.tv_name).text.toString() }
        val goodsName = { id: String -> ShopServer.table("goods").map { it.asJsonObject }.single { it["id"].asString == id }["name"].asString }
        // Goods 15, added last, is expected in row 0.
        assertEquals(goodsName("15"), name(0))
        runUntil("the list at rest") { collect.smartRefreshLayout.state == RefreshState.None }
        collect.smartRefreshLayout.autoLoadMore()
        runUntil("the second page") { adapter.itemCount == 14 }

        collect.recyclerView.row(0).findViewById<View>(R.id.iv_del).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Removing row 0 deletes goods 15 on the server and moves goods 14 to the top.
        idleUntil("the goods removed") { adapter.itemCount == 13 }
        assertFalse(ShopServer.table("collects").any { it.asJsonObject["goods_id"].asString == "15" })
        assertEquals(goodsName("14"), name(0))

        collect.recyclerView.row(0).performClick()
        val detail = nextStarted(collect)
        assertEquals(GoodsDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("14", detail.getStringExtra("EXTRA-ID"))
    }
}
