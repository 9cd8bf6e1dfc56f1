/*
 * Checks MainActivity's home tab data, how status hides tabs, the back press behaviour, and
 * recovery from request failures. The home fragment is found in the fragment manager and waited on
 * until its banner pager has an adapter with pages. Failure is forced by pointing
 * Constant.BASE_HOST at an unreachable port, with Retrofits.resetUrl after each host change. The
 * last test clears the server and checks that a new session token is obtained before the home data
 * loads.
 */
package com.solvotra.qwapp.ui.main

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Retrofits
import com.solvotra.qwapp.server.ShopServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {
    /**
     * The home tab's fragment exists from the start, so it can be looked up right after setup.
     */
    private fun home(activity: MainActivity) = activity.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()

    @Test
    fun homeTabShowsTheServersBannersFloorsAndKeyword() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = home(activity)
        // The pager has no adapter until data arrives; the null case counts as 0 pages.
        idleUntil("the home data") { view.findViewById<ViewPager>(R.id.viewPager).adapter?.count ?: 0 > 0 }
        assertEquals(4, view.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertTrue(view.findViewById<RecyclerView>(R.id.recyclerViewFloor).adapter!!.itemCount > 0)
        // The search box shows the server's first hot keyword.
        assertEquals(ShopServer.table("hot_keywords")[0].asString, view.findViewById<TextView>(R.id.tv_search).text.toString())
    }

    @Test
    fun statusZeroHidesCategoryAndCartTabs() {
        // Status 0 hides the category and cart tabs, and status 1 shows them; each activity reads
        // the value when it is built.
        UserInfoManager.status = 0
        val hidden = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.tab_category).visibility)
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.tab_shopCar).visibility)
        UserInfoManager.status = 1
        val shown = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.tab_shopCar).visibility)
    }

    @Test
    fun backTwiceExits() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // Only a second back press finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedRequestShowsErrorViewAndReloadRetries() {
        // Nothing listens on port 9 of localhost, so every request fails.
        Constant.BASE_HOST = "http://localhost:9/"
        Retrofits.resetUrl()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil("the error view") { activity.findViewById<View>(R.id.layout_error)?.isShown == true }
        assertTrue(activity.findViewById<TextView>(R.id.tv_error).text.isNotEmpty())
        // The real host is restored before reload, so the retry can succeed.
        Constant.BASE_HOST = host
        Retrofits.resetUrl()
        activity.findViewById<View>(R.id.tv_reload).performClick()
        val view = home(activity)
        idleUntil("the home data after reload") { view.findViewById<ViewPager>(R.id.viewPager).adapter?.count ?: 0 > 0 }
        // After a successful reload the error view is hidden again.
        assertFalse(activity.findViewById<View>(R.id.layout_error).isShown)
    }

    @Test
    fun expiredSessionIsRenewedAndTheRequestRunsAgain() {
        val old = UserInfoManager.token!!.token
        // After the reset the test expects the old token to fail, so loading home data needs a new
        // session.
        ShopServer.reset()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = home(activity)
        idleUntil("the home data with a new session") { view.findViewById<ViewPager>(R.id.viewPager).adapter?.count ?: 0 > 0 }
        // A changed token shows that the session was renewed and the request ran again.
        assertTrue(old != UserInfoManager.token!!.token)
    }
}
