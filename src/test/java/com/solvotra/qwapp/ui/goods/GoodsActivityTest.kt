/*
 * Takes GoodsActivity's list through paging, price sort, the filter drawer, a category switch and
 * a reset, checking the goods names served after each step. Every step waits with runUntil on the
 * refresh layout, so the next tap comes only after the previous load has settled.
 */
package com.solvotra.qwapp.ui.goods

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.adapter.GoodsGridAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class GoodsActivityTest : AppTest() {
    @Test
    fun filtersAndSortsNarrowAndOrderWithLoadMore() {
        val intent = Intent(RuntimeEnvironment.getApplication(), GoodsActivity::class.java).putExtra("EXTRA-ID", "0")
        val activity = Robolectric.buildActivity(GoodsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as GoodsGridAdapter
        fun names() = adapter.listData.map { it.goods_name }
        val srl = activity.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        // Pages hold 10 goods, so a count of 10 marks the first page and 20 the second.
        runUntil("the first page", srl) { adapter.itemCount == 10 }
        assertEquals("全部商品", activity.findViewById<TextView>(R.id.tv_titleBar_title).text.toString())
        assertEquals("氨基酸洁面乳", names()[0])
        // True here means another page was available to load.
        assertTrue(srl.autoLoadMore())
        runUntil("the second page", srl) { adapter.itemCount == 20 }

        activity.findViewById<View>(R.id.tv_price).performClick()
        // Sorting reloads from the first page, so the list drops back to 10.
        runUntil("dearest first", srl) { names().size == 10 && names()[0] == "高速吹风机" }

        // the drawer: 适用人群 女士, price 150 to 250
        activity.findViewById<View>(R.id.tv_filter).performClick()
        // Three attribute groups in the drawer mark it as loaded.
        runUntil("the filter groups", srl) { activity.findViewById<RecyclerView>(R.id.recyclerViewAttr).childCount == 3 }
        val sex = activity.findViewById<RecyclerView>(R.id.recyclerViewAttr).row(1)
        assertEquals("适用人群", sex.findViewById<TextView>(R.id.tv_name).text.toString())
        val women = sex.findViewById<RecyclerView>(R.id.recyclerViewCategory).row(1)
        assertEquals("女士", women.findViewById<TextView>(R.id.tv_name).text.toString())
        women.findViewById<View>(R.id.tv_name).performClick()
        activity.findViewById<EditText>(R.id.edit_min).setText("150")
        activity.findViewById<EditText>(R.id.edit_max).setText("250")
        activity.findViewById<View>(R.id.tv_confirm).performClick()
        // Five goods match both filters, which is fewer than a page.
        runUntil("the filtered goods", srl) { names().size == 5 }
        assertEquals("针织长裙", names()[0])
        assertFalse(srl.autoLoadMore()) // one page only

        // another category keeps sort and filters
        val strip = activity.findViewById<RecyclerView>(R.id.recyclerViewCat)
        // The strip's second row switches the category.
        strip.row(1).findViewById<View>(R.id.tv_name).performClick()
        runUntil("服饰鞋包", srl) { activity.findViewById<TextView>(R.id.tv_titleBar_title).text.toString() == "服饰鞋包" }
        // The same sort and filters leave two goods in the new category.
        assertEquals(listOf("针织长裙", "碎花连衣裙"), names())
        list.row(0).performClick()
        assertEquals("14", nextStarted(activity).getStringExtra("EXTRA-ID"))

        activity.findViewById<View>(R.id.tv_reset).performClick()
        // Reset drops the filters, so all 8 of the category's goods come back.
        runUntil("the category's goods", srl) { names().size == 8 }
        assertEquals("工装夹克", names()[0])
    }
}
