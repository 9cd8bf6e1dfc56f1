/*
 * Shows the cart from a CartList load and keeps the totals bar up to date. The CheckCart,
 * ModifyCartNum and DelCart requests share one ShopCarCalcListener, and GoodsCollectBatch reports
 * through ShopCarToastListener. Select-all sends check_ids or no_check_ids to CheckCart. Edit mode
 * only marks goods locally with isCheck and sends their rec_ids to delete or collect. The cart
 * loads again when the tab is shown and when an activity started with code 22 returns, and each
 * load replaces the list, redraws the totals and schedules ShopCarRunnable one second later.
 */
package com.solvotra.qwapp.ui.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.CarTotalEntity
import com.solvotra.qwapp.entity.ShoppingCarEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleRefreshRequestListener
import com.solvotra.qwapp.tools.refreshDataForExtra
import com.solvotra.qwapp.ui.order.OrderConfirmActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import kotlinx.android.synthetic.main.fragment_shop_car.*

// 购物车
class ShopCarFragment : BaseFragment() {
    val adapter = ShopCarListAdapter(this)
    lateinit var loadData: LoadData<ShoppingCarEntity>
    lateinit var checkData: LoadData<CarTotalEntity>
    lateinit var updateData: LoadData<CarTotalEntity>
    lateinit var delData: LoadData<CarTotalEntity>
    lateinit var collectData: LoadData<Void>
    // The delayed ShopCarRunnable and the posted tv_all update both go through this one
    // main-thread handler, so a single removeCallbacksAndMessages(null) clears both.
    val handler = Handler(Looper.getMainLooper())
    /** Set by ShopCarListAdapter on each group bind; not read here. */
    var carGoodsAdapter: _BaseRecyclerAdapter<ShoppingCarEntity.Good>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shop_car, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.adapter = adapter
        tv_all.setOnClickListener(this)
        tv_submit.setOnClickListener(this)
        tv_edit.setOnClickListener(this)
        tv_allEdit.setOnClickListener(this)
        tv_delete.setOnClickListener(this)
        tv_collect.setOnClickListener(this)
        initRequest()
    }

    private fun initRequest() {
        loadData = LoadData(Api.CartList, this)
        loadData._setOnLoadingListener(object : SimpleRefreshRequestListener<ShoppingCarEntity>(smartRefreshLayout, loadData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<ShoppingCarEntity>) {
                adapter._setItemToUpdate(result.data.goods_list)
                tv_allEdit.isSelected = false
                // Drops whatever the last load queued, so repeated refreshes leave at most one
                // ShopCarRunnable pending from here.
                handler.removeCallbacksAndMessages(null)
                showCalc(result.data.total)
                handler.postDelayed(ShopCarRunnable(this@ShopCarFragment), 1000L)
            }
        })
        checkData = LoadData(Api.CheckCart, this)
        checkData._setOnLoadingListener(ShopCarCalcListener(this))
        updateData = LoadData(Api.ModifyCartNum, this)
        updateData._setOnLoadingListener(ShopCarCalcListener(this))
        delData = LoadData(Api.DelCart, this)
        delData._setOnLoadingListener(ShopCarCalcListener(this))
        collectData = LoadData(Api.GoodsCollectBatch, this)
        collectData._setOnLoadingListener(ShopCarToastListener(this))
        // The first load is sent only after every listener is set, so no early answer goes
        // unreported.
        loadData._refreshData()
    }

    private fun allGoods() = adapter.listData.flatMap { it.goods }

    /** rec_ids of the goods checked in edit mode, joined by ","; null (with a toast) when none. */
    private fun checkedRecIds(): String? {
        val goods = allGoods().filter { it.isCheck }
        if (goods.isEmpty()) {
            showToast("请选择商品")
            return null
        }
        // Two checked goods give their two rec_ids joined as one comma-separated string, each
        // produced by GoodRecIdMapper.
        return goods.joinToString(",", transform = GoodRecIdMapper)
    }

    fun showCalc(data: CarTotalEntity?) {
        if (data == null) return
        tv_total.text = "￥" + data.total
        tv_jian.text = "已优惠￥" + data.jian
        tv_submit.text = "结算(${data.num})"
        // A count of 0 disables checkout.
        tv_submit.isEnabled = data.num > 0
        // Posted, so it runs after the request's own success callback has updated can_handsel.
        handler.post {
            // Goods with can_handsel "2" never count. "0","0","2" selects tv_all, "0","1" does
            // not, and all "2" leaves it unselected.
            val goods = allGoods().filter { it.can_handsel != "2" }
            tv_all.isSelected = goods.isNotEmpty() && goods.all { it.can_handsel == "0" }
        }
    }

    /** Shows the time left until expiryAt (seconds), hidden when there is none or it has passed. */
    fun timeToUI(holder: _ViewHolder, expiryAt: Long, activeExpiryAt: Long) {
        val view = holder.getView<TextView>(R.id.tv_time)
        // expiryAt is in seconds and the remainder is truncated to whole seconds. For example,
        // 3725 s left prints 剩余 01:02:05, and hours do not wrap into days, so 90000 s prints
        // 25:00:00.
        val left = (expiryAt * 1000 - System.currentTimeMillis()) / 1000
        if (expiryAt <= 0 || left <= 0) {
            view.visibility = View.GONE
            return
        }
        view.visibility = View.VISIBLE
        view.text = String.format("剩余 %02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_all -> {
                // The same eligibility rule as in showCalc applies. tv_all's current state picks
                // the request: a selected box sends no_check_ids and an unselected one sends
                // check_ids.
                val goods = allGoods().filter { it.can_handsel != "2" }
                if (goods.isEmpty()) return
                if (tv_all.isSelected)
                    // The pair array goes as one parameter. While checkData is still loading, the
                    // click is dropped and its action never runs.
                    checkData.refreshDataForExtra("no_check_ids" to goods.joinToString(",", transform = GoodRecIdMapper), onComplete = ShopCarUnselectAllAction(goods, this))
                else
                    checkData.refreshDataForExtra("check_ids" to goods.joinToString(",", transform = GoodRecIdMapper), onComplete = ShopCarSelectAllAction(goods, this))
            }
            // Returning with code 22 reloads the cart in onActivityResult, whatever the result.
            R.id.tv_submit -> startActivityForResult(Intent(requireActivity(), OrderConfirmActivity::class.java), 22)
            R.id.tv_edit -> {
                tv_edit.isSelected = !tv_edit.isSelected
                tv_edit.text = if (tv_edit.isSelected) "完成" else "编辑"
                layout_calc.visibility = if (tv_edit.isSelected) View.GONE else View.VISIBLE
                layout_edit.visibility = if (tv_edit.isSelected) View.VISIBLE else View.GONE
                // Entering or leaving edit mode clears every local check, so marks never carry
                // over between modes.
                allGoods().forEach { it.isCheck = false }
                tv_allEdit.isSelected = false
                adapter.notifyDataSetChanged()
            }
            R.id.tv_allEdit -> {
                tv_allEdit.isSelected = !tv_allEdit.isSelected
                // Only the local isCheck changes and nothing is sent; goods with can_handsel "2"
                // are marked too.
                allGoods().forEach { it.isCheck = tv_allEdit.isSelected }
                adapter.notifyDataSetChanged()
            }
            // Nothing is sent when no good is checked, and ShopCarAutoRefreshAction runs only
            // after the delete or collect request succeeds.
            R.id.tv_delete -> checkedRecIds()?.let { delData.refreshDataForExtra("rec_ids" to it, onComplete = ShopCarAutoRefreshAction(this)) }
            R.id.tv_collect -> checkedRecIds()?.let { collectData.refreshDataForExtra("rec_ids" to it, onComplete = ShopCarAutoRefreshAction(this)) }
        }
    }

    // Code 22: back from GoodsDetailActivity (no result is set there) or from OrderConfirmActivity.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 22) loadData._refreshData()
    }

    // The cart tab is hidden and shown by MainActivity; the cart may have changed meanwhile.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) loadData._refreshData()
    }

    override fun onDestroyView() {
        // Cleared before the views go, so neither the delayed runnable nor a posted tv_all update
        // runs against them.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
}
