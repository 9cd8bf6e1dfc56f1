package com.solvotra.qwapp.ui.main

import android.widget.TextView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.ShoppingCarEntity

class ShopCarUnselectAllAction(
    private val list: List<ShoppingCarEntity.Good>,
    private val shopCarFragment: ShopCarFragment
):() -> Unit {
    /**
     * Marks each given good unselected ("1") locally, clears the all toggle, disables submit, and
     * then redraws.
     */
    override fun invoke() {
        list.forEach {
            it.can_handsel = "1"
        }
        shopCarFragment.requireView().findViewById<TextView>(R.id.tv_all).setSelected(false)
        shopCarFragment.requireView().findViewById<TextView>(R.id.tv_submit).setEnabled(false)
        shopCarFragment.adapter.notifyDataSetChanged()
    }
}
