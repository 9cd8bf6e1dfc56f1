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
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.zhusx.core.adapter._BasePagerAdapter
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.widget._CirclePageIndicatorView
import com.zhusx.core.widget._LooperViewPager
import com.zhusx.core.widget.view._FrameLayout

import org.jetbrains.anko.dip

class S4_HomeFragment : BaseFragment() {
    /**
     * Assigned in initRequest before the listener is built, because the listener's constructor
     * also receives this same loader.
     */
    private lateinit var homeData : LoadData<List<Link>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_s4__home, container, false)
    }

    /**
     * Both init calls run here rather than in onCreateView because initRequest and initData look
     * up views through requireView(), which needs the inflated view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initRequest()
    }

    private fun initRequest(){
        homeData = LoadData<List<Link>>(Api.AdsWithId, this)
        // When a load completes, the helper's __onComplete hands the list of links to initData;
        // the scroll view is the content area passed to the helper.
        homeData._setOnLoadingListener( object : LoadingHelper<List<Link>>(requireView().findViewById<NestedScrollView>(R.id.scrollView),
                                                        homeData){
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data)
            }
        })
        // Starts the load, sending the id as the request's path-id parameter.
        homeData._refreshData(LoadData.URL_PATH_ID to "1406")
    }

    fun initData(data : List<Link>){
        // The first two ads fill the banner pager, the rest are grouped into floors of three
        val bannerCount = minOf(2, data.size)
        requireView().findViewById<_LooperViewPager>(R.id.viewPager).setAdapter( object : _BasePagerAdapter<Link>(R.layout.lib_page_image, data.subList(0, bannerCount)){
            override fun bindViewHolder(holder: _ViewsHolder, position: Int, s: Link) {
                val image = holder.getView<ImageView>(android.R.id.icon)
                Glide.with(image).load(s.img_url).into(image)
                holder.rootView.setOnClickListener { s.goLink(it.context) }
            }
        })
        // The indicator is attached after the adapter is set, so it is built from the banner pages
        // just added.
        requireView().findViewById<_CirclePageIndicatorView>(R.id.pagerIndicator).setupWithViewPager(requireView().findViewById<_LooperViewPager>(R.id.viewPager))

        // Only the empty case hides this container, and floor building below still runs and yields
        // an empty list.
        if(data.isEmpty()){
            requireView().findViewById<_FrameLayout>(R.id.lv_conter).visibility = View.GONE
        }
        var items : ArrayList<Link> = ArrayList<Link>()
        val floors : ArrayList<List<Link>> = ArrayList<List<Link>>()
        // Example: 7 links leave 5 after the banner, so the first 3 form one floor and the last 2
        // stay in items for the check below.
        data.subList(bannerCount, data.size).forEach{
            items.add(it)
            if(items.size == 3){
                floors.add(items)
                // A new list is needed because the finished floor keeps a reference to the old
                // one, and clearing it would empty that floor.
                items = ArrayList()
            }
        }
        // Adds the leftover partial floor of 1 or 2 links; a remainder of 3 cannot reach here
        // because it was flushed inside the loop.
        if(items.size >=1 && items.size<=2){
            floors.add(items)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFloor).setAdapter(object : _BaseRecyclerAdapter<List<Link>>(R.layout.item_home_floor_for_aqq, floors){
            override fun bindViewHolder(
                holder: _ViewHolder,
                position: Int,
                s: List<Link>
            ) {
                // Each slot is filled only when the floor has enough links, so a leftover floor of
                // 1 or 2 never indexes past its end.
                if(s.size >= 1){
                    val iv_image_f1 = holder.getView<ImageView>(R.id.iv_image_f1)
                    // Corner radius is 1 dp, turned into pixels with the image's context.
                    Glide.with(iv_image_f1).load(s[0].img_url)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(iv_image_f1.context.dip(1)))).into(iv_image_f1)
                    // The first two slots show the title and arg_str text, and a tap on the text's
                    // parent view opens that link.
                    holder.getView<TextView>(R.id.tv_title1_f1).text = s[0].title
                    holder.getView<TextView>(R.id.tv_title2_f1).text = s[0].arg_str
                    (holder.getView<TextView>(R.id.tv_title2_f1).parent as View).setOnClickListener {v -> s[0].goLink(v.context)  }
                }
                if(s.size >= 2){
                    val iv_image_f2 = holder.getView<ImageView>(R.id.iv_image_f2)
                    Glide.with(iv_image_f2).load(s[1].img_url)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(iv_image_f2.context.dip(1)))).into(iv_image_f2)
                    holder.getView<TextView>(R.id.tv_title1_f2).text = s[1].title
                    holder.getView<TextView>(R.id.tv_title2_f2).text = s[1].arg_str
                    (holder.getView<TextView>(R.id.tv_title2_f2).parent as View).setOnClickListener {v -> s[1].goLink(v.context)  }
                }
                // The third link has no text and shows only the long image, which takes its own
                // click.
                if(s.size >= 3){
                    val iv_image_long = holder.getView<ImageView>(R.id.iv_image_long)
                    Glide.with(iv_image_long).load(s[2].img_url).into(iv_image_long)
                    holder.getView<ImageView>(R.id.iv_image_long).setOnClickListener { v -> s[2].goLink(v.context)  }
                }
            }
        })
    }


    override fun onClick(view: View) {
        when(view.id){

        }
    }

    private fun initView() {

    }
}
