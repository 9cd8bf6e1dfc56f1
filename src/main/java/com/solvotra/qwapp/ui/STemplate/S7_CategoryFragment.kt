/*
 * Fetches a list of Link entries for one fixed id and shows them as a single-column list, where
 * each row has a rounded image, two text lines and a click handler. onViewCreated calls
 * initRequest, which builds the loader, registers a completion callback and starts the fetch. That
 * callback passes the result data to initData, which configures the RecyclerView and installs the
 * adapter.
 */
package com.solvotra.qwapp.ui.STemplate

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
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
import org.jetbrains.anko.dip

class S7_CategoryFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_s7__category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The request looks up the RecyclerView through requireView, so it can only start here,
        // after onCreateView has returned a view.
        initRequest()
    }
    private fun initRequest() {
        this.adData = LoadData<List<Link>>(Api.AdsWithId,this )
        // The loading helper is given the same RecyclerView that initData later fills. Its
        // __onComplete override is the only path from the finished request to initData.
        this.adData._setOnLoadingListener(object : LoadingHelper<List<Link>>(requireView().findViewById<RecyclerView>(R.id.recyclerViewFloor),this.adData ){
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<Link>>) {
                initData(result.data)
            }
        })
        // The id is passed under the URL_PATH_ID key, and the list is drawn only after this
        // request completes.
        this.adData._refreshData(LoadData.URL_PATH_ID to "1437")
    }

    /**
     * It is lateinit and assigned at the start of initRequest, so reading it before then would
     * throw.
     */
    private lateinit var adData: LoadData<List<Link>>

    @SuppressLint("ResourceAsColor")
    fun initData(data: List<Link>) {

        // A grid with a span count of 1 lays the items out as a single column.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFloor).layoutManager = GridLayoutManager(context, 1)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFloor).isNestedScrollingEnabled = true
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFloor).setHasFixedSize(false)
        // subList from 0 to data.size covers the whole list, so every entry gets a row; an empty
        // list gives an empty adapter.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFloor).adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_category_f8, data.subList(0,data.size)) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Link) {

                // dip converts the 5 dp corner radius to pixels for this device before Glide
                // applies the rounding.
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

                holder.getView<TextView>(R.id.tv_title1).text = s.title
                holder.getView<TextView>(R.id.tv_title2).text = s.arg_str

                holder.rootView.setOnClickListener {
                    s.goLink(it.context)
                }

            }

        }


    }
}
