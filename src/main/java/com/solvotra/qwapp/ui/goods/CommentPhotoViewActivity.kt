/*
 * Shows a pager of comment photos with an n/total counter and the text of the comment that owns
 * each photo. It starts from the photo list and start position in the intent, then asks over
 * EventBus for comment data. Each reply appends photos and replaces both the comment list and the
 * photo-to-comment map. Reaching the last photo posts a load-more event.
 */
package com.solvotra.qwapp.ui.goods

import android.os.Bundle
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.CommentListEntity
import com.solvotra.qwapp.entity.EVMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The photos of a goods' comments, with the text of the comment that owns the photo shown. Its
 * comments come from GoodsCommentActivity over EventBus; the last photo asks it for the next page.
 */
class CommentPhotoViewActivity : BaseActivity() {
    private val imgs = mutableListOf<String>()
    private var comments = mutableListOf<CommentListEntity.Comment>()
    /**
     * indexArray[i] is the position in comments of the comment that owns photo i; each reply
     * replaces both lists instead of merging them.
     */
    private var indexArray = mutableListOf<Int>()
    private lateinit var adapter: CommentPhotoPagerAdapter
    private lateinit var viewPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_photo_view)
        imgs.addAll(intent.getStringArrayListExtra("data") ?: arrayListOf())
        adapter = CommentPhotoPagerAdapter(true, this, imgs)
        viewPager = findViewById(R.id.viewPager)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showPage(position)
                // This fires each time the last photo is selected, so swiping away from it and
                // back posts again.
                if (position == imgs.size - 1) EventBus.getDefault().post("LOAD_MORE_COMMENT")
            }
        })
        viewPager.currentItem = intent.getIntExtra("FDSAF", 0)
        showText(intent.getStringExtra("user_name"), intent.getStringExtra("goods_attr"), intent.getStringExtra("content"))
        showIndex(viewPager.currentItem)
        EventBus.getDefault().register(this)
        // Registering comes first, so a reply posted straight back on this thread is not missed.
        EventBus.getDefault().post("EVENT_BUS_SEND_COMMENT_GETINSDATA")
    }

    @Subscribe
    fun onEvent(message: EVMessage) {
        if (message.message != "EVENT_BUS_SEND_COMMENT_DONE") return
        comments = message.comments
        indexArray = message.indexArray
        // An empty photo list still updates the comment data but leaves the pager untouched.
        if (message.imgs.isNotEmpty()) {
            imgs.addAll(message.imgs)
            adapter.notifyDataSetChanged()
        }
        showPage(viewPager.currentItem)
    }

    private fun showPage(position: Int) {
        showIndex(position)
        // If the position has no entry in indexArray, or that comment is missing, the text shown
        // before stays.
        indexArray.getOrNull(position)?.let { comments.getOrNull(it) }?.let { showText(it.user_name, it.goods_attr, it.content) }
    }

    private fun showIndex(position: Int) {
        // Position 0 of five photos reads 1/5, and the total grows as replies add photos.
        findViewById<TextView>(R.id.tv_index).text = "${position + 1}/${imgs.size}"
    }

    private fun showText(userName: String?, goodsAttr: String?, content: String?) {
        // Null parts are skipped, so a name and content with no attribute give two lines.
        findViewById<TextView>(R.id.tv_content).text = listOfNotNull(userName, goodsAttr, content).joinToString("\n")
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
