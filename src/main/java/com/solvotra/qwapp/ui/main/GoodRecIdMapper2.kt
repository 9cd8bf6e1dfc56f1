package com.solvotra.qwapp.ui.main

import com.solvotra.qwapp.entity.ShoppingCarEntity

object GoodRecIdMapper2 : (ShoppingCarEntity.Good) -> CharSequence {

    /**
     * Same as GoodRecIdMapper: returns the good's rec_id as a CharSequence.
     */
    override fun invoke(it: ShoppingCarEntity.Good): CharSequence {
       return it.rec_id
    }
}
