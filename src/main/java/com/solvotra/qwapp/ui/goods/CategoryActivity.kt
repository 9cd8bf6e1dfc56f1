/*
 * Shows one category's page, whose id arrives as the EXTRA-ID intent extra, and fills it from a
 * single network request. onCreate sets the layout, starts the request and wires a back-to-top
 * button. When the request completes, initData binds the response to five sections: a banner
 * pager, a sub-category grid, a hot-goods list, titled floors that each hold their own nested
 * grids, and a mixed list of goods and image cards. Tapping an item opens a goods list, a goods
 * detail, a web page or a banner link, depending on the section.
 */
package com.solvotra.qwapp.ui.goods

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.solvotra.qwapp.R
import com.solvotra.qwapp.adapter.GoodsGridAdapter
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.CategoryEntity
import com.solvotra.qwapp.entity.GoodsEntity
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.ui.user.WebActivity
import com.zhusx.core.adapter._BasePagerAdapter
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import kotlinx.android.synthetic.main.activity_category.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.json.JSONArray

/**
 * Implements View.OnClickListener so that the back-to-top image can register the activity itself
 * as its click handler.
 */
class CategoryActivity : BaseActivity(), View.OnClickListener {

    /**
     * Created in initRequest and kept for the life of the activity; its completion callback is
     * what drives initData.
     */
    private lateinit var loadData: LoadData<CategoryEntity>
    /**
     * Category id read from the intent; it is sent as the URL path id of the request.
     */
    private lateinit var id: String

    // Number of floors with a non-empty title, computed once by the floor adapter
    var itemCount = 0

    /**
     * setContentView has to run before initRequest and initViews, because both reach layout views
     * such as layout_context and iv_top through synthetic properties.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        // The string template makes id non-null even when the extra is missing; in that case it
        // becomes the text null.
        id = "${intent.getStringExtra("EXTRA-ID")}"
        initRequest()
        initViews()
    }

    /**
     * Shows the back-to-top button once the content has scrolled far enough, and hides it again
     * near the top.
     */
    private fun initViews() {
        iv_top.setOnClickListener(this)
        // The threshold is compared with raw scrollY pixels, not dp. For example, scrollY 801
        // shows the button, while 800 or less hides it.
        layout_context.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 800) {
                // Visibility is only assigned when it actually changes, so the many scroll
                // callbacks do not set the same value over and over.
                if (iv_top.visibility != View.VISIBLE) {
                    iv_top.visibility = View.VISIBLE
                }
            } else {
                if (iv_top.visibility != View.GONE) {
                    iv_top.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Builds the category request and attaches a LoadingHelper bound to layout_context. The
     * request is then started with the category id.
     */
    private fun initRequest() {
        loadData = LoadData(Api.CategoryForId, this)
        loadData._setOnLoadingListener(object : LoadingHelper<CategoryEntity>(layout_context, loadData) {

            // Passes the response data to initData, so none of the sections are bound until the
            // request has completed.
            override fun __onComplete(request: HttpRequest?, result: IHttpResult<CategoryEntity>) {
                initData(result.data)
            }

        })
        // Pairs the URL_PATH_ID key with id to fill the path of Api.CategoryForId.
        loadData._refreshData(LoadData.URL_PATH_ID to id)
    }

    /**
     * Binds every section from a single CategoryEntity. Each adapter's bindViewHolder sets or
     * clears every view in its row, because rows are reused and must not keep values from an
     * earlier item.
     */
    internal fun initData(data: CategoryEntity) {

        tv_titleBar_title.setText(data.title)

        // Banner
        if (data.focus?.isEmpty() == true) {
            // The banner is hidden only when focus is a non-null empty list; a null focus takes
            // the else branch.
            layout_banner.visibility = View.GONE
        } else {
            // Each banner page loads img_url into android.R.id.icon, and a tap hands the Link to
            // goLink with the tapped view's context.
            viewPager.setAdapter(object : _BasePagerAdapter<Link>(R.layout.lib_page_image, data.focus) {
                override fun bindViewHolder(viewsHolder: _ViewsHolder, position: Int, data: Link) {
                    val ivImage = viewsHolder.getView<ImageView>(android.R.id.icon)
                    Glide.with(ivImage)
                            .load(data.img_url)
                            .into(ivImage)
                    viewsHolder.rootView.setOnClickListener {
                        data.goLink(it.context)
                    }
                }
            })
            // Called after setAdapter, so that the indicator is linked to a pager whose pages
            // already exist.
            pagerIndicator.setupWithViewPager(viewPager)
        }

        // Category
        recyclerViewCategory.setAdapter(object : _BaseRecyclerAdapter<CategoryEntity.Sub>(R.layout.item_grid_home_category, data.sub) {
            // Each sub-category tile shows its icon with 5dp rounded corners and its name, and a
            // tap opens GoodsActivity for that sub-category's id.
            override fun bindViewHolder(viewHolder: _ViewHolder, position: Int, data: CategoryEntity.Sub) {
                val ivImage = viewHolder.getView<ImageView>(R.id.iv_image)
                // dip(5) turns 5 dp into pixels for the corner radius, so the rounding looks the
                // same across screen densities.
                Glide.with(ivImage)
                        .load(data.ico)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(ivImage.context.dip(5))))
                        .into(ivImage)
                viewHolder.getView<TextView>(R.id.tv_name).setText(data.name)
                viewHolder.rootView.setOnClickListener {
                    startActivity<GoodsActivity>("EXTRA-ID" to data.id)
                }
            }
        })

        // 热销
        recyclerViewGoods.setAdapter(object : _BaseRecyclerAdapter<GoodsEntity>(R.layout.item_list_goods, data.hot_goods) {
            // Binds one hot-goods row: image, name, price, sold count, tags and six flag badges. A
            // tap opens the goods detail.
            override fun bindViewHolder(holder: _ViewHolder, position: Int, goods: GoodsEntity) {
                val ivImage = holder.getView<ImageView>(R.id.iv_image)
                Glide.with(ivImage)
                        .load(goods.goods_thumb)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(ivImage.context.dip(5))))
                        .into(ivImage)
                holder.getView<TextView>(R.id.tv_name).setText(goods.goods_name)
                holder.getView<TextView>(R.id.tv_market).setText(goods.price)
                // Blank or null counts clear the text. Otherwise the suffix is appended, so
                // sold_num 12 gives the text 12人购买.
                if (goods.sold_num.isNullOrBlank()) {
                    holder.getView<TextView>(R.id.tv_count).setText("")
                } else {
                    holder.getView<TextView>(R.id.tv_count).setText(goods.sold_num + "人购买")
                }
                // The tag line is shown only when goods_tag is a JSONArray, and the smart cast
                // lets join be called on it; with org.json, string values are joined in their
                // quoted JSON form.
                if (goods.goods_tag is JSONArray) {
                    holder.getView<TextView>(R.id.tv_desc).visibility = View.VISIBLE
                    holder.getView<TextView>(R.id.tv_desc).setText(goods.goods_tag.join("|"))
                } else {
                    holder.getView<TextView>(R.id.tv_desc).visibility = View.GONE
                }
                // Each of the six badges is visible only when its flag is exactly the string 1.
                // Any other value, including null, hides it.
                if (goods.is_hot == "1") {
                    holder.getView<TextView>(R.id.tv_hot).visibility = View.VISIBLE
                } else {
                    holder.getView<TextView>(R.id.tv_hot).visibility = View.GONE
                }
                if (goods.is_new == "1") {
                    holder.getView<TextView>(R.id.tv_new).visibility = View.VISIBLE
                } else {
                    holder.getView<TextView>(R.id.tv_new).visibility = View.GONE
                }
                if (goods.is_pro == "1") {
                    holder.getView<TextView>(R.id.tv_pro).visibility = View.VISIBLE
                } else {
                    holder.getView<TextView>(R.id.tv_pro).visibility = View.GONE
                }
                if (goods.is_act == "1") {
                    holder.getView<TextView>(R.id.tv_act).visibility = View.VISIBLE
                } else {
                    holder.getView<TextView>(R.id.tv_act).visibility = View.GONE
                }
                if (goods.is_q == "1") {
                    holder.getView<TextView>(R.id.tv_q).visibility = View.VISIBLE
                } else {
                    holder.getView<TextView>(R.id.tv_q).visibility = View.GONE
                }
                if (goods.is_video == "1") {
                    holder.getView<TextView>(R.id.tv_video).visibility = View.VISIBLE
                } else {
                    holder.getView<TextView>(R.id.tv_video).visibility = View.GONE
                }
                holder.rootView.setOnClickListener {
                    // Both goods_id and spm are passed as extras to GoodsDetailActivity.
                    it.context.startActivity<GoodsDetailActivity>("EXTRA-ID" to goods.goods_id, "KEY" to goods.spm)
                }
            }

        })

        // 楼层数据
        recyclerViewFloor.setAdapter(object : _BaseRecyclerAdapter<CategoryEntity.Cat>(R.layout.item_list_category_floor, data.cats.filter { !it.title.isNullOrEmpty() }) {

            // The count is summed only while the activity field is still 0. For cats titled A,
            // empty, null and B it becomes 2, and later calls return that cached value.
            override fun getItemCount(): Int {
                if (this@CategoryActivity.itemCount == 0) {
                    for (item in data.cats) {
                        if (item.title.isNullOrEmpty()) continue
                        this@CategoryActivity.itemCount++
                    }
                }
                // Rows are bound by position into the titled floors the adapter holds, so this
                // count covers all of them.
                return this@CategoryActivity.itemCount
            }

            // Each floor shows its title, an optional ad image and two nested grids, built from
            // that floor's cat and goods lists.
            override fun bindViewHolder(holder: _ViewHolder, position: Int, item: CategoryEntity.Cat) {
                // 标题
                holder.getView<TextView>(R.id.tv_title).setText(item.title)
                // Ad
                holder.getView<ImageView>(R.id.iv_ad).visibility = View.GONE
                // The ad is hidden first and shown again only when ad is non-null, so a reused row
                // never keeps the ad of an earlier floor.
                item.ad?.let { link ->
                    holder.getView<ImageView>(R.id.iv_ad).visibility = View.VISIBLE
                    val ivAd = holder.getView<ImageView>(R.id.iv_ad)
                    Glide.with(ivAd)
                            .load(link.img_url)
                            .apply(RequestOptions.bitmapTransform(RoundedCorners(ivAd.context.dip(5))))
                            .into(ivAd)
                    // A tap on the ad follows its Link through goLink.
                    holder.getView<ImageView>(R.id.iv_ad).setOnClickListener {
                        link.goLink(it.context)
                    }
                }
                // Cat Grid
                holder.getView<RecyclerView>(R.id.recyclerViewCat).setAdapter(object : _BaseRecyclerAdapter<CategoryEntity.CatX>(R.layout.item_grid_category_cat, item.cat) {
                    // Each entry shows a name and description, and a tap opens GoodsActivity for
                    // that entry's id.
                    override fun bindViewHolder(catHolder: _ViewHolder, position: Int, cat: CategoryEntity.CatX) {
                        catHolder.getView<TextView>(R.id.tv_name).setText(cat.name)
                        catHolder.getView<TextView>(R.id.tv_desc).setText(cat.des)
                        catHolder.rootView.setOnClickListener {
                            // Uses the activity as the context, whereas the goods rows start their
                            // activity from the tapped view's context.
                            startActivity<GoodsActivity>("EXTRA-ID" to cat.id)
                        }
                    }
                })
                // Goods Grid
                holder.getView<RecyclerView>(R.id.recyclerViewGoods).setAdapter(GoodsGridAdapter(item.goods))
            }
        })

        // 为你推荐 不为空时显示
        if (data.other_goods?.isNotEmpty() == true) {
            // This only ever sets the title visible; initData does not hide it here when the list
            // is empty.
            other_title.visibility = View.VISIBLE
        }

        // 商品列表
        recyclerViewOhterGoods.setAdapter(object : _BaseRecyclerAdapter<GoodsEntity>(R.layout.item_grid_goods, data.other_goods) {

            // Items with type 1 get view type 1 and every other item gets 0. The view type then
            // selects the layout in getLayoutResource.
            override fun getItemViewType(position: Int): Int {
                return if (data.other_goods!![position].type == 1) 1 else 0
            }

            // View type 1 maps to the image-card layout, and any other value maps to the goods
            // grid cell.
            override fun getLayoutResource(viewType: Int): Int {
                return if (viewType == 1) R.layout.item_cp_image else R.layout.item_grid_goods
            }

            override fun bindViewHolder(holder: _ViewHolder, position: Int, goods: GoodsEntity) {
                // This branch tests the same type value that chose the view type, so each holder
                // is bound against the layout it was inflated with.
                if (goods.type == 1) {
                    val ivImage = holder.getView<ImageView>(R.id.iv_image)
                    Glide.with(ivImage)
                            .load(goods.vpic)
                            .apply(RequestOptions.bitmapTransform(RoundedCorners(ivImage.context.dip(5))))
                            .into(ivImage)
                    holder.rootView.setOnClickListener {
                        // An image card loads vpic and opens WebActivity with the "123123" extra
                        // set to "wenzhang" and the "data" extra set to the item's link.
                        startActivity<WebActivity>("123123" to "wenzhang", "data" to goods.link)
                    }
                } else {
                    // Any other item is bound the same way as a hot-goods row, but in the grid
                    // cell layout.
                    val ivImage = holder.getView<ImageView>(R.id.iv_image)
                    Glide.with(ivImage)
                            .load(goods.goods_thumb)
                            .apply(RequestOptions.bitmapTransform(RoundedCorners(ivImage.context.dip(5))))
                            .into(ivImage)
                    holder.getView<TextView>(R.id.tv_name).setText(goods.goods_name)
                    holder.getView<TextView>(R.id.tv_market).setText(goods.price)
                    if (goods.sold_num.isNullOrBlank()) {
                        holder.getView<TextView>(R.id.tv_count).setText("")

                    } else {
                        holder.getView<TextView>(R.id.tv_count).setText(goods.sold_num + "人购买")
                    }
                    if (goods.goods_tag is JSONArray) {
                        holder.getView<TextView>(R.id.tv_desc).visibility = View.VISIBLE
                        holder.getView<TextView>(R.id.tv_desc).setText(goods.goods_tag.join("|"))
                    } else {
                        holder.getView<TextView>(R.id.tv_desc).visibility = View.GONE
                    }
                    if (goods.is_hot == "1") {
                        holder.getView<TextView>(R.id.tv_hot).visibility = View.VISIBLE
                    } else {
                        holder.getView<TextView>(R.id.tv_hot).visibility = View.GONE
                    }
                    if (goods.is_new == "1") {
                        holder.getView<TextView>(R.id.tv_new).visibility = View.VISIBLE
                    } else {
                        holder.getView<TextView>(R.id.tv_new).visibility = View.GONE
                    }
                    if (goods.is_pro == "1") {
                        holder.getView<TextView>(R.id.tv_pro).visibility = View.VISIBLE
                    } else {
                        holder.getView<TextView>(R.id.tv_pro).visibility = View.GONE
                    }
                    if (goods.is_act == "1") {
                        holder.getView<TextView>(R.id.tv_act).visibility = View.VISIBLE
                    } else {
                        holder.getView<TextView>(R.id.tv_act).visibility = View.GONE
                    }
                    if (goods.is_q == "1") {
                        holder.getView<TextView>(R.id.tv_q).visibility = View.VISIBLE
                    } else {
                        holder.getView<TextView>(R.id.tv_q).visibility = View.GONE
                    }
                    if (goods.is_video == "1") {
                        holder.getView<TextView>(R.id.tv_video).visibility = View.VISIBLE
                    } else {
                        holder.getView<TextView>(R.id.tv_video).visibility = View.GONE
                    }
                    holder.rootView.setOnClickListener {
                        it.context.startActivity<GoodsDetailActivity>("EXTRA-ID" to goods.goods_id, "KEY" to goods.spm)
                    }
                }
            }

        })
    }

    /**
     * Only iv_top registers this listener; a click scrolls layout_context back to its top.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.iv_top) {
            layout_context.scrollTo(0, 0)
        }
    }

    /**
     * Removes this activity from the default EventBus once it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

}
