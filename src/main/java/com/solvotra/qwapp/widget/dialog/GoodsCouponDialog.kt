/*
 * Shows a bottom-anchored dialog with a transparent background and two lists for one goods item:
 * coupons that can be claimed, and full-reduction offers that open a detail screen. The owner
 * fills both lists through setData and setFullReduceData after construction, while init only
 * builds the views and the claim request. Tapping a coupon's button sends a logged-out user to
 * login and closes the dialog. A logged-in tap fires the shared claim request with that coupon's
 * id, and a per-click callback flips the coupon to claimed and redraws the list.
 */
package com.solvotra.qwapp.widget.dialog

import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.GoodsDetailEntity
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.solvotra.qwapp.tools.refreshDataForExtra
import com.solvotra.qwapp.ui.user.ActiveDetailActivity
import com.solvotra.qwapp.ui.user.LoginActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.app._BaseDialog
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

class GoodsCouponDialog(private val activity: BaseActivity) : _BaseDialog(activity) {
    private lateinit var adapter: _BaseRecyclerAdapter<GoodsDetailEntity.GoodsCoupon>
    private lateinit var fullReduceAdapter: _BaseRecyclerAdapter<GoodsDetailEntity.Reduce>
    /**
     * One claim request shared by every coupon row; each tap reuses it with a different bid extra.
     */
    private lateinit var getData: LoadData<Void>


    init {
        setContentView(R.layout.dialog_goods_coupon)
        _setBackgroundColor(Color.TRANSPARENT)
        _setGravity(Gravity.BOTTOM)

        // initView runs before initRequest, which works because the coupon buttons only read the
        // lateinit getData when tapped, after init has returned.
        initView()
        initRequest()

    }

    private fun initRequest() {
        // The listener shows the server message for every completed claim; the row change is
        // supplied per click through refreshDataForExtra, not here.
        getData = LoadData<Void>(Api.GetCoupon, activity).also { req ->
            req._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(activity){
                override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                    activity.showToast(result.getMessage())
                }
            })
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_close)
            .setOnClickListener { dismiss() }

        findViewById<ImageView>(R.id.iv_close)
            .setOnClickListener { dismiss() }

        adapter = object :_BaseRecyclerAdapter<GoodsDetailEntity.GoodsCoupon>(R.layout.item_list_goods_coupon){
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: GoodsDetailEntity.GoodsCoupon) {
                holder.getView<TextView>(R.id.tv_value).text = s.money
                holder.getView<TextView>(R.id.tv_name).text = s.type
                // min is the spending threshold shown in the description, so a coupon with min 100
                // reads as 满100使用.
                holder.getView<TextView>(R.id.tv_desc).text = "满${s.min}使用"
                holder.getView<TextView>(R.id.tv_date).text = "使用期限:${s.use_time}"
                // A claimed coupon shows "已领取" on a fully transparent button (alpha 00) with all
                // its texts muted to one color. Unclaimed rows get the layout's button and colors
                // back, as a row may be reused from a claimed one.
                if (s.disable) {
                    holder.getView<TextView>(R.id.tv_confirm)
                        .text = "已领取"
                    holder.getView<TextView>(R.id.tv_confirm).backgroundColor = Color.parseColor("#00ffffff")
                    arrayOf(
                        R.id.tv_confirm,
                        R.id.tv_value,
                        R.id.tv_desc,
                        R.id.tv_date,
                        R.id.tv_name,
                        R.id.tv_pric_prefix)
                    .forEach {
                        holder.getView<TextView>(it).textColor = Color.parseColor("#ffb999");
                    }
                }else{
                    holder.getView<TextView>(R.id.tv_confirm)
                        .text = "立即领取"
                    holder.getView<TextView>(R.id.tv_confirm).setBackgroundResource(R.drawable.gu_btn_red)
                    holder.getView<TextView>(R.id.tv_confirm).textColor = Color.WHITE
                    arrayOf(R.id.tv_value, R.id.tv_desc, R.id.tv_date, R.id.tv_name, R.id.tv_pric_prefix)
                    .forEach {
                        holder.getView<TextView>(it).textColor = context.resources.getColor(R.color.font_red)
                    }
                }
                // The listener is set again on every bind, so a recycled row's button always acts
                // on the coupon now bound to it, not on the one it showed before.
                holder.getView<TextView>(R.id.tv_confirm).setOnClickListener {
                    if(!UserInfoManager.isLogin()){
                        activity.startActivity<LoginActivity>()
                        dismiss()
                    }else{
                        // mark the coupon as claimed once the request succeeds
                        getData.refreshDataForExtra("bid" to s.id){
                            s.disable = true
                            // Rebinds every row, and bindViewHolder then paints this coupon with
                            // the claimed style because its disable flag is now true.
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = this@GoodsCouponDialog.adapter
        }

        fullReduceAdapter = object :_BaseRecyclerAdapter<GoodsDetailEntity.Reduce>(R.layout.item_list_goods_fullreduce){
            // The item is nullable here, unlike in the coupon binding, so the title, bname and the
            // id passed to the detail screen go through safe calls and may be null.
            override fun bindViewHolder(holder: _ViewHolder, position: Int, t: GoodsDetailEntity.Reduce?) {
                holder.getView<TextView>(R.id.tv_type).text = t?.title
                holder.getView<TextView>(R.id.tv_title).text = t?.bname
                holder.rootView.setOnClickListener {
                    // The offer id reaches the detail screen as the EXTRA-ID extra.
                    activity.startActivity<ActiveDetailActivity>("EXTRA-ID" to t?.id)
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView_full_reduce).apply {
            adapter = fullReduceAdapter
        }
    }

    fun setData(list: List<GoodsDetailEntity.GoodsCoupon>?) {
        // The owner calls this after construction; each row's claimed styling then follows that
        // coupon's disable flag at bind time.
        adapter._setItemToUpdate(list)
    }

    fun setFullReduceData(list: List<GoodsDetailEntity.Reduce>?) {
        fullReduceAdapter._setItemToUpdate(list)
    }

    /**
     * Exposes the constructor's activity, which the dialog otherwise keeps private.
     */
    fun getActivity(): BaseActivity {
        return activity
    }
}
