/*
 * Shows orders in a tabbed pager with one ItemFragment per label in names. Each fragment loads
 * Api.OrderList filtered by its type and lists every order along with that order's goods. The
 * activity first drops the "待评价" label on flavors containing "-xiaomi", then builds the pager from
 * names and selects the tab given by the "FDSAF" extra. Tapping an order row, a goods row or
 * either button opens OrderDetailActivity with request code 11, and a RESULT_OK coming back makes
 * that fragment reload its list.
 */
package com.solvotra.qwapp.ui.order

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.BuildConfig
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.OrderListEntity
import com.solvotra.qwapp.entity.OrderListEntity.OrderGoodsEntity
import com.solvotra.qwapp.entity.OrderListEntity.OrderItem
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleListRequestListener
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import kotlinx.android.synthetic.main.activity_order.*
import kotlinx.android.synthetic.main.fragment_order.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivityForResult

class OrderListActivity : BaseActivity() {
    /**
     * Tab selected at start; it falls back to 0, the first tab, when the "FDSAF" extra is absent.
     */
    private var index = 0
    /**
     * Order matters: getItem turns a page position into the same number as type, so each label's
     * index is the type its page requests.
     */
    private val names = arrayListOf("全部", "待付款", "待发货", "待收货", "待评价")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)

        index = intent.getIntExtra("FDSAF", 0)

        // The review tab is hidden on xiaomi channel builds
        BuildConfig.FLAVOR.let {
            // The match ignores case, so a flavor such as "prodXiaomi-xiaomi" or "prod-XIAOMI"
            // both drop the label.
            if(it.contains("-xiaomi", true)) {
                names.remove("待评价")
            }
        }

        // Runs after names is pruned, because the pager's getCount and getPageTitle read names
        // directly.
        initView()
    }

    private fun initView() {
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = names.size

            override fun getPageTitle(position: Int): CharSequence? = names[position]

            // Position 2 yields a fragment with type 2; a position outside 0..4 leaves arguments
            // unset, so type reads back as 0.
            override fun getItem(position: Int): Fragment {
                val f = ItemFragment()
                when (position) {
                    0 -> f.type = 0
                    1 -> f.type = 1
                    2 -> f.type = 2
                    3 -> f.type = 3
                    4 -> f.type = 4
                }
                return f
            }
        }
        tabLayout.setupWithViewPager(viewPager)
        // Set after setupWithViewPager so the tab strip follows the pager to the requested page.
        viewPager.currentItem = index
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#EA474A"))
    }

    class ItemFragment : BaseFragment() {
        // Kept in the arguments, so a page the pager restores after a recreate keeps it.
        var type: Int
            get() = arguments?.getInt("type") ?: 0
            set(value) { arguments = Bundle().apply { putInt("type", value) } }
        /**
         * Created in initView and handed to SimpleListRequestListener in initRequest, so initView
         * must run first.
         */
        private lateinit var adapter: _BaseRecyclerAdapter<OrderItem>
        private lateinit var loadData: LoadData<OrderListEntity>
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            return inflater.inflate(R.layout.fragment_order, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            initView()
            // Must follow initView, since initRequest reads the lateinit adapter.
            initRequest()
        }

        private fun initRequest() {
            loadData = LoadData<OrderListEntity>(Api.OrderList, this)
            loadData._setOnLoadingListener(SimpleListRequestListener(smartRefreshLayout, loadData, adapter))
            // The first load sends this page's type, read back from arguments.
            loadData._refreshData("type" to type)
        }

        private fun initView() {
            adapter = object : _BaseRecyclerAdapter<OrderItem>(R.layout.item_list_order) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: OrderItem) {
                    holder.getView<TextView>(R.id.tv_orderSn).text = s.order_sn
                    holder.getView<TextView>(R.id.tv_status).text = s.status_text
                    holder.getView<TextView>(R.id.tv_total).text = "共${s.total}件商品,合计:${s.order_amount}"
                    // Every branch sets tv_confirm visibility because holders are reused; a row
                    // once bound as payable would otherwise keep its button showing.
                    when(s.status_text){
                        "已取消"->{
                            holder.getView<TextView>(R.id.tv_confirm).visibility = View.GONE
                        }
                        "已发货"->{
                            holder.getView<TextView>(R.id.tv_confirm).visibility = View.GONE
                        }
                        "待收货"->{
                            if(s.need_shou=="1"){
                                holder.getView<TextView>(R.id.tv_confirm).visibility = View.VISIBLE
                                holder.getView<TextView>(R.id.tv_confirm).text="确认收货"
                            }else{
                                holder.getView<TextView>(R.id.tv_confirm).visibility = View.GONE
                            }
                        }
                        "待付款"->{
                            if(s.need_pay=="1"){
                                holder.getView<TextView>(R.id.tv_confirm).visibility = View.VISIBLE
                                holder.getView<TextView>(R.id.tv_confirm).text="去支付"
                            }else{
                                holder.getView<TextView>(R.id.tv_confirm).visibility = View.GONE
                            }
                        }
                        "待发货"->{
                            holder.getView<TextView>(R.id.tv_confirm).visibility = View.GONE
                        }
                        "待评价"->{
                            // Repeats the activity's flavor check, so the button also stays hidden
                            // in the first tab on those builds.
                            if(s.is_comment=="1"&&!BuildConfig.FLAVOR.contains("-xiaomi", true)){
                                holder.getView<TextView>(R.id.tv_confirm).visibility = View.VISIBLE
                                holder.getView<TextView>(R.id.tv_confirm).text="去评价"
                            }else{
                                holder.getView<TextView>(R.id.tv_confirm).visibility = View.GONE
                            }
                        }
                        else -> {
                            holder.getView<TextView>(R.id.tv_confirm).visibility = View.GONE
                        }
                    }
                    // A fresh nested adapter is built on every bind, fed this order's goods_list.
                    holder.getView<RecyclerView>(R.id.recyclerView).adapter = object : _BaseRecyclerAdapter<OrderGoodsEntity>(R.layout.item_list_order_goods, s.goods_list) {
                        override fun bindViewHolder(holder: _ViewHolder, position: Int, goods: OrderGoodsEntity) {
                            holder.getView<ImageView>(R.id.iv_image).let {
                                // dip(5) converts 5 dp to pixels, so on a density of 3 the corners
                                // round by 15 px.
                                Glide.with(it).load(goods.goods_thumb).apply(RequestOptions.bitmapTransform(RoundedCorners(it.context.dip(5)))).into(it)
                            }
                            holder.getView<TextView>(R.id.tv_name).text = goods.goods_name
                            holder.getView<TextView>(R.id.tv_count).text = "x" + goods.goods_number
                            holder.getView<TextView>(R.id.tv_market).text = "¥" + goods.goods_price
                            holder.getView<TextView>(R.id.tv_desc).text = goods.goods_attr

                            holder.rootView.setOnClickListener {
                                // The click lambda captures s from this bind, so a recycled row
                                // opens the order it currently shows.
                                startActivityForResult<OrderDetailActivity>(11, "EXTRA-ID" to s.order_id)
                            }
                        }
                    }

                    // The button only opens the detail screen; its text differs by status, but its
                    // action does not.
                    holder.getView<TextView>(R.id.tv_confirm).setOnClickListener {
                        startActivityForResult<OrderDetailActivity>(11, "EXTRA-ID" to s.order_id)
                    }

                    holder.getView<View>(R.id.tv_detail).setOnClickListener {
                        startActivityForResult<OrderDetailActivity>(11, "EXTRA-ID" to s.order_id)
                    }

                    holder.rootView.setOnClickListener {
                        startActivityForResult<OrderDetailActivity>(11, "EXTRA-ID" to s.order_id)
                    }
                }

                override fun getEmptyLayoutResource(): Int = R.layout.layout_empty
            }
            // requireView works here because initView is called from onViewCreated.
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // Only resultCode is checked, so any request returning RESULT_OK triggers a reload.
            if(resultCode == Activity.RESULT_OK){
                loadData._reLoadData(true)
            }
        }
    }
}
