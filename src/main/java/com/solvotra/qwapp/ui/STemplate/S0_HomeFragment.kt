/*
 * Builds a home screen from one ad-list request, splitting the returned links by position into a
 * banner pager, a five-item category grid and repeated five-item "floors". onViewCreated first
 * wires the header clicks, then starts the request; the loading listener passes the result to
 * initData, which fills all three lists. Each floor shows a heading, an optional ad image and a
 * goods grid. Every tile opens its link through goLink when tapped.
 */
package com.solvotra.qwapp.ui.STemplate

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.HomeEntity0
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.ui.goods.SearchActivity
import com.solvotra.qwapp.ui.goods.SearchResultActivity
import com.solvotra.qwapp.ui.main.openKefu
import com.zhusx.core.adapter._BasePagerAdapter
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import kotlinx.android.synthetic.main.fragment_s0__home.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity

/**
 * The fragment is its own click listener for the three header views registered in initView.
 */
class S0_HomeFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_s0__home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initView runs first, so the header clicks work before the request finishes.
        initView()
        initRequest()
    }

    /**
     * This is assigned in initRequest. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var homeData: LoadData<List<Link>>
    private fun initRequest() {
        homeData = LoadData(Api.AdsWithId, this)
        // LoadingHelper is bound to scrollView and to this same LoadData, so homeData must be
        // assigned before this line. The !! on result.data throws if a completed response carries
        // no data.
        homeData._setOnLoadingListener(object : LoadingHelper<List<Link>>(scrollView, homeData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data!!)
            }
        })
        // Each refresh with this path id refetches the list, and on completion initData replaces
        // all three adapters.
        homeData._refreshData(LoadData.URL_PATH_ID to "1341")
    }

    internal fun initData(data: List<Link>) {

        // The banner takes the first min(2, size) links. For example, one link gives one page, and
        // an empty list gives an empty pager.
        viewPager.setAdapter(object : _BasePagerAdapter<Link>(R.layout.lib_page_image, data.subList(0, minOf(2, data.size))) {
            override fun bindViewHolder(holder: _ViewsHolder?, position: Int, s: Link?) {
                val img = holder!!.getView<ImageView>(android.R.id.icon)
                Glide.with(img).load(s!!.img_url).into(img)
                holder.rootView.setOnClickListener {
                    s.goLink(it.context)
                }
            }
        })
        pagerIndicator.setupWithViewPager(viewPager)

        // lv_conter is only hidden here and is never set back to visible.
        if (data.isEmpty()) {
            lv_conter.visibility = View.GONE
        }

        // The grid takes exactly indexes 2 to 6, which is five links. With 3 to 6 links, the ones
        // after the banner appear nowhere, because floors also start at index 7.
        if (data.size >= 7) {
            recyclerViewCategory.setAdapter(object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data.subList(2, 7)) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                    holder.getView<ImageView>(R.id.iv_image).apply {
                        Glide.with(this).load(s.img_url)
                                .apply(RequestOptions.bitmapTransform(RoundedCorners(dip(5)))).into(this)
                    }
                    holder.getView<TextView>(R.id.tv_name).text = s.title
                    holder.rootView.setOnClickListener {
                        s.goLink(it.context)
                    }
                }
            })
            recyclerViewCategory.visibility = View.VISIBLE
        }

        val floorList = ArrayList<HomeEntity0.Home0FloorCat>()
        var midList = ArrayList<Link>()
        // minOf keeps the start index at or below size, so subList never throws for short lists.
        val goodsFloorData = data.subList(minOf(7, data.size), data.size)
        // Links are grouped in fives. For example, 19 links leave 12 here: indexes 7–11 and 12–16
        // become two floors, and the last two are dropped.
        goodsFloorData.forEach {
            if (midList.size < 5) {
                midList.add(it)
            }
            // The first link becomes the heading and the second the ad. The goods list is a
            // subList view backed by midList, so midList is replaced rather than cleared. Clearing
            // it would empty the goods of the floor just added.
            if (midList.size == 5) {
                //添加楼层
                val floor = HomeEntity0.Home0FloorCat(midList[0], midList[1], midList.subList(2, 5))
                floorList.add(floor)
                midList = ArrayList()
            }
        }

        recyclerViewFloor.setAdapter(object : _BaseRecyclerAdapter<HomeEntity0.Home0FloorCat>(R.layout.item_list_as_home_floor, floorList) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: HomeEntity0.Home0FloorCat) {
                holder.getView<TextView>(R.id.tv_name).text = s.floor_heading.title
                holder.getView<LinearLayout>(R.id.ll_title).setOnClickListener {
                    s.floor_heading.goLink(it.context)
                }
                // Copying the ad to a local lets the null check smart-cast. layout_image is only
                // made visible when an ad exists.
                val floorAd = s.floor_ad
                if (floorAd != null) {

                    holder.getView<View>(R.id.layout_image).visibility = View.VISIBLE
                    holder.getView<ImageView>(R.id.img_image).apply {
                        Glide.with(this).load(s.floor_ad.img_url)
                                .apply(RequestOptions.bitmapTransform(RoundedCorners(dip(1)))).into(this)
                    }
                    holder.getView<ImageView>(R.id.img_image).setOnClickListener {
                        s.floor_ad.goLink(it.context)
                    }
                }

                val list = s.goods_list
                // The nested goods grid is shown only when the list is non-null and non-empty.
                if (list != null && list.isNotEmpty()) {
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).visibility = View.VISIBLE
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).setAdapter(
                            object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_img_title, list) {
                                override fun bindViewHolder(holder: _ViewHolder, position: Int, t: Link) {
                                    holder.getView<ImageView>(R.id.iv_image).apply {
                                        Glide.with(this).load(t.img_url)
                                                .apply(RequestOptions.bitmapTransform(RoundedCorners(dip(1)))).into(this)
                                    }
                                    holder.getView<TextView>(R.id.tv_title).text = t.title
                                    holder.rootView.setOnClickListener {
                                        t.goLink(it.context)
                                    }
                                }
                            }
                    )
                }
            }
        })
    }

    private fun initView() {
        iv_message.setOnClickListener(this)
        tv_search.setOnClickListener(this)
        iv_kf.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_message -> {
                // The message icon also opens the plain search screen.
                startActivity<SearchActivity>()
            }
            R.id.tv_search -> {
                // With empty text, the search screen opens blank. Otherwise the text is passed to
                // the results screen under the key "data".
                if (tv_search.text.isNullOrEmpty())
                    startActivity<SearchActivity>()
                else startActivity<SearchResultActivity>("data" to tv_search.text)
            }
            R.id.iv_kf -> {
                // The cast throws ClassCastException if the view's context is not an Activity.
                openKefu("首页", v.context as Activity)
            }
        }
    }
}
