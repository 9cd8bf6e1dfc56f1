/*
 * Builds a home screen from one list of links fetched from the ads endpoint. The first three items
 * fill an image carousel, and the rest are split into tabbed pages, each drawn by the nested
 * TabItemFragment. onViewCreated wires the search field's click before starting the request, and
 * LoadingHelper wraps scrollView and forwards the finished list to initData. A search tap opens
 * the plain search screen when the field is empty, otherwise the result screen with the field's
 * text. Each image tap calls that item's goLink.
 */
package com.solvotra.qwapp.ui.STemplate

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.GridLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.ui.goods.SearchActivity
import com.solvotra.qwapp.ui.goods.SearchResultActivity
import com.zhusx.core.adapter._BasePagerAdapter
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Views

import kotlinx.android.synthetic.main.fragment_s5__home.*
import kotlinx.android.synthetic.main.home_tabitem_for_aipao.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity

class S5_HomeFragment : BaseFragment() {
    /**
     * Assigned in initRequest; it is lateinit, so it is valid only after onViewCreated.
     */
    private lateinit var homeData: LoadData<List<Link>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_s5__home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initRequest()
    }

    private fun initRequest() {
        homeData = LoadData<List<Link>>(Api.AdsWithId, this)
        homeData._setOnLoadingListener(object : LoadingHelper<List<Link>>(scrollView, homeData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data)
            }
        })
        homeData._refreshData(LoadData.URL_PATH_ID to "1416")
    }

    fun initData(data: List<Link>) {
        // The carousel takes at most the first three items. minOf keeps subList in range when
        // fewer come back, so two items give a two-page carousel.
        viewPager.adapter = object : _BasePagerAdapter<Link>(R.layout.lib_page_image, data.subList(0, minOf(3, data.size))) {
            override fun bindViewHolder(holder: _ViewsHolder, i: Int, item: Link) {
                holder.getView<ImageView>(android.R.id.icon).let {
                    Glide.with(it).load(item.img_url).into(it)
                }
                holder.rootView.setOnClickListener { item.goLink(it.context) }
            }
        }
        pagerIndicator.setupWithViewPager(viewPager)
        // An empty list hides lv_conter, but the carousel adapter is still installed, with no
        // pages.
        if (data.isEmpty()) {
            lv_conter.visibility = View.GONE
        }
        // With three or fewer items nothing is left after the carousel, so no tabs are built.
        if (data.size < 4) {
            return
        }

        val pageDataList = arrayListOf<List<Link>>()
        // Items from index 3 onward are grouped into pages. Below 12 items they form one page, so
        // 10 items give indices 3 to 9. From 12 items up, page one is indices 3 to 10 (eight
        // items) and page two runs from 11 to the end, so 15 items give pages of 8 and 4.
        if (data.size < 12) {
            pageDataList.add(data.subList(3,data.size))
        }else {
            pageDataList.add(data.subList(3, 11))
            pageDataList.add(data.subList(11, data.size))
        }

        floor_viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getCount(): Int = pageDataList.size

            // Each tab is titled with the first item of its page; TabItemFragment itself never
            // displays that item.
            override fun getPageTitle(position: Int): CharSequence? = pageDataList.get(position)[0].title

            override fun getItem(position: Int): Fragment {
                val fragment = TabItemFragment()
                // itemData is lateinit and read in the fragment's onViewCreated, so it has to be
                // assigned here before the pager receives the fragment.
                fragment.itemData = pageDataList[position]
                return fragment
            }
        }
        tb_tablayout.setupWithViewPager(floor_viewPager)
        tb_tablayout.setSelectedTabIndicatorColor(Color.parseColor("#EA474A"))
    }

    private fun initView() {
        tv_search.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_search -> {
                if (tv_search.text.isNullOrEmpty()) startActivity<SearchActivity>()
                else startActivity<SearchResultActivity>("data" to tv_search.text)
            }
        }
    }

    //翻页TabItemFragment
    class TabItemFragment : BaseFragment() {
        /**
         * Page slice supplied by the parent. Index 1 drives the wide top image, and indices from 2
         * onward fill the grid.
         */
        lateinit var itemData: List<Link>

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.home_tabitem_for_aipao, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            initData()
        }

        private fun initData() {
            // The size checks keep the index reads in range. One item shows nothing, two show only
            // the top image, and three or more also add the grid.
            if (itemData.size >= 2) {
                iv_top_long_img.let { Glide.with(it).load(itemData[1].img_url).into(it) }
                iv_top_long_img.setOnClickListener { itemData[1].goLink(it.context) }
            }
            if (itemData.size >= 3) {
                rv_tj.layoutManager = GridLayoutManager(context, 2) //设置为一个2列的纵向网格布局
                rv_tj.isNestedScrollingEnabled = true
                rv_tj.adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, itemData.subList(2, itemData.size)) {
                    override fun bindViewHolder(holder: _ViewHolder, position: Int, item: Link) {
                        // Cells here are a full half of the screen width with no margins, and two
                        // thirds as tall: 540 by 360 on a 1080 px screen.
                        val width = ((_Views.getWidth(activity) * 0.5).toInt())
                        val layoutParams = LinearLayout.LayoutParams(width, (width * 2.toDouble() / 3).toInt())
                        layoutParams.rightMargin = 0
                        layoutParams.leftMargin = 0
                        holder.getView<ImageView>(R.id.iv_image).layoutParams = layoutParams
                        holder.getView<ImageView>(R.id.iv_image).let {
                            Glide.with(it).load(item.img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(it.dip(5)))).into(it)
                        }
                        holder.getView<TextView>(R.id.tv_name).text = item.title
                        holder.rootView.setOnClickListener { item.goLink(it.context) }
                    }
                }
            }
        }
    }
}
