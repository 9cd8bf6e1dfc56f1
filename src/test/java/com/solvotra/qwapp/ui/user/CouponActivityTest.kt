/*
 * Checks CouponActivity, whose three tabs each hold a CouponActivity.ItemFragment for one coupon
 * type, and CouponDetailActivity. The tab lambda selects a page through the ViewPager, then finds
 * that type's fragment. Its list is polled until the first row is bound. The second test recreates
 * the activity on the used tab and finds the page by state rather than by type.
 */
package com.solvotra.qwapp.ui.user

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import kotlinx.android.synthetic.main.activity_coupon.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class CouponActivityTest : AppTest() {
    @Test
    fun tabsListTheCouponsByTypeAndTheDetailListsItsGoods() {
        signIn()
        val coupons = Robolectric.buildActivity(CouponActivity::class.java).setup().get()
        // single fails unless the fragment manager holds exactly one page of the given type.
        val tab = { type: Int ->
            coupons.viewPager.currentItem = type
            val page = coupons.supportFragmentManager.fragments.filterIsInstance<CouponActivity.ItemFragment>().single { it.type == type }
            page.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        }
        assertEquals(listOf("可使用", "已使用", "已过期"), (0..2).map { coupons.tabLayout.getTabAt(it)!!.text.toString() })
        for ((type, name) in listOf(0 to "新人无门槛券", 1 to "全场满59减10", 2 to "服饰满100减20")) {
            // Rows arrive after the tab is shown, so each tab is polled until row 0 exposes a
            // tv_desc before its text is compared.
            runUntil("tab $type") { tab(type).row(0).findViewById<TextView>(R.id.tv_desc) != null }
            assertEquals(name, tab(type).row(0).findViewById<TextView>(R.id.tv_desc).text.toString())
        }
        runUntil("tab 0 again") { tab(0).row(0).findViewById<View>(R.id.tv_detail) != null }
        // tv_detail starts a screen with coupon id "1" under "EXTRA-ID". A click on the row itself
        // opens CouponDetailActivity.
        tab(0).row(0).findViewById<View>(R.id.tv_detail).performClick()
        assertEquals("1", nextStarted(coupons).getStringExtra("EXTRA-ID"))
        tab(0).row(0).performClick()
        val detail = Robolectric.buildActivity(CouponDetailActivity::class.java, nextStarted(coupons)).setup().get()
        idleUntil("the coupon") { detail.findViewById<View>(R.id.layout_coupon).visibility == View.VISIBLE }
        assertEquals("新人无门槛券", detail.findViewById<TextView>(R.id.tv_desc).text.toString())
        val tags = detail.findViewById<RecyclerView>(R.id.recyclerViewTag)
        assertEquals("全场通用", tags.row(0).findViewById<TextView>(R.id.tv_name).text.toString())
        // the first of the pages of goods it applies to
        assertEquals(10, detail.findViewById<RecyclerView>(R.id.recyclerViewGoods).adapter!!.itemCount)
    }

    @Test
    fun aRecreatedUsedTabStillListsUsedCoupons() {
        signIn()
        val controller = Robolectric.buildActivity(CouponActivity::class.java).setup()
        controller.get().viewPager.currentItem = 1
        // The used tab must stay selected across recreate. The page is found as the one resumed
        // fragment whose userVisibleHint is set, and single requires exactly one such fragment.
        controller.recreate()
        val coupons = controller.get()
        val used = { coupons.supportFragmentManager.fragments.filterIsInstance<CouponActivity.ItemFragment>().single { it.isResumed && it.userVisibleHint }
            .requireView().findViewById<RecyclerView>(R.id.recyclerView) }
        runUntil("the used tab") { used().row(0).findViewById<TextView>(R.id.tv_desc) != null }
        assertEquals("全场满59减10", used().row(0).findViewById<TextView>(R.id.tv_desc).text.toString())
    }
}
