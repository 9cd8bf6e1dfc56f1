/*
 * Loads a list of image links from the ads endpoint and shows them as a single column of wide
 * banners with titles. onViewCreated starts the request. The loading helper's completion hook
 * passes the returned list to initData, which installs the layout manager and adapter. Tapping a
 * row opens that row's link.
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

import kotlinx.android.synthetic.main.fragment_s3__home.*

import org.jetbrains.anko.dip

class S3_HomeFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ):View {
        return inflater.inflate(R.layout.fragment_s3__home, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initRequest()

    }



    /**
     * Assigned only in initRequest; like the category screen's field, reading it before
     * onViewCreated has run would throw.
     */
    private lateinit var homeData: LoadData<List<Link>>
    private fun initRequest() {
        homeData = LoadData<List<Link>>(Api.AdsWithId,this).apply {
            _setOnLoadingListener(object : LoadingHelper<List<Link>>(recyclerViewFloor, this) {
                override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                    initData(result.data)
                }
            })
        }
        // Starts the load with this id filled into the URL path; the list arrives only through the
        // __onComplete override above.
        homeData._refreshData(LoadData.URL_PATH_ID to "1396")
    }



    internal fun initData(data: List<Link>) {
            // A span count of one turns the grid manager into a plain vertical list of rows.
            recyclerViewFloor.layoutManager = GridLayoutManager(context, 1)
            recyclerViewFloor.isNestedScrollingEnabled = true
            recyclerViewFloor.setHasFixedSize(false)
            // Every completed load replaces the adapter, so a refresh rebuilds all rows from the
            // new list.
            recyclerViewFloor.adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_list_img_title, data) {
                override fun bindViewHolder(viewHolder: _ViewHolder, i: Int, s: Link) {
                    viewHolder.rootView.setOnClickListener {
                        s.goLink(it.context)
                    }

                    // full screen width minus margins, height half of the width
                    val width = _Views.getWidth(activity) - 20
                    // On a 1080 px screen the image is 1060 px wide and 530 px high. The 20
                    // subtracted equals the 10 px left and right margins set below, so image plus
                    // margins spans the full width.
                    viewHolder.getView<ImageView>(R.id.iv_image)
                        .layoutParams = LinearLayout.LayoutParams(width,
                            (width*0.5).toInt()).apply {
                            this.rightMargin =10
                            this.leftMargin =10
                            this.topMargin =10
                            this.bottomMargin =10
                        }
                    val imageView = viewHolder.getView<ImageView>(R.id.iv_image)
                    // The corner radius is one dip converted to pixels, unlike the raw-pixel sizes
                    // and margins above.
                    Glide.with(imageView).load(s.img_url)
                        .apply(
                            RequestOptions.bitmapTransform(RoundedCorners(imageView.dip(1))))
                        .into(imageView)
                    // The title comes straight from the link, so a row whose link has no title
                    // shows only its image.
                    viewHolder.getView<TextView>(R.id.tv_title).text = s.title

                }
            }
        }
    }
