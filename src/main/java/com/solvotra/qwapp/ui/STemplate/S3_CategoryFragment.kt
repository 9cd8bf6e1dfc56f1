/*
 * Shows a search field above a two-column grid of image links loaded from the ads endpoint.
 * onViewCreated wires the search click first and then starts the request. The loading helper's
 * completion hook passes the returned list to initData, which builds the grid and its adapter.
 * Tapping a tile opens that tile's link. Tapping the search field opens either the search screen
 * or the results screen, depending on whether the field holds text.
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
import com.solvotra.qwapp.ui.goods.SearchActivity
import com.solvotra.qwapp.ui.goods.SearchResultActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Views

import kotlinx.android.synthetic.main.fragment_s3__category.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity

class S3_CategoryFragment : BaseFragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_s3__category, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initRequest()

    }
    /**
     * Assigned only in initRequest, so reading it before onViewCreated has run would throw because
     * it is lateinit.
     */
    private lateinit var adData: LoadData<List<Link>>

    private fun initRequest() {
        // The helper is bound to recyclerViewFloor, and the synthetic lookup of that view needs
        // the inflated layout; this is why the request is built from onViewCreated and not
        // earlier.
        adData = LoadData<List<Link>>(Api.AdsWithId, this).apply {
            _setOnLoadingListener(object : LoadingHelper<List<Link>>(recyclerViewFloor, this) {
                override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                    initData(result.data)
                }
            })
        }
        // Starts the load with this id filled into the URL path; the list comes back only through
        // the __onComplete override above.
        adData._refreshData(LoadData.URL_PATH_ID to "1401")
    }

    internal fun initData(data: List<Link>) {
        // Each completed load installs a new layout manager and adapter, so a repeated refresh
        // rebuilds the whole grid instead of updating it.
        recyclerViewFloor.layoutManager = GridLayoutManager(context, 2)
        recyclerViewFloor.isNestedScrollingEnabled = true
        recyclerViewFloor.setHasFixedSize(false)
        recyclerViewFloor.adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data) {
            override fun bindViewHolder(viewHolder: _ViewHolder, i: Int, s: Link) {

                viewHolder.rootView.setOnClickListener { s.goLink(it.context) }

                // A zero-by-zero size keeps the name view in the item layout but lets it take no
                // space, so each tile shows only its image.
                viewHolder.getView<TextView>(R.id.tv_name)
                    .layoutParams = LinearLayout.LayoutParams(0, 0)
                // half the screen width minus spacing, height kept at the banner aspect ratio
                val width = (_Views.getWidth(activity) * 0.5).toInt() - 70
                // On a 1080 px wide screen, 540 minus 70 gives an image 470 px wide, and 470 times
                // the ratio truncates to 200 px high; sizes here are raw pixels, not dips.
                viewHolder.getView<ImageView>(R.id.iv_image)
                    .layoutParams = LinearLayout.LayoutParams(width, (width * 0.42758620689655175).toInt())
                val imageView = viewHolder.getView<ImageView>(R.id.iv_image)
                // The corner radius is one dip converted to pixels for this device.
                Glide.with(imageView).load(s.img_url)
                    .apply(
                    RequestOptions.bitmapTransform(RoundedCorners(imageView.dip(1))))
                    .into(imageView)
            }
        }
    }


    private fun initView() {
        tv_search.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_search) {
            // An empty field opens the plain search screen; any text skips straight to the results
            // screen.
            if(tv_search.text.isNullOrEmpty()){
                startActivity<SearchActivity>()
            }else {
                // The current field text travels to the results screen as the extra under the key
                // "data".
                startActivity<SearchResultActivity>("data" to tv_search.text)
            }

        }
    }
}
