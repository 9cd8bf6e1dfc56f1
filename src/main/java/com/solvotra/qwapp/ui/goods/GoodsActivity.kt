/*
 * Shows one goods category as a paged, pull-to-refresh list whose sort, filter and price-range
 * state is kept in the activity's fields and sent with every load. Each user action changes those
 * fields and then calls refreshData, which pushes them into loadData as request params, scrolls to
 * the top and starts a refresh. When a load finishes, onLoadComplete fills the title, the category
 * strips and the filter drawer on refresh pages only, and shows similar goods once the list has no
 * next page. Filter choices made in the drawer collect in set and are sent only when tv_confirm is
 * tapped.
 */
package com.solvotra.qwapp.ui.goods

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.adapter.GoodsGridAdapter
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.GoodsCategoryEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleLoadingAndListRequestListener
import com.solvotra.qwapp.widget.dialog.ItemSelectPopup
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._EditTexts
import com.zhusx.core.widget.view._EditText
import com.zhusx.core.widget.view._ImageView
import com.zhusx.core.widget.view._TextView
import org.greenrobot.eventbus.EventBus

/**
 * @description 分类详情页
 */
class GoodsActivity : BaseActivity() {

    /**
     * Current category id, sent as the URL path id and compared with each Parent.cat_id to mark
     * the selected category; tapping a category in either strip replaces it and reloads.
     */
    private lateinit var id: String
    /**
     * Request params for sort, direction, filter, brand and price range; a null value means the
     * user has not set that option.
     */
    private var order: String? = null
    private var desc: String? = null
    private var filter: String? = null
    private var brand: String? = null
    private var min: String? = null
    private var max: String? = null

    /**
     * Created in initRequest, so refreshData must not run before initRequest has assigned it.
     */
    private lateinit var loadData: LoadData<GoodsCategoryEntity>
    private lateinit var adapter: GoodsGridAdapter
    private var defaultPop: ItemSelectPopup? = null
    /**
     * Similar goods, shown under the main list only after its last page has loaded.
     */
    lateinit var similerAdapter: GoodsGridAdapter
    /**
     * Top strip of sibling categories; categoryAdapter shows the same parent list inside the
     * filter drawer.
     */
    lateinit var catAdapter: _BaseRecyclerAdapter<GoodsCategoryEntity.Parent>
    lateinit var attrAdapter: _BaseRecyclerAdapter<GoodsCategoryEntity.Filter>
    lateinit var categoryAdapter: _BaseRecyclerAdapter<GoodsCategoryEntity.Parent>

    /**
     * id is read first, then initView builds adapter, which initRequest passes to the loading
     * listener; swapping the two init calls would read the lateinit adapter before it is set and
     * throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods)
        id = intent.getStringExtra("EXTRA-ID").toString()
        initView()
        initRequest()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initRequest() {
        loadData = LoadData(Api.CategoryForGoods, this)
        loadData._setOnLoadingListener(object : SimpleLoadingAndListRequestListener<GoodsCategoryEntity>(
            findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout),
            loadData, adapter
        ) {
            // Runs for every completed page; super handles the shared list and refresh-layout
            // behaviour before the screen-specific parts below.
            override fun onLoadComplete(api: Api?, request: HttpRequest, result: IHttpResult<GoodsCategoryEntity>) {
                super.onLoadComplete(api, request, result)
                // Title, filters and categories only change on a refresh (first page), so later
                // pages leave them as they are.
                if (request.isRefresh) {
                    findViewById<TextView>(R.id.tv_titleBar_title).text = result.data.cat_name
                    attrAdapter._setItemToUpdate(result.data.filter_list)
                    categoryAdapter._setItemToUpdate(result.data.parent)
                    // The top strip is hidden when the parent list is null or empty, yet the
                    // drawer's categoryAdapter is still given that list above.
                    if (result.data.parent.isNullOrEmpty()) {
                        findViewById<RecyclerView>(R.id.recyclerViewCat).visibility = View.GONE
                    } else {
                        findViewById<RecyclerView>(R.id.recyclerViewCat).visibility = View.VISIBLE
                        catAdapter._setItemToUpdate(result.data.parent)
                    }
                }
                // Similar goods appear only at the end of the list: the current page must have no
                // next page and similar_goods must be non-empty; in every other case both the
                // title and the list are hidden.
                if (!result.data.hasNextPage(request.currentPage) && !result.data.similar_goods.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.tv_simileTitel).visibility = View.VISIBLE
                    similerAdapter._setItemToUpdate(result.data.similar_goods)
                    findViewById<RecyclerView>(R.id.recyclerViewForSimilerGoods).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tv_simileTitel).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerViewForSimilerGoods).visibility = View.GONE
                }
            }

        })
        // First load, started with all optional params still null.
        refreshData()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_default).setOnClickListener(this)
        findViewById<_ImageView>(R.id.iv_grid).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_sales).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_price).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_filter).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_top).setOnClickListener(this)

        // The list starts in linear mode, and iv_grid is selected to match; in this screen a
        // selected iv_grid means linear mode.
        adapter = GoodsGridAdapter()
        adapter.isGridMode = false
        findViewById<_ImageView>(R.id.iv_grid).isSelected = true
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter.notifyDataSetChanged()

        similerAdapter = GoodsGridAdapter()
        similerAdapter.isGridMode = false
        findViewById<RecyclerView>(R.id.recyclerViewForSimilerGoods).adapter = similerAdapter
        findViewById<RecyclerView>(R.id.recyclerViewForSimilerGoods).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)


        catAdapter = object : _BaseRecyclerAdapter<GoodsCategoryEntity.Parent>(R.layout.item_list_category_cat_top) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, data: GoodsCategoryEntity.Parent) {
                holder.getView<TextView>(R.id.tv_name).text = data.cat_name
                // A row is highlighted when its cat_id equals the current id; rows only rebind
                // after a refresh pushes new data, so the highlight follows the new id then.
                holder.getView<TextView>(R.id.tv_name).isSelected = id == data.cat_id
                holder.getView<TextView>(R.id.tv_name).setOnClickListener {
                    id = data.cat_id
                    refreshData()
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerViewCat).adapter = catAdapter

        // Locked closed so the drawer cannot be swiped open; it is opened only through openDrawer
        // from tv_filter.
        findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        findViewById<_TextView>(R.id.tv_confirm).setOnClickListener(this)
        findViewById<_TextView>(R.id.tv_reset).setOnClickListener(this)

        attrAdapter = object : _BaseRecyclerAdapter<GoodsCategoryEntity.Filter>(R.layout.item_list_goods_filter_attr) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, data: GoodsCategoryEntity.Filter) {
                holder.getView<TextView>(R.id.tv_name).text = data.name
                // Each attribute row gets its own new child adapter on every bind, and the
                // children read their selected state from the shared set.
                holder.getView<RecyclerView>(R.id.recyclerViewCategory).adapter =
                    object : _BaseRecyclerAdapter<GoodsCategoryEntity.Child>(R.layout.item_list_goods_filter_attr_item, data.child) {
                        override fun bindViewHolder(childHolder: _ViewHolder, childPosition: Int, child: GoodsCategoryEntity.Child) {
                            val selectText = childHolder.getView<TextView>(R.id.tv_name)
                            // Selection is stored by child id in set and not in the view, so a
                            // recycled holder shows the right state after rebinding.
                            selectText.isSelected = set.contains(child.id)
                            childHolder.getView<ImageView>(R.id.iv_select).visibility = if (selectText.isSelected) View.VISIBLE else View.GONE
                            selectText.text = child.name
                            // A tap flips the id in set and updates the text and check icon in
                            // place, without notifying the adapter; nothing is sent until
                            // tv_confirm.
                            selectText.setOnClickListener {
                                if (set.contains(child.id)) {
                                    set.remove(child.id)
                                    selectText.isSelected = false
                                } else {
                                    set.add(child.id)
                                    selectText.isSelected = true
                                }

                                if (selectText.isSelected) {
                                    childHolder.getView<ImageView>(R.id.iv_select).visibility = View.VISIBLE
                                } else {
                                    childHolder.getView<ImageView>(R.id.iv_select).visibility = View.GONE
                                }

                            }
                        }
                    }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerViewAttr).adapter = attrAdapter

        categoryAdapter = object : _BaseRecyclerAdapter<GoodsCategoryEntity.Parent>(R.layout.item_list_goods_filter_attr_item) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, data: GoodsCategoryEntity.Parent) {
                holder.getView<TextView>(R.id.tv_name).text = data.cat_name
                holder.getView<TextView>(R.id.tv_name).isSelected = data.cat_id == id
                holder.getView<TextView>(R.id.tv_name).setOnClickListener {
                    id = data.cat_id
                    refreshData()
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerViewCategory).adapter = categoryAdapter

        // Shows the back-to-top button once the last visible position is above 8, for example the
        // tenth item (position 9); the cast also works in grid mode because GridLayoutManager
        // extends LinearLayoutManager.
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val manager = (recyclerView.layoutManager as LinearLayoutManager)
                val lastVisibleItem = manager.findLastVisibleItemPosition()
                if (lastVisibleItem > 8) {
                    // The visibility checks only avoid setting a value it already has.
                    if (findViewById<ImageView>(R.id.iv_top).visibility != View.VISIBLE)
                        findViewById<ImageView>(R.id.iv_top).visibility = View.VISIBLE
                } else {
                    if (findViewById<ImageView>(R.id.iv_top).visibility != View.GONE)
                        findViewById<ImageView>(R.id.iv_top).visibility = View.GONE
                }
            }
        })
    }

    /**
     * Every sort or filter change goes through here, so all current field values are sent together
     * on each request.
     */
    private fun refreshData() {
        loadData._setRequestParams(
            LoadData.URL_PATH_ID to id,
            "order" to order,
            "desc" to desc,
            "filter" to filter,
            "brand" to brand,
            "max_p" to max,
            "min_p" to min
        )
        // Both the outer scroll view and the list are moved to the top before autoRefresh starts
        // the refresh.
        findViewById<NestedScrollView>(R.id.sv_topsv).scrollY = 0
        findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoRefresh()
    }

    /**
     * Child filter ids chosen in the drawer; as a HashSet it keeps no order, so the joined filter
     * string may list ids in any order.
     */
    val set = HashSet<String>()


    /**
     * Every branch that changes sort or filters also closes the drawer or sets params before
     * calling refreshData.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_default -> {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.RIGHT)
                // The popup is built once and kept; later taps reuse it with the same callback.
                if (defaultPop == null) {
                    defaultPop = ItemSelectPopup(this)
                    val list = arrayListOf("综合", "视频", "抢购", "热销", "新品")
                    // Positions 0 to 4 map to order "1" to "5", the chosen label replaces
                    // tv_default's text, and desc is reset to "0".
                    defaultPop!!._setOnCallBackListener { position, _item ->
                        when (position) {
                            0 -> {
                                order = "1"
                            }
                            1 -> {
                                order = "2"

                            }
                            2 -> {
                                order = "3"

                            }
                            3 -> {
                                order = "4"

                            }
                            4 -> {
                                order = "5"
                            }
                        }
                        findViewById<TextView>(R.id.tv_default).text = list[position]

                        desc = "0"
                        refreshData()
                    }
                    defaultPop!!.setItems(list)
                }
                defaultPop!!.showAsDropDown(findViewById<TextView>(R.id.tv_default))
            }
            R.id.iv_grid -> {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.RIGHT)
                // Toggles iv_grid; selected means linear mode, unselected means grid mode.
                findViewById<_ImageView>(R.id.iv_grid).isSelected = findViewById<_ImageView>(R.id.iv_grid).isSelected == false
                if (findViewById<_ImageView>(R.id.iv_grid).isSelected) {
                    adapter.isGridMode = false
                    findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
                } else {
                    adapter.isGridMode = true
                    // Grid uses 2 columns only when the list already has items, otherwise 1.
                    var spanCount = 1
                    if (!adapter.getListData().isNullOrEmpty()) {
                        spanCount = 2
                    }
                    findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, spanCount)
                }
                adapter.notifyDataSetChanged()
            }
            R.id.tv_sales -> {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.RIGHT)
                // Switching to sales sort resets the price arrow to its neutral icon.
                findViewById<TextView>(R.id.tv_price).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ls_ud, 0)
                // Each tap flips the state: selected gives desc "1" with black text, unselected
                // gives desc "0" with grey text; order stays "6" either way.
                findViewById<TextView>(R.id.tv_sales).isSelected = findViewById<TextView>(R.id.tv_sales).isSelected == false
                order = "6"
                if (findViewById<TextView>(R.id.tv_sales).isSelected) {
                    desc = "1"
                    findViewById<TextView>(R.id.tv_sales).setTextColor(Color.BLACK)
                } else {
                    desc = "0"
                    findViewById<TextView>(R.id.tv_sales).setTextColor(Color.parseColor("#999999"))
                }
                refreshData()
            }
            R.id.tv_price -> {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.RIGHT)
                // Price sort toggles the same way with order "7": selected shows the up arrow with
                // desc "1", unselected shows the down arrow with desc "0".
                findViewById<TextView>(R.id.tv_price).isSelected = findViewById<TextView>(R.id.tv_price).isSelected == false
                order = "7"
                if (findViewById<TextView>(R.id.tv_price).isSelected) {
                    desc = "1"
                    findViewById<TextView>(R.id.tv_price).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ls_ud_up, 0)
                } else {
                    desc = "0"
                    findViewById<TextView>(R.id.tv_price).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ls_ud_down, 0)
                }
                refreshData()
            }
            R.id.tv_filter -> {
                findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.RIGHT)
            }
            R.id.tv_confirm -> {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.RIGHT)
                // For example, ids a and b in set give filter "a,b".
                filter = set.joinToString(",")

                // A blank field clears the bound to null; otherwise the text is sent as typed,
                // untrimmed.
                if (findViewById<_EditText>(R.id.edit_min).text.isNullOrBlank())
                    min = null
                else
                    min = findViewById<_EditText>(R.id.edit_min).text.toString()

                if (findViewById<_EditText>(R.id.edit_max).text.isNullOrBlank())
                    max = null
                else
                    max = findViewById<_EditText>(R.id.edit_max).text.toString()

                _EditTexts._hideInputMethod(this)
                refreshData()
            }
            // Clears the drawer filters and price bounds but keeps order and desc, so the current
            // sort survives a reset.
            R.id.tv_reset -> {
                filter = null
                brand = null
                max = null
                min = null
                findViewById<_EditText>(R.id.edit_max).setText("")
                findViewById<_EditText>(R.id.edit_min).setText("")
                set.clear()
                // Rebinding the rows builds new child adapters that read the now-empty set, which
                // clears every check mark.
                attrAdapter.notifyDataSetChanged()
                refreshData()
            }
            // Only scrolls and hides the button; no reload is started.
            R.id.iv_top -> {
                findViewById<NestedScrollView>(R.id.sv_topsv).scrollY = 0
                findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                findViewById<ImageView>(R.id.iv_top).visibility = View.GONE
            }
        }
    }
}
