/*
 * Builds the home screen from one network response. onViewCreated registers click listeners and
 * then starts the Api.Home0 request through LoadData. Its LoadingHelper, bound to scrollView,
 * passes the finished result to initData. initData fills the banner pager, the category grid, the
 * ad slots, the floor list with nested goods grids and the recommended goods, and may show a
 * pop-up web dialog. It then installs the scroll listener for the title bar. pop_ad holds the last
 * pop-up URL shown so the same one is not shown again.
 */
package com.solvotra.qwapp.ui.main

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.R
import com.solvotra.qwapp.adapter.GoodsGridAdapter
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.HomeEntity0
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.tools.StringAttr
import com.solvotra.qwapp.ui.goods.SearchActivity
import com.solvotra.qwapp.ui.goods.SearchResultActivity
import com.solvotra.qwapp.widget.dialog.FullWebDialog
import com.zhusx.core.adapter._BasePagerAdapter
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import kotlinx.android.synthetic.main.fragment_home0.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals

class HomeFragment0 : BaseFragment() {

    /**
     * Holds the pop_layer URL last shown in a FullWebDialog, read and written through the
     * StringAttr delegate; initData compares against it before showing a dialog.
     */
    private var pop_ad: String? by StringAttr()
    /**
     * Set in initRequest; lateinit, so any access before onViewCreated throws.
     */
    private lateinit var homeData: LoadData<HomeEntity0>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home0, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both steps touch synthetic view references, so they must run after the layout from
        // onCreateView exists.
        initView()
        initRequest()
    }

    private fun initRequest() {
        homeData = LoadData<HomeEntity0>(Api.Home0, this).apply {
            // The helper wraps loading around scrollView; the __onComplete override is the path
            // that hands the parsed HomeEntity0 to initData.
            _setOnLoadingListener(object : LoadingHelper<HomeEntity0>(scrollView, this) {
                override fun __onComplete(request: HttpRequest, result: IHttpResult<HomeEntity0>) {
                    initData(result.data)
                }
            })
        }
        // Starts the first load; nothing is bound to the views until this completes.
        homeData._refreshData()
    }

    /**
     * Every listener is this fragment, so all taps route to onClick by view id.
     */
    private fun initView() {
        iv_message_1.setOnClickListener(this)
        iv_message_2.setOnClickListener(this)
        iv_search.setOnClickListener(this)
        tv_search.setOnClickListener(this)
        iv_search2.setOnClickListener(this)
    }


    fun initData(data: HomeEntity0) {
        // tv_search shows hot_key, and onClick later sends that text as the search term from
        // iv_search2.
        UserInfoManager.keyword = data.hot_keywords
        tv_search.text = data.hot_key

        // Each banner page loads its image and opens its Link on tap.
        viewPager.adapter = object : _BasePagerAdapter<Link>(R.layout.lib_page_image, data.banner) {
            override fun bindViewHolder(holder: _ViewsHolder, position: Int, t: Link) {
                val imageView = holder.getView<ImageView>(android.R.id.icon)
                Glide.with(imageView).load(t.img_url).into(imageView)
                holder.rootView.setOnClickListener { t.goLink(it.context) }
            }
        }
        pagerIndicator.setupWithViewPager(viewPager)
        // Only a non-null empty banner list hides lv_conter; a null banner makes the comparison
        // false and leaves it visible.
        if (data.banner?.isEmpty() == true) lv_conter.visibility = View.GONE

        recyclerViewCategory.adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home2_category, data.cat_ads) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, t: Link) {
                val imageView = holder.getView<ImageView>(R.id.iv_image)
                Glide.with(imageView).load(t.img_url)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(imageView.context.dip(5))))
                        .into(imageView)
                holder.getView<TextView>(R.id.tv_name).text = t.title
                holder.rootView.setOnClickListener { t.goLink(it.context) }
            }
        }
        // Visibility is set both ways, so an empty category list after a non-empty one hides the
        // grid again.
        if ((data.cat_ads.isNullOrEmpty())) {
            recyclerViewCategory.visibility = View.GONE
        } else {
            recyclerViewCategory.visibility = View.VISIBLE
        }

        // Copied to a local val so the null check smart-casts it for use inside the click lambda.
        val ht_ad = data.ht_ad
        if (ht_ad != null) {
            fl_top_lenghtimg.visibility = View.VISIBLE
            img_image.let {
                Glide.with(it).load(ht_ad.img_url).into(it)
                img_image.setOnClickListener {
                    ht_ad.goLink(it.context)
                }
            }
        }
        // The three ad slots map to product_announcement indices 0, 1 and 2; with two entries,
        // iv_ad1 and iv_ad2 are loaded and iv_ad3 is not touched. Only the first slot switches
        // ll_margin_three_ad_top to visible.
        if (!data.product_announcement.isNullOrEmpty() && data.product_announcement.size - 1 >= 0) {
            val link_ad = data.product_announcement[0]
            ll_margin_three_ad_top.visibility = View.VISIBLE
            iv_ad1.let {
                Glide.with(it).load(link_ad.img_url).into(it)
                iv_ad1.setOnClickListener {
                    link_ad.goLink(it.context)
                }
            }
        }
        if (!data.product_announcement.isNullOrEmpty() && 1 <= data.product_announcement.size - 1) {
            val link_ad = data.product_announcement[1]
            iv_ad2.let {
                Glide.with(it).load(link_ad.img_url).into(it)
                iv_ad2.setOnClickListener {
                    link_ad.goLink(it.context)
                }
            }
        }
        if (!data.product_announcement.isNullOrEmpty() && 2 <= data.product_announcement.size - 1) {
            val link_ad = data.product_announcement[2]
            iv_ad3.let {
                Glide.with(it).load(link_ad.img_url).into(it)
                iv_ad3.setOnClickListener {
                    link_ad.goLink(it.context)
                }
            }
        }
        // Each floor row shows a heading that opens its link, an optional ad image, and a nested
        // goods grid built per bind.
        recyclerViewFloor.adapter = object : _BaseRecyclerAdapter<HomeEntity0.Home0FloorCat>(R.layout.item_list_home0_floor, data.floor_cat) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, t: HomeEntity0.Home0FloorCat) {
                holder.getView<TextView>(R.id.tv_name).text = t.floor_heading.title
                holder.getView<TextView>(R.id.tv_name).setOnClickListener {
                    t.floor_heading.goLink(it.context)
                }
                // With no floor_ad the image block is hidden.
                if (t.floor_ad != null) {
                    holder.getView<View>(R.id.layout_image).visibility = View.VISIBLE
                    Glide.with(holder.getView<ImageView>(R.id.img_image)).load(t.floor_ad.img_url)
                            .apply(RequestOptions.bitmapTransform(RoundedCorners(holder.getView<ImageView>(R.id.img_image).context.dip(1))))
                            .into(holder.getView<ImageView>(R.id.img_image))
                    holder.getView<ImageView>(R.id.img_image).setOnClickListener {
                        t.floor_ad.goLink(it.context)
                    }
                } else {
                    holder.getView<View>(R.id.layout_image).visibility = View.GONE
                }

                // Goods show in a 3-column grid when the floor has goods, and are hidden otherwise.
                if (!t.goods_list.isNullOrEmpty()) {
                    // The grid's context is the fragment's context, while the rounding radius is
                    // converted from dp using the image view's context.
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).layoutManager = GridLayoutManager(context, 3)
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).isNestedScrollingEnabled = true
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).setHasFixedSize(false)
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).visibility = View.VISIBLE
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_image, t.goods_list) {
                        override fun bindViewHolder(holder: _ViewHolder, position: Int, t: Link) {
                            val imageView = holder.getView<ImageView>(R.id.iv_image)
                            Glide.with(imageView).load(t.img_url)
                                    .apply(RequestOptions.bitmapTransform(RoundedCorners(imageView.context.dip(1))))
                                    .into(imageView)
                            holder.rootView.setOnClickListener { t.goLink(it.context) }
                        }
                    }
                } else {
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).visibility = View.GONE
                }
            }
        }
        // Recommended goods are drawn by GoodsGridAdapter, with no extra setup here.
        recyclerView.adapter = GoodsGridAdapter(data.goods_recommend)


        // A dialog appears only when pop_layer is non-null, longer than five characters and
        // differs from pop_ad. pop_ad is updated before showing, so a later initData with the same
        // URL shows nothing.
        if (data.pop_layer != null && data.pop_layer.length > 5) {
            if (pop_ad != data.pop_layer) {
                pop_ad = data.pop_layer
                val fullWebDialog = FullWebDialog(activity!!)
                fullWebDialog.setUrl(data.pop_layer)
                fullWebDialog.show()
            }
        }

        // Fades the title bar in while the header scrolls out, then switches to the compact title
        scrollView.scrollY.let {
            // startY is the scroll position when initData runs, and all offsets below are measured
            // from it.
            var startY = it
            // Converts 440 dp to pixels, with 0.5 added for rounding; at density 3.0 this is 440 ×
            // 3 + 0.5 = 1320.5 px.
            var currentHeaderHeight = 440 * context?.resources?.displayMetrics?.density!! + 0.5f
            scrollView.setOnScrollChangeListener(View.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                when {
                    (scrollY - startY) <= currentHeaderHeight -> {
                        // Alpha grows linearly with the offset; at density 3.0, scrolling 660 px
                        // past startY gives 660 / 1320.5 ≈ 0.5.
                        layout_title.alpha = ((scrollY - startY) * 1f / currentHeaderHeight)
                        layout_title_1.visibility = View.VISIBLE
                        layout_title_2.visibility = View.GONE
                    }
                    (scrollY - startY) > currentHeaderHeight -> {
                        layout_title.alpha = 1f
                        layout_title_1.visibility = View.GONE
                        layout_title_2.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    /**
     * Receives the taps registered in initView. The message icons call openKefu with the hosting
     * Activity, and both search views open SearchActivity with no extras.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_message_1, R.id.iv_message_2 -> openKefu("首页", v.context as Activity)
            R.id.iv_search, R.id.tv_search -> AnkoInternals.internalStartActivity(requireActivity(), SearchActivity::class.java, emptyArray<Pair<String, Any?>>())
            // With hint text present, it opens SearchResultActivity and passes that text as the
            // "data" extra; with empty text it falls back to SearchActivity.
            R.id.iv_search2 -> if (tv_search.text.isNullOrEmpty()) {
                AnkoInternals.internalStartActivity(requireActivity(), SearchActivity::class.java, emptyArray<Pair<String, Any?>>())
            } else {
                AnkoInternals.internalStartActivity(requireActivity(), SearchResultActivity::class.java, arrayOf("data" to tv_search.text))
            }
        }
    }
}
