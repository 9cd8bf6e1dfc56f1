/*
 * Drives the category path from the main screen into GoodsCategoryActivity and checks that its
 * filters narrow the goods grid. The test turns on the category tab, finds the women's cell in the
 * third section and taps it. It checks the started intent, then builds GoodsCategoryActivity from
 * that same intent. It then taps a body row and two category cells and checks the grid after each
 * step. Each step waits on a condition before it asserts, because every tap reloads the list.
 */
package com.solvotra.qwapp.ui.goods

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.adapter.GoodsGridAdapter
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.ui.main.CategoryFragment
import com.solvotra.qwapp.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class GoodsCategoryActivityTest : AppTest() {
    private fun View.name() = findViewById<TextView>(R.id.tv_name)

    @Test
    fun reachedFromTheCategoryTabShowsItsGridAndRoutesTaps() {
        // Both values are set before MainActivity is built, so the tabs it creates read them;
        // status 1 shows the category tab (see MainActivityTest).
        UserInfoManager.status = 1
        UserInfoManager.category_template_id = 1
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_category).performClick()
        // The fragment is created only when the tab is first tapped, so the test waits for it
        // before looking it up.
        runUntil("the category tab") { main.supportFragmentManager.fragments.any { it is CategoryFragment } }
        val fragment = main.supportFragmentManager.fragments.first { it is CategoryFragment }.requireView()
        val sections = fragment.findViewById<RecyclerView>(R.id.recyclerView)
        // Both counts are needed: the adapter may already hold three sections before they are laid
        // out as child rows, and row() needs laid-out children.
        runUntil("the category sections") { sections.adapter!!.itemCount == 3 && sections.childCount == 3 }
        // The third section holds its own nested grid; its second cell is the women's group.
        val women = sections.row(2).findViewById<RecyclerView>(R.id.recyclerView).row(1)
        assertEquals("女士", women.name().text.toString())
        women.performClick()
        val intent = nextStarted(main)
        assertEquals(GoodsCategoryActivity::class.java.name, intent.component!!.className)
        // The group's id travels as EXTRA-ID and the cell's own key as c1; the activity below is
        // built from this same intent.
        assertEquals("1" to "s2", intent.getStringExtra("EXTRA-ID") to intent.getStringExtra("c1"))

        val activity = Robolectric.buildActivity(GoodsCategoryActivity::class.java, intent).setup().get()
        val goods = activity.findViewById<RecyclerView>(R.id.recyclerViewGoods)
        val srl = activity.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        fun names() = (goods.adapter as GoodsGridAdapter).listData.map { it.goods_name }
        // With only the women's group chosen, the server returns four goods.
        runUntil("the group's goods", srl) { names().size == 4 }
        assertEquals(listOf("保湿修护面霜", "焕亮精华霜", "丝绒哑光口红", "花果香氛"), names())
        val sex = activity.findViewById<RecyclerView>(R.id.recyclerViewSex).row(1).name()
        assertEquals("女士" to Typeface.BOLD, sex.text.toString() to sex.typeface.style)

        // Choosing the first body row narrows the same group to two goods.
        activity.findViewById<RecyclerView>(R.id.recyclerViewBody).row(0).performClick() // 居家
        runUntil("the goods for home", srl) { names().size == 2 }
        val cats = activity.findViewById<RecyclerView>(R.id.recyclerViewCat)
        // Row styling is redrawn after the reload, so the test waits for the bold face and does
        // not read it right after the tap.
        runUntil("the body row rebound", srl) { activity.findViewById<RecyclerView>(R.id.recyclerViewBody).row(0).name().typeface.style == Typeface.BOLD }
        assertEquals("口红", cats.row(2).name().text.toString())
        cats.row(2).name().performClick()
        // Lipstick combined with the home body row matches nothing, but the lipstick cell must
        // still show as selected.
        runUntil("no lipstick for home", srl) { names().isEmpty() }
        assertTrue(cats.row(2).name().isSelected)
        // Switching to creams keeps the home body row, which leaves the two creams.
        cats.row(1).name().performClick() // 面霜
        runUntil("the creams", srl) { names().size == 2 }
        assertEquals(listOf("保湿修护面霜", "焕亮精华霜"), names())
        assertEquals("焕亮精华霜", goods.row(1).name().text.toString())
        goods.row(1).performClick()
        // The second cream's goods id, 4, is passed on to the screen that opens.
        assertEquals("4", nextStarted(activity).getStringExtra("EXTRA-ID"))
    }
}
