/*
 * Lists the goods browsing history stored in BrowserHistoryDb. From this list the user can open a
 * goods detail page, delete one entry, or clear all entries with the title-bar's right button.
 * Each delete updates the adapter first and then the database, so the list on screen and the
 * stored history stay in step. The adapter is built, attached and filled in initView, and onClick
 * relies on that having run.
 */
package com.solvotra.qwapp.ui.user

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.GoodsHistoryItem
import com.solvotra.qwapp.manager.BrowserHistoryDb
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

class HistoryActivity : BaseActivity() {


    private lateinit var adapter: _BaseRecyclerAdapter<GoodsHistoryItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_titleBar_right).setOnClickListener(this)

        // Created with no items. The history list is supplied below, after the adapter is
        // attached.
        adapter = object : _BaseRecyclerAdapter<GoodsHistoryItem>(R.layout.item_list_history) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: GoodsHistoryItem) {

                holder.getView<ImageView>(R.id.iv_image).apply {
                    // dip converts 5 dp into pixels for the screen density; for example, it gives
                    // 10 px at density 2.
                    Glide.with(this).load(s.img).apply(RequestOptions.bitmapTransform(RoundedCorners(context.dip(5)))).into(this)
                }
                holder.getView<TextView>(R.id.tv_name).text = s.name
                // The price is shown as stored, with a yen sign in front, for example "¥99".
                holder.getView<TextView>(R.id.tv_market).text = "¥${s.price}"
                holder.getView<View>(R.id.iv_del).setOnClickListener {
                    // The row leaves the list at once; the same item is then deleted from the
                    // stored history.
                    _removeItemToUpdate(s)
                    BrowserHistoryDb.getInstance().delete(s)
                }
                holder.rootView.setOnClickListener {
                    // Opens the goods detail for this entry's id, along with a fixed KEY string.
                    startActivity<GoodsDetailActivity>("EXTRA-ID" to s.id, "KEY" to "app.my.hit.a")
                }
            }

            override fun getEmptyLayoutResource(): Int {
                // This layout is shown whenever the adapter holds no items, including after
                // clearing.
                return R.layout.layout_empty
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter._setItemToUpdate(BrowserHistoryDb.getInstance().history)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_titleBar_right -> {
                // If the list is already empty, nothing is cleared and the database is not
                // touched.
                if (!adapter._isEmpty()){
                    adapter._clearItemToUpdate()
                    BrowserHistoryDb.getInstance().clear()
                }
            }

        }
    }
}
