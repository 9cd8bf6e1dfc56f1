/*
 * Shows the shopping-cart fragment on a screen of its own, with the same transparent, light status
 * bar that MainActivity sets.
 */
package com.solvotra.qwapp.ui.main

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity

class ShopCarActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shopping_car)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.TRANSPARENT
        }
        initView()
    }

    private fun initView() {
        val shopCarFragment = ShopCarFragment()
        // commitNowAllowingStateLoss runs the replace synchronously, so the fragment is attached
        // before onCreate returns.
        supportFragmentManager.beginTransaction().replace(R.id.layout_context, shopCarFragment).commitNowAllowingStateLoss()
    }
}
