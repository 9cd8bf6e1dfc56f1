/*
 * Shows one order's details, fetched by the id passed in the launching intent, and lets the user
 * pay for it or confirm receipt. onCreate registers for EventBus events, wires static click
 * handlers and creates the pay helper, then starts the detail request; each successful response
 * goes to initData, which fills every view and rebuilds the goods list. Confirming receipt, a
 * successful payment event and a successful comment result each set RESULT_OK and then reload the
 * detail or recreate the screen. data stays null until the first response arrives, and the copy
 * handler reads it.
 */
package com.solvotra.qwapp.ui.order

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.solvotra.qwapp.BuildConfig
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.LogisticsEntity
import com.solvotra.qwapp.entity.OrderDetailEntity
import com.solvotra.qwapp.entity.PayCallBack
import com.solvotra.qwapp.entity.WxpayString
import com.solvotra.qwapp.manager.PayHelp
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.solvotra.qwapp.ui.main.MainActivity
import com.solvotra.qwapp.ui.main.openKefu
import com.solvotra.qwapp.widget.ShapeUtils
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Systems

import kotlin.text.contains

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.startActivityForResult
import org.json.JSONArray

class OrderDetailActivity : BaseActivity() {

    /**
     * Order id read from the "EXTRA-ID" extra; sent as the path id for both the detail and the
     * receipt request.
     */
    lateinit var orderId: String
    /**
     * Detail request; its listener passes each result to initData, and it is re-run after receipt,
     * a comment result or recreate().
     */
    lateinit var loadData: LoadData<OrderDetailEntity>
    /**
     * Latest detail response, kept so onClick can read the order number after loading.
     */
    private var data: OrderDetailEntity? = null
    /**
     * Confirm-receipt request, which returns no body; on completion it re-runs the detail request.
     */
    lateinit var takeData: LoadData<Void>
    /**
     * Created in initView before any data is loaded, so the pay buttons that initData wires up can
     * use it without a null check.
     */
    private var payHelp: PayHelp? = null

    /**
     * The layout must be set before initView and initRequest look up views, and registration comes
     * first so a payment event is not missed while the screen is open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        orderId = intent.getStringExtra("EXTRA-ID").toString()
        EventBus.getDefault().register(this)
        initView()
        initRequest()
    }

    /**
     * Both requests are built here, but only the detail request is started; the receipt request
     * waits for the dialog's positive button.
     */
    private fun initRequest() {
        val context = this
        takeData = LoadData<Void>(Api.OrderTake, context).apply {
            _setOnLoadingListener(object : SimpleProgressRequestListener<Void>(context) {
                // Marking the result OK tells the caller the order changed even though this screen
                // stays open.
                override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                    showToast(result.message)
                    loadData._reLoadData(true)
                    setResult(Activity.RESULT_OK)
                }
            })
        }
        loadData = LoadData<OrderDetailEntity>(Api.OrderDetail, context).apply {
            val layout = findViewById<FrameLayout>(R.id.layout_context)
            // The helper is bound to the content frame, which presumably shows loading or error
            // states there while the detail request runs.
            _setOnLoadingListener(object : LoadingHelper<OrderDetailEntity>(layout, this) {
                override fun __onComplete(request: HttpRequest?, result: IHttpResult<OrderDetailEntity>) {
                    initData(result.data)
                }
            })
        }
        loadData._refreshData(LoadData.URL_PATH_ID to orderId)
    }

    /**
     * Called for every successful detail response, so it overwrites all views and replaces the
     * list adapter rather than appending to it.
     */
    fun initData(data: OrderDetailEntity) {
        this.data = data
        val orderInfo = data.status
        val iv_icon=findViewById<ImageView>(R.id.iv_icon)
        Glide.with(iv_icon).load(orderInfo.ico).into(iv_icon)
        val iv_topBg=findViewById<ImageView>(R.id.iv_topBg)
        Glide.with(iv_topBg).load(orderInfo.bg_img).apply(RequestOptions.bitmapTransform(RoundedCorners(dip(8)))).into(iv_topBg)
        // bg_color must be a string that Color.parseColor accepts, such as "#FF8800"; otherwise
        // that call throws IllegalArgumentException.
        findViewById<ImageView>(R.id.iv_topBg).background= ShapeUtils.getRoundRectDrawable(15,15,15,15,Color.parseColor(orderInfo.bg_color),true,0)
        findViewById<TextView>(R.id.tv_status).text = orderInfo.name
        findViewById<TextView>(R.id.tv_statusDesc).text = orderInfo.txt
        val info = data.order
        findViewById<TextView>(R.id.tv_name).text = info.consignee + "  " + data.mobile
        findViewById<TextView>(R.id.tv_address).text = info.address
        findViewById<TextView>(R.id.tv_goodsPrice).text = "¥" + info.goods_amount
        findViewById<TextView>(R.id.tv_freight).text = "¥" + info.shipping_fee
        // Missing discount fields fall back to "0", so a null payment discount shows as "¥0".
        findViewById<TextView>(R.id.tv_discountPay).text = "¥" + (info.payment_discount_price ?: "0")
        findViewById<TextView>(R.id.tv_discountActive).text = "¥" + (info.cod_discount_price ?: "0")
        findViewById<TextView>(R.id.tv_discount).text = "共优惠: ¥" + (info.total_jian ?: "0")
        findViewById<TextView>(R.id.tv_total).text = "¥" + info.order_amount
        findViewById<TextView>(R.id.tv_date).text = info.add_time
        findViewById<TextView>(R.id.tv_orderSn).text = info.order_sn
        findViewById<TextView>(R.id.tv_payWay).text = info.pay_name
        // The logistics row is shown only when a tracking number exists; tapping it opens the
        // logistics screen for this order.
        if (info.invoice_no.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_logistics).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_logistics).visibility = View.VISIBLE
            // 物流信息只有是非空对象时才解析
            val wuliu = data.wuliu
            // The field may arrive as a list or as a map, so it is parsed only when it is a
            // non-empty map. For example, an empty array yields null, and the row then gets null
            // text.
            val logistics = if (wuliu == null || wuliu is JSONArray || wuliu !is Map<*, *> || wuliu.isEmpty()) {
                null
            } else {
                // Converting the map to JSON and back with Gson turns the generic map into a typed
                // entity.
                Gson().let { it.fromJson(it.toJson(wuliu), LogisticsEntity::class.java) }
            }
            findViewById<TextView>(R.id.tv_logistics).text=logistics?.content
        }
        // A null pay_id becomes "", which matches no branch, so the tag keeps its layout defaults.
        when (info.pay_id ?: "") {
            "4" -> {
                findViewById<TextView>(R.id.tv_payTag).text = "支"
                findViewById<TextView>(R.id.tv_payTag).setBackgroundResource(R.drawable.pay_ali_corners_bg)
            }
            "12" -> {
                findViewById<TextView>(R.id.tv_payTag).text = "微"
                findViewById<TextView>(R.id.tv_payTag).setBackgroundResource(R.drawable.pay_wx_corners_bg)
            }
            "3" -> {
                findViewById<TextView>(R.id.tv_payTag).text = "货"
                findViewById<TextView>(R.id.tv_payTag).setBackgroundResource(R.drawable.pay_dao_corners_bg)
            }
        }
        val activity = this@OrderDetailActivity
        // need_pay is checked before need_shou, so when both are "1" only the pay button appears.
        if (data.need_pay == "1") {
            findViewById<TextView>(R.id.tv_confirm).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_confirm).text = "立即支付"
            findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
                // pay_id is read again when tapped and decides which PayHelp call runs; for any
                // other id the tap does nothing. The outcome comes back through the PayCallBack
                // event.
                when (data.order.pay_id) {
                    "4" -> {
                        if (!data.order.alipay_string.isNullOrBlank()) {
                            payHelp!!.alipay(data.order.alipay_string)
                        }
                    }
                    "12" -> {
                        val wxpay = data.order.wxpay_string
                        // The same map-only check as for the logistics field: a list, an empty map
                        // or null means no WeChat Pay call is made.
                        val wxpayString = if (wxpay == null || wxpay is JSONArray || wxpay !is Map<*, *> || wxpay.isEmpty()) {
                            null
                        } else {
                            Gson().let { it.fromJson(it.toJson(wxpay), WxpayString::class.java) }
                        }
                        wxpayString?.let {
                            payHelp!!.wxPay(it)
                        }
                    }
                }
            }
        } else if (data.need_shou == "1") {
            findViewById<TextView>(R.id.tv_confirm).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_confirm).text = "确认收货"
            findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
                activity.alert {
                    message = "确认收货么？"
                    positiveButton(android.R.string.ok) {
                        // Sends the confirm-receipt request for this order only after the user
                        // accepts the dialog.
                        takeData._refreshData(LoadData.URL_PATH_ID to orderId)
                    }
                    negativeButton(android.R.string.cancel) {
                    }
                }.show()
            }
        } else {
            findViewById<TextView>(R.id.tv_confirm).visibility = View.GONE
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = object : _BaseRecyclerAdapter<OrderDetailEntity.Goods>(R.layout.item_list_order_goods, data.goods_list) {

            override fun bindViewHolder(holder: _ViewHolder, position: Int, goods: OrderDetailEntity.Goods) {
                val img = holder.getView<ImageView>(R.id.iv_image)
                Glide.with(img).load(goods.goods_thumb).apply(RequestOptions.bitmapTransform(RoundedCorners(dip(5)))).into(img)
                holder.getView<TextView>(R.id.tv_name).text = goods.goods_name
                holder.getView<TextView>(R.id.tv_count).text = "x" + goods.goods_number
                holder.getView<TextView>(R.id.tv_market).text = "¥" + goods.goods_price
                holder.getView<TextView>(R.id.tv_desc).text = goods.goods_attr
                // The comment button needs can_pinglun == "1" and a build flavor whose name lacks
                // the shown marker, compared case-insensitively.
                if (goods.can_pinglun == "1" && !BuildConfig.FLAVOR.contains("-xiaomi", true)) {
                    holder.getView<View>(R.id.tv_comment).visibility = View.VISIBLE
                    holder.getView<View>(R.id.tv_comment).setOnClickListener {
                        // Request code 22 is the value that onActivityResult checks to reload
                        // after a comment.
                        activity.startActivityForResult<OrderCommentActivity>(22, "EXTRA-ID" to goods.order_id, "data" to goods.goods_id, "value" to goods.goods_thumb)
                    }
                } else {
                    holder.getView<View>(R.id.tv_comment).visibility = View.GONE
                }
                holder.rootView.setOnClickListener {
                    // A row tap opens the product page with the goods id and its spm value.
                    AnkoInternals.internalStartActivity(activity, GoodsDetailActivity::class.java, arrayOf("EXTRA-ID" to goods.goods_id, "KEY" to goods.spm))
                }
            }
        }
    }

    /**
     * The four fixed controls share the activity's onClick, which switches on the view id.
     */
    private fun initView() {
        findViewById<FrameLayout>(R.id.layout_service).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.layout_goShop).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_copy).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_logistics).setOnClickListener(this)
        payHelp = PayHelp(this)
    }


    //MARK:支付结果回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeStoreInfo(info: PayCallBack) {
        // Only successful payments react. recreate() rebuilds the activity, so onCreate runs again
        // and fetches the updated order.
        if (info.isSuccess) {
            setResult(Activity.RESULT_OK)
            recreate()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_service -> {
                openKefu("订单详情", v.context as Activity)
            }
            R.id.tv_copy -> {
                // The non-null assertion relies on the detail having loaded before the copy
                // control is tapped.
                _Systems.copy(this, data!!.order_sn)
                showToast("已复制订单编号")
            }
            R.id.tv_logistics -> {
                AnkoInternals.internalStartActivity(this, OrderLogisticsActivity::class.java, arrayOf("EXTRA-ID" to orderId))
            }
            R.id.layout_goShop -> {
                val intent = Intent(this, MainActivity::class.java)
                // With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
                // including this one, are finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering pairs with the registration in onCreate, so the bus stops delivering
        // events to a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Only the comment screen's result (code 22) triggers a reload, and RESULT_OK is
            // passed on to this screen's caller.
            if (requestCode == 22) {
                setResult(Activity.RESULT_OK)
                loadData._reLoadData(true)
            }
        }
    }
}
