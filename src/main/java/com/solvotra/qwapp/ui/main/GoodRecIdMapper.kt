/*
 * Maps a cart good to its rec_id, for use as a function value.
 */
package com.solvotra.qwapp.ui.main

import com.solvotra.qwapp.entity.ShoppingCarEntity

object GoodRecIdMapper:(ShoppingCarEntity.Good)->CharSequence{
    override fun invoke(it: ShoppingCarEntity.Good): CharSequence {
        return it.rec_id
    }
}
