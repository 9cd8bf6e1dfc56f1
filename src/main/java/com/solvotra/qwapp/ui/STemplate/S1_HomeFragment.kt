/*
 * Builds a home screen from one list of links loaded from the ads endpoint, cutting it by position
 * into a banner pager, a category grid, two top and two bottom images, and repeating floors.
 * Control runs from onViewCreated to initRequest, which starts the load, and the loading callback
 * hands the result to initData, which binds every widget. The list's order decides where each link
 * appears: indices 0 to 3 go to the pager, 4 to 7 to the grid, 9 and 10 to the top images, 11 and
 * 12 to the bottom images, and 13 onward to the floors. The homeData loader is the only state kept
 * between calls.
 */
package com.solvotra.qwapp.ui.STemplate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.HomeEntity0.Home0FloorCat
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.zhusx.core.adapter._BasePagerAdapter
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import kotlinx.android.synthetic.main.fragment_s1__home.*

import org.jetbrains.anko.dip

class S1_HomeFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_s1__home, container, false)
    }

    /**
     * The request starts only after the view exists, because initData writes to the layout's
     * synthetic view properties as soon as a result arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initRequest()
    }

    private fun initView() {

    }

    private fun initRequest() {
        // homeData is lateinit, so it must be assigned here before the listener below reads it.
        homeData = LoadData(Api.AdsWithId, this)
        homeData._setOnLoadingListener(object : LoadingHelper<List<Link>>(scrollView, homeData) {
            // A completed request passes its data list straight to initData, which rebuilds all
            // sections from it.
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data)
            }
        })
        homeData._refreshData(LoadData.URL_PATH_ID to "1351")
    }

    internal fun initData(list: List<Link>) {
        // The pager takes at most the first four links, so a list of two gives subList(0, 2), and
        // an empty list gives an empty pager.
        viewPager.adapter = object : _BasePagerAdapter<Link>(R.layout.lib_page_image, list.subList(0, minOf(4, list.size))) {
            override fun bindViewHolder(holder: _ViewsHolder, position: Int, s: Link) {
                val imageView = holder.getView<ImageView>(android.R.id.icon)
                Glide.with(imageView).load(s.img_url).into(imageView)
                holder.rootView.setOnClickListener { s.goLink(it.context) }
            }
        }
        //圆点指示器
        pagerIndicator.setupWithViewPager(viewPager)

        // With no links at all, lv_conter is hidden.
        if (list.isEmpty()) {
            lv_conter.visibility = View.GONE
        }

        // The category grid is filled only when indices 4 to 7 all exist, and only then is it made
        // visible.
        if (list.size >= 8) {
            recyclerViewCategory.adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, list.subList(4, 8)) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                    val imageView = holder.getView<ImageView>(R.id.iv_image)
                    Glide.with(imageView).load(s.img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(imageView.dip(5)))).into(imageView)
                    holder.getView<TextView>(R.id.tv_name).text = s.title
                    holder.rootView.setOnClickListener { s.goLink(it.context) }
                }
            }
            recyclerViewCategory.visibility = View.VISIBLE
        }


        // A size of at least 11 is required so that list[10] exists.
        if (list.size >= 11) {
            //上边两个图
            img_top1.apply {
                Glide.with(this).load(list[9].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(dip(5)))).into(this)
                setOnClickListener { list[9].goLink(it.context) }
            }
            //上边两个图
            img_top2.apply {
                Glide.with(this).load(list[10].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(dip(5)))).into(this)
                setOnClickListener { list[10].goLink(it.context) }
                }
        }
        // A size of at least 13 is required so that list[12] exists.
        if (list.size >= 13){
            //底部两个图
            img_bottom1.apply {
                Glide.with(this).load(list[11].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(dip(5)))).into(this)
                setOnClickListener { list[11].goLink(it.context) }
            }
            //底部两个图
            img_bottom2.apply {
                Glide.with(this).load(list[12].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(dip(5)))).into(this)
                setOnClickListener { list[12].goLink(it.context) }
            }
        }

        // 从第13项起每6项组成一个楼层：标题、广告、4个商品
        val floorAds = ArrayList<Home0FloorCat>()
        // Links from index 13 on are grouped in sixes: the first is the floor heading, the second
        // its ad, and the last four its goods. With 26 links, the 13 links from index 13 make two
        // floors, and the one link left over is dropped.
        var floorItems: ArrayList<Link> = arrayListOf()
        // minOf keeps the subList start within range, so fewer than 13 links give an empty range
        // and no floors.
        for (link in list.subList(minOf(13, list.size), list.size)) {
            if (floorItems.size < 6) {
                floorItems.add(link)
            }
            if (floorItems.size==6){
                floorAds.add(Home0FloorCat(floorItems[0],floorItems[1],floorItems.subList(2,6)))
                // A new list is created instead of clearing the old one, because the goods subList
                // stored in the floor is a view backed by floorItems.
                floorItems = arrayListOf()
            }
        }

        recyclerViewFloor.adapter=object : _BaseRecyclerAdapter<Home0FloorCat>(R.layout.item_list_xqt_home_floor, floorAds) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Home0FloorCat) {
                holder.getView<TextView>(R.id.tv_name).text = s.floor_heading.title
                holder.getView<LinearLayout>(R.id.ll_title).setOnClickListener { s.floor_heading.goLink(it.context) }
                // The ad image layout is shown only when floor_ad is non-null.
                if (s.floor_ad!=null){
                    holder.getView<View>(R.id.layout_image).visibility=View.VISIBLE
                    holder.getView<ImageView>(R.id.img_image).apply {
                        Glide.with(this)
                            .load(s.floor_ad.img_url)
                            .apply(RequestOptions.bitmapTransform(RoundedCorners(dip(1)))).into(this)
                    }
                    holder.getView<ImageView>(R.id.img_image).setOnClickListener { s.floor_ad.goLink(it.context) }
                }

                // The goods grid is shown and bound only when goods_list is neither null nor
                // empty.
                if (!(s.goods_list==null||s.goods_list.isEmpty())){
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).visibility=View.VISIBLE
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).adapter = object :_BaseRecyclerAdapter<Link>(R.layout.item_grid_img_title,s.goods_list){
                        override fun bindViewHolder(holder: _ViewHolder, position: Int, t: Link) {
                            holder.getView<ImageView>(R.id.iv_image).apply {
                                Glide.with(this)
                                    .load(t.img_url)
                                    .apply(RequestOptions.bitmapTransform(RoundedCorners(dip(1)))).into(this)
                            }
                            holder.getView<TextView>(R.id.tv_title).text = t.title
                            holder.rootView.setOnClickListener { t.goLink(it.context) }

                            val fl= holder.getView<FrameLayout>(R.id.fv_img_bj).layoutParams as LinearLayout.LayoutParams
                            // Even positions get left 5 and right 10, odd positions the reverse,
                            // for example position 0 gives 5/10 and position 1 gives 10/5. These
                            // values are raw pixels.
                            if (position%2==0){
                                fl.leftMargin=5
                                fl.rightMargin=10
                            }else{
                                fl.rightMargin=5
                                fl.leftMargin=10
                            }

                            // The changed params are set again so that the new margins take effect
                            // in layout.
                            holder.getView<FrameLayout>(R.id.fv_img_bj).layoutParams=fl

                        }
                    }
                }
            }
        }

    }

    /**
     * Reading this before initRequest runs throws UninitializedPropertyAccessException.
     */
    private lateinit var homeData: LoadData<List<Link>>
    /**
     * No view id is matched, so clicks routed here have no effect.
     */
    override fun onClick(v: View) {
        when (v.id) {
        }
    }

}
