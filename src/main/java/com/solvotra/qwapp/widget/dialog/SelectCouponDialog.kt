/*
 * Shows a bottom-anchored dialog that lists coupons and highlights the one whose bonus_id equals
 * the stored id. setData supplies the preselected id together with the rows. Tapping a row reports
 * its position and coupon to the callback listener, records that coupon's id as selected, and
 * dismisses. The text close button reports -1 and null, while the close icon dismisses without
 * reporting. show is overridden so that an empty list produces a toast instead of opening the
 * dialog.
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
 * 优惠券
 */
class SelectCouponDialog(val activity: BaseActivity) : _BaseDialog(activity),
    View.OnClickListener {

    private lateinit var adapter: _BaseRecyclerAdapter<PreConfirmOrderEntity.Bonus>
    /**
     * Holds the bonus_id of the highlighted coupon, set by setData and by row taps.
     */
    private var id: String? = null

    init {
        setContentView(R.layout.dialog_select_coupon)

        initView()
    }

    private fun initView() {
        _setBackgroundColor(Color.TRANSPARENT)
        _setGravity(Gravity.BOTTOM)

        findViewById<ImageView>(R.id.iv_close).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_close).setOnClickListener(this)

        adapter = object : _BaseRecyclerAdapter<PreConfirmOrderEntity.Bonus>(R.layout.item_list_coupon_select) {
            override fun bindViewHolder(
                holder: _ViewHolder,
                position: Int,
                s: PreConfirmOrderEntity.Bonus
            ) {
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).text = s.type_name
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_price).text = s.type_money
                // For example, if id is "5", only the coupon whose bonus_id is "5" has its name
                // marked selected.
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).isSelected = s.bonus_id == id
                holder.rootView.setOnClickListener {
                    _callBackListener.callBack(position, s)
                    // Updated after the callback and then rebound, so reopening the dialog
                    // highlights the coupon just chosen.
                    id = s.bonus_id
                    notifyDataSetChanged()
                    dismiss()
                }
            }
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
    }

    fun setData(list: List<PreConfirmOrderEntity.Bonus>?, id: String?) {
        // Stored before the rows are updated, so the rebinding triggered by the update already
        // compares against the new id.
        this.id = id
        adapter._setItemToUpdate(list)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.solvotra.aishang.R.id.iv_close -> dismiss()
            com.solvotra.aishang.R.id.tv_close -> {
                // Reports position -1 with no coupon, which is distinct from any row position,
                // then closes.
                _callBackListener.callBack(-1, null)
                dismiss()
            }
            else -> {}
        }
    }

    override fun show() {
        // Checked each time the dialog is shown, so setData must run first; with no rows the
        // dialog never opens and only the toast appears.
        if (adapter._isEmpty()) {
            activity.showToast("暂无优惠券")
        } else {
            super.show()
        }
    }

}
