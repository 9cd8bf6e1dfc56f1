/*
 * Shows a two-column grid of linked images fetched from the ads endpoint. Once the view exists,
 * initRequest creates a LoadData request bound to this fragment, attaches a LoadingHelper around
 * recyclerViewFloor, and requests the list for a fixed path id. When the request completes, the
 * list goes to initData. initData installs the grid layout and an adapter that loads each image
 * with Glide, shows its title and opens its link on tap.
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

import kotlinx.android.synthetic.main.fragment_s5__category.*

import org.jetbrains.anko.dip

class S5_CategoryFragment : BaseFragment() {
    /**
     * Assigned in initRequest; it is lateinit, so it must not be read before onViewCreated has
     * run.
     */
    private lateinit var adData: LoadData<List<Link>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_s5__category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRequest()
    }

    private fun initRequest() {
        adData = LoadData<List<Link>>(Api.AdsWithId, this)
        adData._setOnLoadingListener(object : LoadingHelper<List<Link>>(recyclerViewFloor, adData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data)
            }
        })
        adData._refreshData(LoadData.URL_PATH_ID to "1421")
    }

    fun initData(data: List<Link>) {
        recyclerViewFloor.layoutManager = GridLayoutManager(context, 2) //设置为一个2列的纵向网格布局
        recyclerViewFloor.isNestedScrollingEnabled = true
        recyclerViewFloor.setHasFixedSize(false)
        // subList(0, data.size) spans the whole list, so every returned item becomes one grid
        // cell.
        recyclerViewFloor.adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data.subList(0, data.size)) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, item: Link) {
                // Each image is half the screen width minus 70 px, and two thirds as tall. On a
                // 1080 px screen that is 470 by 313, since 470 * 2 / 3 = 313.33 is truncated.
                val width = ((_Views.getWidth(activity) * 0.5).toInt()) - 70
                val layoutParams = LinearLayout.LayoutParams(width, (width * 2.toDouble() / 3).toInt())
                layoutParams.rightMargin = 5
                layoutParams.leftMargin = 5
                holder.getView<ImageView>(R.id.iv_image).layoutParams = layoutParams
                holder.getView<ImageView>(R.id.iv_image).let {
                    Glide.with(it).load(item.img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(it.dip(5)))).into(it)
                }
                holder.getView<TextView>(R.id.tv_name).text = item.title
                // A tap passes navigation to the item's own goLink, using the context of the
                // clicked view.
                holder.rootView.setOnClickListener { item.goLink(it.context) }
            }
        }
    }
}
