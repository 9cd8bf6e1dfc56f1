/*
 * Builds a home screen from one list of links fetched by a single request. The fragment inflates
 * its layout, then starts a load whose completion callback passes the list to initData. initData
 * splits the list by position: items 0–2 fill an image pager, item 3 gives a title, items 4–7 fill
 * a two-column grid, items 8–11 a four-column grid, and item 12 onward a one-column list. A
 * section is filled only when the list is long enough to cover all of it, and each tile opens its
 * link when tapped.
 */
package com.solvotra.qwapp.ui.STemplate

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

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
import com.zhusx.core.adapter._BasePagerAdapter
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Views

import kotlinx.android.synthetic.main.fragment_s6__home.*

import org.jetbrains.anko.dip

/**
 * Views are reached through synthetic properties of fragment_s6__home, so they exist only after
 * onCreateView has inflated that layout.
 */
class S6_HomeFragment : BaseFragment() {

    //首页栏目
    private lateinit var homeData: LoadData<List<Link>>


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_s6__home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // The request runs after inflation because its loading helper needs scrollView.
        initRequest()
    }

    private fun initRequest() {
        // homeData is a lateinit assigned here, so it can be used only once onViewCreated has run.
        homeData = LoadData(Api.AdsWithId, this)
        homeData._setOnLoadingListener(
            object : LoadingHelper<List<Link>>(scrollView, homeData) {
                //加载完成
                override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                    // The loaded list goes straight to initData, which builds every section from
                    // it.
                    initData(result.data)
                }
            }
        )
        //加载数据
        homeData._refreshData(LoadData.URL_PATH_ID to "1426")
    }

    /**
     * Sections are filled only when the list is long enough. With 10 items, the pager shows 3, the
     * title comes from item 3, and the two-column grid gets items 4–7. The four-column grid needs
     * 12 items and the one-column list needs 13, so both are skipped.
     */
    private fun initData(data: List<Link>) {

        ///首页顶部3张广告图
        viewPager.adapter = object : _BasePagerAdapter<Link>(R.layout.lib_page_image, data.subList(0, minOf(3, data.size))) {
            // Each pager page shows one image, and a tap opens that link using the tapped view's
            // context.
            override fun bindViewHolder(holder: _BasePagerAdapter._ViewsHolder, position: Int, s: Link) {
                val imageView: ImageView = holder.getView(android.R.id.icon)
                Glide.with(imageView).load(s.img_url).into(imageView)
                holder.rootView.setOnClickListener {
                    s.goLink(it.context)
                }
            }
        }
        // The indicator is attached after the adapter is set, so it reflects the 0–3 pages just
        // supplied.
        pagerIndicator.setupWithViewPager(viewPager)

        // Only an empty list hides lv_conter. With 1–3 items it stays visible, and only the pager
        // is filled.
        if (data.isEmpty()){
            lv_conter.visibility = View.GONE
        }
       if(data.size >= 4){
           // Item 3 is used only for its title and is never shown as an image.
           tv_ppname.text = data[3].title
       }
        //二个图标
        if(data.size >= 8){
            rv_f1.layoutManager = GridLayoutManager(context, 2)
            // Nested scrolling is turned off, so this grid moves with the outer scrolling
            // container instead of scrolling on its own.
            rv_f1.isNestedScrollingEnabled = false
            rv_f1.setHasFixedSize(false)
            rv_f1.adapter = object :_BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data.subList(4,8)) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                    // Width is half the screen minus 80 px, and height is that width times the
                    // ratio below, cut down by toInt. On a 1080 px screen, w = 460 and h ≈ 247.7,
                    // which becomes 247.
                    var w = _Views.getWidth(activity as Context)/2 - 80
                    var h = w * 0.5384615384615384
                    var param = LinearLayout.LayoutParams(w,h.toInt())
                    param.rightMargin = 0
                    param.leftMargin = 0
                    // The image size is recomputed and set on every bind, replacing whatever the
                    // item layout declared.
                    holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image).layoutParams = param
                    Glide.with(holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image)).load(s.img_url)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image).context.dip(5))))
                        .into(holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image))
                    // The name label is hidden, so each tile shows only its image.
                    holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).visibility  = View.GONE
                    holder.rootView.setOnClickListener{
                        s.goLink(it.context)
                    }
                }
            }
        }
        //4个图标
        if(data.size >= 12){
            rv_f2.layoutManager = GridLayoutManager(context, 4)
            rv_f2.isNestedScrollingEnabled = false
            rv_f2.setHasFixedSize(false)
            rv_f2.adapter = object :_BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data.subList(8,12)) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                    // This is integer division into square tiles. On a 1080 px screen, (1080 − 20)
                    // / 4 = 265, so each tile is 265×265.
                    var w = (_Views.getWidth(activity as Context) - 10*2)/4
                    var param = LinearLayout.LayoutParams(w,w)
                    param.rightMargin = 0
                    param.leftMargin = 0
                    holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image).layoutParams = param
                    Glide.with(holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image)).load(s.img_url)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image).context.dip(5))))
                        .into(holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image))
                        holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).visibility  = View.GONE
                    holder.rootView.setOnClickListener{
                        s.goLink(it.context)
                    }
                }
            }
        }
        //1个图标
        if(data.size >= 13){
            rv_f3.layoutManager = GridLayoutManager(context, 1)
            rv_f3.isNestedScrollingEnabled = false
            rv_f3.setHasFixedSize(false)
            // The end index is data.size, so every item from 12 onward goes into this list with no
            // upper bound.
            rv_f3.adapter = object :_BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data.subList(12,data.size)) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                    // On a 1080 px screen, w = 1080 − 120 = 960 and h = 960 × 0.41666… ≈ 400.
                    var w =  (_Views.getWidth(activity as Context) - 0*2)*1 - 60*2
                    var h = w * 0.4166666666666667
                    var param = LinearLayout.LayoutParams(w,h.toInt())
                    param.rightMargin = 0
                    param.leftMargin = 0
                    holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image).layoutParams = param
                    Glide.with(holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image)).load(s.img_url)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image).context.dip(5))))
                        .into(holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image))
                    holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).visibility  = View.GONE
                    holder.rootView.setOnClickListener{
                        s.goLink(it.context)
                    }
                }
            }

        }



    }

    private fun initView() {
    }

    override fun onClick(v: View) {
        when (v.id) {

        }
    }

}
