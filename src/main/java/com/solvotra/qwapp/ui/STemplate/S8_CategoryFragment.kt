/*
 * Loads Link entries for a fixed id and shows each one as a full-width, banner-shaped rounded
 * image that opens its link when tapped. onViewCreated runs initView and then initRequest.
 * initRequest creates the loader, attaches a helper bound to the scroll view and starts the fetch.
 * The completion callback passes the result to initData, which sets up rv_f1 and its adapter.
 */
package com.solvotra.qwapp.ui.STemplate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import org.jetbrains.anko.dip

class S8_CategoryFragment : BaseFragment() {


    /**
     * It is lateinit and set in initRequest, so it must be assigned before _setOnLoadingListener
     * and _refreshData are called on it.
     */
    private lateinit var adData: LoadData<List<Link>>
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_s8__category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initRequest()
    }

    override fun onClick(v: View) {

    }

    // 请求数据
    private fun initRequest() {
        this.adData = LoadData<List<Link>>(Api.AdsWithId, this)
        // The helper here is given the enclosing NestedScrollView rather than the RecyclerView
        // that shows the items.
        this.adData._setOnLoadingListener(object : LoadingHelper<List<Link>>(requireView().findViewById<NestedScrollView>(R.id.scrollView) ,this.adData ){
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data)
            }
        })
        // The list is built only when this request completes and __onComplete passes the data on.
        this.adData._refreshData(LoadData.URL_PATH_ID to "1522")

    }

    // 初始化数据
    fun initData(data: List<Link>) {

        requireView().findViewById<RecyclerView>(R.id.rv_f1).layoutManager = GridLayoutManager(context, 1)
        // With nested scrolling off, the RecyclerView does not scroll by itself inside the
        // NestedScrollView, so the outer scroll view moves the whole page.
        requireView().findViewById<RecyclerView>(R.id.rv_f1).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.rv_f1).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.rv_f1).adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                // The width is the screen width minus 80 pixels, since the factor 1 leaves it
                // unchanged. On a screen 1080 pixels wide this gives 1000.
                val width = _Views.getWidth(activity) * 1 - 80
                // The height is one third of the width, so the image box is 3:1. For a width of
                // 1000 this is 333, because toInt truncates 333.33.
                val p = LinearLayout.LayoutParams(width, (width * (1 / 3.0)).toInt())
                p.rightMargin = 0
                p.leftMargin = 0
                // The layout params are replaced on every bind, so recycled holders always get
                // this computed size.
                holder.getView<ImageView>(R.id.iv_image).layoutParams = p
                Glide.with(holder.getView<ImageView>(R.id.iv_image))
                    .load(s.img_url)
                    .apply(
                        RequestOptions.bitmapTransform(
                            RoundedCorners(
                                holder.getView<ImageView>(R.id.iv_image).context.dip(
                                    5
                                )
                            )
                        )
                    )
                    .into(holder.getView<ImageView>(R.id.iv_image))
                // This layout shows only the image, so the name text is hidden.
                holder.getView<TextView>(R.id.tv_name).visibility = View.GONE
                holder.rootView.setOnClickListener {
                    s.goLink(it.context)
                }
            }

        }

    }


    private fun initView(){

    }
}
