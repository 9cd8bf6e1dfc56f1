/*
 * Shows product category floors. When the view is created, it requests an ad link list keyed by
 * path id "1346" through LoadData, with a LoadingHelper bound to the scroll view. When the request
 * completes, initData splits the returned links into up to three floors. Each floor becomes a row
 * of an outer RecyclerView, and each row holds a nested grid of goods with rounded images.
 */
package com.solvotra.qwapp.ui.STemplate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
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
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import org.jetbrains.anko.dip

/**
 * 商品分类
 */
class S0_CategoryFragment : BaseFragment(){

    /**
     * Assigned only in initRequest, so reading it before onViewCreated throws because it is
     * lateinit.
     */
    private lateinit var adData: LoadData<List<Link>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_s0__category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRequest()
    }


    /**
     * Uses requireView, so it must run after onCreateView has returned a view, which is why
     * onViewCreated calls it.
     */
    private fun initRequest(){
        adData = LoadData<List<Link>>(Api.AdsWithId,this)
        val scrollView = requireView().findViewById<NestedScrollView>(R.id.scrollView)
        adData._setOnLoadingListener(object : LoadingHelper<List<Link>>(scrollView, adData){
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data)
            }
        })
        // Starts the load with id "1346" as the URL path id. The listener set above receives the
        // completed result.
        adData._refreshData(LoadData.URL_PATH_ID to "1346")


    }


    /**
     * For example, a list of 8 links yields one floor: heading 0, item 1, list 1..2. Links 3 and 4
     * only become a floor at size 7 or more. With fewer than 3 links the adapter is empty.
     */
    internal fun initData(data: List<Link>){
        // Each floor: heading link, first item, and the item list starting at that first item
        val floorAds = arrayListOf<Home0FloorCat>()
        // The thresholds 3, 7 and 12 are one past the last index each floor reads, so a short list
        // drops whole floors rather than failing.
        if(data.size >= 3){
            floorAds.add(Home0FloorCat(data[0],data[1],data.subList(1,3)))
        }
        if(data.size >= 7){
            floorAds.add(Home0FloorCat(data[3],data[4],data.subList(4,7)))
        }
        if(data.size >=12){
            floorAds.add(Home0FloorCat(data[7],data[8],data.subList(8,12)))
        }


        requireView().findViewById<RecyclerView>(R.id.recyclerViewFloor).adapter = object: _BaseRecyclerAdapter<Home0FloorCat>(R.layout.item_list_category0_floor, floorAds){
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Home0FloorCat) {
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).text = s.floor_heading.title
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).setOnClickListener { s.floor_heading.goLink(it.getContext()) }
                if(!s.goods_list.isNullOrEmpty()){
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).visibility = View.VISIBLE
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).adapter = object: _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, s.goods_list){
                        override fun bindViewHolder(holder: _ViewHolder, position: Int, t: Link) {
                            holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image)
                                .run { Glide.with(this).load(t.img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(context.dip(1)))).into(this) }
                            holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).text = t.title
                            // Tapping anywhere on the goods cell, not only its title, follows that
                            // item's link.
                            holder.rootView.setOnClickListener { t.goLink(it.context) }
                        }

                    }
                }
            }
        }

    }
}
