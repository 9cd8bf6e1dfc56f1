package com.solvotra.qwapp.ui.main

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.CategoryHomeEntity
import com.solvotra.qwapp.ui.goods.GoodsCategoryActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity

/**
 * Category grid cells that open GoodsCategoryActivity. The fragment is kept so it can start that
 * activity.
 */
class CategoryPaddedGridAdapter(val fragment: CategoryFragment, list: List<CategoryHomeEntity.ImgItem>)
    : _BaseRecyclerAdapter<CategoryHomeEntity.ImgItem>(R.layout.item_grid_category, list) {

    override fun bindViewHolder(holder: _ViewHolder, position: Int, s: CategoryHomeEntity.ImgItem) {
        holder.getView<TextView>(R.id.tv_name).text = s.name
        Glide.with(holder.getView<ImageView>(R.id.iv_image))
            .load(s.img)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(holder.getView<ImageView>(R.id.iv_image).dip(5))))
            .into(holder.getView<ImageView>(R.id.iv_image))
        // The padding is given in raw pixels, while the corner radius goes through dip(5).
        holder.getView<ImageView>(R.id.iv_image).setPadding(15, 15, 15, 15)
        holder.rootView.setOnClickListener{
            // Besides the id, the item's c1 and c2 values are passed to the next screen.
            fragment.startActivity<GoodsCategoryActivity>("EXTRA-ID" to s.id, "c1" to s.c1, "c2" to s.c2)
        }
    }
}
