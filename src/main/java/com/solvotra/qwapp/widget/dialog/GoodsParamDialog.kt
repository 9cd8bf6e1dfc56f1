/*
 * Shows a bottom-anchored dialog that lists a goods item's attributes as name and value rows and
 * is closed by its close icon. The owner fills it through setData after construction.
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

class GoodsParamDialog(activity: Activity) : _BaseDialog(activity) {
    private lateinit var adapter: _BaseRecyclerAdapter<GoodsDetailEntity.Attribute>


    init {
        setContentView(R.layout.dialog_goods_params)
        _setBackgroundColor(Color.TRANSPARENT)
        _setGravity(Gravity.BOTTOM)

        initView()

    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_close)
            .setOnClickListener { dismiss() }

        // Each row binds one attribute's name and value, with no click handling.
        adapter = object :_BaseRecyclerAdapter<GoodsDetailEntity.Attribute>(R.layout.item_list_goods_params){
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: GoodsDetailEntity.Attribute) {
                holder.getView<TextView>(R.id.tv_name).text = s.name
                holder.getView<TextView>(R.id.tv_value).text = s.value
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = this@GoodsParamDialog.adapter
        }
    }

    /**
     * Replaces the rows with the given attributes; the dialog holds no other state.
     */
    fun setData(data:List<GoodsDetailEntity.Attribute>?){
        adapter._setItemToUpdate(data)
    }
}
