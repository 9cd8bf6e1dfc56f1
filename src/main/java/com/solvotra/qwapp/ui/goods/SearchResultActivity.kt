/*
 * Shows the search results for a keyword passed in the intent extra "data". LoadData fetches pages
 * from Api.Search, and SimpleListRequestListener ties the loader to smartRefreshLayout and the
 * adapter. Taps on the toolbar controls change the sort fields order and desc, or switch between
 * list and grid layout. Each sort change resends the whole parameter set and starts a new refresh.
 * onCreate must build the views before the request, because the request's listener needs the
 * adapter.
 */
package com.solvotra.qwapp.ui.goods

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.adapter.GoodsGridAdapter
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.GoodsListEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleListRequestListener
import com.solvotra.qwapp.widget.dialog.ItemSelectPopup
import kotlinx.android.synthetic.main.activity_search_result.*

class SearchResultActivity : BaseActivity() {


    private lateinit var loadData: LoadData<GoodsListEntity>
    private lateinit var keyword:String
    private val set = HashSet<String>()
    private var order: String? = null
    private var desc:String? = null
    private var filter:String? = null
    private var brand:String? = null
    private var max:String? = null
    private var min:String? = null

    private lateinit var adapter: GoodsGridAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search_result)
        keyword = intent.getStringExtra("data").toString()
        // initView must run first: it creates the lateinit adapter that initRequest passes to the
        // listener.
        initView()
        initRequest()
    }

    private fun initRequest() {

        loadData = LoadData(Api.Search,this)
        loadData._setOnLoadingListener(SimpleListRequestListener(smartRefreshLayout, loadData,adapter))


        // The first load carries only the keyword as the path id; sort and filter fields join
        // later in refreshData.
        loadData._setRequestParams(LoadData.URL_PATH_ID to keyword)

        // Starting the refresh here triggers the first load.
        smartRefreshLayout.autoRefresh()
    }

    // Built on the first tap of tv_default and reused after that, so its callback and items are
    // set only once.
    private var defaultPop:ItemSelectPopup? = null
    private fun initView() {

        tv_default.setOnClickListener(this)
        iv_grid.setOnClickListener(this)
        tv_sales.setOnClickListener(this)
        tv_price.setOnClickListener(this)
        iv_top.setOnClickListener(this)

        tv_titleBar_title.text = keyword
        //初始化默认模式
        adapter = GoodsGridAdapter()

        // iv_grid selected means list mode, so the screen opens as a selected icon with a vertical
        // list.
        adapter.isGridMode = false
        iv_grid.isSelected = true
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter.notifyDataSetChanged()

        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val pos = layoutManager.findLastVisibleItemPosition()
                // This runs only when the scroll state changes. For example, if the last visible
                // position is 9 (the tenth row), the button shows; at 8 or lower it hides.
                if(pos>8){
                    // The checks skip setting a visibility that is already in effect.
                    if (iv_top.visibility != View.VISIBLE){
                        iv_top.visibility = View.VISIBLE
                    }
                }else{
                    if (iv_top.visibility != View.GONE){
                        iv_top.visibility = View.GONE
                    }
                }
            }

        })
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.tv_default ->{
                if (defaultPop == null){
                    defaultPop = ItemSelectPopup(this)
                    val arrayList = arrayListOf<String>("综合","视频","抢购","热销","新品")
                    // Positions 0 to 4 map to order "1" to "5", and any other position keeps the
                    // previous order. Choosing an item also resets desc to "0".
                    defaultPop!!._setOnCallBackListener { position, item ->
                        order = when(position){
                            0-> "1"
                            1-> "2"
                            2-> "3"
                            3-> "4"
                            4-> "5"
                            else-> order
                        }
                        tv_default.text = arrayList[position]
                        desc = "0"
                        refreshData()
                    }
                    defaultPop!!.setItems(arrayList)
                }


                defaultPop!!.showAsDropDown(tv_default)
            }
            R.id.iv_grid ->{
                // The flip decides the mode: selected switches to list, unselected switches to
                // grid.
                iv_grid.isSelected = !iv_grid.isSelected

                val selected = iv_grid.isSelected

                if (selected){//切换list列表模式
                    adapter.isGridMode = false
                    recyclerView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
                }else{//切换grid模式
                    adapter.isGridMode = true
                    val listData = adapter.getListData()
                    // The span count is fixed when the mode switches: one column if the list is
                    // empty at that moment, two otherwise.
                    val spanCount = if(listData.isNullOrEmpty()) 1 else 2
                    recyclerView.layoutManager = GridLayoutManager(this,spanCount,GridLayoutManager.VERTICAL,false)
                }

                adapter.notifyDataSetChanged()
            }
            R.id.tv_sales ->{//销量排序
                // Tapping sales puts the price arrow back to its neutral icon, since the sort
                // order moves to sales.
                tv_price.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.ls_ud,0)

                tv_sales.isSelected = !tv_sales.isSelected
                // The first tap selects sales, giving order "6" with desc "1" and black text. A
                // second tap gives desc "0" and grey text.
                order = "6"
                if (tv_sales.isSelected){
                    desc = "1"
                    tv_sales.setTextColor(Color.BLACK)
                }else{
                    desc = "0"
                    tv_sales.setTextColor(Color.parseColor("#999999"))
                }
                refreshData()
            }
            R.id.tv_price ->{//价格排序
                tv_price.isSelected = !tv_price.isSelected
                // Works the same way with order "7": selected sends desc "1" and shows the up
                // arrow, otherwise desc "0" and the down arrow.
                order = "7"
                if (tv_price.isSelected){
                    desc = "1"
                    tv_price.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.ls_ud_up,0)
                }else{
                    desc = "0"
                    tv_price.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.ls_ud_down,0)
                }

                refreshData()
            }
            R.id.iv_top ->{//返回顶部
                recyclerView.scrollToPosition(0)
                // Hidden here directly, because this jump does not go through the scroll-state
                // check above.
                iv_top.visibility = View.GONE
            }
        }
    }

    // Every call replaces the params with the keyword plus all current sort, filter, brand and
    // price fields, then refreshes so the listener reloads with them.
    private fun refreshData() {
        //按现在筛选方式，刷新数据
        loadData._setRequestParams(LoadData.URL_PATH_ID to keyword, "order" to order,"desc" to desc,"filter" to filter,"brand" to brand, "max_p" to max,"min_p" to min)
        smartRefreshLayout.autoRefresh()
    }

}
