/*
 * Checks SearchResultActivity for the word 禾田 through its sorting, sort menu, grid switch and
 * paging. Each sort is checked by the first goods name after the list reloads, so every step waits
 * on that name rather than on a count. The default button opens a popup window, which has to be
 * measured and laid out by hand before its rows can be tapped. Paging ends at 16 goods, after
 * which load more refuses to start.
 */
package com.solvotra.qwapp.ui.goods

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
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
import org.robolectric.Shadows.shadowOf

class SearchResultActivityTest : AppTest() {
    @Test
    fun matchesBySortInListOrGridWithLoadMore() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchResultActivity::class.java).putExtra("data", "禾田")
        val activity = Robolectric.buildActivity(SearchResultActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as GoodsGridAdapter
        val srl = activity.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        // Reads from the adapter's data, not the views, so it works before rows are laid out.
        fun first() = adapter.listData[0].goods_name
        // sortBy first checks the list is not empty, because first() would fail on an empty list
        // while it reloads.
        fun sortBy(view: Int, name: String) {
            activity.findViewById<View>(view).performClick()
            runUntil("first $name", srl) { adapter.listData.isNotEmpty() && first() == name }
        }
        assertEquals("禾田", activity.findViewById<TextView>(R.id.tv_titleBar_title).text.toString())
        runUntil("the first page", srl) { adapter.itemCount == 10 }
        // With no sort chosen, the brand's goods come in the server's order.
        assertEquals("纯棉圆领T恤", first()) // the brand's goods in the server's order
        assertEquals("纯棉圆领T恤", list.getChildAt(0).findViewById<TextView>(R.id.tv_name).text.toString())

        // The price button toggles direction: the first tap gives the dearest first and the second
        // tap the cheapest.
        sortBy(R.id.tv_price, "工装夹克") // dearest first
        sortBy(R.id.tv_price, "全麦苏打饼干") // cheapest first
        sortBy(R.id.tv_sales, "每日坚果30包") // best selling first
        activity.findViewById<View>(R.id.tv_default).performClick()
        // The popup's content view is never attached to a window under the test, so it is measured
        // and laid out at 480 pixels wide by hand.
        val pop = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        pop.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0)
        pop.layout(0, 0, 480, pop.measuredHeight)
        val items = pop.findViewById<RecyclerView>(R.id.recyclerView)
        // The fifth entry of the sort menu is 新品.
        assertEquals("新品", items.getChildAt(4).findViewById<TextView>(R.id.tv_name).text.toString())
        items.getChildAt(4).findViewById<View>(R.id.tv_name).performClick()
        runUntil("new goods first", srl) { first() == "轻薄防晒外套" }
        // The chosen menu entry's name replaces the default button's label.
        assertEquals("新品", activity.findViewById<TextView>(R.id.tv_default).text.toString())

        activity.findViewById<View>(R.id.iv_grid).performClick()
        assertTrue(adapter.isGridMode)
        // Grid mode switches the layout manager to a two-column grid.
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)

        assertTrue(srl.autoLoadMore())
        // The second page brings the total to 16, which is the last page.
        runUntil("the last page", srl) { adapter.itemCount == 16 }
        // autoLoadMore returns false once no more pages remain.
        assertFalse(srl.autoLoadMore())
    }
}
