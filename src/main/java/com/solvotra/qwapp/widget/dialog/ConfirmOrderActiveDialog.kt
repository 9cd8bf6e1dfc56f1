/*
 * Shows a bottom-anchored sheet on a transparent background that lists the activities attached to
 * a pre-confirmed order, one row per entry of data.active with its tag and name. All setup happens
 * during construction, so the rows reflect data as it was when the dialog was built. Either close
 * control dismisses the sheet.
 */
package com.solvotra.qwapp.widget.dialog

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.PreConfirmOrderEntity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.app._BaseDialog

/**
 * 订单确认页  活动详情
 */
class ConfirmOrderActiveDialog(val activity: BaseActivity, val data: PreConfirmOrderEntity) : _BaseDialog(activity), View.OnClickListener {
    init {
        setContentView(R.layout.dialog_order_active)
        _setBackgroundColor(Color.TRANSPARENT)
        _setGravity(Gravity.BOTTOM)

        initView()
    }

    private fun initView() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)

        // The adapter is bound directly to data.active, so the rows follow that list's order and
        // count.
        recyclerView.adapter = object : _BaseRecyclerAdapter<PreConfirmOrderEntity.Active>(
            R.layout.item_list_active_desc, data.active
        ) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, model: PreConfirmOrderEntity.Active) {
                holder.getView<TextView>(R.id.tv_tag).text = model.tag
                holder.getView<TextView>(R.id.tv_name).text = model.name

            }
        }

        findViewById<TextView>(R.id.tv_close).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(this)

    }

    /**
     * v is nullable here, so a null view matches no branch and the click is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_close, R.id.iv_close -> dismiss()
        }
    }

}
