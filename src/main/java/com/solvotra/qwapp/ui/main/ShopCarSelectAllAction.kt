package com.solvotra.qwapp.ui.main

import android.widget.TextView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.ShoppingCarEntity

class ShopCarSelectAllAction(
   private val list: List<ShoppingCarEntity.Good>,

    private val shopCarFragment: ShopCarFragment,

   ):()->Unit {
    /**
     * Marks each given good selected ("0") locally, sets the all toggle, enables submit, and then
     * redraws.
     */
    override fun invoke() {
        list.forEach {
            it.can_handsel = "0"
        }
         shopCarFragment.requireView().findViewById<TextView>(R.id.tv_all).setSelected(true)
         shopCarFragment.requireView().findViewById<TextView>(R.id.tv_submit).setEnabled(true)
        shopCarFragment.adapter.notifyDataSetChanged()
    }
}
