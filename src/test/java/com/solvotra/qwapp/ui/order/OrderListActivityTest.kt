/*
 * Drives OrderListActivity through tab selection, paging, recreation and the round trip to
 * OrderDetailActivity. Its ViewPager holds one ItemFragment per order type. The helpers open the
 * list with a starting tab under "FDSAF", find the page of a given type among the fragment
 * manager's fragments, and count the rows its _BaseRecyclerAdapter holds. Each test signs in first
 * and then waits on those counts, because the orders load while the test is waiting.
 */
package com.solvotra.qwapp.ui.order

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.google.android.material.tabs.TabLayout
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.zhusx.core.adapter._BaseRecyclerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class OrderListActivityTest : AppTest() {
    /**
     * The tab index given here becomes the ViewPager's current item, as the first test asserts
     * with 3.
     */
    private fun open(tab: Int) = Robolectric.buildActivity(OrderListActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), OrderListActivity::class.java).putExtra("FDSAF", tab)).setup().get()

    /**
     * Pages are matched by type, not by position. first throws NoSuchElementException when no
     * fragment of that type has been added yet.
     */
    private fun page(a: OrderListActivity, type: Int) = a.supportFragmentManager.fragments.first { (it as? OrderListActivity.ItemFragment)?.type == type }.requireView()

    /**
     * Counts the adapter's loaded data rather than laid-out children, so it can be checked before
     * the RecyclerView is laid out.
     */
    private fun shown(page: android.view.View) = (page.findViewById<RecyclerView>(R.id.recyclerView).adapter as _BaseRecyclerAdapter<*>).listData.size

    @Test
    fun opensOnTheNamedTabAndSwitchesTabsToPagedOrders() {
        signIn()
        // Six more orders are added so the all-orders tab holds more than the 10 rows of its first
        // page.
        repeat(6) { api("confirmOrder?is_single=1&goods_id=6&consignee=Tester&mobile=13800000000&province=1&city=101&district=10101&address=x&pay_id=4") }
        val a = open(3)
        assertEquals(3, a.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val toTake = page(a, 3)
        // None of the six new orders appear here, because the tab still holds exactly one row.
        idleUntil("the orders to take") { shown(toTake) == 1 }
        val row = laid(toTake.findViewById(R.id.recyclerView)).getChildAt(0)
        assertEquals("待收货", row.findViewById<TextView>(R.id.tv_status).text.toString())
        assertEquals("确认收货", row.findViewById<TextView>(R.id.tv_confirm).text.toString())
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        val all = page(a, 0)
        idleUntil("the first page of all orders") { shown(all) == 10 }
        val refresh = all.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        // The layout is let return to RefreshState.None before autoLoadMore, so loading more
        // starts from a resting state after the first page.
        runUntil("the list at rest") { refresh.state == RefreshState.None }
        refresh.autoLoadMore()
        runUntil("the second page") { shown(all) > 10 }
    }

    @Test
    fun aRecreatedListKeepsEachTabsOwnOrders() {
        signIn()
        val controller = Robolectric.buildActivity(OrderListActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), OrderListActivity::class.java).putExtra("FDSAF", 3)).setup()
        idleUntil("the orders to take") { shown(page(controller.get(), 3)) == 1 }
        // recreate() yields a new activity, so the page is looked up on the new one. It must again
        // load its own single order rather than another tab's list.
        val a = controller.recreate().get()
        idleUntil("the orders to take again") { shown(page(a, 3)) == 1 }
    }

    @Test
    fun detailShowsTheOrderAndTakingDeliveryMovesItOn() {
        signIn()
        // The first of orders(2) is the order the row opens. Its object is read again after
        // delivery is taken, when status is expected to be 3, so it reflects the server's stored
        // order.
        val order = orders(2)[0]
        val list = open(3)
        val toTake = page(list, 3)
        idleUntil("the orders to take") { shown(toTake) == 1 }
        // The row click starts the detail with the order id under "EXTRA-ID". That same intent
        // builds the detail screen and is later given back to the list as the request.
        laid(toTake.findViewById(R.id.recyclerView)).getChildAt(0).performClick()
        val intent = nextStarted(list)
        assertEquals(order["order_id"].asString, intent.getStringExtra("EXTRA-ID"))
        val d = Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().get()
        idleUntil("the order") { text(d, R.id.tv_status) == "待收货" }
        assertEquals("张三  13800000000", text(d, R.id.tv_name))
        assertTrue(text(d, R.id.tv_address).endsWith("长江路1号"))
        assertEquals("¥" + order["order_amount"].asString, text(d, R.id.tv_total))
        assertEquals(listOf("降噪蓝牙耳机", "有线耳机"), (0..1).map { rows(d, R.id.recyclerView).getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() })
        assertEquals("运输中：包裹已到达分拣中心", text(d, R.id.tv_logistics))
        d.findViewById<TextView>(R.id.tv_logistics).performClick()
        val logistics = nextStarted(d)
        assertEquals(OrderLogisticsActivity::class.java.name, logistics.component!!.className)
        assertEquals(order["order_id"].asString, logistics.getStringExtra("EXTRA-ID"))
        assertEquals("确认收货", text(d, R.id.tv_confirm))
        d.findViewById<TextView>(R.id.tv_confirm).performClick()
        // Taking delivery asks for confirmation, and the positive button of the latest dialog
        // accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("the delivered order") { text(d, R.id.tv_status) == "待评价" }
        assertEquals(3, order["status"].asInt)
        assertEquals(Activity.RESULT_OK, shadowOf(d).resultCode)
        // The test delivers the detail's RESULT_OK to the list itself. The list then reloads the
        // tab, which no longer holds the order.
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null)
        idleUntil("the tab without it") { shown(toTake) == 0 }
    }
}
