/*
 * Shows a home screen built from one ad list fetched by id, split by position into a banner pager,
 * a category grid and one floor section with a nested goods grid. After the view exists, the
 * search field gets its click handler, then the request starts; its completion hands the list to
 * initData, which builds every adapter. The shared homeData is created in initRequest. Tapping the
 * search field opens either the search screen or the results screen, depending on its text.
 */
package com.solvotra.qwapp.ui.STemplate

import android.content.Context
import android.graphics.Color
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
import com.bumptech.glide.request.RequestOptions.bitmapTransform
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.HomeEntity0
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

import kotlinx.android.synthetic.main.fragment_s2__home.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.textColor

class S2_HomeFragment : BaseFragment() {
    /**
     * Assigned only in initRequest, so reading it before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var homeData: LoadData<List<Link>>
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_s2__home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // Runs after the view is inflated, because LoadingHelper is given scrollView, a synthetic
        // view reference.
        initRequest()
    }

    private fun initRequest() {
        homeData = LoadData(Api.AdsWithId, this)
        // Attached before _refreshData so that the completion callback is in place when the load
        // finishes.
        homeData._setOnLoadingListener(object : LoadingHelper<List<Link>>(scrollView, homeData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data)
            }
        })
        homeData._refreshData(LoadData.URL_PATH_ID to "1386")
    }

    // Layout of the ad list: 0-2 banner, 3 category title, 4-7 categories, 8 floor heading, 9+ floor goods
    fun initData(data: List<Link>) {
        // The banner takes at most the first three items: with 2 items it shows indices 0 and 1,
        // and with none the pager is empty. subList is a view over data, not a copy.
        viewPager.adapter = object : _BasePagerAdapter<Link>(R.layout.lib_page_image, data.subList(0, minOf(3, data.size))) {
            override fun bindViewHolder(holder: _ViewsHolder, position: Int, s: Link) {
                val iv = holder.getView<ImageView>(android.R.id.icon)
                Glide.with(iv).load(s.img_url).into(iv)
                holder.rootView.setOnClickListener {
                    s.goLink(it.context)
                }
            }
        }
        pagerIndicator.setupWithViewPager(viewPager)


        // An empty list hides the whole content block. The title and grids below are skipped by
        // their own size checks.
        if (data.isEmpty()) lv_conter.visibility = View.GONE
        if (data.size >= 4) tv_cattitel.text = data[3].title
        // The category grid needs at least 8 items and always shows exactly indices 4 to 7. With 5
        // to 7 items it stays as the layout declares it.
        if (data.size >= 8) {
            recyclerViewCategory.adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data.subList(4, 8)) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                    // Each image is a square a quarter of the screen wide minus 80 px, recomputed
                    // on every bind. For example, a 1080 px screen gives 270 − 80 = 190 px, plus
                    // 10 px margins on each side.
                    val w = ((_Views.getWidth(this@S2_HomeFragment.activity as Context) * 0.25).toInt()) - 80
                    val p = LinearLayout.LayoutParams(w, w)
                    p.rightMargin = 10
                    p.leftMargin = 10
                    holder.getView<ImageView>(R.id.iv_image).layoutParams = p
                    val iv = holder.getView<ImageView>(R.id.iv_image)
                    Glide.with(iv).load(s.img_url).apply(bitmapTransform(RoundedCorners(iv.context.dip(5)))).into(iv)
                    holder.getView<TextView>(R.id.tv_name).text = s.title
                    holder.rootView.setOnClickListener {
                        s.goLink(it.context)
                    }
                }
            }
            recyclerViewCategory.visibility = View.VISIBLE
        }
        val floorAds = mutableListOf<HomeEntity0.Home0FloorCat>()
        // A floor needs at least 10 items. Item 8 is passed as both the first and second argument,
        // and items 9 to the end become its goods, so 12 items give 3 goods. With fewer items the
        // floor adapter gets an empty list.
        if (data.size >= 10) {
            floorAds.add(
                HomeEntity0.Home0FloorCat(
                    data[8],
                    data[8],
                    data.subList(9, data.size)
                )
            )
        }
        recyclerViewFloor.adapter = object : _BaseRecyclerAdapter<HomeEntity0.Home0FloorCat>(R.layout.item_list_ys_home_floor, floorAds) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: HomeEntity0.Home0FloorCat) {
                // The heading text and its click both come from floor_heading.
                holder.getView<TextView>(R.id.tv_name).text = s.floor_heading.title
                holder.getView<LinearLayout>(R.id.ll_title).setOnClickListener {
                    s.floor_heading.goLink(it.context)
                }
                val list = s.goods_list
                // The nested goods grid is shown and given an adapter only when the floor has
                // goods.
                if (!list.isNullOrEmpty()) {
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).visibility = View.VISIBLE
                    holder.getView<RecyclerView>(R.id.recyclerView_goods).adapter = object :
                        _BaseRecyclerAdapter<Link>(R.layout.item_grid_img_title, list) {
                        override fun bindViewHolder(holder: _ViewHolder, position: Int, t: Link) {
                            val iv = holder.getView<ImageView>(R.id.iv_image)
                            Glide.with(iv).load(t.img_url).apply(bitmapTransform(RoundedCorners(iv.context.dip(1)))).into(iv)
                            // setTextSize(float) takes scaled pixels, so this is 16 sp.
                            holder.getView<TextView>(R.id.tv_title).textSize = 16f
                            holder.getView<TextView>(R.id.tv_title).textColor = Color.BLACK
                            holder.getView<TextView>(R.id.tv_title).text = t.title
                            holder.rootView.setOnClickListener {
                                t.goLink(it.context)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun initView() {
        tv_search.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_search) {
            // Empty text opens the plain search screen. Otherwise, the current text is passed
            // under the "data" key to the results screen.
            if (tv_search.text.isNullOrEmpty()) {
                startActivity<SearchActivity>()
            } else {
                startActivity<SearchResultActivity>("data" to tv_search.text)
            }
        }
    }
}
