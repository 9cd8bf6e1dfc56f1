/*
 * Fetches a list of ad links over the network when the view is created and shows them as a
 * two-column grid of square, clickable images. onViewCreated calls initRequest, which builds a
 * LoadData bound to this fragment and a LoadingHelper tied to the grid view. When the request
 * completes, the helper passes the result list to initData, which checks its size and installs an
 * adapter. The loader is kept in the adData field.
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

import kotlinx.android.synthetic.main.fragment_s2__category.*

import org.jetbrains.anko.dip

class S2_CategoryFragment : BaseFragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_s2__category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRequest()
    }


    private fun initRequest() {
        // The loader is stored in adData so it outlives this method, and the listener is attached
        // before _refreshData starts the request so its completion reaches initData.
        adData = LoadData<MutableList<Link>>(Api.AdsWithId, this).apply {
            _setOnLoadingListener(object :
                LoadingHelper<MutableList<Link>>(recyclerViewFloor, this@apply) {
                override fun __onComplete(request: HttpRequest, result: IHttpResult<MutableList<Link>>) {
                    // result.data goes straight into initData, where its size decides whether any
                    // grid is built.
                    initData(result.data)
                }
            })
            _refreshData(LoadData.URL_PATH_ID to "1391")
        }
    }


    fun initData(data: MutableList<Link>) {
        // With fewer than six links, a toast is shown and no new adapter is set. With six or more,
        // every link becomes a cell.
        if (data.size < 6) {
            showToast("广告位数据不能少于6")
        } else {
            recyclerViewFloor.layoutManager = GridLayoutManager(context, 2)
            recyclerViewFloor.isNestedScrollingEnabled = true
            recyclerViewFloor.setHasFixedSize(false)
            // subList(0, data.size) spans the whole list, so no link is dropped.
            recyclerViewFloor.adapter = object :
                _BaseRecyclerAdapter<Link>(
                    R.layout.item_grid_home_category,
                    data.subList(0, data.size)
                ) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {
                    // Tapping anywhere in the cell opens that item's link through goLink.
                    holder.rootView.setOnClickListener {
                        s.goLink(it.context)
                    }
                    // Zero width and height collapse the name label, so only the image is visible.
                    val params: LinearLayout.LayoutParams =
                        LinearLayout.LayoutParams(0, 0)
                    holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).layoutParams = params
                    // square image: half the screen width minus spacing
                    val size = (_Views.getWidth(activity) * 0.5).toInt() - 70
                    // On a 1080 px wide screen, size is 540 − 70 = 470 px, and the 10 px margins
                    // on each side add 20 px across.
                    val imageParams: LinearLayout.LayoutParams =
                        LinearLayout.LayoutParams(size, size)
                    imageParams.rightMargin = 10
                    imageParams.leftMargin = 10
                    imageParams.topMargin = 10
                    imageParams.bottomMargin = 10
                    holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image).layoutParams = imageParams
                    // Glide loads img_url into the image with corners rounded by 1 dp, which
                    // Anko's dip converts to pixels.
                    holder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image)
                        .also { image ->
                            Glide.with(image)
                                .load(s.img_url)
                                .apply(RequestOptions.bitmapTransform(
                                    RoundedCorners(image.context.dip(1))
                                ))
                                .into(image)
                        }
                }
            }
        }
    }

    /**
     * This field is set in initRequest, which runs from onViewCreated. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adData: LoadData<MutableList<Link>>
}
