/*
 * Checks ActiveDetailActivity, reached with a promotion id under "EXTRA-ID", through its kotlinx
 * synthetic views. The first test covers the name, tag list, tier list and its toggle, the goods
 * list, and the click into goods detail. The second test puts promotion 2's tier data into
 * promotion 1's tier adapter. It checks that a row's gift text follows the item it is bound to.
 */
package com.solvotra.qwapp.ui.user

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.ActiveDetailEntity
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import kotlinx.android.synthetic.main.activity_active_detail.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ActiveDetailActivityTest : AppTest() {
    @Test
    fun listsTheTiersAndGoodsOfThePromotion() {
        // The id is given as "2.0" here, while the second test opens "2" and "1".
        val intent = Intent().putExtra("EXTRA-ID", "2.0")
        val active = Robolectric.buildActivity(ActiveDetailActivity::class.java, intent).setup().get()
        // layout_top turning visible is used as the sign that the promotion has loaded.
        idleUntil("the promotion") { active.layout_top.visibility == View.VISIBLE }
        assertEquals("零食满99送饼干", active.tv_name.text.toString())
        assertEquals(1, active.recyclerViewTag.adapter!!.itemCount)
        val tier = active.recyclerViewRole.row(0)
        assertTrue(tier.findViewById<TextView>(R.id.tv_name).text.startsWith("活动1"))
        assertTrue(tier.findViewById<TextView>(R.id.tv_desc).text.startsWith("[赠品]"))
        // The starting visibility is captured rather than assumed, so the toggle check holds
        // whichever state the tier list starts in.
        val shown = active.recyclerViewRole.visibility
        active.tv_role.performClick()
        assertTrue(active.recyclerViewRole.visibility != shown)
        assertEquals(7, active.recyclerViewGoods.adapter!!.itemCount)
        active.recyclerViewGoods.row(0).performClick()
        val goods = nextStarted(active)
        assertEquals(GoodsDetailActivity::class.java.name, goods.component!!.className)
        // The first goods row opens GoodsDetailActivity with goods id "17".
        assertEquals("17", goods.getStringExtra("EXTRA-ID"))
    }

    @Test
    fun aRowThatHadNoGiftsShowsTheGiftsOfItsNextGrade() {
        val open = { id: String -> Robolectric.buildActivity(ActiveDetailActivity::class.java, Intent().putExtra("EXTRA-ID", id)).setup().get()
            .also { a -> idleUntil("promotion $id") { a.layout_top.visibility == View.VISIBLE } } }
        val reduce = open("1")
        // Promotion 1's first tier has no gift text, so its tv_desc is GONE.
        assertEquals(View.GONE, reduce.recyclerViewRole.row(0).findViewById<TextView>(R.id.tv_desc).visibility)
        @Suppress("UNCHECKED_CAST")
        val roles = { a: ActiveDetailActivity -> a.recyclerViewRole.adapter as _BaseRecyclerAdapter<ActiveDetailEntity.Gradle> }
        // _setItemToUpdate replaces the tiers with promotion 2's, whose first tier has gifts. Row
        // 0 must then show tv_desc instead of keeping the GONE it had before.
        roles(reduce)._setItemToUpdate(roles(open("2")).listData)
        assertEquals(View.VISIBLE, reduce.recyclerViewRole.row(0).findViewById<TextView>(R.id.tv_desc).visibility)
    }
}
