/*
 * Binds GoodsEntity items into a RecyclerView in one of two layouts, chosen by the isGridMode
 * flag. bindViewHolder sends each row to bindGrid or bindList, while __getItemViewType turns the
 * same flag into view type 0 or 1 and getLayoutResource turns that type into item_grid_goods or
 * item_list_home_floor_goods, so flag, type and layout stay matched. Both bind paths load a
 * rounded thumbnail with Glide, fill name, price and sold count, and show or hide six badge views
 * from string flags. Tapping a row opens GoodsDetailActivity with goods_id and spm.
 */
package com.solvotra.qwapp.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.GoodsEntity
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.json.JSONArray

class GoodsGridAdapter : _BaseRecyclerAdapter<GoodsEntity> {

    constructor() : super(R.layout.item_grid_goods)

    constructor(list: List<GoodsEntity>?) : super(R.layout.item_grid_goods, list)

    /**
     * True selects bindGrid and view type 0, false selects bindList and view type 1; the flag is
     * read again on each bind and view-type call.
     */
    var isGridMode = true

    override fun bindViewHolder(holder: _ViewHolder, position: Int, s: GoodsEntity) {
        if (isGridMode) {
            bindGrid(holder, position, s)
        } else {
            bindList(holder, position, s)
        }
    }

    fun bindGrid(holder: _ViewHolder, position: Int, s: GoodsEntity) {
        holder.getView<ImageView>(R.id.iv_image).apply {
            Glide.with(this).load(s.goods_thumb)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(dip(5))))
                .into(this)
        }
        holder.getView<TextView>(R.id.tv_name).text = s.goods_name
        holder.getView<TextView>(R.id.tv_market).text = s.price
        // Null or blank sold_num clears the text so a recycled view never keeps the previous row's
        // count; "12" shows as "12人购买".
        if (s.sold_num == null || s.sold_num.isBlank()) {
            holder.getView<TextView>(R.id.tv_count).text = ""
        } else {
            holder.getView<TextView>(R.id.tv_count).text = s.sold_num + "人购买"
        }
        // Grid mode shows tags only when goods_tag is a JSONArray, joined with "|"; a List or any
        // other value hides tv_desc.
        if (s.goods_tag is JSONArray) {
            holder.getView<TextView>(R.id.tv_desc).visibility = View.VISIBLE
            holder.getView<TextView>(R.id.tv_desc).text = s.goods_tag.join("|")
        } else {
            holder.getView<TextView>(R.id.tv_desc).visibility = View.GONE
        }
        // Each badge is visible only when its flag equals the string "1"; null, "0" or any other
        // value hides it. Both branches set visibility because views are reused across rows.
        if (s.is_hot == "1") {
            holder.getView<TextView>(R.id.tv_hot).visibility = View.VISIBLE
        } else {
            holder.getView<TextView>(R.id.tv_hot).visibility = View.GONE
        }
        if (s.is_new == "1") {
            holder.getView<TextView>(R.id.tv_new).visibility = View.VISIBLE
        } else {
            holder.getView<TextView>(R.id.tv_new).visibility = View.GONE
        }
        if (s.is_pro == "1") {
            holder.getView<TextView>(R.id.tv_pro).visibility = View.VISIBLE
        } else {
            holder.getView<TextView>(R.id.tv_pro).visibility = View.GONE
        }
        if (s.is_act == "1") {
            holder.getView<TextView>(R.id.tv_act).visibility = View.VISIBLE
        } else {
            holder.getView<TextView>(R.id.tv_act).visibility = View.GONE
        }
        if (s.is_q == "1") {
            holder.getView<TextView>(R.id.tv_q).visibility = View.VISIBLE
        } else {
            holder.getView<TextView>(R.id.tv_q).visibility = View.GONE
        }
        if(s.is_video == "1") {
            holder.getView<TextView>(R.id.tv_video).visibility = View.VISIBLE
        }else{
            holder.getView<TextView>(R.id.tv_video).visibility = View.GONE
        }
        // The detail screen receives goods_id under "EXTRA-ID" and spm under "KEY"; bindList and
        // the tag items use the same two keys.
        holder.rootView.setOnClickListener {
            it.context.startActivity<GoodsDetailActivity>("EXTRA-ID" to s.goods_id, "KEY" to s.spm)
        }
    }

    fun bindList(holder: _ViewHolder, position: Int, s: GoodsEntity) {
        holder.getView<ImageView>(R.id.iv_image).apply {
            Glide.with(this).load(s.goods_thumb)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(dip(5))))
                .into(this)
        }
        holder.getView<TextView>(R.id.tv_name).text = s.goods_name
        // List mode prefixes the price with "¥", while grid mode shows price as given.
        holder.getView<TextView>(R.id.tv_market).text = "¥" + s.price
        // For example, sold_num "30" becomes "已售 30"; null or blank gives an empty string.
        holder.getView<TextView>(R.id.tv_count).text = if (s.sold_num.isNullOrBlank()) "" else "已售 " + s.sold_num
        val recyclerViewTag = holder.getView<RecyclerView>(R.id.recyclerViewTag)

        // goods_tag may arrive either as a JSONArray or as a List; both are turned into strings
        val tags = if (s.goods_tag is JSONArray) {
            val mList = mutableListOf<String>()
            val gson = Gson()
            val tagArr = s.goods_tag
            for (i in 0 until tagArr.length()) {
                // Each JSONArray element is turned into text with toString and then read by Gson
                // as a String, so the list holds only Strings.
                mList.add(gson.fromJson<String>(tagArr[i].toString(), String::class.java))
            }
            mList
        } else if (s.goods_tag is List<*>) {
            val mList = mutableListOf<String>()
            val gson = Gson()
            // Each List element is written to JSON by Gson and read back as a String; a String
            // element "hot" comes back as "hot".
            val tagArr = s.goods_tag as List<Any?>
            for (i in 0 until tagArr.size) {
                val strTag = gson.toJson(tagArr[i])
                mList.add(gson.fromJson<String>(strTag, String::class.java))
            }
            mList
        } else {
            // Any other goods_tag type, including null, gives the tag adapter a null list.
            null
        }
        // A new tag adapter is built on every bind, and tapping a tag opens the same detail screen
        // as tapping the row.
        recyclerViewTag.adapter = object : _BaseRecyclerAdapter<String>(R.layout.item_grid_home_floor_tag, tags) {
            override fun getItemCount(): Int {
                // Shows at most four tags: six tags show four, and two tags show two.
                return Math.min(super.getItemCount(), 4)
            }

            override fun bindViewHolder(holder: _ViewHolder, position: Int, tag: String?) {
                holder.getView<TextView>(R.id.tv_name).text = tag
                holder.rootView.setOnClickListener {
                    it.context.startActivity<GoodsDetailActivity>("EXTRA-ID" to s.goods_id, "KEY" to s.spm)
                }
            }
        }

        if (s.is_hot == "1") {
            holder.getView<TextView>(R.id.tv_hot).visibility = View.VISIBLE
        } else {
            holder.getView<TextView>(R.id.tv_hot).visibility = View.GONE
        }
        if (s.is_new == "1") {
            holder.getView<TextView>(R.id.tv_new).visibility = View.VISIBLE
        } else {
            holder.getView<TextView>(R.id.tv_new).visibility = View.GONE
        }
        if (s.is_pro == "1") {
            holder.getView<TextView>(R.id.tv_pro).visibility = View.VISIBLE
        } else {
            holder.getView<TextView>(R.id.tv_pro).visibility = View.GONE
        }
        if (s.is_act == "1") {
            holder.getView<TextView>(R.id.tv_act).visibility = View.VISIBLE
        } else {
            holder.getView<TextView>(R.id.tv_act).visibility = View.GONE
        }
        if (s.is_q == "1") {
            holder.getView<TextView>(R.id.tv_q).visibility = View.VISIBLE
        } else {
            holder.getView<TextView>(R.id.tv_q).visibility = View.GONE
        }
        if(s.is_video == "1") {
            holder.getView<TextView>(R.id.tv_video).visibility = View.VISIBLE
        }else{
            holder.getView<TextView>(R.id.tv_video).visibility = View.GONE
        }


        holder.rootView.setOnClickListener {
            it.context.startActivity<GoodsDetailActivity>("EXTRA-ID" to s.goods_id, "KEY" to s.spm)
        }

    }

    override fun __getItemViewType(position: Int): Int {
        // Type 0 for grid and 1 for list. getLayoutResource reads this type, so it must match the
        // branch bindViewHolder takes.
        return if (isGridMode) 0 else 1
    }

    override fun getLayoutResource(viewType: Int): Int {
        return if (viewType == 0) {
            R.layout.item_grid_goods
        } else if (viewType == 1) {
            R.layout.item_list_home_floor_goods
        } else {
            // Any view type other than 0 or 1 falls back to the base class's layout.
            super.getLayoutResource(viewType)
        }
    }

    /**
     * Supplies layout_empty as this adapter's empty-state layout.
     */
    override fun getEmptyLayoutResource(): Int {
        return R.layout.layout_empty
    }
}
