/*
 * Binds each shop group of the cart: an optional activity banner, a nested list of goods and a
 * list of gifts. Each goods row draws its countdown through the fragment's timeToUI. It sends
 * select, quantity and delete changes through refreshDataForExtra, and it changes local fields and
 * views only inside the block passed to that call. Selection works in two ways, chosen by the
 * selected state of the fragment's tv_edit. In edit mode only the local isCheck flag changes;
 * otherwise the row toggles the can_handsel state that the requests carry.
 */
package com.solvotra.qwapp.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.ShoppingCarEntity
import com.solvotra.qwapp.tools.refreshDataForExtra
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.solvotra.qwapp.ui.user.ActiveDetailActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONArray

class ShopCarListAdapter(
      private val shopCarFragment: ShopCarFragment
    ): _BaseRecyclerAdapter<ShoppingCarEntity.GoodsCart>(R.layout.item_list_shopping_car) {
    override fun bindViewHolder(holder: _ViewHolder, position: Int, s: ShoppingCarEntity.GoodsCart) {
       // active is untyped, and only a non-empty Map becomes an Active: Gson serialises the map
       // back to JSON and parses that as ShoppingCarEntity.Active. A JSONArray, an empty map, null
       // or any other type gives null.
       val active= s.active?.let {
            if (it !is JSONArray) {
                if (it is Map<*, *> && !it.isEmpty()) {
                    val gson= Gson()
                    gson.fromJson(gson.toJson(it),ShoppingCarEntity.Active::class.java)
                }else null
            }else null
        }
        // With no activity the discount banner is hidden; otherwise it shows the tag and name, and
        // tv_more opens ActiveDetailActivity with act_id under EXTRA-ID.
        if (active==null){
            holder.getView<View>(com.solvotra.aishang.R.id.layout_activeDiscount).visibility=View.GONE
        }else{
            holder.getView<View>(com.solvotra.aishang.R.id.layout_activeDiscount).visibility=View.VISIBLE
            holder.getView<TextView>(R.id.tv_tag).text=active.tag
            holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).text=active.name
            holder.getView<View>(com.solvotra.aishang.R.id.tv_more).apply {
                setOnClickListener {
                    AnkoInternals.internalStartActivity(shopCarFragment.requireActivity(), ActiveDetailActivity::class.java, arrayOf("EXTRA-ID" to active.act_id))
                }
            }
        }
      // A new goods adapter is built over s.goods on every bind of the group row.
      val  adapter = object : _BaseRecyclerAdapter<ShoppingCarEntity.Good>(R.layout.item_list_shopping_goods,s.goods) {
           override fun bindViewHolder(
               goodHolder: _ViewHolder,
               position: Int,
               good: ShoppingCarEntity.Good
           ) {
               //倒计时  优惠活动设置超时时间
              if (active!=null)
              {
                  // A good without its own deadline (0 or less) takes the activity's expiry_at.
                  // The value is written into the good, so ShopCarRunnable then treats that good
                  // as counting down.
                  if (good.expiry_at <= 0){
                      good.expiry_at = active.expiry_at
                  }
                  shopCarFragment . timeToUI (goodHolder, good.expiry_at, active.expiry_at)
              }else{
                  // Without an activity, the second deadline passed to timeToUI is 0.
                  shopCarFragment . timeToUI(goodHolder, good.expiry_at, 0)
              }
               // The corner radius is 8 dp, converted to pixels for the image's context.
               goodHolder.getView<ImageView>(com.solvotra.aishang.R.id.iv_image)
                   .let { Glide.with(it).load(good.goods_img).apply(RequestOptions.bitmapTransform(RoundedCorners(it.context.dip(8)))).into(it) }
               // The image and the name both open GoodsDetailActivity for a result with request
               // code 22, passing goods_id and spm.
               goodHolder.getView<View>(com.solvotra.aishang.R.id.iv_image).apply {
                   setOnClickListener {
                       shopCarFragment.startActivityForResult(AnkoInternals.createIntent(shopCarFragment.requireActivity(), GoodsDetailActivity::class.java, arrayOf("EXTRA-ID" to good.goods_id, "KEY" to good.spm)), 22)
                   }
               }
               goodHolder.getView<TextView>(com.solvotra.aishang.R.id.tv_goodsName).text= good.goods_name

               goodHolder.getView<TextView>(com.solvotra.aishang.R.id.tv_attr).text=good.goods_attr
               goodHolder.getView<TextView>(com.solvotra.aishang.R.id.tv_price).text=("￥"+good.goods_price)
              val countView= goodHolder.getView<TextView>(com.solvotra.aishang.R.id.tv_count).apply {
                   text=good.goods_number.toString()
               }
               val checkView=goodHolder.getView<View>(R.id.iv_select)
               // Edit mode is read from tv_edit's selected state at bind time, so a row changes
               // its behaviour only after it is bound again.
               if(shopCarFragment.requireView().findViewById<TextView>(R.id.tv_edit).isSelected()){
                   checkView.isEnabled=true
                   checkView.isSelected=good.isCheck
                   goodHolder.getView<View>(R.id.iv_select).setOnClickListener {
                       good.isCheck= !good.isCheck
                       checkView.isSelected=good.isCheck
                       if (good.isCheck==true){
                           // Checks every good in every group of the fragment's outer adapter;
                           // tv_allEdit is set only when all are checked, and unchecking any good
                           // clears it.
                           val allChecked = shopCarFragment.adapter.listData.flatMap { it.goods } .all {
                               it.isCheck
                           }
                           if (allChecked){
                               shopCarFragment.requireView().findViewById<TextView>(R.id.tv_allEdit).isSelected= true
                           }
                       }else{
                           if(shopCarFragment.requireView().findViewById<TextView>(R.id.tv_allEdit).isSelected){
                               shopCarFragment.requireView().findViewById<TextView>(R.id.tv_allEdit).isSelected = false
                           }
                       }
                   }

               }else{
                   // Any can_handsel value other than these three leaves checkView's enabled and
                   // selected state as the recycled row had it.
                   when(good.can_handsel){
//                       can_handsel 0选中 1未选中  2失效
                       "0"->{
                           checkView.isEnabled=true
                           checkView.isSelected=true
                       }
                       "1"->{
                           checkView.isEnabled=true
                           checkView.isSelected=false
                       }
                       "2"->{
                           checkView.isEnabled=false
                           checkView.isSelected=false
                       }
                   }
                   goodHolder.getView<View>(R.id.iv_select).setOnClickListener {
                       // The current view state picks the request: a selected row sends its rec_id
                       // as no_check_ids, an unselected one as check_ids. The view and can_handsel
                       // flip only in the block given to refreshDataForExtra.
                       if (checkView.isSelected){
                           this@ShopCarListAdapter. shopCarFragment.apply { refreshDataForExtra(checkData,"no_check_ids" to good.rec_id) { checkView.isSelected=false
                               good.can_handsel="1" } }
                       }else{
                           this@ShopCarListAdapter. shopCarFragment.apply { refreshDataForExtra(checkData,"check_ids" to good.rec_id) { checkView.isSelected=true
                               good.can_handsel="0" }  }
                       }
                   }
               }
               goodHolder.getView<View>(com.solvotra.aishang.R.id.iv_numDel).apply {
                   setOnClickListener {
                       // A count of 1 would drop to 0, so it is refused with a toast. A count of 3
                       // sends num 2, and the block then sets both the text and goods_number to 2.
                       if(good.goods_number-1==0){
                           this@ShopCarListAdapter.shopCarFragment.showToast("不能再减少了哦")
                       }else{
                           this@ShopCarListAdapter.shopCarFragment.apply { refreshDataForExtra(updateData,"rec_id" to good.rec_id,"num" to good.goods_number-1) { countView.text=(good.goods_number-1).toString()
                               good.goods_number=good.goods_number-1
                           } }
                       }
                   }
               }
               goodHolder.getView<View>(com.solvotra.aishang.R.id.iv_numAdd).apply {
                   setOnClickListener {
                       // Adding sends num as goods_number + 1; for example, 3 sends 4, and the
                       // block sets both the count text and goods_number to 4.
                       this@ShopCarListAdapter.shopCarFragment.apply { refreshDataForExtra(updateData,"rec_id" to good.rec_id,"num" to good.goods_number+1) { countView.text=(good.goods_number+1).toString()
                           good.goods_number=good.goods_number+1
                       } }
                   }
               }
              goodHolder.getView<View>(R.id.iv_del).apply {
                  setOnClickListener {
                      // Deletion sends the single rec_id as rec_ids. The block removes the good
                      // from this nested adapter through _removeItemToUpdate before checking
                      // whether the group is empty.
                      this@ShopCarListAdapter.shopCarFragment.run { refreshDataForExtra(delData,"rec_ids" to good.rec_id) {
                          _removeItemToUpdate(good)
                          // Reload the whole cart once this shop group has no goods left
                          if(s.goods.isNullOrEmpty()) {
                              shopCarFragment.loadData._refreshData()
                          }
                      }}
                  }
              }
              goodHolder.getView<View>(com.solvotra.aishang.R.id.tv_goodsName).apply {
                  setOnClickListener {
                      shopCarFragment.startActivityForResult(AnkoInternals.createIntent(shopCarFragment.requireActivity(), GoodsDetailActivity::class.java, arrayOf("EXTRA-ID" to good.goods_id, "KEY" to good.spm)), 22)
                  }
              }
            }

       }
        holder.getView<RecyclerView>(com.solvotra.aishang.R.id.recyclerViewGoods).adapter = adapter
        // carGoodsAdapter is overwritten on each bind, so it holds the goods adapter of the group
        // bound last.
        shopCarFragment . carGoodsAdapter = adapter
        // Item animations are off for the nested list, so notifyItemChanged redraws rows without a
        // change animation.
        holder.getView<RecyclerView>(com.solvotra.aishang.R.id.recyclerViewGoods).itemAnimator = null

        val gift = s.gift
        // The gift list is hidden when gift is null or empty; otherwise each gift row shows its
        // name under a fixed tag text.
        if(gift.isNullOrEmpty())
            holder.getView<RecyclerView>(com.solvotra.aishang.R.id.recyclerViewBottomGift).visibility = View.GONE
        else {
            holder.getView<RecyclerView>(com.solvotra.aishang.R.id.recyclerViewBottomGift).visibility = View.VISIBLE
            holder.getView<RecyclerView>(com.solvotra.aishang.R.id.recyclerViewBottomGift).adapter = object : _BaseRecyclerAdapter<ShoppingCarEntity.Good>(R.layout.item_list_shopping_gift, gift) {
                override fun bindViewHolder(giftHolder: _ViewHolder, position: Int, good: ShoppingCarEntity.Good) {
                   giftHolder.getView<TextView>(com.solvotra.aishang.R.id.tv_goodsName).text= good.goods_name
                    giftHolder.getView<TextView>(R.id.tv_tag).text="赠品"
                }

            }
        }
    }
}
