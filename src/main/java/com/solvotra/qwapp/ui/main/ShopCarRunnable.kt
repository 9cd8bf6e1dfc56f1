/*
 * Scans every good of every cart group, and each good with a positive expiry_at queues a redraw of
 * its group on the UI thread, once per such good. The task re-posts itself through the fragment's
 * handler only while some good counts down and none has expired.
 */
package com.solvotra.qwapp.ui.main

// Ticks the countdown rows every second; reloads the cart once an item has expired.
class ShopCarRunnable (private val shopCarFragment: ShopCarFragment):Runnable{
    override fun run() {
        var hasCountdown=false
        var expired=false
        shopCarFragment.adapter.listData.forEachIndexed { index ,it->
            for (good in it.goods) {
                if (good.expiry_at>0){
                    hasCountdown =true
                    // expiry_at is in seconds, so it is multiplied by 1000 to compare it with the
                    // millisecond clock.
                    if (System.currentTimeMillis() - good.expiry_at*1000 >= 0L)
                        expired=true
                    shopCarFragment.requireActivity().runOnUiThread {
                        shopCarFragment.adapter.notifyItemChanged(index)
                    }
                }
            }
        }
        if (hasCountdown) {
            if(expired)
                shopCarFragment.loadData._refreshData()
            else
                shopCarFragment.handler.postDelayed(this, 1000L)
        }
    }
}
