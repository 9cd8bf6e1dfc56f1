/*
 * Shows one coupon's details on a screen that fills in after a network request. onCreate reads an
 * id from the launching intent and starts a coupon-detail request, passing that id as the URL path
 * id. When the request completes, initView fills the coupon card, a grid of category tags and a
 * goods grid from the response. setContentView must run before initRequest, because the loading
 * helper is built around a view looked up by id.
 */
package com.solvotra.qwapp.ui.user

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.adapter.GoodsGridAdapter
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.CouponDetailEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

class CouponDetailActivity : BaseActivity() {

    private lateinit var id: String
    private lateinit var loadData: LoadData<CouponDetailEntity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_detail)
        // getStringExtra can return null, and toString() then gives the string "null" instead of
        // throwing, so id is always set before it is used.
        id = intent.getStringExtra("EXTRA-ID").toString()
        initRequest()
    }

    private fun initRequest() {
        loadData = LoadData(Api.CouponDetail, this)
        loadData._setOnLoadingListener(object : LoadingHelper<CouponDetailEntity>(findViewById<NestedScrollView>(R.id.layout_context), loadData) {
            override fun __onComplete(request: HttpRequest?, result: IHttpResult<CouponDetailEntity>) {
                initView(result.data)
            }
        })
        // Keyword pairs are used here, so the id fills the URL path rather than going as a form
        // field.
        loadData._refreshData(LoadData.URL_PATH_ID to id)
    }

    fun initView(data: CouponDetailEntity) {
        // The coupon card becomes visible, and its texts are filled, only when bonus is non-null;
        // otherwise it keeps the layout's own visibility.
        data.bonus?.let {
            findViewById<RelativeLayout>(R.id.layout_coupon).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_price).text = it.money
            findViewById<TextView>(R.id.tv_desc).text = it.des
            findViewById<TextView>(R.id.tv_note).text = it.use_time
        }
        // A new tag adapter is built on each completion, so each response replaces the previous
        // grid.
        findViewById<RecyclerView>(R.id.recyclerViewTag).adapter = object : _BaseRecyclerAdapter<CouponDetailEntity.Cat>(R.layout.item_grid_comment_tag, data.cat_list) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: CouponDetailEntity.Cat) {
                holder.getView<TextView>(R.id.tv_name).text = s.cat_name
            }
        }
        findViewById<RecyclerView>(R.id.recyclerViewGoods).adapter = GoodsGridAdapter(data.goods_list)
    }
}
