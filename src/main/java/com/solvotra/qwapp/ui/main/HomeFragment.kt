/*
 * Builds and drives the home screen. One request to Api.Home fills a scrolling page with a banner
 * pager, category grids, single ad images, a three-slot announcement strip and a list of product
 * floors, and it may open a one-time full-screen web dialog. onViewCreated wires the clicks and
 * the scroll effect first, then starts the request. LoadingHelper hands the result to initData,
 * which binds every section from the same HomeEntity. Banners, categories and ads navigate through
 * Link.goLink, while goods rows open GoodsDetailActivity with the goods id and spm.
 */
package com.solvotra.qwapp.ui.main

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.HomeEntity
import com.solvotra.qwapp.entity.HomeEntity.FloorCat
import com.solvotra.qwapp.entity.HomeEntity.Goods
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.tools.StringAttr
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.solvotra.qwapp.ui.goods.SearchActivity
import com.solvotra.qwapp.ui.goods.SearchResultActivity
import com.solvotra.qwapp.ui.user.LoginActivity
import com.solvotra.qwapp.ui.user.SignActivity
import com.solvotra.qwapp.ui.user.WebActivity
import com.solvotra.qwapp.widget.dialog.FullWebDialog
import com.zhusx.core.adapter._BasePagerAdapter
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Views

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_main_home.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.json.JSONArray

class HomeFragment : BaseFragment() {
    /**
     * Holds the last pop_layer value that opened the full-screen dialog; initData compares against
     * it, so the same value opens the dialog only once.
     */
    private var pop_ad by StringAttr()//是否显示过全屏广告

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_home, container, false)
    }

    /**
     * initView runs before initRequest so the listeners exist before any data arrives; both use
     * synthetic view references, which are available only after the view has been created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initRequest()
    }

    private lateinit var homeData: LoadData<HomeEntity>
    /**
     * Creates the home loader, attaches a LoadingHelper bound to layout_context, then fires the
     * request; __onComplete here is the only path into initData.
     */
    private fun initRequest() {
        homeData = LoadData<HomeEntity>(Api.Home, this)
        // The listener is attached before _refreshData, so the completion callback is already in
        // place when the request starts.
        homeData._setOnLoadingListener(object : LoadingHelper<HomeEntity>(layout_context, homeData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<HomeEntity>) {
                initData(result.data)
            }
        })
        homeData._refreshData()
    }


    /**
     * Binds the whole page from one HomeEntity. data may be null, so every access uses ?. and a
     * null list gives its adapter no items or leaves the section as the layout declares it.
     */
    fun initData(data: HomeEntity?) {
        // hot_keywords goes to UserInfoManager, and hot_key becomes the search box text, which
        // tv_search_btn in onClick passes straight to SearchResultActivity.
        UserInfoManager.keyword = data?.hot_keywords
        tv_search.text = data?.hot_key
        // Each banner page loads its image into the layout's android.R.id.icon view and opens its
        // own Link on tap.
        viewPager.setAdapter(object : _BasePagerAdapter<Link>(R.layout.lib_page_image, data?.banner) {
            override fun bindViewHolder(holder: _ViewsHolder, position: Int, s: Link) {
                val view: ImageView = holder.getView(android.R.id.icon)
                Glide.with(view)
                    .load(s.img_url)
                    .into(view)
                holder.rootView.setOnClickListener {
                    s.goLink(it.context)
                }
            }
        })
        // The banner container is hidden only when the list is present and empty; a null banner
        // list leaves its visibility unchanged, because null == true is false.
        if (data?.banner?.isEmpty() == true) {
            lv_conter.visibility = View.GONE
        }
        pagerIndicator.setupWithViewPager(viewPager)

        // Category entries show an image with 5dp rounded corners, converted to pixels by dip(),
        // plus a title; tapping an entry opens its Link.
        recyclerViewCategory.setAdapter(object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data?.cat_ads) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                Glide.with(holder.getView<ImageView>(R.id.iv_image))
                    .load(s.img_url)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(holder.getView<ImageView>(R.id.iv_image).dip(5))))
                    .into(holder.getView<ImageView>(R.id.iv_image))
                holder.getView<TextView>(R.id.tv_name).text = s.title
                holder.rootView.setOnClickListener {
                    s.goLink(it.context)
                }
            }
        })
        // Both branches set visibility, so on every call the grid matches the current data.
        if (data?.cat_ads.isNullOrEmpty()) {
            recyclerViewCategory.visibility = View.GONE
        } else {
            recyclerViewCategory.visibility = View.VISIBLE
        }

        // The hot ad, the service image and the fc ad are single Link objects. When one is
        // present, its view is made visible, loaded and linked; when it is null, the view keeps
        // the layout's visibility.
        if (data?.ht_ad != null) {
            layout_hotad.visibility = View.VISIBLE
            Glide.with(iv_hotad)
                .load(data.ht_ad.img_url)
                .into(iv_hotad)
            iv_hotad.setOnClickListener {
                data.ht_ad.goLink(it.context)
            }
        }
        // The announcement strip has three fixed slots filled by index. The isNullOrEmpty check
        // short-circuits first, so data!! is reached only with a non-empty list. For example, a
        // list of two fills iv_ad1 and iv_ad2 and leaves iv_ad3 untouched, and a fourth item would
        // be ignored. Only this first check makes the strip container visible, since any non-empty
        // list passes it.
        if (!data?.product_announcement.isNullOrEmpty() && 0 <= data!!.product_announcement.lastIndex) {
            ll_margin_three_ad_top.visibility = View.VISIBLE
            Glide.with(iv_ad1)
                .load(data.product_announcement.get(0).img_url)
                .into(iv_ad1)
            iv_ad1.setOnClickListener {
                data.product_announcement.get(0).goLink(it.context)
            }
        }
        // The second slot needs a lastIndex of at least 1, meaning two or more items.
        if (!data?.product_announcement.isNullOrEmpty() && 1 <= data!!.product_announcement.lastIndex) {
            Glide.with(iv_ad2)
                .load(data.product_announcement.get(1).img_url)
                .into(iv_ad2)
            iv_ad2.setOnClickListener {
                data.product_announcement.get(1).goLink(it.context)
            }
        }
        // The third slot needs three or more items.
        if (!data?.product_announcement.isNullOrEmpty() && 2 <= data!!.product_announcement.lastIndex) {
            Glide.with(iv_ad3)
                .load(data.product_announcement.get(2).img_url)
                .into(iv_ad3)
            iv_ad3.setOnClickListener {
                data.product_announcement.get(2).goLink(it.context)
            }
        }
        if (data?.service != null) {
            iv_service.visibility = View.VISIBLE
            Glide.with(iv_service)
                .load(data.service.img_url)
                .into(iv_service)
            iv_service.setOnClickListener {
                data.service.goLink(it.context)
            }
        }

        // Recommended categories show only the rounded image, with no title, and the image is set
        // visible on every bind.
        recyclerViewCat.setAdapter(object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_cat, data?.cat_recommend) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                holder.getView<ImageView>(R.id.iv_image).visibility = View.VISIBLE
                Glide.with(holder.getView<ImageView>(R.id.iv_image))
                    .load(s.img_url)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(holder.getView<ImageView>(R.id.iv_image).dip(5))))
                    .into(holder.getView<ImageView>(R.id.iv_image))
                holder.rootView.setOnClickListener {
                    s.goLink(it.context)
                }
            }
        })
        if (data?.cat_recommend.isNullOrEmpty()) {
            recyclerViewCat.visibility = View.GONE
        } else {
            recyclerViewCat.visibility = View.VISIBLE
        }


        if (data?.fc_ad != null) {
            iv_fc_ad.visibility = View.VISIBLE
            Glide.with(iv_fc_ad)
                .load(data.fc_ad.img_url)
                .into(iv_fc_ad)
            iv_fc_ad.setOnClickListener {
                data.fc_ad.goLink(it.context)
            }
        }

        // Each floor picks one of two row layouts by goods_direct. A value of 1 gives view type 1
        // and item_list_home_floor2; any other value gives type 0 and item_list_home_floor. Each
        // row nests its own category and goods RecyclerViews, which get new adapters on each bind.
        recyclerViewFloor.setAdapter(object : _BaseRecyclerAdapter<FloorCat>(data?.floor_cat) {
            override fun getLayoutResource(viewType: Int): Int {
                if (viewType == 0) return R.layout.item_list_home_floor
                else return R.layout.item_list_home_floor2
            }

            // bindViewHolder recomputes this type for the same position, so the branch it takes
            // matches the layout that was inflated.
            override fun __getItemViewType(position: Int): Int {
                return if (getItem(position).goods_direct == 1) 1 else 0
            }

            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: FloorCat) {
                when (__getItemViewType(position)) {
                    0 -> {
                        val heading = s.heading
                        // heading.arg_str is parsed as a color string and applied to both side
                        // lines and the title, so all three share one color.
                        holder.getView<TextView>(R.id.tv_lineLeft).setTextColor(Color.parseColor(heading.arg_str))
                        holder.getView<TextView>(R.id.tv_lineRight).setTextColor(Color.parseColor(heading.arg_str))
                        holder.getView<TextView>(R.id.tv_title).setTextColor(Color.parseColor(heading.arg_str))
                        holder.getView<TextView>(R.id.tv_title).text = heading.title
                        Glide.with(holder.getView<ImageView>(R.id.iv_logo))
                            .load(heading.img_url)
                            .into(holder.getView<ImageView>(R.id.iv_logo))
                        holder.getView<View>(R.id.iv_more).setOnClickListener {
                            heading.goLink(it.context)
                        }
                        // longing arrives untyped. Only a non-empty Map becomes a Link: Gson
                        // serializes it back to JSON and reads that JSON as a Link. A JSONArray,
                        // an empty map or null yields no side ad.
                        var link_ad: Link?
                        if (s.longing != null && s.longing !is JSONArray && s.longing is Map<*, *> && s.longing.isNotEmpty()) {
                            val gson = Gson()
                            val json = gson.toJson(s.longing)
                            link_ad = gson.fromJson(json, Link::class.java)
                        } else link_ad = null

                        // The rounded side image is made visible and linked only when a Link was
                        // built.
                        if (link_ad != null) {
                            holder.getView<ImageView>(R.id.iv_image).visibility = View.VISIBLE
                            Glide.with(holder.getView<ImageView>(R.id.iv_image))
                                .load(link_ad.img_url)
                                .apply(RequestOptions.bitmapTransform(RoundedCorners(holder.getView<ImageView>(R.id.iv_image).dip(5))))
                                .into(holder.getView<ImageView>(R.id.iv_image))
                            holder.getView<ImageView>(R.id.iv_image).setOnClickListener {
                                link_ad.goLink(it.context)
                            }
                        }

                        // Inside these nested adapters the parameter s shadows the floor item, so
                        // s means the category Link or the Goods of that nested row.
                        holder.getView<RecyclerView>(R.id.recyclerViewCategory).setAdapter(object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_floor_category, s.cat_list) {
                            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                                holder.getView<TextView>(R.id.tv_name).text = s.title
                                Glide.with(holder.getView<ImageView>(R.id.iv_image))
                                    .load(s.img_url)
                                    .into(holder.getView<ImageView>(R.id.iv_image))
                                holder.rootView.setOnClickListener {
                                    s.goLink(it.context)
                                }
                            }
                        })
                        holder.getView<RecyclerView>(R.id.recyclerViewGoods).setAdapter(object : _BaseRecyclerAdapter<Goods>(R.layout.item_list_home_floor_goods, s.goods_list) {
                            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Goods) {
                                Glide.with(holder.getView<ImageView>(R.id.iv_image))
                                    .load(s.goods_img)
                                    .apply(RequestOptions.bitmapTransform(RoundedCorners(holder.getView<ImageView>(R.id.iv_image).dip(5))))
                                    .into(holder.getView<ImageView>(R.id.iv_image))
                                holder.getView<TextView>(R.id.tv_name).text = s.goods_name
                                // Price and sales count are joined to the currency sign and the
                                // sold label by plain concatenation, so the values appear exactly
                                // as the entity holds them.
                                holder.getView<TextView>(R.id.tv_market).text = "¥" + s.price
                                holder.getView<TextView>(R.id.tv_count).text = "已售 " + s.sale

                                // The hot, new and video badges show only for the exact string
                                // "1". Both branches set visibility, so a reused row never keeps
                                // an old badge.
                                if (s.is_hot == "1") holder.getView<TextView>(R.id.tv_hot).visibility = View.VISIBLE
                                else holder.getView<TextView>(R.id.tv_hot).visibility = View.GONE

                                if (s.is_new == "1") holder.getView<TextView>(R.id.tv_new).visibility = View.VISIBLE
                                else holder.getView<TextView>(R.id.tv_new).visibility = View.GONE

                                if (s.is_video == "1") holder.getView<TextView>(R.id.tv_video).visibility = View.VISIBLE
                                else holder.getView<TextView>(R.id.tv_video).visibility = View.GONE

                                // goods_tag is untyped. For a JSONArray, each element is turned to
                                // text and read by Gson as a String. For a List, each element is
                                // serialized to JSON and read back as a String. Any other value
                                // gives a null tag list, so the tag grid has no items.
                                var json: MutableList<String?>?
                                if (s.goods_tag is JSONArray) {
                                    json = ArrayList()
                                    val gson = Gson()
                                    val arr = s.goods_tag
                                    arr.let {
                                        for (i in 0 until arr.length()) {
                                            json?.add(gson.fromJson<String>(arr.get(i).toString(), String::class.java))
                                        }
                                    }
                                } else if (s.goods_tag is List<*>) {
                                    json = ArrayList()
                                    val gson = Gson()
                                    val list = s.goods_tag
                                    list.let {
                                        for (i in list.indices) {
                                            json?.add(gson.fromJson<String>(gson.toJson(list[i]), String::class.java))
                                        }
                                    }
                                } else json = null

                                // Tag rows capture the outer Goods as s, because their own
                                // parameter is named tag, so tapping a tag opens the same goods
                                // detail as the row.
                                holder.getView<RecyclerView>(R.id.recyclerViewTag).setAdapter(object : _BaseRecyclerAdapter<String>(R.layout.item_grid_home_floor_tag, json) {
                                    override fun bindViewHolder(holder: _ViewHolder, position: Int, tag: String?) {
                                        holder.getView<TextView>(R.id.tv_name).text = tag
                                        holder.rootView.setOnClickListener {
                                            startActivity<GoodsDetailActivity>(
                                                "EXTRA-ID" to s.goods_id,
                                                "KEY" to s.spm
                                            )
                                        }
                                    }

                                    override fun getItemCount(): Int {
                                        // At most four tags are displayed: six tags give 4 rows,
                                        // two give 2.
                                        return Math.min(super.getItemCount(), 4)
                                    }
                                })
                                // The tag list and the whole row also open the detail page,
                                // passing the goods id under "EXTRA-ID" and spm under "KEY".
                                holder.getView<RecyclerView>(R.id.recyclerViewTag).setOnClickListener {
                                    startActivity<GoodsDetailActivity>(
                                        "EXTRA-ID" to s.goods_id,
                                        "KEY" to s.spm
                                    )
                                }
                                holder.rootView.setOnClickListener {
                                    startActivity<GoodsDetailActivity>(
                                        "EXTRA-ID" to s.goods_id,
                                        "KEY" to s.spm
                                    )
                                }
                            }
                        })
                    }
                    else -> {
                        // Type 1 floors share the heading setup but have no side ad, and they use
                        // the second category and goods layouts.
                        val heading = s.heading
                        holder.getView<TextView>(R.id.tv_lineLeft).setTextColor(Color.parseColor(heading.arg_str))
                        holder.getView<TextView>(R.id.tv_lineRight).setTextColor(Color.parseColor(heading.arg_str))
                        holder.getView<TextView>(R.id.tv_title).setTextColor(Color.parseColor(heading.arg_str))
                        holder.getView<TextView>(R.id.tv_title).text = heading.title
                        Glide.with(holder.getView<ImageView>(R.id.iv_logo))
                            .load(heading.img_url)
                            .into(holder.getView<ImageView>(R.id.iv_logo))
                        holder.getView<View>(R.id.iv_more).setOnClickListener {
                            heading.goLink(it.context)
                        }
                        holder.getView<RecyclerView>(R.id.recyclerViewCategory).setAdapter(object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_floor_category2, s.cat_list) {
                            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                                holder.getView<TextView>(R.id.tv_name).text = s.title
                                Glide.with(holder.getView<ImageView>(R.id.iv_image))
                                    .load(s.img_url)
                                    .into(holder.getView<ImageView>(R.id.iv_image))
                                holder.rootView.setOnClickListener {
                                    s.goLink(it.context)
                                }
                            }
                        })
                        holder.getView<RecyclerView>(R.id.recyclerViewGoods).setAdapter(object : _BaseRecyclerAdapter<Goods>(R.layout.item_list_home_floor_goods2, s.goods_list) {
                            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Goods) {
                                // This layout loads goods_cimg rather than goods_img and adds the
                                // category name next to the goods name.
                                Glide.with(holder.getView<ImageView>(R.id.iv_image))
                                    .load(s.goods_cimg)
                                    .apply(RequestOptions.bitmapTransform(RoundedCorners(holder.getView<ImageView>(R.id.iv_image).dip(5))))
                                    .into(holder.getView<ImageView>(R.id.iv_image))
                                holder.getView<TextView>(R.id.tv_catName).text = s.cat_name
                                holder.getView<TextView>(R.id.tv_name).text = s.goods_name
                                holder.getView<TextView>(R.id.tv_market).text = "¥" + s.price
                                holder.getView<TextView>(R.id.tv_count).text = "已售 " + s.sale
                                holder.rootView.setOnClickListener {
                                    startActivity<GoodsDetailActivity>(
                                        "EXTRA-ID" to s.goods_id,
                                        "KEY" to s.spm
                                    )
                                }
                            }
                        })
                    }
                }
            }
        })

        // 自定义广告
        val pop_layer = data?.pop_layer
        // The dialog opens only when pop_layer is non-null, longer than 5 characters and different
        // from pop_ad. If pop_ad already holds the same value, nothing happens; a new value opens
        // the dialog once.
        if (pop_layer != null && pop_layer.length > 5 && pop_ad != pop_layer) {
            // pop_ad is written before show(), so a later initData call with the same value does
            // not open the dialog again.
            pop_ad = pop_layer      // 记录 是否显示过
            FullWebDialog(activity!!).apply {
                setUrl(pop_layer)
            }.show()
        }
    }

    /**
     * Routes taps on the header controls to onClick and sets up the scroll-driven header effect.
     */
    private fun initView() {
        iv_sign.setOnClickListener(this)  // 签到
        iv_kefu.setOnClickListener(this)  // 咨询
        tv_search.setOnClickListener(this)
        tv_search_btn.setOnClickListener(this)
        iv_top.setOnClickListener(this)
        iv_logo.setOnClickListener(this)
        iv_fc_ad.setOnClickListener(this)

        // 层叠效果
        val width = _Views.getWidth(context) / 5
        // Both widths are computed once from the screen width. On a 1080px screen, width is 216
        // and widthFull is 1050, so the search bar can shrink from 1050 to 834.
        val widthFull = _Views.getWidth(context) - 30
        // Every scroll recomputes the search bar's width and top margin, the logo alpha and the
        // back-to-top visibility from scrollY alone, so the effect is the same whether scrolling
        // up or down.
        layout_context.setOnScrollChangeListener { v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            var llp = LinearLayout.LayoutParams(widthFull - width, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Below 300 the width shrinks linearly: at scrollY 150 it is 1050 - 216*0.5 = 942.
            // From 300 on, it stays at widthFull - width.
            if (scrollY < 300) {
                llp = LinearLayout.LayoutParams((widthFull - width*(scrollY/300.0)).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            // The bar rises 80px per 600 of scroll, so scrollY 300 gives 40. The rise is capped at
            // topMax, which is the search bar height plus half the gap between the title bar and
            // search bar heights. With heights 100 and 160 the cap is 130, reached at scrollY 975.
            // The negative top margin pulls the bar upward.
            var top = (80.0 * (scrollY / 600.0)).toInt()
            val topMax = ll_search.height.toDouble() + (rl_titlebar.height-ll_search.height).toDouble()/2.0
            if (top > topMax) top = topMax.toInt()
            llp.setMargins(0, -top, 0, 0)
            ll_search.layoutParams = llp
            // Float division fades the logo: alpha is 0.5 at scrollY 200 and 0 at 400.
            iv_logo.setAlpha(1- scrollY / 400f)

            // The back-to-top button appears past 800; the inner checks avoid setting a visibility
            // the button already has.
            if (scrollY > 800) {
                if (iv_top.visibility != View.VISIBLE) iv_top.visibility = View.VISIBLE
            } else {
                if (iv_top.visibility != View.GONE) iv_top.visibility = View.GONE
            }
        }
    }

    /**
     * Handles the taps registered in initView.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_sign -> {    // 签到
                // Signing in needs a login. Without one, it opens LoginActivity, shows a toast and
                // returns without opening SignActivity.
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<SignActivity>()
            }
            R.id.iv_kefu -> {    // 咨询
                // openKefu receives the home-page label and the hosting Activity, taken from the
                // view's context.
                openKefu("首页", v.context as Activity)
            }
            R.id.tv_search -> {    // 搜索
                startActivity<SearchActivity>()
            }
            R.id.tv_search_btn -> {  // 搜索按钮
                // With empty search text the button falls back to the search page. Otherwise the
                // current text, which may be the hot_key set in initData, goes to
                // SearchResultActivity under "data".
                if (tv_search.text.isNullOrEmpty()) {
                    startActivity<SearchActivity>()
                    return
                }
                startActivity<SearchResultActivity>("data" to tv_search.text)
            }
            R.id.iv_top -> {  // 回到顶部
                layout_context.scrollTo(0, 0)
            }
            R.id.iv_logo -> {  // 关于
                startActivity<WebActivity>("123123" to "brand")
            }
        }
    }
}
