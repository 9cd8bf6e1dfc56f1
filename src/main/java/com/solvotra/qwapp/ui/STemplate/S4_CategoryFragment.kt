/*
 * Shows a category screen that fetches a list of ad links once its view exists, fills up to five
 * image slots from that list, and opens a search screen when the search text is tapped.
 * onViewCreated sets up the click handler before starting the request. The request's completion
 * callback hands the result list to initData, which binds images and click targets by list
 * position. adData holds the loader and must be assigned in initRequest before any use.
 */
package com.solvotra.qwapp.ui.STemplate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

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
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import kotlinx.android.synthetic.main.fragment_s4__category.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity

class S4_CategoryFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_s4__category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initRequest()
    }

    private fun initRequest() {
        // adData is lateinit, so it has to be assigned here before the listener below references
        // it, and reading it earlier would throw.
        adData = LoadData(Api.AdsWithId, this)
        // LoadingHelper is given ll_content and the loader; the completion override passes
        // result.data straight to initData.
        adData._setOnLoadingListener(object : LoadingHelper<List<Link>>(ll_content, adData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data)
            }
        })
        // Starts the fetch, passing "1411" as the path id paired with LoadData.URL_PATH_ID.
        adData._refreshData(LoadData.URL_PATH_ID to "1411")
    }

    private lateinit var adData: LoadData<List<Link>>

    // Fills up to five ad slots in order, each opening its link on click.
    internal fun initData(data: List<Link>) {
        // Each size guard lets a shorter list fill only the leading slots: with three links, slots
        // 1 to 3 get images and listeners, while the two goods slots keep their layout content and
        // get no click handler; an empty list changes nothing.
        if (data.size >= 1) {
            // The corner radius is 1 dp converted to pixels for the view's context, e.g. 3 px on a
            // 3x-density screen.
            Glide.with(iv_image_1).load(data[0].img_url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(iv_image_1.context.dip(1))))
                .into(iv_image_1)
            // The lambda captures data and a fixed index, so a click opens that position's link
            // using the clicked view's context.
            iv_image_1.setOnClickListener { view ->
                data[0].goLink(view.context)
            }
        }
        if (data.size >= 2) {
            Glide.with(iv_image_2).load(data[1].img_url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(iv_image_2.context.dip(1))))
                .into(iv_image_2)
            iv_image_2.setOnClickListener { view ->
                data[1].goLink(view.context)
            }
        }
        if (data.size >= 3) {
            Glide.with(iv_image_3).load(data[2].img_url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(iv_image_3.context.dip(1))))
                .into(iv_image_3)
            iv_image_3.setOnClickListener { view ->
                data[2].goLink(view.context)
            }
        }
        // Positions 3 and 4 go to the goods image views rather than the numbered images.
        if (data.size >= 4) {
            Glide.with(iv_image_goods1).load(data[3].img_url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(iv_image_goods1.context.dip(1))))
                .into(iv_image_goods1)
            iv_image_goods1.setOnClickListener { view ->
                data[3].goLink(view.context)
            }
        }
        if (data.size >= 5) {
            Glide.with(iv_image_goods2).load(data[4].img_url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(iv_image_goods2.context.dip(1))))
                .into(iv_image_goods2)
            iv_image_goods2.setOnClickListener { view ->
                data[4].goLink(view.context)
            }
        }
    }

    private fun initView() {
        // The fragment itself is the listener, so taps are routed to onClick below.
        tv_search.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            com.solvotra.aishang.R.id.tv_search -> {
                when {
                    // Null or empty search text opens the plain search screen; any other text
                    // opens the result screen with the text passed under the "data" extra.
                    tv_search.text.isNullOrEmpty() -> startActivity<SearchActivity>()
                    else -> startActivity<SearchResultActivity>(
                        "data" to tv_search.text
                    )
                }
            }
        }
    }
}
