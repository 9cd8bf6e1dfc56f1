/*
 * Shows the tracking entries of one order. The id from the "EXTRA-ID" extra goes with
 * Api.Logistics, and each completed request replaces the adapter's items with the returned list.
 * initView must run before initRequest because the completion callback uses adapter.
 */
package com.solvotra.qwapp.ui.order

import android.os.Bundle
import android.widget.TextView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.LogisticsEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import kotlinx.android.synthetic.main.activity_logistics.*
import org.jetbrains.anko.setTextColorResource

class OrderLogisticsActivity : BaseActivity() {
    private lateinit var orderId: String
    lateinit var adapter: _BaseRecyclerAdapter<LogisticsEntity>
    private lateinit var loadData: LoadData<List<LogisticsEntity>>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logistics)
        // If the extra is missing, toString on null gives the text "null", so the request is still
        // made.
        orderId = intent.getStringExtra("EXTRA-ID").toString()
        initView()
        initRequest()
    }

    private fun initRequest() {
        loadData = LoadData<List<LogisticsEntity>>(Api.Logistics, this)
        loadData._setOnLoadingListener(object : LoadingHelper<List<LogisticsEntity>>(recyclerView, loadData) {
            override fun __onComplete(request: HttpRequest?, result: IHttpResult<List<LogisticsEntity>>) {
                // Replaces the whole list rather than appending to it.
                adapter._setItemToUpdate(result.data)
            }
        })
        // The order id is passed under LoadData.URL_PATH_ID.
        loadData._refreshData(LoadData.URL_PATH_ID to orderId)
    }

    private fun initView() {
        adapter = object : _BaseRecyclerAdapter<LogisticsEntity>(R.layout.item_list_logistics) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: LogisticsEntity) {
                // The newest entry is highlighted
                if (position == 0) {
                    holder.getView<TextView>(R.id.tv_message).setTextColorResource(R.color.font_green)
                } else {
                    holder.getView<TextView>(R.id.tv_message).setTextColorResource(R.color.font_default)
                }
                holder.getView<TextView>(R.id.tv_message).text = s.content
                holder.getView<TextView>(R.id.tv_date).text = s.time
            }
        }

        recyclerView.adapter = adapter
    }
}
