/*
 * Shows a transparent-backed dialog anchored to the bottom of the screen that lists a product's
 * service entries, with each row showing a title and its content text. The constructor applies the
 * layout and window styling, then initView wires the close icon and attaches the adapter. setData
 * can be called any time after construction to replace the rows.
 */
package com.solvotra.qwapp.widget.dialog

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.GoodsDetailEntity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.app._BaseDialog

/**
 * 商品服务弹窗
 */
class GoodsServiceDialog(activity: Activity) : _BaseDialog(activity) {

    /**
     * Assigned inside initView during construction, so setData can reach it once the constructor
     * returns.
     */
    private lateinit var adapter: _BaseRecyclerAdapter<GoodsDetailEntity.ServiceDetail>

    init {
        setContentView(R.layout.dialog_goods_service)
        _setBackgroundColor(Color.TRANSPARENT)
        _setGravity(Gravity.BOTTOM)

        // Must follow setContentView, because initView looks up the close icon and list inside
        // that layout.
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
        adapter = object : _BaseRecyclerAdapter<GoodsDetailEntity.ServiceDetail>(R.layout.item_list_goods_service) {
            override fun bindViewHolder(
                holder: _ViewHolder,
                position: Int,
                s: GoodsDetailEntity.ServiceDetail
            ) {
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).text = s.title
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_value).text = s.content
            }
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
    }

    /**
     * Hands the list to the adapter to replace the rows that are shown.
     */
    fun setData(list: List<GoodsDetailEntity.ServiceDetail>?) {
        adapter._setItemToUpdate(list)
    }
}
