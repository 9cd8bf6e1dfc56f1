/*
 * Shows one activity's details, loaded by an ID passed in the launching intent. onCreate reads and
 * normalizes the ID, then initRequest sends it, and the completion callback hands the loaded
 * entity to initData, which fills the header and three lists. The list of grades is shown twice:
 * as plain titles in one list and as numbered entries with gift text in a second list, which
 * tapping tv_role shows or hides.
 */
package com.solvotra.qwapp.ui.user

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.solvotra.qwapp.R
import com.solvotra.qwapp.adapter.GoodsGridAdapter
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.ActiveDetailEntity
import com.solvotra.qwapp.entity.ActiveDetailEntity.Gradle
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import kotlinx.android.synthetic.main.activity_active_detail.*

class ActiveDetailActivity: BaseActivity() {
    private lateinit var loadData: LoadData<ActiveDetailEntity>
    private lateinit var id: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_detail)
        // Missing extra becomes the text "null" through toString; a trailing ".0" is stripped, so
        // "12.0" is sent as "12".
        id = intent.getStringExtra("EXTRA-ID").toString().replace(".0", "")
        initRequest()
    }

    private fun initRequest() {
        loadData = LoadData(Api.ActiveDetail, this)
        loadData._setOnLoadingListener(object : LoadingHelper<ActiveDetailEntity>(layout_context, loadData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<ActiveDetailEntity>) {
                // Non-null asserted, so a completion with null data throws here.
                initData(result.data!!)
            }
        })
        // The ID is sent as the URL's path id.
        loadData._refreshData(LoadData.URL_PATH_ID to id)
    }

    fun initData(data: ActiveDetailEntity) {

        // Registered only after data arrives, so the role list cannot be toggled before loading
        // completes.
        tv_role.setOnClickListener(this)

        // The header stays in its layout default state when the entity has no active block.
        data.active?.let {
            layout_top.visibility = View.VISIBLE
            tv_name.text = it.act_name
            tv_date.text = it.start_time + " - " + it.end_time
        }

        // Titles come from the same grade list as the role list below; a null grade list yields a
        // null item list.
        recyclerViewTag.adapter = object : _BaseRecyclerAdapter<String>(R.layout.item_list_active_tag, data.grade?.map { it.title }) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, item: String) {
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).text = item
            }
        }

        recyclerViewRole.adapter = object : _BaseRecyclerAdapter<Gradle>(R.layout.item_list_active_role, data.grade) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, item: Gradle) {
                // Numbering is 1-based, so position 0 with title "A" shows "活动1A".
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).text = "活动" + (position + 1) + item.title

                // Both branches set visibility because holders are reused, and a reused row may
                // still carry the other state.
                if (item.gift.isNullOrEmpty()) {
                    holder.getView<TextView>(com.solvotra.aishang.R.id.tv_desc).visibility = View.GONE
                } else {
                    holder.getView<TextView>(com.solvotra.aishang.R.id.tv_desc).visibility = View.VISIBLE
                    // Each gift becomes a two-line entry, and entries are joined by another
                    // newline.
                    holder.getView<TextView>(com.solvotra.aishang.R.id.tv_desc).text =
                            item.gift?.joinToString("\n") { "[赠品]${it.goods_name}${it.goods_attr}\n价值：${it.market_price}" }
                }
            }
        }

        recyclerViewGoods.adapter = GoodsGridAdapter(data.goods_list)
    }

    override fun onClick(v: View) {
        when(v.id) {
            com.solvotra.aishang.R.id.tv_role -> {
                if (recyclerViewRole.visibility == View.VISIBLE) recyclerViewRole.visibility = View.GONE
                else recyclerViewRole.visibility = View.VISIBLE
            }
        }
    }
}
