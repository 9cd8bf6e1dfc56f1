/*
 * Shows the user's coupons on three tabs, each page being its own ItemFragment. The pager position
 * becomes the fragment's type. That type is both the path id sent with the coupon request and the
 * switch for how rows behave. On the first tab, a tap on a row or on either of its two links opens
 * the coupon detail. On the other tabs, rows are dimmed and this code sets no click listeners on
 * them.
 */
package com.solvotra.qwapp.ui.user

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.CouponListEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleListRequestListener
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import kotlinx.android.synthetic.main.activity_coupon.*
import kotlinx.android.synthetic.main.fragment_coupon.*
import org.jetbrains.anko.startActivity

class CouponActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon)

        initView()
    }

    private fun initView() {
        // getCount is names.size, so positions run from 0 to 2, and getPageTitle takes each tab
        // label from the same array.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            val names = arrayOf("可使用", "已使用", "已过期")
            // The pager calls getItem only for pages it has not created yet; a page restored later
            // gets its type back from its arguments.
            override fun getItem(position: Int) = ItemFragment().also { it.type = position }
            override fun getCount() = names.size
            override fun getPageTitle(position: Int) = names[position]
        }
        // setupWithViewPager builds one tab per page, with titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
        // 这里是tab底部的横线的颜色,改为红色
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#EA474A"))
    }

    /**
     * 优惠券列表页
     */
    class ItemFragment : Fragment() {
        private lateinit var adapter: _BaseRecyclerAdapter<CouponListEntity>
        private lateinit var loadData: LoadData<List<CouponListEntity>>
        /**
         * Kept in the arguments, so a page the pager restores after a recreate keeps it. Defaults
         * to 0, the usable tab, until getItem sets it.
         */
        var type: Int
            get() = arguments?.getInt("type") ?: 0
            set(value) { arguments = Bundle().apply { putInt("type", value) } }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_coupon, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // initView must come first, because the list listener in initRequest is built with the
            // adapter it creates.
            initView()
            initRequest()
        }

        private fun initRequest() {
            // Each fragment holds its own loader, so the three tabs load and refresh separately.
            loadData = LoadData(Api.CouponForType, this)

            loadData._setOnLoadingListener(SimpleListRequestListener(smartRefreshLayout, loadData, adapter))
            // The tab's type is sent as the URL's path id, so each page loads its own
            // list.
            loadData._setRequestParams(LoadData.URL_PATH_ID to type)
            smartRefreshLayout.autoRefresh()
        }

        private fun initView() {
            adapter = object : _BaseRecyclerAdapter<CouponListEntity>(R.layout.item_list_coupon) {
                override fun getEmptyLayoutResource() = R.layout.layout_empty

                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: CouponListEntity) {
                    holder.getView<TextView>(R.id.tv_price).text = s.money.toString()
                    holder.getView<TextView>(R.id.tv_desc).text = s.des
                    holder.getView<TextView>(R.id.tv_last).text = s.use_time + "后过期"


                    // Only type 0 opens the coupon detail. The detail link, the usage link and the
                    // whole row all pass the same coupon id.
                    if (type == 0) {
                        holder.getView<View>(R.id.tv_detail).setOnClickListener {
                            requireActivity().startActivity<CouponDetailActivity>("EXTRA-ID" to s.id)
                        }
                        holder.getView<View>(R.id.tv_useDesc).setOnClickListener {
                            requireActivity().startActivity<CouponDetailActivity>("EXTRA-ID" to s.id)
                        }
                        holder.rootView.setOnClickListener {
                            requireActivity().startActivity<CouponDetailActivity>("EXTRA-ID" to s.id)
                        }
                    } else {
                        // Rows on the other two tabs are drawn at half opacity. A fragment's type
                        // never changes, so every row in one list takes this same branch, and
                        // recycled holders need no alpha reset.
                        holder.rootView.alpha = 0.5f
                    }
                }
            }
            recyclerView.adapter = adapter
        }
    }
}
