/*
 * Checks GoodsCommentActivity's tabbed comment list for goods 5, with paging, the photo viewer and
 * stale taps. The first test adds eleven comments with a photo each, then reads the list page by
 * page. It switches tabs and opens a photo in CommentPhotoViewActivity, whose last page asks for
 * more comments. The second test pulls to refresh and checks that each photo is kept once. It also
 * checks that a thumbnail from before a tab change opens nothing while the new tab loads.
 */
package com.solvotra.qwapp.ui.goods

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.server.ShopServer
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class GoodsCommentActivityTest : AppTest() {

    @Test
    fun commentsByTabWithLoadMoreAndPhotosOpenAtTheTappedOne() {
        // Comments 901 to 9011 each carry one photo and the spec 正红; their time k only sets their
        // order among themselves.
        for (k in 1..11) ShopServer.table("comments").add(JsonObject().apply {
            addProperty("goods_id", "5"); addProperty("user_name", "买家$k"); addProperty("content", "第${k}条")
            addProperty("rank", 5); addProperty("imgs", 1); addProperty("attr", "正红"); addProperty("id", "90$k"); addProperty("time", k)
        })
        val intent = Intent(RuntimeEnvironment.getApplication(), GoodsCommentActivity::class.java).putExtra("EXTRA-ID", "5")
        val activity = Robolectric.buildActivity(GoodsCommentActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val tabs = activity.findViewById<RecyclerView>(R.id.recyclerViewCategory)
        val srl = activity.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        // A page holds ten comments, so 13 in total need a second page.
        runUntil("the good comments", srl) { list.adapter!!.itemCount == 10 }
        // The count is 13: the eleven added here plus the two comments goods 5 already has on the
        // server (the second test sees two before it adds one).
        assertEquals("共13条记录", activity.findViewById<TextView>(R.id.tv_count).text.toString())
        assertEquals("糖糖", list.row(0).findViewById<TextView>(R.id.tv_commentName).text.toString())
        // autoLoadMore returns true only when a load actually starts; the three leftover comments
        // arrive in it.
        assertTrue(srl.autoLoadMore())
        runUntil("the second page", srl) { list.adapter!!.itemCount == 13 }

        // The third tab holds bad reviews, and none exist, so the adapter must report itself empty
        // rather than just zero rows.
        tabs.row(2).findViewById<TextView>(R.id.tv_name).performClick() // 差评: none
        runUntil("the bad comments", srl) { (list.adapter as com.zhusx.core.adapter._BaseRecyclerAdapter<*>)._isEmpty() }
        // The selected state is redrawn after the reload, so it is awaited separately.
        runUntil("the tab moved", srl) { tabs.row(2).findViewById<TextView>(R.id.tv_name).isSelected }

        tabs.row(3).findViewById<TextView>(R.id.tv_name).performClick() // 晒图
        // The holder check makes sure row 0 is laid out before its thumbnails are tapped.
        runUntil("the comments with photos", srl) { list.adapter!!.itemCount == 10 && list.findViewHolderForAdapterPosition(0) != null }
        list.row(0).findViewById<RecyclerView>(R.id.recyclerViewImg).row(1).performClick()
        val photos = nextStarted(activity)
        assertEquals(CommentPhotoViewActivity::class.java.name, photos.component!!.className)
        // The viewer gets every photo on the loaded page, 12 here, and starts at index 1 because
        // the second thumbnail was tapped.
        assertEquals(12 to 1, photos.getStringArrayListExtra("data")!!.size to photos.getIntExtra("FDSAF", -1))
        assertEquals("糖糖" to "正红", photos.getStringExtra("user_name") to photos.getStringExtra("goods_attr"))

        val viewer = Robolectric.buildActivity(CommentPhotoViewActivity::class.java, photos).setup().get()
        val pager = viewer.findViewById<ViewPager>(R.id.viewPager)
        // The index shown is one-based: item 1 of 12 shows as 2/12.
        assertEquals("2/12", viewer.findViewById<TextView>(R.id.tv_index).text.toString())
        assertTrue(viewer.findViewById<TextView>(R.id.tv_content).text.contains("颜色很正"))
        // Paging to index 11 of 12 photos brings in the next page, and the count rises by its two
        // photos to 14.
        pager.currentItem = 11 // the last photo asks for the next page of comments
        runUntil("the next page's photos", srl) { pager.adapter!!.count == 14 }
        // The text now comes from one of the added comments, whose user names start with 买家.
        assertTrue(viewer.findViewById<TextView>(R.id.tv_content).text.contains("买家"))
    }

    @Test
    fun aPullAddsNoPhotoTwiceAndAnOldThumbnailOpensNothingWhileATabLoads() {
        val intent = Intent(RuntimeEnvironment.getApplication(), GoodsCommentActivity::class.java).putExtra("EXTRA-ID", "5")
        val activity = Robolectric.buildActivity(GoodsCommentActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val srl = activity.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        // Only the server's own two comments exist for goods 5 in this test.
        runUntil("the good comments", srl) { list.adapter!!.itemCount == 2 }
        // The new comment has no photo and time 0, so it changes the count but not the photo list.
        ShopServer.table("comments").add(JsonObject().apply {
            addProperty("goods_id", "5"); addProperty("user_name", "新"); addProperty("content", "新评论"); addProperty("rank", 5); addProperty("imgs", 0); addProperty("id", "99"); addProperty("time", 0)
        })
        assertTrue(srl.autoRefresh())
        // After the pull the list is rebuilt with three rows; the photos must not be appended a
        // second time.
        runUntil("the pulled list", srl) { list.adapter!!.itemCount == 3 }
        val thumb = list.row(0).findViewById<RecyclerView>(R.id.recyclerViewImg).row(0)
        thumb.performClick()
        // Row 0's thumbnails give exactly three photos; a list that added photos twice on refresh
        // would give six.
        assertEquals(3, nextStarted(activity).getStringArrayListExtra("data")!!.size)

        // Tapping the fifth tab (最新) starts a reload, and the old thumbnail is tapped at once,
        // before the answer arrives.
        activity.findViewById<RecyclerView>(R.id.recyclerViewCategory).row(4).findViewById<TextView>(R.id.tv_name).performClick() // 最新
        thumb.performClick()
        // While the tab loads, the stale row must start no activity at all.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
