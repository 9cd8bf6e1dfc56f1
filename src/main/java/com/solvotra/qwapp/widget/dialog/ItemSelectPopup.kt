/*
 * Shows a full-width popup listing strings. Tapping a row reports its position and text to the
 * callback listener, marks that row selected, and closes the popup. The selection lives in the
 * adapter's index. setItems only swaps the rows, so a previous selection stays on the same
 * position for the new list.
 */
package com.solvotra.qwapp.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.app._BasePopupWindow

class ItemSelectPopup(activity: BaseActivity) : _BasePopupWindow() {

    private lateinit var adapter: _BaseRecyclerAdapter<String>

    init {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.pop_goods_default, null, false)
        contentView = view
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = false
        animationStyle = R.style.lib_dialog_alpha_anim

        adapter = object : _BaseRecyclerAdapter<String>(R.layout.item_list_item_select) {

            // Starts at 0, so the first row shows as selected before any tap.
            var index = 0

            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: String) {
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).text = s
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).isSelected = index == position
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).setOnClickListener {
                    // The listener call is null-safe: with no listener set, a tap still updates
                    // the selection and dismisses.
                    _callBackListener?.callBack(position, s)
                    index = position
                    // Rebinds every row, so the previously selected row loses its selected state.
                    notifyDataSetChanged()
                    dismiss()
                }
            }
        }
        view.findViewById<RecyclerView>(com.solvotra.aishang.R.id.recyclerView).adapter = adapter

        // Tapping this layout element dismisses the popup without calling the listener.
        view.findViewById<View>(R.id.view).setOnClickListener {
            dismiss()
        }
    }

    fun setItems(list: List<String>) {
        adapter._setItemToUpdate(list)
    }
}
