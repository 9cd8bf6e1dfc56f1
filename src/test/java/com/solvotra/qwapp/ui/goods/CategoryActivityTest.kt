/*
 * Opens CategoryActivity for category 1 against ShopServer's data and checks each list it fills.
 * These are the sub-categories, the hot goods, the titled floors with their own category and goods
 * lists, and the other goods. For each list it checks the screen and id that a row's tap starts.
 */
package com.solvotra.qwapp.ui.goods

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.server.ShopServer
import com.solvotra.qwapp.ui.user.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class CategoryActivityTest : AppTest() {
    @Test
    fun sectionsAndGoodsShowAndTapsRouteOn() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CategoryActivity::class.java).putExtra("EXTRA-ID", "1")
        val activity = Robolectric.buildActivity(CategoryActivity::class.java, intent).setup().get()
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
        // also runs the click before nextStarted is called, so the wait sees the intent that click
        // started.
        fun open(v: View) = nextStarted(activity.also { v.performClick() })
        val subs = activity.findViewById<RecyclerView>(R.id.recyclerViewCategory)
        // Waits for both adapter items and child views, because row lays the list out itself but
        // needs the adapter filled first.
        idleUntil("the category page") { subs.adapter?.itemCount ?: 0 > 0 && subs.childCount > 0 }
        assertEquals("个护美妆", activity.findViewById<TextView>(R.id.tv_titleBar_title).text.toString())

        assertEquals(listOf("护肤", "彩妆"), (0..1).map { subs.row(it).text(R.id.tv_name) })
        assertEquals("12", open(subs.row(1)).getStringExtra("EXTRA-ID"))

        val hot = activity.findViewById<RecyclerView>(R.id.recyclerViewGoods).row(0)
        assertEquals("男士控油洁面", hot.text(R.id.tv_name))
        open(hot).let {
            assertEquals(GoodsDetailActivity::class.java.name, it.component!!.className)
            assertEquals("2", it.getStringExtra("EXTRA-ID"))
            // The KEY extra joins "goods." and the id, giving goods.2 here.
            assertEquals("goods.2", it.getStringExtra("KEY"))
        }

        val floor = activity.findViewById<RecyclerView>(R.id.recyclerViewFloor).row(0)
        assertEquals("护肤", floor.text(R.id.tv_title))
        // Each floor row holds nested lists, which are read with row as well.
        val cat = floor.findViewById<RecyclerView>(R.id.recyclerViewCat).row(0)
        assertEquals("洁面" to "2件商品", cat.text(R.id.tv_name) to cat.text(R.id.tv_desc))
        assertEquals("111", open(cat).getStringExtra("EXTRA-ID"))
        assertEquals("1", open(floor.findViewById<RecyclerView>(R.id.recyclerViewGoods).row(0)).getStringExtra("EXTRA-ID"))

        val other = activity.findViewById<RecyclerView>(R.id.recyclerViewOhterGoods)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.other_title).visibility)
        open(other.row(0)).let {
            assertEquals(WebActivity::class.java.name, it.component!!.className)
            // An article row opens a web page by its path in the data extra, not by an id.
            assertEquals("web/article/1", it.getStringExtra("data"))
        }
        assertEquals("9", open(other.row(1)).getStringExtra("EXTRA-ID"))
    }

    @Test
    fun anUntitledFloorIsLeftOutAndTheTitledOnesAllShow() {
        // Blanks category 11's name on the server before the activity starts, which leaves its
        // floor untitled.
        ShopServer.table("categories").map { it.asJsonObject }.first { it["id"].asString == "11" }.addProperty("name", "")
        val intent = Intent(RuntimeEnvironment.getApplication(), CategoryActivity::class.java).putExtra("EXTRA-ID", "1")
        val activity = Robolectric.buildActivity(CategoryActivity::class.java, intent).setup().get()
        val floors = activity.findViewById<RecyclerView>(R.id.recyclerViewFloor)
        idleUntil("the floors") { floors.adapter != null }
        // With that floor left out, the first row shows the next titled floor.
        assertEquals("彩妆", floors.row(0).findViewById<TextView>(R.id.tv_title).text.toString())
    }
}
