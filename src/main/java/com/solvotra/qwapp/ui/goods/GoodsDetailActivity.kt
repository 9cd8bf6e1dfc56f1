/*
 * Shows one product's detail page. It reads a product id and an optional spm value from the
 * launching intent, loads the detail through LoadData, and initData fills the gallery, the price
 * or promotion countdown, specs, offers, the first review, the article card, tags, highlights,
 * description images and recommendations, then records a browsing-history entry. The registered
 * views send their clicks to onClick, which opens dialogs, other screens, the inline player or the
 * service chat, or scrolls the page to a section. The scroll listener and the tab clicks use the
 * same section boundaries, each a section's y minus the tab bar height, so they agree on which tab
 * is selected. data stays null until the first load completes; EventBus String events refresh the
 * cart badge or reload, and a Handler-driven Runnable counts a promotion down once per second and
 * reloads when it ends.
 */
package com.solvotra.qwapp.ui.goods

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.util.Log

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.solvotra.qwapp.AppApplication
import com.solvotra.qwapp.BuildConfig
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.adapter.GoodsGridAdapter
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.GoodsCategoryEntity
import com.solvotra.qwapp.entity.GoodsDetailEntity
import com.solvotra.qwapp.entity.GoodsEntity
import com.solvotra.qwapp.entity.GoodsHistoryItem
import com.solvotra.qwapp.manager.BrowserHistoryDb
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.tools.getIMEI
import com.solvotra.qwapp.ui.main.MainActivity
import com.solvotra.qwapp.ui.main.ShopCarActivity
import com.solvotra.qwapp.ui.user.WebActivity
import com.solvotra.qwapp.widget.dialog.GoodsAttrDialog
import com.solvotra.qwapp.widget.dialog.GoodsCouponDialog
import com.solvotra.qwapp.widget.dialog.GoodsMoreDialog
import com.solvotra.qwapp.widget.dialog.GoodsParamDialog
import com.solvotra.qwapp.widget.dialog.GoodsServiceDialog
import com.qiyukf.nimlib.sdk.RequestCallback
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.ProductDetail
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFUserInfo
import com.zhusx.core.adapter._BasePagerAdapter
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Encryptions
import com.zhusx.core.utils._Views
import com.zhusx.core.widget.view._FrameLayout
import com.zhusx.core.widget.view._LinearLayout
import com.zhusx.core.widget.view._RelativeLayout
import com.zhusx.core.widget.view._TextView

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * 商品详情
 */
class GoodsDetailActivity : BaseActivity() {
    /**
     * Created on the first add-to-cart or buy tap with the data held at that moment, then reused.
     * isAdd is set before each show, so one dialog serves both actions. onActivityResult also
     * forwards a selected index to it.
     */
    private var attrDialog: GoodsAttrDialog? = null
    /**
     * Created once on the first tap; its attribute list is rebuilt from data each time it opens.
     */
    private var paramDialog: GoodsParamDialog? = null
    /**
     * Created once, and its service text is set only when it is created, so later reloads do not
     * change what it shows.
     */
    private var serviceMsgDialog: GoodsServiceDialog? = null
    /**
     * Built from data on the first open after a load, then reused.
     */
    private var moreDialog: GoodsMoreDialog? = null
    /**
     * Kept across reloads: when it exists, a finished load refills it with the new coupon and
     * full-reduce lists and shows it again.
     */
    var couponDialog: GoodsCouponDialog? = null
    /**
     * Null until the first load completes. initData replaces it on every load, and most click
     * handlers read it, several with !!.
     */
    var data: GoodsDetailEntity? = null
    /**
     * Assigned in initRequest, which runs again on a user-info event and then replaces it with a
     * fresh loader; the countdown reloads through whichever instance is current.
     */
    private lateinit var loadData: LoadData<GoodsDetailEntity>
    /**
     * Sent as the path id of the detail request.
     */
    private lateinit var id: String
    /**
     * Replaces the loaded entity's spm in initData, but only when it is not empty.
     */
    private lateinit var spm: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_detail)
        // toString() turns a missing id into the text "null" rather than a Kotlin null; a missing
        // spm is empty, so the server's own is kept.
        id = intent.getStringExtra("EXTRA-ID").toString()
        spm = intent.getStringExtra("KEY").orEmpty();

        // Views get their click and scroll listeners first, then the first load starts. EventBus
        // registration follows, and onDestroy undoes it.
        initView()
        initRequest();
        EventBus.getDefault().register(this)
    }

    private fun initView() {
        // Each view registered here reports to onClick, which dispatches on the view id, so a view
        // added here needs a matching branch there.
        findViewById<TextView>(R.id.tv_titleBar_right).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_home).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_service).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shopping).setOnClickListener(this)
        findViewById<_TextView>(R.id.tv_addCar).setOnClickListener(this)
        findViewById<_TextView>(R.id.tv_buy).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_commentMore).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_params).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_serviceMessage).setOnClickListener(this)
        findViewById<_TextView>(R.id.tv_coupon).setOnClickListener(this)
        findViewById<_FrameLayout>(R.id.layout_audio).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_attr).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layout_attr).setOnClickListener(this)
        findViewById<ImageView>(R.id.tv_video).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_closeVideo).setOnClickListener(this)
        // The player's fullscreen button is hidden, so video plays only inline inside
        // layout_topVideo.
        findViewById<JzvdStd>(R.id.jzvd).fullscreenButton.visibility = View.GONE
        findViewById<ImageView>(R.id.iv_top).setOnClickListener(this)
        findViewById<_TextView>(R.id.tv_face).setOnClickListener(this)
        findViewById<_TextView>(R.id.tv_detail_img).setOnClickListener(this)
        findViewById<_TextView>(R.id.tv_comment_title).setOnClickListener(this)
        findViewById<_TextView>(R.id.tv_tj_title).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_goods_more).setOnClickListener(this)

        // Runs on every scroll of the page. It toggles the back-to-top button and the floating tab
        // bar, then selects the tab for the section under the title bar.
        findViewById<NestedScrollView>(R.id.sv_contentbj).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->

            //滑动到800显示 返回顶部按钮
            if (scrollY > 800) {
                //返回顶部按钮显示
                if (findViewById<ImageView>(R.id.iv_top).visibility != View.VISIBLE) {
                    findViewById<ImageView>(R.id.iv_top).visibility = View.VISIBLE
                }
                //更改title的显示
                if (findViewById<LinearLayout>(R.id.lv_titles).visibility != View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.lv_titles).visibility = View.VISIBLE
                }

            } else {
                //返回顶部按钮隐藏
                if (findViewById<ImageView>(R.id.iv_top).visibility != View.GONE) {
                    findViewById<ImageView>(R.id.iv_top).visibility = View.GONE
                }
                //更改title的显示
                if (findViewById<LinearLayout>(R.id.lv_titles).visibility != View.GONE) {
                    findViewById<LinearLayout>(R.id.lv_titles).visibility = View.GONE
                }
            }

            //更改title   商品图片模块        商品详情图片  还有推荐


            //判断当前是 商品图片模块  还是   商品详情图片 模块        还是能猜你喜欢
            if (scrollY < findViewById<RelativeLayout>(R.id.rl_comment).y.toInt() - findViewById<LinearLayout>(R.id.lv_titles).height) {
                //商品图片模块
                findViewById<_TextView>(R.id.tv_face).isSelected = true
                findViewById<_TextView>(R.id.tv_detail_img).isSelected = false
                findViewById<_TextView>(R.id.tv_comment_title).isSelected = false
                findViewById<_TextView>(R.id.tv_tj_title).isSelected = false
            } else if (scrollY < findViewById<LinearLayout>(R.id.lv_detail_title).y.toInt() - findViewById<LinearLayout>(R.id.lv_titles).height) {
                //评价模块
                findViewById<_TextView>(R.id.tv_face).isSelected = false
                findViewById<_TextView>(R.id.tv_detail_img).isSelected = false
                findViewById<_TextView>(R.id.tv_comment_title).isSelected = true
                findViewById<_TextView>(R.id.tv_tj_title).isSelected = false
            } else if (scrollY < findViewById<LinearLayout>(R.id.lv_tj_contenr).y.toInt() - findViewById<LinearLayout>(R.id.lv_titles).height) {
                //商品详情图模块
                findViewById<_TextView>(R.id.tv_face).isSelected = false
                findViewById<_TextView>(R.id.tv_detail_img).isSelected = true
                findViewById<_TextView>(R.id.tv_comment_title).isSelected = false
                findViewById<_TextView>(R.id.tv_tj_title).isSelected = false
            } else {
                //能猜你喜欢
                findViewById<_TextView>(R.id.tv_face).isSelected = false
                findViewById<_TextView>(R.id.tv_detail_img).isSelected = false
                findViewById<_TextView>(R.id.tv_comment_title).isSelected = false
                findViewById<_TextView>(R.id.tv_tj_title).isSelected = true
            }
        })

        // Starts hidden. The scroll listener and the tv_face and iv_top clicks control it after
        // this.
        findViewById<ImageView>(R.id.iv_top).visibility = View.GONE

        // Flavors whose name contains -xiaomi, in any letter case, hide this block. initData uses
        // the same test for the article card.
        if (BuildConfig.FLAVOR.contains("-xiaomi", true)) {
            findViewById<LinearLayout>(R.id.ll_comment_bj).visibility = View.GONE
        }

    }

    private fun initRequest() {
        // Each call builds a new loader bound to Api.GoodsDetail. The LoadingHelper wraps
        // layout_context and calls __onComplete with the parsed entity.
        loadData = LoadData(Api.GoodsDetail, this)
        loadData._setOnLoadingListener(object : LoadingHelper<GoodsDetailEntity>(findViewById<LinearLayout>(R.id.layout_context), loadData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<GoodsDetailEntity>) {
                initData(result.data)

                // This needs data, so it must stay after initData. A coupon dialog that was opened
                // before a reload is refilled with the new lists and shown again.
                if (couponDialog != null) {
                    couponDialog!!.setData(data!!.goods_bonus)
                    couponDialog!!.setFullReduceData(data!!.goods_full_reduce_list)
                    couponDialog?.show()
                }
            }
        })
        // The product id is passed as the URL path id of the request.
        loadData._refreshData(LoadData.URL_PATH_ID to id)
    }

    /**
     * 初始化页面数据
     */
    private fun initData(detail: GoodsDetailEntity) {
        // data is replaced before anything else, so the click handlers see the new entity. The spm
        // from the intent takes precedence over the server value only when it is not empty.
        data = detail
        if (spm.isNotEmpty()) {
            detail.spm = spm;
        }
        // The cart count goes into the shared Constant.carNum. The posted event reaches change(),
        // which reads that value back to update the badge, and it also reaches every other String
        // subscriber.
        Constant.carNum = detail.car_num
        EventBus.getDefault().post("FAFSAS")
        findViewById<TextView>(R.id.tv_serviceMessage).text = detail.service

        //商品的轮播图片
        findViewById<ViewPager>(R.id.viewPager).adapter = object : _BasePagerAdapter<String>(R.layout.item_page_image, detail.gallery) {
            override fun bindViewHolder(holder: _ViewsHolder, position: Int, item: String?) {
                val imageView = holder.getView<ImageView>(R.id.iv_image)
                Glide.with(imageView).load(item).apply(RequestOptions.bitmapTransform(RoundedCorners(imageView.context.dip(5)))).into(imageView)
            }
        }

        findViewById<ViewPager>(R.id.viewPager).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            /*轮播图序号*/
            override fun onPageSelected(position: Int) {
                // Positions start at zero, so page 0 of a 6-image gallery shows 1/6.
                findViewById<_TextView>(R.id.tv_page).text = "${position+1}/${detail.gallery.size}"
                // The video button appears only over the first gallery page, when there is a video.
                if (position != 0 || detail.video2.length <= 5) {
                    findViewById<ImageView>(R.id.tv_video).visibility = View.GONE
                }else {
                    findViewById<ImageView>(R.id.tv_video).visibility = View.VISIBLE
                }
            }

        })
        // Set here for the first page; the listener keeps it in step when the page changes.
        findViewById<_TextView>(R.id.tv_page).text = "1/${detail.gallery.size}"

        // Promotion items show the pro layout with price, sold count, struck-through original
        // price and a countdown. Other items show the default layout.
        if (detail.is_pro == "1") {
            findViewById<_RelativeLayout>(R.id.layout_pro).visibility = View.VISIBLE
            findViewById<_LinearLayout>(R.id.layout_default).visibility = View.GONE
            findViewById<TextView>(R.id.tv_market2).text = "¥${detail.price}"
            findViewById<TextView>(R.id.tv_count2).text = "已售${detail.sold}"
            // Assigning flags replaces all the paint flags, so anti-aliasing is set together with
            // the strike-through.
            findViewById<TextView>(R.id.tv_originalPrice).paint.flags = (Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
            findViewById<TextView>(R.id.tv_originalPrice).text = "¥${detail.original_price}"

            // end_time is treated as seconds since the epoch, because it is compared with the
            // current milliseconds divided by 1000. For example, an end 1000 seconds ahead gives
            // time 1000, and a past end gives zero or less, so no countdown starts.
            time = detail.end_time.toLong() - System.currentTimeMillis() / 1000
            if (time > 0) {
                // Removing any queued tick first stops a reload from running two countdowns at
                // once, which would decrement time twice per second.
                handle.removeCallbacks(run)
                handle.post(run)
            }
        } else {
            findViewById<_RelativeLayout>(R.id.layout_pro).visibility = View.GONE
            findViewById<_LinearLayout>(R.id.layout_default).visibility = View.VISIBLE
            // The default layout shows the price without the currency sign that the promotion
            // layout adds.
            findViewById<TextView>(R.id.tv_market).text = detail.price


            /*商品优惠券最优惠金额*/
            val couponAfterPrice = detail.coupon_after_price;
            // The coupon price row is made visible only when coupon_after_price is non-null and
            // non-empty.
            if (couponAfterPrice != null && couponAfterPrice.isNotEmpty()) {
                findViewById<LinearLayoutCompat>(R.id.ll_coupon_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_quan_end_pric).text = detail.coupon_after_price;
            }
            findViewById<TextView>(R.id.tv_count).text = "${detail.sold}人购买"
        }

        findViewById<TextView>(R.id.tv_goodsName).text = detail.goods_name
        if (detail.is_hot == "1") {
            findViewById<_TextView>(R.id.tv_hot).visibility = View.VISIBLE
        }
        if (detail.is_new == "1") {
            findViewById<_TextView>(R.id.tv_new).visibility = View.VISIBLE
        }

        // video is opened on the audio screen through layout_audio, and video2 plays in the inline
        // player. Each counts as present only when it is longer than five characters.
        if (detail.video.length > 5) {
            findViewById<_FrameLayout>(R.id.layout_audio).visibility = View.VISIBLE
        } else {
            findViewById<_FrameLayout>(R.id.layout_audio).visibility = View.GONE
        }
        if (detail.video2.length > 5) {
            findViewById<ImageView>(R.id.tv_video).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.tv_video).visibility = View.GONE
        }

        //规格
        detail.goods_spec.takeIf { it != null }?.let {
            when (it) {
                is JSONArray -> {
                    null
                }
                is Map<*, *> -> {
                    if (it.isNotEmpty()) {
                        Gson().run { fromJson(toJson(it), GoodsDetailEntity.GoodsSpec::class.java) }
                    } else {
                        null
                    }
                }
                else -> null
            }
        }?.let {
            // The spec row appears only when there is more than one spec. Up to four thumbnails
            // fill iv_attr1 to iv_attr4 in order, and any further values are only counted in the
            // text. For example, count 3 with three values shows three thumbnails and says 3.
            if (it.count > 1) {
                findViewById<LinearLayout>(R.id.layout_attr).visibility = View.VISIBLE

                it.values.getOrNull(0)?.let {
                    findViewById<ImageView>(R.id.iv_attr1).visibility = View.VISIBLE
                    Glide.with(findViewById<ImageView>(R.id.iv_attr1)).load(it.pic_thumb).apply(RequestOptions.bitmapTransform(RoundedCorners(findViewById<ImageView>(R.id.iv_attr1).context.dip(5)))).into(findViewById<ImageView>(R.id.iv_attr1))
                }
                it.values.getOrNull(1)?.let {
                    findViewById<ImageView>(R.id.iv_attr2).visibility = View.VISIBLE
                    Glide.with(findViewById<ImageView>(R.id.iv_attr2)).load(it.pic_thumb).apply(RequestOptions.bitmapTransform(RoundedCorners(findViewById<ImageView>(R.id.iv_attr2).context.dip(5)))).into(findViewById<ImageView>(R.id.iv_attr2))
                }
                it.values.getOrNull(2)?.let {
                    findViewById<ImageView>(R.id.iv_attr3).visibility = View.VISIBLE
                    Glide.with(findViewById<ImageView>(R.id.iv_attr3)).load(it.pic_thumb).apply(RequestOptions.bitmapTransform(RoundedCorners(findViewById<ImageView>(R.id.iv_attr3).context.dip(5)))).into(findViewById<ImageView>(R.id.iv_attr3))
                }
                it.values.getOrNull(3)?.let {
                    findViewById<ImageView>(R.id.iv_attr4).visibility = View.VISIBLE
                    Glide.with(findViewById<ImageView>(R.id.iv_attr4)).load(it.pic_thumb).apply(RequestOptions.bitmapTransform(RoundedCorners(findViewById<ImageView>(R.id.iv_attr4).context.dip(5)))).into(findViewById<ImageView>(R.id.iv_attr4))
                }
                findViewById<TextView>(R.id.tv_attrCount).text = "共有${it.count}种套餐可选"
            }
        }

        //赠品优惠
        detail.goods_active_bonus.takeIf { it != null }?.let {
            when (it) {
                is JSONArray -> {
                    null
                }
                is Map<*, *> -> {
                    if (it.isNotEmpty()) {
                        Gson().run { fromJson(toJson(it), GoodsDetailEntity.ActiveGoodsBonus::class.java) }
                    } else {
                        null
                    }
                }
                else -> null
            }
        }?.let {
            findViewById<_TextView>(R.id.tv_yhtitle).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_pro).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.layout_coupon).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_couponDesc).text = it.name
            findViewById<TextView>(R.id.tv_couponValue).text = it.p
        }

        //满减
        detail.goods_full_reduce.takeIf { it != null }?.let {
            when (it) {
                is JSONArray -> {
                    null
                }
                is Map<*, *> -> {
                    if (it.isNotEmpty()) {
                        Gson().run { fromJson(toJson(it), GoodsDetailEntity.Reduce::class.java) }
                    } else {
                        null
                    }
                }
                else -> null
            }
        }?.let {
            findViewById<LinearLayout>(R.id.layout_coupon).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_full).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_fullDesc).text = it.bname
            findViewById<_TextView>(R.id.tv_full_j).text = it.title
        }

        //评论
        if (detail.comment_count != "0" && !detail.comment_count.isNullOrEmpty()) {
            findViewById<RelativeLayout>(R.id.rl_comment).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_comment_content).visibility = View.VISIBLE
            findViewById<_TextView>(R.id.tv_comment_title).visibility = View.VISIBLE

            findViewById<TextView>(R.id.tv_commentCount).text = "评价(${detail.comment_count})"

            detail.comment.firstOrNull()?.let { comment ->
                Glide.with(findViewById<ImageView>(R.id.iv_commentHeader)).load(comment.avatar).apply(RequestOptions.bitmapTransform(CircleCrop())).into(findViewById<ImageView>(R.id.iv_commentHeader))
                findViewById<TextView>(R.id.tv_commentName).text = comment.user_name
                findViewById<_TextView>(R.id.iv_commentLevel).text = comment.vip
                findViewById<TextView>(R.id.tv_commentMessage).text = comment.content
                // Tapping a thumbnail opens PhotoViewActivity with the comment's original image
                // list and the tapped position.
                findViewById<RecyclerView>(R.id.recyclerViewImg).adapter = object : _BaseRecyclerAdapter<String>(R.layout.item_grid_image, comment.comment_img_list) {
                    override fun bindViewHolder(holder: _ViewHolder, position: Int, item: String) {
                        holder.getView<ImageView>(R.id.iv_image).run {
                            Glide.with(this).load(item).apply(RequestOptions.bitmapTransform(RoundedCorners(context.dip(5)))).into(this)
                        }
                        holder.rootView.setOnClickListener {
                            startActivity<PhotoViewActivity>("data" to comment.comment_original_img, "FDSAF" to position)
                        }
                    }
                }
            }
        } else {
            findViewById<RelativeLayout>(R.id.rl_comment).visibility = View.GONE
            findViewById<_TextView>(R.id.tv_comment_title).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_comment_content).visibility = View.GONE
        }

        //种草
        detail.article.takeIf { !BuildConfig.FLAVOR.contains("-xiaomi", true) }?.let { article ->
            findViewById<LinearLayout>(R.id.ll_cp).visibility = View.VISIBLE
            findViewById<_TextView>(R.id.tv_tp).text = article.tp
            findViewById<TextView>(R.id.tv_detail).text = article.title
            findViewById<TextView>(R.id.tv_subtitle).text = "浏览${article.clicks}次，${article.loves}赞"
            Glide.with(findViewById<ImageView>(R.id.iv_goods_img)).load(article.img).apply(RequestOptions.bitmapTransform(RoundedCorners(findViewById<ImageView>(R.id.iv_goods_img).context.dip(5)))).into(findViewById<ImageView>(R.id.iv_goods_img))

            findViewById<LinearLayout>(R.id.ll_cp).setOnClickListener {
                // Tapping the card opens WebActivity with the article link.
                startActivity<WebActivity>("123123" to "wenzhang", "data" to article.link)
            }
        }

        //商品标签
        findViewById<RecyclerView>(R.id.recyclerViewTag).adapter = object : _BaseRecyclerAdapter<String>(R.layout.item_grid_goods_tag, detail.goods_tag.takeIf { it != null }?.let {
            when (it) {
                is JSONArray -> {
                    Gson().run {
                        ArrayList<String>().apply {
                            for (index in 0 until it.length()) {
                                add(fromJson(it.get(index).toString(), String::class.java))
                            }
                        }
                    }
                }
                is List<*> -> {
                    Gson().run {
                        ArrayList<String>().apply {
                            for (index in it.indices) {
                                add(fromJson(toJson(it[index]), String::class.java))
                            }
                        }
                    }
                }
                else -> {
                    null
                }
            }
        }) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, item: String?) {
                holder.getView<TextView>(R.id.tv_name).text = item
            }
        }


        // Highlights use the same conversion as the tags and are shown with a leading dot.
        findViewById<RecyclerView>(R.id.recyclerViewLight).adapter = object : _BaseRecyclerAdapter<String>(R.layout.item_list_goods_light, detail.hightlight.takeIf { it != null }?.let {
            when (it) {
                is JSONArray -> {
                    Gson().run {
                        ArrayList<String>().apply {
                            for (index in 0 until it.length()) {
                                add(fromJson(it.get(index).toString(), String::class.java))
                            }
                        }
                    }
                }
                is List<*> -> {
                    Gson().run {
                        ArrayList<String>().apply {
                            for (index in it.indices) {
                                add(fromJson(toJson(it[index]), String::class.java))
                            }
                        }
                    }
                }
                else -> {
                    null
                }
            }
        }) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, item: String) {
                holder.getView<TextView>(R.id.tv_name).text = "· $item"
            }
        }
        // The highlight block is shown only when the converted list has items.
        if (findViewById<RecyclerView>(R.id.recyclerViewLight).adapter!!.itemCount > 0) {
            findViewById<LinearLayout>(R.id.ll_goods_ld).visibility = View.VISIBLE;
        }

        //商品图片详情
        val goodsDetailList: ArrayList<GoodsDetailEntity.Desc> = ArrayList()
        // The description list is copied into a new ArrayList before it is given to the adapter.
        goodsDetailList.addAll(detail.desc)
        val screenWidth = _Views.getWidth(this)
        val screenHeight = _Views.getHeight(this)

        findViewById<RecyclerView>(R.id.recyclerView).adapter = object : _BaseRecyclerAdapter<GoodsDetailEntity.Desc>(R.layout.item_list_image, goodsDetailList) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, item: GoodsDetailEntity.Desc?) {
                val imageView = holder.getView<ImageView>(R.id.iv_image)

                val imageHeight = item?.height?.toInt()
                val imageWidth = item?.width?.toInt()

                // When both sizes are positive, the image gets the full screen width and a height
                // in proportion; otherwise it keeps its layout size. Multiplying before dividing
                // keeps integer precision: a 1080 screen and a 750x1500 image give 1080*1500/750 =
                // 2160.
                if (imageHeight != null && imageWidth != null && imageHeight > 0 && imageWidth > 0) {
                    val params = imageView.layoutParams
                    params.width = screenWidth
                    params.height = screenWidth * imageHeight / imageWidth;
                    // With a screen height of 2340 the limit is 1872, so the 2160 example is over
                    // it. Only a .gif is then set to 850; a still image keeps its full
                    // proportional height.
                    if (params.height > screenHeight * 0.8) {
                        // 过高的 gif 使用固定高度
                        if (item?.url?.endsWith(".gif") == true) {
                            Log.e("", "height:${params.height} ->${item?.url}");
                            params.height = 850;
                        }
                    }

                    imageView.layoutParams = params
                }

                // GIFs load as animations with their source data cached on disk, and all other
                // URLs load as still bitmaps. Both requests use the activity, so they follow its
                // lifecycle.
                if (item?.url?.endsWith(".gif") == true) {
                    Glide.with(this@GoodsDetailActivity).asGif().load(item?.url).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)).into(imageView)
                } else {
                    Glide.with(this@GoodsDetailActivity).asBitmap().load(item?.url).into(imageView)
                }
            }
        }

        //推荐
        val recGoods: ArrayList<GoodsEntity>? = if (detail.rec_goods is JSONArray) {
            val gson = Gson()
            ArrayList<GoodsEntity>().apply {
                for (index in 0 until detail.rec_goods.length()) {
                    add(gson.fromJson(detail.rec_goods.get(index).toString(), GoodsEntity::class.java))
                }
            }
        } else if (detail.rec_goods is List<*>) {
            val gson = Gson()
            ArrayList<GoodsEntity>().apply {
                for (index in detail.rec_goods.indices) {
                    add(gson.fromJson(gson.toJson(detail.rec_goods[index]), GoodsEntity::class.java))
                }
            }
        } else null
        findViewById<RecyclerView>(R.id.recyclerViewGoods).adapter = GoodsGridAdapter(recGoods)

        // The recommendation block, its tab and the category chips appear only when there is at
        // least one recommended item. The more link also needs a non-empty cat_name.
        if (recGoods != null && recGoods.size > 0) {
            findViewById<_TextView>(R.id.tv_tj_title).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lv_tj_contenr).visibility = View.VISIBLE
            if (detail.cat_name != null && !detail.cat_name.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_goods_more).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.tv_goods_more).visibility = View.GONE
            }

            findViewById<RecyclerView>(R.id.recyclerViewCategoryTag).adapter =
                object : _BaseRecyclerAdapter<GoodsCategoryEntity.Parent>(R.layout.item_grid_goods_tag, detail.cats_rel) {
                    override fun bindViewHolder(holder: _ViewHolder, position: Int, item: GoodsCategoryEntity.Parent?) {
                        if (item != null) {
                            holder.getView<TextView>(R.id.tv_name).text = item.cat_name;
                            holder.getView<TextView>(R.id.tv_name).setBackgroundColor(Color.rgb(240, 240, 240));
                            holder.getView<TextView>(R.id.tv_name).setTextColor(Color.rgb(51, 51, 51));
                            holder.rootView.setOnClickListener {
                                startActivity<GoodsActivity>("EXTRA-ID" to item.cat_id)
                            }
                        }
                    }

                }
        }

        //添加浏览历史
        with(GoodsHistoryItem()) {
            // A history row stamped with the current time is inserted on every completed load,
            // reloads included.
            id = detail.goods_id
            price = detail.price
            name = detail.goods_name
            img = detail.goods_thumb
            createTime = System.currentTimeMillis()
            BrowserHistoryDb.getInstance().insert(this)
        }

    }

    /**
     * Dispatches each click registered in initView by view id. Several branches dereference data
     * with !!, so they expect a completed load.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_closeVideo -> {
                // Pausing instead of releasing keeps the player set up, so tv_video can show it
                // again without another setUp.
                Jzvd.goOnPlayOnPause()
                findViewById<FrameLayout>(R.id.layout_topPhoto).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.layout_topVideo).visibility = View.GONE
            }
            R.id.iv_top -> {
                // Jumps to the top without animation and hides the button straight away.
                findViewById<NestedScrollView>(R.id.sv_contentbj).scrollTo(0, 0)
                findViewById<ImageView>(R.id.iv_top).visibility = View.GONE
            }
            R.id.layout_attr -> {
                // Both the spec row and tv_attr forward to tv_addCar, so they open the attribute
                // dialog in add mode.
                findViewById<_TextView>(R.id.tv_addCar).performClick()
            }
            R.id.layout_audio -> {
                // Opens the audio screen with the first video URL and the product name, both read
                // through data.
                startActivity<AudioPlayActivity>("data" to data?.video, Intent.EXTRA_TITLE to data?.goods_name)
            }
            R.id.tv_addCar -> {
                if (attrDialog == null) {
                    attrDialog = GoodsAttrDialog(this, data!!)
                }
                // isAdd true makes the shared dialog act as add-to-cart; the buy branch sets it to
                // false.
                attrDialog!!.isAdd = true
                attrDialog!!.show()
            }
            R.id.tv_attr -> {
                findViewById<_TextView>(R.id.tv_addCar).performClick()
            }
            R.id.tv_buy -> {
                if (attrDialog == null) {
                    attrDialog = GoodsAttrDialog(this, data!!)
                }
                attrDialog!!.isAdd = false
                attrDialog!!.show()
            }
            R.id.tv_commentMore -> {
                startActivity<GoodsCommentActivity>("EXTRA-ID" to data?.goods_id)
            }
            //点击   评价title     滑动到对应的评价位置
            R.id.tv_comment_title -> {
                // Scrolls so the review section sits just under the tab bar, at the same boundary
                // the scroll listener uses, and selects its tab directly.
                findViewById<NestedScrollView>(R.id.sv_contentbj).scrollTo(0, findViewById<RelativeLayout>(R.id.rl_comment).y.toInt() - findViewById<LinearLayout>(R.id.lv_titles).height)
                findViewById<_TextView>(R.id.tv_face).isSelected = false
                findViewById<_TextView>(R.id.tv_detail_img).isSelected = false
                findViewById<_TextView>(R.id.tv_comment_title).isSelected = true
                findViewById<_TextView>(R.id.tv_tj_title).isSelected = false
            }
            R.id.tv_coupon -> {
                // Created once, but refilled with the current coupon and full-reduce lists every
                // time it opens.
                if (couponDialog == null) {
                    couponDialog = GoodsCouponDialog(this)
                }
                couponDialog!!.setData(data!!.goods_bonus)
                couponDialog!!.setFullReduceData(data!!.goods_full_reduce_list)
                couponDialog!!.show()
            }
            R.id.tv_detail_img -> {
                findViewById<NestedScrollView>(R.id.sv_contentbj).scrollTo(0, findViewById<LinearLayout>(R.id.lv_detail_title).y.toInt() - findViewById<LinearLayout>(R.id.lv_titles).height)
                findViewById<_TextView>(R.id.tv_face).isSelected = false
                findViewById<_TextView>(R.id.tv_detail_img).isSelected = true
                findViewById<_TextView>(R.id.tv_comment_title).isSelected = false
                findViewById<_TextView>(R.id.tv_tj_title).isSelected = false
            }
            R.id.tv_face -> {
                findViewById<NestedScrollView>(R.id.sv_contentbj).scrollTo(0, 0)
                findViewById<ImageView>(R.id.iv_top).visibility = View.GONE
                findViewById<_TextView>(R.id.tv_face).isSelected = true
                findViewById<_TextView>(R.id.tv_detail_img).isSelected = false
                findViewById<_TextView>(R.id.tv_comment_title).isSelected = false
                findViewById<_TextView>(R.id.tv_tj_title).isSelected = false
            }
            R.id.tv_goods_more -> {
                // Opens the goods list for the product's category.
                startActivity<GoodsActivity>("EXTRA-ID" to data?.cat_id)
            }
            R.id.tv_home -> {
                val intent = Intent(v.context, MainActivity::class.java)
                // CLEAR_TOP reuses an existing MainActivity in the task and closes every activity
                // above it, this one included.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
            R.id.tv_params -> {
                if (paramDialog == null) {
                    paramDialog = GoodsParamDialog(this)
                }
                // The attribute list gets the same JSONArray or List conversion as the tags,
                // producing Attribute objects. An unknown type, or null data, passes null.
                paramDialog!!.setData(data?.attribute.takeIf { it != null }?.let {
                    when (it) {
                        is JSONArray -> {
                            Gson().run {
                                ArrayList<GoodsDetailEntity.Attribute>().apply {
                                    for (index in 0 until it.length()) {
                                        add(fromJson(it.get(index).toString(), GoodsDetailEntity.Attribute::class.java))
                                    }
                                }
                            }
                        }
                        is List<*> -> {
                            Gson().run {
                                ArrayList<GoodsDetailEntity.Attribute>().apply {
                                    for (index in it.indices) {
                                        add(fromJson(toJson(it[index]), GoodsDetailEntity.Attribute::class.java))
                                    }
                                }
                            }
                        }
                        else -> null
                    }
                })
                paramDialog!!.show()
            }
            R.id.tv_service -> {
                // The consult source is labelled with the build flavor and sent to the group id
                // from BuildConfig, which is parsed as an Int.
                val source = ConsultSource("", "商品详情页_" + BuildConfig.FLAVOR, null)
                source.groupId = BuildConfig.QY_GROUP_ID.toInt()
                source.robotFirst = true
                // The product card shown in the chat is built from the loaded data, with the price
                // prefixed by a full-width yuan sign.
                source.productDetail = ProductDetail.Builder().setShow(1).setSendByUser(false)
                        .setNote("￥" + data?.price)
                        .setTitle(data?.goods_name)
                        .setDesc(data?.sale_note)
                        .setPicture(data?.fimg)
                        .setUrl(data?.web_url)
                        .build()

                val userInfo = YSFUserInfo()
                // A logged-in user is identified as APP_U_ plus their user id, with real_name sent
                // as a one-item JSON array; JSONObject.quote adds the quotes and escapes the name.
                // A guest gets APP_G_ plus the MD5 hex of the device IMEI, and empty data.
                if (UserInfoManager.user != null) {
                    userInfo.userId = "APP_U_" + UserInfoManager.user!!.user_id
                    userInfo.data = "[{\"key\":\"real_name\",\"value\":" + JSONObject.quote(UserInfoManager.user?.other_name) + "}]"
                } else {
                    val imei = getIMEI(AppApplication.app)
                    userInfo.userId = "APP_G_" + _Encryptions.encodeHex(_Encryptions.Digest.MD5, imei)
                    userInfo.data = ""
                }

                // The chat opens only after the user info is accepted. The failure and exception
                // callbacks do nothing, so in those cases the tap has no visible effect.
                Unicorn.setUserInfo(userInfo, object : RequestCallback<Void> {
                    override fun onSuccess(p0: Void?) {
                        Unicorn.openServiceActivity(
                                this@GoodsDetailActivity,  /*上下文*/
                                "在线客服",  /*聊天窗口的标题*/
                                source
                        )
                    }

                    override fun onFailed(p0: Int) {
                    }

                    override fun onException(p0: Throwable) {
                    }

                })
            }
            R.id.tv_serviceMessage -> {
                if (serviceMsgDialog == null) {
                    serviceMsgDialog = GoodsServiceDialog(this)
                    serviceMsgDialog!!.setData(data?.service_detail)
                }
                serviceMsgDialog!!.show()
            }
            R.id.tv_shopping -> {
                startActivity<ShopCarActivity>()
            }
            R.id.tv_titleBar_right -> {
                // The more dialog needs a loaded entity, so taps before the first load are
                // ignored.
                if (data == null)
                    return
                if (moreDialog == null) {
                    moreDialog = GoodsMoreDialog(this, data!!)
                }
                moreDialog!!.show()
            }
            R.id.tv_tj_title -> {
                findViewById<NestedScrollView>(R.id.sv_contentbj).scrollTo(0, findViewById<LinearLayout>(R.id.lv_tj_contenr).y.toInt() - findViewById<LinearLayout>(R.id.lv_titles).height)
                findViewById<_TextView>(R.id.tv_face).isSelected = false
                findViewById<_TextView>(R.id.tv_detail_img).isSelected = false
                findViewById<_TextView>(R.id.tv_comment_title).isSelected = false
                findViewById<_TextView>(R.id.tv_tj_title).isSelected = true
            }
            R.id.tv_video -> {
                findViewById<FrameLayout>(R.id.layout_topPhoto).visibility = View.GONE
                findViewById<FrameLayout>(R.id.layout_topVideo).visibility = View.VISIBLE
                // The selected state of layout_topVideo marks that the player has already been set
                // up and started. Later taps only swap the photo and video panes.
                if (!findViewById<FrameLayout>(R.id.layout_topVideo).isSelected) {
                    findViewById<JzvdStd>(R.id.jzvd).setUp(data?.video2, "", 0)
                    findViewById<FrameLayout>(R.id.layout_topVideo).isSelected = true
                    findViewById<JzvdStd>(R.id.jzvd).startVideo();
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with request code 12 is handled. The FDSAF int extra, 0 when absent, goes
        // to the attribute dialog if that dialog exists.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                12 -> {
                    data?.getIntExtra("FDSAF", 0)?.let {
                        attrDialog?.refreshAtrributUI(it)
                    }
                }
            }
        }
    }

    /**
     * EventBus delivers every posted String to both subscribers, and each acts only on its own
     * value. Both use the default posting mode, so they run on the thread that posted.
     */
    @Subscribe
    fun change(info: String) {
        when (info) {
            "FAFSAS" -> {
                // A count that is not a number is taken as 0 and hides the badge. Otherwise the
                // badge shows the raw text, such as "3".
                if ((Constant.carNum.toIntOrNull() ?: 0) > 0) {
                    findViewById<TextView>(R.id.tv_shopCount).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_shopCount).text = Constant.carNum
                } else {
                    findViewById<TextView>(R.id.tv_shopCount).visibility = View.GONE
                }
            }
        }
    }

    @Subscribe
    fun changeUserInfo(info: String) {
        when (info) {
            "FASFSF" -> {
                // Rebuilds the loader and requests the detail again, which runs initData once
                // more.
                initRequest();
            }
        }
    }

    //******************************倒计时************************************//

    private var time = 0L
    /**
     * Created while the activity is constructed on the main thread, so the countdown ticks run on
     * that thread's looper.
     */
    private val handle = Handler()
    /**
     * Each tick decrements time first. A start of 90062 therefore shows 90061 seconds: d = 1, h =
     * 90061/3600 % 24 = 1, m = 1501 % 60 = 1 and s = 1, displayed as 1 and 01:01:01.
     */
    private val run = object : Runnable {
        override fun run() {
            time--
            if (time > 0) {
                val d = (time / 60 / 60 / 24)
                // The day field hides once less than one whole day remains.
                if (d > 0) {
                    findViewById<TextView>(R.id.tv_dd).text = d.toString()
                } else {
                    findViewById<TextView>(R.id.tv_dd).visibility = View.GONE
                }

                val h = (time / 60 / 60 % 24)
                // Hours, minutes and seconds are padded to two digits, so 7 shows as 07.
                if (h > 9) {
                    findViewById<TextView>(R.id.tv_hh).text = h.toString()
                } else {
                    findViewById<TextView>(R.id.tv_hh).text = "0${h}"
                }

                val m = (time / 60 % 60)
                if (m > 9) {
                    findViewById<TextView>(R.id.tv_mm).text = m.toString()
                } else {
                    findViewById<TextView>(R.id.tv_mm).text = "0${m}"
                }

                val s = (time % 60)
                if (s > 9) {
                    findViewById<TextView>(R.id.tv_ss).text = s.toString()
                } else {
                    findViewById<TextView>(R.id.tv_ss).text = "0${s}"
                }

                // No further tick is posted once the activity is destroyed.
                if (!isDestroyed) {
                    handle.postDelayed(this, 1000)
                }
            } else {
                // At zero the detail reloads and runs initData again, which restarts the countdown
                // only if the new end_time is still in the future.
                loadData._reLoadData(true)
            }
        }
    }

    override fun onBackPressed() {
        // The player gets the back press first; the activity handles it only when the player does
        // not consume it.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }


    override fun onPause() {
        super.onPause()
        // Releasing all videos on pause stops playback whenever the screen leaves the foreground.
        Jzvd.releaseAllVideos();
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in onCreate, so events stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this)
    }
}
