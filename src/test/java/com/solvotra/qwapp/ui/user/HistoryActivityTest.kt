/*
 * Checks HistoryActivity over BrowserHistoryDb, a single shared store. restart() closes that store
 * and drops it by reflection so that the next getInstance opens it again, as after an app restart.
 * Goods are browsed by opening GoodsDetailActivity. The list order, a row click, deleting one row
 * and clearing are then checked, some again after a restart, to show they were written to the
 * file.
 */
package com.solvotra.qwapp.ui.user

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.manager.BrowserHistoryDb
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class HistoryActivityTest : AppTest() {
    /** As after a restart of the app: the store is opened anew from its file. */
    private fun restart() {
        // instance is read and set through reflection. The open store is closed before the field
        // is set to null, so the next getInstance builds a fresh one.
        val field = BrowserHistoryDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as BrowserHistoryDb?)?.close()
        field.set(null, null)
    }

    @Test
    fun listsBrowsedGoodsNewestFirstAndClearsKeptAcrossRestarts() {
        restart()
        BrowserHistoryDb.getInstance().clear()
        // Goods 1 is browsed twice but kept once, so three names remain, newest first: 5, 1, 2.
        for (id in listOf("1", "2", "1", "5")) {
            Robolectric.buildActivity(GoodsDetailActivity::class.java, Intent().putExtra("EXTRA-ID", id).putExtra("KEY", "home.$id")).setup()
            idleUntil("goods $id browsed") { BrowserHistoryDb.getInstance().history.firstOrNull()?.id == id }
            Thread.sleep(5)
        }
        restart()
        var history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = { history.findViewById<RecyclerView>(R.id.recyclerView) }
        val shown = { (0 until list().adapter!!.itemCount).map { list().row(it).findViewById<TextView>(R.id.tv_name).text.toString() } }
        val names = BrowserHistoryDb.getInstance().history.map { it.name }
        assertEquals(3, names.size)
        assertEquals(names, shown())
        // Row 0 is the newest, goods 5, and its click opens goods detail with that id.
        list().row(0).performClick()
        assertEquals("5", nextStarted(history).getStringExtra("EXTRA-ID"))
        // Deleting a row updates the list at once with no waiting, and the deletion survives the
        // restart below.
        list().row(0).findViewById<View>(R.id.iv_del).performClick()
        assertEquals(names.drop(1), shown())
        restart()
        history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertEquals(names.drop(1), shown())
        // The title bar's right button clears all history, and the emptied store is checked again
        // after a restart.
        history.findViewById<TextView>(R.id.tv_titleBar_right).performClick()
        assertEquals(0, BrowserHistoryDb.getInstance().history.size)
        restart()
        history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertTrue((list().adapter as _BaseRecyclerAdapter<*>)._isEmpty())
    }
}
