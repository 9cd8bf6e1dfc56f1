package com.solvotra.qwapp.ui.main

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.CategoryHomeEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.tools.refreshDataForExtra
import com.solvotra.qwapp.ui.goods.GoodsActivity
import com.solvotra.qwapp.ui.goods.SearchActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import org.jetbrains.anko.dip
import org.jetbrains.anko.setTextColorResource
import org.jetbrains.anko.support.v4.startActivity

// 分类
class CategoryFragment : BaseFragment() {
    // 分类导航适配器
    lateinit var tabAdapter: _BaseRecyclerAdapter<CategoryHomeEntity.Item>

    /** 分类内容列表 */
    lateinit var adapter: _BaseRecyclerAdapter<CategoryHomeEntity.Cat>

    /** 数据请求 */
    lateinit var categoryData: LoadData<CategoryHomeEntity>

    /** 是否刷新缓存 */
    var isRefreshCache = false
    /** 是否需要导航数据 */
    var isRefreshNav = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // initView must run first, because initRequest writes to the lateinit adapters that
        // initView creates.
        initRequest()
    }

    private fun initView() {
        requireView().findViewById<LinearLayout>(R.id.layout_search).setOnClickListener(this)
        tabAdapter = object : _BaseRecyclerAdapter<CategoryHomeEntity.Item>(R.layout.item_list_category_tab) {
            var index = 0
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: CategoryHomeEntity.Item) {
                holder.getView<TextView>(R.id.tv_name).text = s.name
                // Only the row at index is highlighted. index starts at 0, so the first tab is
                // highlighted before any tap.
                if (position == index) {
                    holder.getView<ImageView>(R.id.iv_select).visibility = View.VISIBLE
                    holder.getView<TextView>(R.id.tv_name).setTextColorResource(R.color.font_black)
                    holder.getView<TextView>(R.id.tv_name).setBackgroundColor(Color.WHITE)
                    holder.getView<TextView>(R.id.tv_name).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                } else {
                    holder.getView<ImageView>(R.id.iv_select).visibility = View.GONE
                    holder.getView<TextView>(R.id.tv_name).setTextColorResource(R.color.font_gray)
                    holder.getView<TextView>(R.id.tv_name).setBackgroundColor(Color.alpha(1))
                    holder.getView<TextView>(R.id.tv_name).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                }
                holder.getView<TextView>(R.id.tv_name).isSelected = (position == index)
                holder.getView<TextView>(R.id.tv_name).setOnClickListener(View.OnClickListener { view ->
                    categoryData.refreshDataForExtra(LoadData.URL_PATH_ID to s.id) { index = position; notifyDataSetChanged() }
                    // This gives the tapped tab white and bold right away. The full highlight
                    // follows when notifyDataSetChanged rebinds.
                    view.setBackgroundColor(Color.WHITE)
                    holder.getView<TextView>(R.id.tv_name).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                })
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewCategory).adapter = tabAdapter
        adapter = object : _BaseRecyclerAdapter<CategoryHomeEntity.Cat>(R.layout.item_list_category_list) {
            override fun bindViewHolder(viewHolder: _ViewHolder, position: Int, s: CategoryHomeEntity.Cat) {
                viewHolder.getView<TextView>(R.id.tv_title).text = s.title
                // This builds a 3-column grid, and it is rebuilt on every bind of a section.
                viewHolder.getView<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(activity!!, 3, GridLayoutManager.VERTICAL, false)
                if (s.type == "cat") {
                    viewHolder.getView<View>(R.id.ll_head).visibility = View.VISIBLE
                    viewHolder.getView<RecyclerView>(R.id.recyclerView).adapter = object: _BaseRecyclerAdapter<CategoryHomeEntity.ImgItem>(R.layout.item_grid_category, s.list) {
                        override fun bindViewHolder(holder: _ViewHolder, position: Int, s: CategoryHomeEntity.ImgItem) {
                            holder.getView<TextView>(R.id.tv_name).text = s.name
                            Glide.with(holder.getView<ImageView>(R.id.iv_image))
                                .load(s.img)
                                .apply(RequestOptions.bitmapTransform(RoundedCorners(holder.getView<ImageView>(R.id.iv_image).dip(5))))
                                .into(holder.getView<ImageView>(R.id.iv_image))
                            // Tapping a grid item opens GoodsActivity with that item's id.
                            holder.rootView.setOnClickListener{startActivity<GoodsActivity>("EXTRA-ID" to s.id)}
                        }
                    }
                } else {
                    // Sections whose type is not "cat" get a padded picture grid that opens
                    // GoodsCategoryActivity, and their header is hidden.
                    viewHolder.getView<View>(R.id.ll_head).visibility = View.GONE
                    viewHolder.getView<RecyclerView>(R.id.recyclerView).adapter = CategoryPaddedGridAdapter(this@CategoryFragment, s.list)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun initRequest() {
        categoryData = LoadData(Api.CategoryHome, this)
        // Cached data from an earlier load is shown at once, before the request below returns.
        if (Constant.tabCache != null) {
            tabAdapter._setItemToUpdate(Constant.tabCache!!.nav)
            adapter._setItemToUpdate(Constant.tabCache!!.cat)
            isRefreshNav = true
        }
        val layout: LinearLayout = requireView().findViewById(R.id.layout_context)
        categoryData._setOnLoadingListener(object : LoadingHelper<CategoryHomeEntity>(layout, categoryData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<CategoryHomeEntity>) {
                // Only the first response whose cat_id is "0" is stored in Constant.tabCache. The
                // isRefreshCache flag stops later responses in this fragment from overwriting it.
                if (!isRefreshCache && result.data.cat_id == "0") {
                    isRefreshCache = true
                    Constant.tabCache = result.data
                    tabAdapter._setItemToUpdate(result.data.nav)
                }
                // The nav list is replaced only once, by the first response. After that, tab
                // switches update only the content list, so the tabs and the highlighted index
                // stay put.
                if (isRefreshNav) {
                    tabAdapter._setItemToUpdate(result.data.nav)
                    isRefreshNav = false
                }
                adapter._setItemToUpdate(result.data.cat)
            }
        })
        // The first load asks for id 0, which is the cat_id value the cache check expects.
        categoryData._refreshData(LoadData.URL_PATH_ID to 0)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.layout_search) {
           startActivity<SearchActivity>()
        }
    }
}
