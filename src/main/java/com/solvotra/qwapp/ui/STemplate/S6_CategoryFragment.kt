/*
 * Shows a category screen with a search entry and two image lists filled from one ad request. When
 * the view is created, the search click is wired first and then `Api.AdsWithId` is requested with
 * a fixed path id. The request's completion callback hands the returned links to `initData`, which
 * puts the first three in a one-column list of wide banners and the rest in a three-column grid.
 * Tapping an image follows its link, and tapping search opens either the search results or the
 * search screen.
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

import kotlinx.android.synthetic.main.fragment_s6__category.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity

class S6_CategoryFragment : BaseFragment() {

    /**
     * Assigned only in `initRequest`, so reading it before `onViewCreated` runs throws.
     */
    private lateinit var adData: LoadData<List<Link>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_s6__category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initRequest()
    }

    private fun initRequest() {
        adData = LoadData<List<Link>>(Api.AdsWithId, this)
        // The helper is bound to `scrollView`, and its completion callback forwards `result.data`
        // to `initData`.
        adData._setOnLoadingListener(object : LoadingHelper<List<Link>>(scrollView, adData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data)
            }
        })
        adData._refreshData(LoadData.URL_PATH_ID to "1431")
    }

    internal fun initData(data: List<Link>) {
        // With fewer than three links, neither list gets an adapter. With five links, `rv_f1`
        // shows indexes 0 to 2 and `rv_f2` shows indexes 3 and 4.
        if (data.size >= 3) {
            rv_f1.layoutManager = GridLayoutManager(context, 1)
            rv_f1.isNestedScrollingEnabled = false
            rv_f1.setHasFixedSize(false)

            rv_f1.adapter = object :
                _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data.subList(0, 3)) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, item: Link) {
                    val size = 1
                    // `size` is 1, so the banner is the screen width minus 80 and one third as
                    // tall. For example, a width of 1080 gives 1000 by 333.
                    val imageW = (_Views.getWidth(activity) * size - 80)
                    val imgH = (imageW * 0.3333333333333333)
                    val params = LinearLayout.LayoutParams(imageW, imgH.toInt())
                    params.rightMargin = 0
                    params.leftMargin = 0
                    holder.getView<ImageView>(R.id.iv_image).layoutParams = params
                    val imageView = holder.getView<ImageView>(R.id.iv_image)
                    Glide.with(imageView).load(item.img_url)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(imageView.context.dip(5))))
                        .into(imageView)
                    // Only the image is shown, so the name label is hidden on every row.
                    holder.getView<TextView>(R.id.tv_name).visibility = View.GONE
                    // The whole row, not just the image, opens the item's link using the clicked
                    // view's context.
                    holder.rootView.setOnClickListener { item.goLink(it.context) }
                }
            }
        }

        // With exactly three links, this list is left without an adapter because the sublist from
        // index 3 would be empty.
        if (data.size >= 4) {
            rv_f2.layoutManager = GridLayoutManager(context, 3)
            rv_f2.isNestedScrollingEnabled = false
            rv_f2.setHasFixedSize(false)
            rv_f2.adapter = object :
                _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data.subList(3, data.size)) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, item: Link) {
                    // Each grid cell is one third of the screen width minus 150, and 1.5 times as
                    // tall. For example, a width of 1080 gives 310 by 465.
                    val imageW = ((_Views.getWidth(activity) - 150) * 0.3333333333333333).toInt()
                    val imgH = (imageW * 1.5)
                    val params = LinearLayout.LayoutParams(imageW, imgH.toInt())
                    params.rightMargin = 0
                    params.leftMargin = 0
                    holder.getView<ImageView>(R.id.iv_image).layoutParams = params
                    val imageView = holder.getView<ImageView>(R.id.iv_image)
                    Glide.with(imageView).load(item.img_url)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(imageView.context.dip(5))))
                        .into(imageView)
                    holder.getView<TextView>(R.id.tv_name).visibility = View.GONE
                    holder.rootView.setOnClickListener { item.goLink(it.context) }
                }
            }
        }
    }

    private fun initView() {
        tv_search.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_search -> {
                val text = tv_search.text
                // Non-empty text is passed to the results screen under the "data" key. Null or
                // empty text opens the plain search screen instead.
                if (text != null && text.isNotEmpty()) {
                    startActivity<SearchResultActivity>("data" to tv_search.text)
                } else {
                    startActivity<SearchActivity>()
                }
            }
        }
    }
}
