/*
 * Loads a list of ad links from the ads endpoint once the fragment's view exists, then builds the
 * screen from them. The first link becomes a rounded background image, and the rest fill a
 * two-column grid of clickable images. The request's completion callback calls initData, so the
 * layout must already be attached before the request starts. When fewer than seven links arrive, a
 * toast is shown and nothing is drawn.
 */
package com.solvotra.qwapp.ui.STemplate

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
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Views

import kotlinx.android.synthetic.main.fragment_s1__category.*

import org.jetbrains.anko.dip

class S1_CategoryFragment : BaseFragment() {

    /**
     * Assigned in initRequest, which runs from onViewCreated, so reading it before then throws.
     */
    private lateinit var adData: LoadData<List<Link>>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_s1__category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The request starts here because the loading helper and initData use synthetic view
        // references, and those only resolve after onCreateView has returned the layout.
        initRequest()
    }

    private fun initRequest() {
        //请求广告的接口
        adData = LoadData(Api.AdsWithId, this)
        adData._setOnLoadingListener(object : LoadingHelper<List<Link>>(iv_bj_img, adData){
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>){
                initData(result.data)
            }
        })
        // Sends the request with this ad-slot id as the URL path id.
        adData._refreshData(LoadData.URL_PATH_ID to "1356")
    }

    /**
     * 成功请求后的处理
     */
    internal fun initData(data:List<Link>){
        // Index 0 is the background and the rest go to the grid, so seven links give a six-cell
        // grid.
        if(data.size < 7){
            showToast("广告位数据不能少于7")
            return
        }

        Glide.with(iv_bj_img).load(data[0].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(iv_bj_img.context.dip(1)))).into(iv_bj_img)

        recyclerViewFloor.layoutManager = GridLayoutManager(context,2)
        recyclerViewFloor.isNestedScrollingEnabled=true
        recyclerViewFloor.setHasFixedSize(false)
        // subList(1, size) leaves out the background link; for example, 9 links give 8 grid cells.
        recyclerViewFloor.adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category,data.subList(1,data.size)){
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                holder.rootView.setOnClickListener {
                    s.goLink(it.context)
                }

                // Shrinking the name view to zero size leaves only the image visible in each cell.
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).layoutParams = LinearLayout.LayoutParams( 0,  0)
                // image is half the screen width minus padding, with a 17:22 aspect ratio
                var width = (_Views.getWidth(activity)*0.5).toInt()-70
                // On a 1080 px wide screen, width is 540 − 70 = 470 and height is 470 × 22 / 17 =
                // 608 after integer division.
                var height = ((width*22)/17).toInt()
                var params = LinearLayout.LayoutParams( width,  height)
                // These margins are raw pixels, unlike the corner radius, which is converted from
                // 1 dip.
                params.rightMargin = 10
                params.leftMargin = 10
                params.topMargin = 10
                params.bottomMargin = 10
                holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image).layoutParams = params
                val iv_image = holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image)
                Glide.with(iv_image).load(s.img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(iv_image.context.dip(1)))).into(iv_image)
            }
        }
    }
}
