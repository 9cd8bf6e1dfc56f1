/*
 * Loads one list of Link entries for a fixed id and splits it by position across the screen. The
 * first entry feeds a looping pager with an indicator, entries at indexes 2 to 7 become text-only
 * category cells, and entries from index 8 on become square image tiles. onViewCreated runs
 * initView and then initRequest, which creates the loader, attaches a helper bound to the scroll
 * view and starts the fetch. The completion callback passes the data to initData, which installs
 * all the adapters at once.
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
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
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
import com.zhusx.core.widget._CirclePageIndicatorView
import com.zhusx.core.widget._LooperViewPager
import com.zhusx.core.widget.view._FrameLayout
import org.jetbrains.anko.dip

class S8_HomeFragment : BaseFragment() {

    /**
     * It is lateinit and assigned in initRequest, so that must run before the loader is used.
     */
    private lateinit var homeData: LoadData<List<Link>>


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_s8__home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initRequest()
    }

    // 请求数据
    private fun initRequest() {
        this.homeData = LoadData<List<Link>>(Api.AdsWithId, this)
        this.homeData._setOnLoadingListener(object : LoadingHelper<List<Link>>(requireView().findViewById<NestedScrollView>(R.id.scrollView),this.homeData ){
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data)
            }
        })
        // Nothing on screen is filled until this request completes and __onComplete calls
        // initData.
        this.homeData._refreshData(LoadData.URL_PATH_ID to "1517")

    }

    // 初始化数据
    fun initData(data: List<Link>) {

        // minOf caps the pager list at one entry. With 5 entries this gives a one-item list, and
        // with 0 entries an empty one without an index error.
        requireView().findViewById<_LooperViewPager>(R.id.viewPager).adapter = TabTopStoreAdapter(data.subList(0, minOf(1, data.size)))
        requireView().findViewById<_CirclePageIndicatorView>(R.id.pagerIndicator).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))

        //  设置分类
        if (data.isEmpty()){
            // With no entries at all, the lv_conter block is hidden, and the pager above still
            // gets an empty adapter.
            requireView().findViewById<_FrameLayout>(R.id.lv_conter).visibility = View.GONE
        }
        // The category list takes indexes 2 until 8, so it needs at least 8 entries. With 7
        // entries subList(2,8) would be out of range, so this branch is skipped and no adapter is
        // set.
        if (data.size >= 8) {

            requireView().findViewById<RecyclerView>(R.id.recyclerViewCategory).adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data.subList(2,8)) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                    // Category cells hide the image and show only the title.
                    holder.getView<ImageView>(R.id.iv_image).visibility = View.GONE
                    holder.getView<TextView>(R.id.tv_name).text = s.title
                    holder.rootView.setOnClickListener {
                        s.goLink(it.context)
                    }
                }
            }
        }

        // More than 8 entries are required, so this list is never empty. With 12 entries it gets
        // indexes 8 to 11, which makes four tiles.
        if (data.size > 8) {
            requireView().findViewById<RecyclerView>(R.id.goodsRecyclerViewCategory).adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data.subList(8,data.size)) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                    // The width is half the screen width minus 5 pixels, so a screen 1080 pixels
                    // wide gives 540 - 5 = 535. The height uses the same value, so the tiles are
                    // square.
                    val width = (0.5 * _Views.getWidth(activity)).toInt() - 5
                    val p = LinearLayout.LayoutParams(width, (width * 1.0).toInt())
                    // Each tile gets a 5-pixel margin on both sides.
                    p.rightMargin = 5
                    p.leftMargin = 5
                    holder.getView<ImageView>(R.id.iv_image).layoutParams = p
                    Glide.with(holder.getView<ImageView>(R.id.iv_image)).load(s.img_url).apply(
                        RequestOptions.bitmapTransform(RoundedCorners(holder.getView<ImageView>(R.id.iv_image).context.dip(5)))).into(holder.getView<ImageView>(R.id.iv_image))
                    holder.getView<TextView>(R.id.tv_name).visibility = View.GONE
                    holder.rootView.setOnClickListener {
                        s.goLink(it.context)
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rl_history -> {

            }
            R.id.text -> {

            }
        }
    }


    private fun initView(){

    }
}
