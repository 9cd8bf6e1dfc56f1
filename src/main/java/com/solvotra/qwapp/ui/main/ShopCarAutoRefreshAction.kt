/*
 * Invoking it starts the SmartRefreshLayout's auto refresh in the fragment's view, so the fragment
 * must already have a view.
 */
package com.solvotra.qwapp.ui.main

import com.solvotra.qwapp.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class ShopCarAutoRefreshAction(
    private val shopCarFragment: ShopCarFragment,

):()->Unit {
    override fun invoke() {
            shopCarFragment.requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoRefresh()
    }
}
