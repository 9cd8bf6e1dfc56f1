/*
 * Shows a goods grid for one category beside three filter lists (sex, body and category), whose
 * current choices are kept in c1, c2 and id. The first load and every tap on a filter go through
 * refreshData, which writes the three values as request parameters and then starts the refresh
 * layout. The loading listener fills the goods grid, and on refresh results only it also replaces
 * all three filter lists from the same response. Each filter row's highlight is worked out while
 * it is bound, by comparing the row's id with the current choice.
 */
package com.solvotra.qwapp.ui.goods

import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.R
import com.solvotra.qwapp.adapter.GoodsGridAdapter
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.GoodsCategoryFilterEntity
import com.solvotra.qwapp.entity.GoodsEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleListRequestListener
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import kotlinx.android.synthetic.main.activity_goods_category.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.setTextColorResource

class GoodsCategoryActivity : BaseActivity() {
    /**
     * One loader serves both the goods grid and the three filter adapters, so every filter change
     * reloads all of them together.
     */
    private lateinit var loadData: LoadData<GoodsCategoryFilterEntity>
    private lateinit var adapter: _BaseRecyclerAdapter<GoodsEntity>

    /**
     * These are filled only from refresh results in initRequest, never from later pages.
     */
    lateinit var sexAdapter: _BaseRecyclerAdapter<GoodsCategoryFilterEntity.Filter>
    lateinit var bodyAdapter: _BaseRecyclerAdapter<GoodsCategoryFilterEntity.Filter>
    lateinit var catAdapter: _BaseRecyclerAdapter<GoodsCategoryFilterEntity.Cat>

    /**
     * This holds the selected category id and is sent as the URL's path id. It is "0" when the
     * intent gives none.
     */
    private lateinit var id: String

    /**
     * Holds the chosen sex filter id, matched against Filter.id. It stays null until the intent or
     * a tap supplies one, so at first no sex row is highlighted.
     */
    private var c1: String? = null
    /**
     * Holds the chosen body filter id, handled the same way as c1.
     */
    private var c2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_category)
        id = intent?.getStringExtra("EXTRA-ID") ?: "0"
        c1 = intent?.getStringExtra("c1")
        c2 = intent?.getStringExtra("c2")
        initView()
        initRequest()
    }

    private fun initView() {
        adapter = GoodsGridAdapter()
        recyclerViewGoods.adapter = adapter

        sexAdapter = object : _BaseRecyclerAdapter<GoodsCategoryFilterEntity.Filter>(
            R.layout.item_list_category_filter
        ) {
            override fun bindViewHolder(
                holder: _ViewHolder,
                position: Int,
                s: GoodsCategoryFilterEntity.Filter
            ) {
                val imageView = holder.getView<ImageView>(R.id.iv_image)
                Glide.with(imageView)
                    .load(s.img)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(imageView.context.dip(5))))
                    .into(imageView)
                holder.getView<TextView>(R.id.tv_name).text = s.name

                // For example, with c1 = "3" only the row whose id is "3" is bold black and every
                // other row is grey normal. Both branches set the style, so a recycled row never
                // keeps an old highlight.
                if (c1 == s.id) {
                    holder.getView<TextView>(R.id.tv_name).setTextColorResource(R.color.font_black)
                    holder.getView<TextView>(R.id.tv_name).typeface =
                        Typeface.defaultFromStyle(Typeface.BOLD)
                } else {
                    holder.getView<TextView>(R.id.tv_name).setTextColorResource(R.color.font_gray)
                    holder.getView<TextView>(R.id.tv_name).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)
                }

                // A tap replaces the sex choice and reloads, and tapping the already chosen row
                // sends the same value again instead of clearing it.
                holder.rootView.setOnClickListener {
                    c1 = s.id
                    refreshData()
                }
            }
        }
        recyclerViewSex.adapter = sexAdapter

        bodyAdapter = object : _BaseRecyclerAdapter<GoodsCategoryFilterEntity.Filter>(
            R.layout.item_list_category_filter
        ) {
            override fun bindViewHolder(
                holder: _ViewHolder,
                position: Int,
                s: GoodsCategoryFilterEntity.Filter
            ) {
                val imageView = holder.getView<ImageView>(R.id.iv_image)
                Glide.with(imageView)
                    .load(s.img)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(imageView.context.dip(5))))
                    .into(imageView)
                holder.getView<TextView>(R.id.tv_name).text = s.name

                if (c2 == s.id) {
                    holder.getView<TextView>(R.id.tv_name).setTextColorResource(R.color.font_black)
                    holder.getView<TextView>(R.id.tv_name).typeface =
                        Typeface.defaultFromStyle(Typeface.BOLD)
                } else {
                    holder.getView<TextView>(R.id.tv_name).setTextColorResource(R.color.font_gray)
                    holder.getView<TextView>(R.id.tv_name).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)
                }

                // Same as the sex list, but this updates c2.
                holder.rootView.setOnClickListener {
                    c2 = s.id
                    refreshData()
                }
            }
        }
        recyclerViewBody.adapter = bodyAdapter

        catAdapter = object : _BaseRecyclerAdapter<GoodsCategoryFilterEntity.Cat>(
            R.layout.item_list_category_cat
        ) {
            override fun bindViewHolder(
                holder: _ViewHolder,
                position: Int,
                s: GoodsCategoryFilterEntity.Cat
            ) {
                holder.getView<TextView>(R.id.tv_name).text = s.cat_name
                // isSelected marks the row whose cat_id equals the current id by string equality,
                // so only rows with a matching id are marked.
                holder.getView<TextView>(R.id.tv_name).isSelected = id == s.cat_id

                // Switching category keeps c1 and c2, so the sex and body filters carry over to
                // the new category.
                holder.getView<TextView>(R.id.tv_name).setOnClickListener {
                    id = s.cat_id
                    refreshData()
                }
            }

        }
        recyclerViewCat.adapter = catAdapter
    }

    private fun initRequest() {
        loadData = LoadData(Api.CategoryForFilter, this)
        loadData._setOnLoadingListener(object : SimpleListRequestListener<GoodsCategoryFilterEntity>(
            smartRefreshLayout, loadData, adapter
        ) {
            override fun onLoadComplete(
                api: Api?,
                request: HttpRequest,
                result: IHttpResult<GoodsCategoryFilterEntity>
            ) {
                // The base listener runs first, given the refresh layout, loader and goods
                // adapter, before the filter lists are touched.
                super.onLoadComplete(api, request, result)
                // Only refresh results replace the filter lists, so loading more goods leaves the
                // filter rows as they are.
                if (request.isRefresh) {
                    sexAdapter._setItemToUpdate(result.data.filter_sex)
                    bodyAdapter._setItemToUpdate(result.data.filter_body)
                    catAdapter._setItemToUpdate(result.data.cat_list)
                }
            }
        })
        // The first load uses the id, c1 and c2 taken from the intent.
        refreshData()
    }

    private fun refreshData() {
        // The parameters are set before autoRefresh so that the refresh it starts sends the
        // current selection.
        loadData._setRequestParams(
            LoadData.URL_PATH_ID to id,
            "c1" to c1,
            "c2" to c2
        )
        // The listener links this layout to loadData, so starting the refresh here is what reloads
        // the goods and filters.
        smartRefreshLayout.autoRefresh()
    }
}
