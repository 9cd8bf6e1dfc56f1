/*
 * Shows one product's user comments as a paged list under five filter tabs, and keeps a flat index
 * of every full-size comment photo so that a tapped thumbnail can open a photo viewer. A LoadData
 * request for Api.CommentList, keyed by goods_id and c_type, fills the list through
 * SimpleListRequestListener. Each completed page also goes to handlData, which appends to three
 * lists that must stay aligned: imgs, comments and indexArray. A first page or a tab change
 * replaces those lists. String events on EventBus can ask for the next page or for the current
 * photo data, which is sent back as an EVMessage.
 */
package com.solvotra.qwapp.ui.goods

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.CommentListEntity
import com.solvotra.qwapp.entity.EVMessage
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleListRequestListener
import com.solvotra.qwapp.tools.refreshDataForExtra
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult

/**
 * 商品详情-商品详情-用户评论
 */
class GoodsCommentActivity : BaseActivity() {

    /**
     * Built in initView, and initRequest hands it to the list listener, so onCreate must call
     * initView before initRequest.
     */
    private lateinit var adapter: _BaseRecyclerAdapter<CommentListEntity.Comment>
    lateinit var loadData: LoadData<CommentListEntity>

    /**
     * Parallel lists: indexArray[i] is the position in comments of the comment that owns photo
     * imgs[i]. Only comments with at least one full-size image are added to comments.
     */
    lateinit var imgs: MutableList<String>
    lateinit var indexArray: MutableList<Int>
    lateinit var comments: MutableList<CommentListEntity.Comment>

    /**
     * Filter code of the selected tab, sent as c_type; it starts at "1", the code of the first
     * tab.
     */
    var c_type = "1"
    lateinit var goodsId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_comment)
        imgs = mutableListOf()
        indexArray = mutableListOf()
        comments = mutableListOf()
        // Calling toString on a missing extra gives the text "null" instead of failing.
        goodsId = intent.getStringExtra("EXTRA-ID").toString()
        initView()
        initRequest()

        // Both subscribers take a String, so every posted String reaches both, and each one
        // ignores values other than its own.
        EventBus.getDefault().register(this)
    }

    private fun initRequest() {
        loadData = LoadData(Api.CommentList, this)
        val smartRefreshLayout = findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        loadData._setOnLoadingListener(object : SimpleListRequestListener<CommentListEntity>(smartRefreshLayout, loadData, adapter) {
            override fun onLoadComplete(api: Api?, request: HttpRequest, result: IHttpResult<CommentListEntity>) {
                super.onLoadComplete(api, request, result)
                findViewById<TextView>(R.id.tv_count).text = "共" + result.data.comment_total_count + "条记录"
                // A first page starts the photo index again, so a pull-to-refresh adds no photo twice.
                if (request.isRefresh) { imgs = mutableListOf(); indexArray = mutableListOf(); comments = mutableListOf() }
                handlData(result.data.comment_list)
            }
        })
        loadData._refreshData(
                "goods_id" to goodsId,
                "c_type" to c_type
        )
    }

    @Subscribe
    fun letLoadMoreComment(info: String) {
        // Only this exact string makes this method load more comments.
        if (info == "LOAD_MORE_COMMENT") {
            loadData._reLoadData(false)
        }
    }

    @Subscribe
    fun letLoadInstallComment(info: String) {
        if (info == "EVENT_BUS_SEND_COMMENT_GETINSDATA") {
            // The reply carries an empty image list with the current comments and indexArray, so
            // the receiver gets the photo-to-comment mapping without any new URLs.
            val event = EVMessage("EVENT_BUS_SEND_COMMENT_DONE",
                    mutableListOf(), comments, indexArray)
            EventBus.getDefault().post(event)
        }
    }

    /**
     * Example: comments already holds 2 entries, and the page has A with 3 original images, B with
     * none and C with 1. A gets position 2 (indexArray adds 2,2,2), B is skipped, and C gets 3.
     * imgs grows by 4, and the event carries only those 4 new URLs.
     */
    fun handlData(comment_list: List<CommentListEntity.Comment>?) {
        // A null or empty page changes nothing and posts no event.
        if (comment_list.isNullOrEmpty()) {
            return
        }
        val mutableList = mutableListOf<String>()
        comment_list.forEach {
            if (!it.comment_original_img.isNullOrEmpty()) {
                // position this comment takes in comments, shared by each of its images
                val count = comments.size
                mutableList.addAll(it.comment_original_img)
                comments.add(it)
                repeat(it.comment_original_img.size) { indexArray.add(count) }
            }
        }
        // A page whose comments carry no photos posts nothing.
        if (mutableList.size > 0) {
            imgs.addAll(mutableList)
            val event = EVMessage(
                    "EVENT_BUS_SEND_COMMENT_DONE",
                    mutableList, comments, indexArray
            )
            EventBus.getDefault().post(event)
        }
    }

    private fun initView() {
        // Tab positions 0 to 4 map to the c_type values "1", "2", "3", "4" and "10" below.
        val categoryArray = arrayListOf<String>("好评", "中评", "差评",
                "晒图", "最新")
        findViewById<RecyclerView>(R.id.recyclerViewCategory).adapter =
                object : _BaseRecyclerAdapter<String>(R.layout.item_grid_comment_tag, categoryArray) {
                    var selectIndex = 0
                    override fun bindViewHolder(holder: _ViewHolder, position: Int, s: String) {
                        holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).text = s
                        holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).isSelected = (selectIndex == position)
                        holder.getView<View>(com.solvotra.aishang.R.id.tv_name).setOnClickListener {
                            // Reset before the new request so that indices from the old filter are
                            // not mixed with the new one. The fields get new lists, so any holder
                            // of the old lists keeps them unchanged.
                            imgs = mutableListOf()
                            indexArray = mutableListOf()
                            comments = mutableListOf()
                            // This local shadows the field; the field changes only inside the
                            // block at the this@GoodsCommentActivity assignment.
                            var c_type = ""
                            when (position) {
                                0 -> c_type = "1"
                                1 -> c_type = "2"
                                2 -> c_type = "3"
                                3 -> c_type = "4"
                                4 -> c_type = "10"
                            }

                            loadData.refreshDataForExtra(
                                    "goods_id" to goodsId,
                                    "c_type" to c_type
                            ) {
                                // The highlight and the stored filter change only in the block
                                // given to refreshDataForExtra. notifyDataSetChanged rebinds every
                                // tab so that isSelected follows selectIndex.
                                selectIndex = position
                                this@GoodsCommentActivity.c_type = c_type
                                notifyDataSetChanged()
                            }
                        }
                    }
                }
        adapter = object : _BaseRecyclerAdapter<CommentListEntity.Comment>(R.layout.item_list_comment) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: CommentListEntity.Comment) {
                val imageView = holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_commentHeader)
                Glide.with(imageView).load(s.avatar)
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .into(imageView)
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_commentName).text = s.user_name
                holder.getView<TextView>(com.solvotra.aishang.R.id.iv_commentLevel).text = s.vip
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_commentMessage).text = s.content
                // Each bind builds a fresh image adapter from the thumbnails in comment_img_list.
                // A tap looks up the full-size URL at the same position in comment_original_img.
                holder.getView<RecyclerView>(com.solvotra.aishang.R.id.recyclerViewImg).adapter =
                        object : _BaseRecyclerAdapter<String>(R.layout.item_grid_image, s.comment_img_list) {
                            override fun bindViewHolder(imageHolder: _ViewHolder, imagePosition: Int, imageUrl: String) {
                                val image = imageHolder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image)
                                Glide.with(image).load(imageUrl).apply(RequestOptions.bitmapTransform(RoundedCorners(image.context.dip(5))))
                                        .into(image)
                                imageHolder.rootView.setOnClickListener {
                                    goToImgLooker(s.comment_original_img[imagePosition])
                                }
                            }
                        }
            }

            // This layout is shown in place of the list when it holds no comments.
            override fun getEmptyLayoutResource(): Int {
                return R.layout.layout_empty
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    fun goToImgLooker(url: String) {
        // Trace: for imgs [a, b, c], url b stops the loop at index 1. For url d, the loop ends
        // with index 2, and imgs[2] is c, not d, so the method returns. Empty imgs leaves index at
        // -1.
        var index = -1
        for (count in imgs.indices) {
            index++
            if (url == imgs[count]) {
                break
            }
        }
        // A thumbnail of a list that is no longer loaded (a tab was tapped since) has no image here.
        if (index < 0 || imgs[index] != url) return
        // The owning comment supplies the user name, attributes, text and id that the viewer
        // shows.
        val entity = comments[indexArray[index]]
        // Request code 12. The viewer gets the whole imgs list, with the start position under the
        // key "FDSAF".
        startActivityForResult<CommentPhotoViewActivity>(12,
                "data" to imgs, "FDSAF" to index,
                "user_name" to entity.user_name,
                "goods_attr" to entity.goods_attr,
                "content" to entity.content,
                "id" to entity.id
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in onCreate, so the destroyed activity receives no further
        // events.
        EventBus.getDefault().unregister(this)
    }
}
