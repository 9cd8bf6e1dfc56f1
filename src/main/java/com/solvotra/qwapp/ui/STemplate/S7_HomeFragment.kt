/*
 * Builds a home screen by fetching one list of links and placing each item by its index. The first
 * three fill a looping image pager with an indicator, items 3 to 6 fill a category list, and items
 * 7 to 19 fill fixed image and text slots. onViewCreated calls initView and then initRequest.
 * initRequest wires a loading helper to the scroll view and starts the request, and its completion
 * callback hands the list to initData. Every filled slot opens its own link through goLink when
 * tapped, and slots past the end of the list are left untouched.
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
import com.zhusx.core.widget._CirclePageIndicatorView
import com.zhusx.core.widget._LooperViewPager
import com.zhusx.core.widget.view._FrameLayout

import org.jetbrains.anko.dip

class S7_HomeFragment :  BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_s7__home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initRequest()
    }

    /**
     * Assigned in initRequest before the loading helper is built, because the helper's constructor
     * receives this same instance.
     */
    private lateinit var homeData: LoadData<List<Link>>
    private fun initRequest() {
        homeData = LoadData<List<Link>>(Api.AdsWithId, this)
        // The listener is attached before _refreshData is called, so the completion of that
        // request reaches this helper and then initData.
        homeData._setOnLoadingListener(object : LoadingHelper<List<Link>>(
            requireView().findViewById<NestedScrollView>(R.id.scrollView),
            homeData
        ) {
            // result.data goes straight to initData, which calls requireView throughout, so the
            // fragment's view must still exist when this runs.
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data)
            }
        })
        // The path id pair is the only argument passed for this request.
        homeData._refreshData(LoadData.URL_PATH_ID to "1432")
    }

    /**
     * Each section is guarded by the list size needed for its highest index, so a short list fills
     * only the leading sections. For example, 8 items fill the pager with 0 to 2 and the category
     * list with 3 to 6, and item 7 goes unused because its section needs 10 items.
     */
    fun initData(data: List<Link>) {
        // minOf caps the pager at three pages without going past a shorter list: 2 items give
        // pages 0 and 1, and an empty list gives no pages.
        requireView().findViewById<_LooperViewPager>(R.id.viewPager).adapter = object : _BasePagerAdapter<Link>(R.layout.lib_page_image, data.subList(0, minOf(3, data.size))) {
            override fun bindViewHolder(holder: _ViewsHolder, position: Int, itemData: Link) {
                val imageView = holder.getView<ImageView>(android.R.id.icon)
                Glide.with(imageView).load(itemData.img_url).into(imageView)
                holder.rootView.setOnClickListener { v ->
                    itemData.goLink(v.context)
                }
            }
        }
        // Binds the indicator to the same pager after its adapter is set, so the indicator follows
        // that adapter's pages.
        requireView().findViewById<_CirclePageIndicatorView>(R.id.pagerIndicator).setupWithViewPager(requireView().findViewById<_LooperViewPager>(R.id.viewPager))
        // An empty list hides this container. Every later size check also fails, so nothing else
        // is bound.
        if (data.isEmpty()){
            requireView().findViewById<_FrameLayout>(R.id.lv_conter).visibility = View.GONE
        }
        // At least 7 items are needed so that subList(3,7) covers indices 3 to 6, exactly four
        // entries. With 5 or 6 items the whole category section is skipped rather than partly
        // filled.
        if (data.size>=7){//类别
            requireView().findViewById<RecyclerView>(R.id.recyclerViewCategory).adapter=object :_BaseRecyclerAdapter<Link>(R.layout.item_list_image,data.subList(3,7)){
               override fun bindViewHolder(holder: _ViewHolder, position: Int, itemData:Link) {
                    //设置宽高
                    val width =(_Views.getWidth(activity).toDouble()*1/2).toInt()
                    val height =width*(2.0/3)

                    val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(width, height.toInt())
                    // Both horizontal margins are cleared so the sized images sit next to each
                    // other with no gap.
                    params.rightMargin = 0
                    params.leftMargin = 0

                    holder.getView<ImageView>(R.id.iv_image).layoutParams = params

                    // dip converts 5 dp to pixels for the view's display density, and the result
                    // becomes the corner radius of the rounded-corner transform.
                    Glide.with(holder.getView<ImageView>(R.id.iv_image)).load(itemData.img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(holder.getView<View>(R.id.iv_image).dip(5)))).into(holder.getView<ImageView>(R.id.iv_image))

                    holder.rootView.setOnClickListener { v ->
                        itemData.goLink(v.context)
                    }

                }
            }
            // The list is made visible only in this branch, after its adapter is set.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewCategory).visibility = View.VISIBLE
        }
            // Indices 7 to 9 fill three images together, so 10 items are required. With 8 or 9
            // items none of the three is set.
            if (data.size>=10){

                Glide.with(requireView().findViewById<ImageView>(R.id.img_yixing_1)).load(data[7].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.img_yixing_1).dip(5)))).into(requireView().findViewById<ImageView>(R.id.img_yixing_1))
                requireView().findViewById<ImageView>(R.id.img_yixing_1).setOnClickListener { v ->
                    data[7].goLink(v.context)
                }

                Glide.with(requireView().findViewById<ImageView>(R.id.img_yixing_2)).load(data[8].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.img_yixing_2).dip(5)))).into(requireView().findViewById<ImageView>(R.id.img_yixing_2))
                requireView().findViewById<ImageView>(R.id.img_yixing_2).setOnClickListener { v ->
                    data[8].goLink(v.context)
                }

                Glide.with(requireView().findViewById<ImageView>(R.id.img_yixing_3)).load(data[9].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.img_yixing_3).dip(5)))).into(requireView().findViewById<ImageView>(R.id.img_yixing_3))
                requireView().findViewById<ImageView>(R.id.img_yixing_3).setOnClickListener { v ->
                    data[9].goLink(v.context)
                }
            }
            // Index 10 supplies only the title text here, not an image, and tapping the text opens
            // that item's link.
            if (data.size>=11){
                requireView().findViewById<TextView>(R.id.tv_name_f1).setText(data[10].title)
                requireView().findViewById<TextView>(R.id.tv_name_f1).setOnClickListener { v ->
                    data[10].goLink(v.context)
                }
            }
            // Index 11 fills the first long image, with the same 5 dp rounding as the other
            // images.
            if (data.size>=12){
                Glide.with(requireView().findViewById<ImageView>(R.id.img_longimg_f1)).load(data[11].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.img_longimg_f1).dip(5)))).into(requireView().findViewById<ImageView>(R.id.img_longimg_f1))
                requireView().findViewById<ImageView>(R.id.img_longimg_f1).setOnClickListener { v ->
                    data[11].goLink(v.context)
                }
            }
            // Indices 12 to 14 are bound as a group of three and need 15 items.
            if (data.size>=15){
                Glide.with(requireView().findViewById<ImageView>(R.id.img_item_f1_1)).load(data[12].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.img_item_f1_1).dip(5)))).into(requireView().findViewById<ImageView>(R.id.img_item_f1_1))
                requireView().findViewById<ImageView>(R.id.img_item_f1_1).setOnClickListener { v ->
                    data[12].goLink(v.context)
                }

                Glide.with(requireView().findViewById<ImageView>(R.id.img_item_f1_2)).load(data[13].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.img_item_f1_2).dip(5)))).into(requireView().findViewById<ImageView>(R.id.img_item_f1_2))
                requireView().findViewById<ImageView>(R.id.img_item_f1_2).setOnClickListener { v ->
                    data[13].goLink(v.context)
                }

                Glide.with(requireView().findViewById<ImageView>(R.id.img_item_f1_3)).load(data[14].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.img_item_f1_3).dip(5)))).into(requireView().findViewById<ImageView>(R.id.img_item_f1_3))
                requireView().findViewById<ImageView>(R.id.img_item_f1_3).setOnClickListener { v ->
                    data[14].goLink(v.context)
                }
            }
            // Index 15 sets the second title text, following the same pattern as index 10.
            if (data.size>=16){
                requireView().findViewById<TextView>(R.id.tv_name_f2).setText(data[15].title)
                requireView().findViewById<TextView>(R.id.tv_name_f2).setOnClickListener { v ->
                    data[15].goLink(v.context)
                }
            }
            // Index 16 fills the second long image.
            if (data.size>=17){
                Glide.with(requireView().findViewById<ImageView>(R.id.img_longimg_f2)).load(data[16].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.img_longimg_f2).dip(5)))).into(requireView().findViewById<ImageView>(R.id.img_longimg_f2))
                requireView().findViewById<ImageView>(R.id.img_longimg_f2).setOnClickListener { v ->
                    data[16].goLink(v.context)
                }
            }
            // Indices 17 to 19 are the last slots, so with 20 items every section is filled, and
            // any items from index 20 on are never shown.
            if (data.size>=20){
                Glide.with(requireView().findViewById<ImageView>(R.id.img_item_f2_1)).load(data[17].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.img_item_f2_1).dip(5)))).into(requireView().findViewById<ImageView>(R.id.img_item_f2_1))
                requireView().findViewById<ImageView>(R.id.img_item_f2_1).setOnClickListener { v ->
                    data[17].goLink(v.context)
                }

                Glide.with(requireView().findViewById<ImageView>(R.id.img_item_f2_2)).load(data[18].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.img_item_f2_2).dip(5)))).into(requireView().findViewById<ImageView>(R.id.img_item_f2_2))
                requireView().findViewById<ImageView>(R.id.img_item_f2_2).setOnClickListener { v ->
                    data[18].goLink(v.context)
                }

                Glide.with(requireView().findViewById<ImageView>(R.id.img_item_f2_3)).load(data[19].img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.img_item_f2_3).dip(5)))).into(requireView().findViewById<ImageView>(R.id.img_item_f2_3))
                requireView().findViewById<ImageView>(R.id.img_item_f2_3).setOnClickListener { v ->
                    data[19].goLink(v.context)
                }
            }
    }

    /**
     * The when has only an empty else branch, so any click routed here does nothing.
     */
    override fun onClick(v: View) {
        when(v.id){
            else ->{
            }
        }
    }

    /**
     * Runs before initRequest and currently sets nothing up.
     */
    private fun initView() {

    }

}
