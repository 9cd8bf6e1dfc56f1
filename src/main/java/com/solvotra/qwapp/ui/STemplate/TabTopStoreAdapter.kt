package com.solvotra.qwapp.ui.STemplate

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.Link
import com.zhusx.core.adapter._BasePagerAdapter

/** The store's top banner: each link's image, opening the link on tap. */
class TabTopStoreAdapter(list: List<Link>) : _BasePagerAdapter<Link>(R.layout.lib_page_image, list) {
    override fun bindViewHolder(holder: _ViewsHolder, position: Int, s: Link) {
        val img = holder.getView<ImageView>(android.R.id.icon)
        Glide.with(img).load(s.img_url).into(img)
        holder.rootView.setOnClickListener { s.goLink(it.context) }
    }
}
