/*
 * Shows the order preview for a checkout and submits the final order. onCreate reads the item
 * extras and registers for EventBus. initRequest then fetches the preview, whose result goes to
 * initData. initData fills the address, coupon, promotion, goods, add-on and payment sections and
 * keeps the response in `data`. Taps on add-ons, payment methods or coupons change fields of
 * `data` or `jgPric`, and each one ends in calc, which recomputes the shown totals. Submitting
 * sends the same item extras plus the choices. Online payment finishes through a PayCallBack
 * event, and cash on delivery finishes directly.
 */
package com.solvotra.qwapp.ui.order

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions.bitmapTransform
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.AddressEntity
import com.solvotra.qwapp.entity.CreateOrderEntity
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.entity.PayCallBack
import com.solvotra.qwapp.entity.PreConfirmOrderEntity
import com.solvotra.qwapp.entity.PreConfirmOrderEntity.Goods
import com.solvotra.qwapp.manager.PayHelp
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.solvotra.qwapp.ui.user.AddressActivity
import com.solvotra.qwapp.ui.user.AddressAppendActivity
import com.solvotra.qwapp.ui.user.WebActivity
import com.solvotra.qwapp.widget.dialog.ConfirmOrderActiveDialog
import com.solvotra.qwapp.widget.dialog.SelectCouponDialog
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Doubles
import com.zhusx.core.utils._Systems

import kotlinx.android.synthetic.main.activity_order_confirm.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.json.JSONArray

import kotlin.math.min

/**
 * Passed both to createWXAPI and to registerApp before the check for an installed WeChat app when
 * the payment list is filtered.
 */
private const val WX_PAY_APP_ID = "YOUR_WECHAT_APP_ID"

class OrderConfirmActivity : BaseActivity() {
    /**
     * Order-creation request; its listener picks the next step from the pay_id that comes back.
     */
    private lateinit var submitData: LoadData<CreateOrderEntity>
    /**
     * Preview request; it is sent once in initRequest and again after an address comes back from
     * request code 11.
     */
    private lateinit var loadData: LoadData<PreConfirmOrderEntity>
    internal var payHelp: PayHelp? = null
    private var couponDialog: SelectCouponDialog? = null
    /**
     * Selected payment method id; the payment adapter compares it with each row to mark the
     * selection, and it is sent on submit.
     */
    private var payId: String? = null
    private var bonusId: String? = null
    /**
     * Address used for submit; it stays null while no address with a non-blank id is shown, which
     * blocks submit.
     */
    internal var address: AddressEntity? = null
    /**
     * Address returned by the address screens; it takes priority over the server's address on
     * every later initData.
     */
    private var pickedAddress: AddressEntity? = null
    /**
     * Set only by initData, so every handler that reads it needs the preview to have loaded first.
     */
    private lateinit var data: PreConfirmOrderEntity
    private lateinit var adapter: _BaseRecyclerAdapter<Goods>
    private lateinit var moreGoodsAdapter: _BaseRecyclerAdapter<Goods>
    /**
     * When false, the goods list shows at most 5 rows; the "view all" text toggles it.
     */
    private var isExpand: Boolean = false

    /**
     * Sum of goods_price over the checked add-on goods, added to the goods amount in calc and in
     * the free-shipping checks.
     */
    private var jgPric: Double = 0.toDouble()
    /**
     * When non-null, back navigation shows an overlay instead of leaving.
     */
    private var unsettled_tips: Link? = null
    /**
     * Set only for Alipay and WeChat orders, then read when the PayCallBack event arrives.
     */
    private var orderId: String? = null
    /**
     * "1" when a goods id was passed in, otherwise null; it is sent with both the preview and the
     * submit request.
     */
    private var is_single: String? = null

    private var goods_id: String? = null
    private var spm: String? = null
    private var product_id: String? = null
    private var num: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_confirm)
        // These four extras are sent unchanged with both the preview and the submit request.
        goods_id = intent?.getStringExtra("EXTRA-ID")
        spm=intent?.getStringExtra("KEY")
        product_id=intent?.getStringExtra("data")
        num=intent?.getStringExtra("EXTRA-num")
        if(goods_id!=null){
            is_single="1"
        }


        // Paired with unregister in onDestroy; it lets changeStoreInfo receive payment results.
        EventBus.getDefault().register(this)

        // Listeners are attached before initRequest because the preview response fills views that
        // are already wired.
        initView()

        initRequest()
    }

    private fun initRequest() {
        submitData = LoadData(Api.ConfirmOrder, this)
        // The helper is created per response. Alipay ("4") and WeChat ("12") keep the order id and
        // wait for the PayCallBack event. Cash on delivery ("3") goes straight to the result
        // screen with the order id and the address mobile. Any other pay_id starts no action.
        submitData._setOnLoadingListener(object : SimpleProgressRequestListener<CreateOrderEntity>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<CreateOrderEntity>) {
                payHelp = PayHelp(this@OrderConfirmActivity)
                when(result.data.pay_id){
                    "4"->{
                        //支付宝
                        orderId=result.data.order_id
                        payHelp?.alipay(result.data.alipay_string)
                    }
                    "12"->{
                        //微信
                        orderId=result.data.order_id
                        payHelp?.wxPay(result.data.wxpay_string)
                    }
                    "3"->{
                        //货到支付
                        startActivity<OrderResultActivity>("EXTRA-ID" to result.data.order_id, "data" to address?.mobile)
                        // RESULT_OK is set before finish so that the caller receives it.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
        })

        loadData = LoadData(Api.PreConfirmOrder, this)
        // Loading state is shown in layout_context, and each successful response runs initData.
        loadData._setOnLoadingListener(object : LoadingHelper<PreConfirmOrderEntity>(layout_context, loadData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<PreConfirmOrderEntity>) {
                initData(result.data)
            }
        })

        // The first preview call carries only the item extras, without address, coupon or payment
        // choices.
        loadData._refreshData(
                "is_single" to is_single,
                "goods_id" to goods_id,
                "product_id" to product_id,
                "num" to num,
                "spm" to spm
        )

    }

    /**
     * Can run more than once, on load and after an address change. Each run rebuilds the adapters
     * from the new response, resets the payment selection to the first method and ends with calc.
     */
    internal fun initData(confirm: PreConfirmOrderEntity) {
        data = confirm

        //点击返回按钮显示的对话框
        unsettled_tips = confirm.unsettled_tips

        // 地址: the one picked on the address screens, else the server's
        val shownAddress = pickedAddress ?: confirm.address
        // With neither a picked nor a server address, both layouts keep their current visibility
        // and `address` keeps its previous value.
        if (shownAddress != null) {
            // An address object with a blank id shows the "add address" layout. `address` is
            // cleared here, so submit stops at its null check.
            if (shownAddress.address_id.isNullOrBlank()) {
                address = null
                layout_address.visibility = View.GONE
                layout_address2.visibility = View.VISIBLE
            } else {
                address = shownAddress
                layout_address.visibility = View.VISIBLE
                layout_address2.visibility = View.GONE
                //收货人
                tv_name.text = address?.consignee
                //联系电话
                tv_phone.text = address?.mobile
                tv_address.text = "${address?.province_name} ${address?.city_name} ${address?.district_name} ${address?.address}"
            }
        }

        // 优惠券
        if (!confirm.bonus_jian.isNullOrBlank()) {
            // This "已减" text is overwritten by the "¥" line near the end of initData and by calc.
            // tv_couponSelect keeps whatever this branch sets.
            layout_couponDiscount.visibility = View.VISIBLE
            tv_couponDiscount.text = confirm.bonus_jian
            bonusId = confirm.bonus_id
            // A bonus_id that is empty or "0" means no coupon is applied. The coupon container is
            // hidden, and tv_couponSelect stays tappable.
            if (bonusId.isNullOrEmpty() || bonusId == "0") {
                tv_couponSelect.text = "暂无可用优惠券"
                ll_coupon_contener.visibility = View.GONE
            } else {
                // bonus_list can arrive as a JSONArray or as a List. Each element is serialized
                // and read back by Gson as a Bonus. Any other type yields null, and no label is
                // changed.
                var bonus_list = confirm.bonus_list
                var bonusList: MutableList<PreConfirmOrderEntity.Bonus>? = mutableListOf()
                if (bonus_list is JSONArray) {
                    val gson = com.google.gson.Gson()
                    val jsonArray: JSONArray = bonus_list
                    val size = jsonArray.length()
                    for (i in 0 until size) {
                        bonusList!!.add(gson.fromJson(jsonArray[i].toString(), PreConfirmOrderEntity.Bonus::class.java))
                    }
                } else if (bonus_list is List<*>) {
                    val gson = com.google.gson.Gson()
                    val size = bonus_list.size
                    for (i in 0 until size) {
                        bonusList!!.add(gson.fromJson(gson.toJson(bonus_list[i]), PreConfirmOrderEntity.Bonus::class.java))
                    }
                }else{
                    bonusList = null
                }

                // The label comes from whichever listed coupon matches the applied bonus_id. With
                // duplicate ids, the last match wins.
                bonusList?.let {
                    for (bonusEntity in it){
                        if (bonusId==bonusEntity.bonus_id){
                            tv_couponSelect.text = "已减${bonusEntity.type_money}"
                            tv_couponDiscount.text = "已减${bonusEntity.type_money}"
                        }
                    }
                }

            }
        }

//        优惠信息
        if(confirm.active?.firstOrNull()?.act_id.isNullOrEmpty()){
            //无
        }else{
            // Only the first active entry is shown, and only when its act_id is non-empty.
            var activeEntity = confirm.active?.firstOrNull()
            if(activeEntity!=null){
                layout_activeDiscount.visibility = View.VISIBLE
                tv_activeDiscount.text = confirm.active_jian
                if(activeEntity.tag.isNullOrEmpty()){
                    tv_activeTag.visibility = View.GONE
                }else{
                    tv_activeTag.visibility = View.VISIBLE
                    tv_activeTag.text = activeEntity.tag
                }
            }
        }

        //商品列表
        adapter = object : _BaseRecyclerAdapter<PreConfirmOrderEntity.Goods>(R.layout.item_list_order_goods, confirm.goods_list) {
            // Images are cropped to 5dp rounded corners. Count and price are prefixed with "×" and
            // "¥".
            override fun bindViewHolder(holder: _ViewHolder?, position: Int, s: Goods) {
                val ivImage = holder!!.getView<ImageView>(R.id.iv_image)
                Glide.with(ivImage)
                        .load(s.goods_img)
                        .apply(bitmapTransform(RoundedCorners(ivImage.context.dip(5))))
                        .into(ivImage)
                holder.getView<TextView>(R.id.tv_name).text = s.goods_name
                holder.getView<TextView>(R.id.tv_count).text = "×${s.goods_number}"
                holder.getView<TextView>(R.id.tv_market).text = "¥${s.goods_price}"
                holder.getView<TextView>(R.id.tv_desc).text = s.goods_attr
            }

            // With 12 goods and isExpand false, 5 rows show; after the "view all" tap, all 12
            // show.
            override fun getItemCount(): Int {
                if (!isExpand) {
                    return min(super.getItemCount(), 5)
                } else {
                    return super.getItemCount()
                }
            }
        }
        // Gift rows reuse the gift layout and always carry the tag "赠品".
        recyclerViewGoods.adapter = adapter
        //促销
        recyclerViewBottomGift.adapter = object : _BaseRecyclerAdapter<PreConfirmOrderEntity.Gift>(R.layout.item_list_shopping_gift, confirm.gift_list) {
            override fun bindViewHolder(holder: _ViewHolder?, position: Int, s: PreConfirmOrderEntity.Gift) {
                holder!!.getView<TextView>(R.id.tv_goodsName).text = s.goods_name
                holder.getView<TextView>(R.id.tv_tag).text = "赠品"
            }
        }
        //查看全部数量
        tv_allGoods.text = "查看全部${confirm.goods_list.size}件商品"
        // The toggle text is needed only when the list exceeds the 5-row collapsed limit.
        if (confirm.goods_list.size > 5) {
            tv_allGoods.visibility = View.VISIBLE
        } else {
            tv_allGoods.visibility = View.GONE
        }
        //更多商品
        if (!confirm.jiagou?.jiagou_goods.isNullOrEmpty()) {
            // The add-on section appears only when jiagou_goods is non-empty. Each row shows the
            // add-on price and the struck-through market price.
            ll_moreGoodsContent.visibility = View.VISIBLE
            tv_jiagouTitle.text = confirm.jiagou?.jiagou_title
            // moreGoodsAdapter is assigned only in this branch, and only this file reads it, on
            // the next line.
            moreGoodsAdapter = object : _BaseRecyclerAdapter<PreConfirmOrderEntity.Goods>(R.layout.item_list_order_more_goods, confirm.jiagou.jiagou_goods) {

                override fun bindViewHolder(holder: _ViewHolder?, position: Int, s: PreConfirmOrderEntity.Goods) {
                    val ivImage = holder!!.getView<ImageView>(R.id.iv_image)
                    Glide.with(ivImage)
                            .load(s.goods_img)
                            .apply(bitmapTransform(RoundedCorners(ivImage.context.dip(5))))
                            .into(ivImage)
                    holder.getView<TextView>(R.id.tv_name).text = s.goods_name
                    holder.getView<TextView>(R.id.tv_addPrice).text = "加购价¥${s.goods_price}"
                    holder.getView<TextView>(R.id.tv_oldPrice).text = "¥${s.market_price}"
                    // Strike-through is added to the paint's other flags.
                    holder.getView<TextView>(R.id.tv_oldPrice).paint.flags = holder.getView<TextView>(R.id.tv_oldPrice).paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                    // iv_select starts unselected on bind. isCheck lives on the Goods object, so
                    // it survives rebinding but not a new preview.
                    val iv_select = holder.getView<View>(R.id.iv_select)
                    holder.rootView.setOnClickListener {
                        // The view takes the negated old state before the flag flips, so both end
                        // up equal.
                        iv_select.isSelected = !s.isCheck
                        s.isCheck = !s.isCheck

                        // The add-on sum is recomputed from every checked add-on rather than
                        // adjusted by one. For example, checks at 12.5 and 7.5 give 20.0.
                        jgPric = 0.00
                        if ((confirm.jiagou?.jiagou_goods.isNullOrEmpty())) {
                        } else {
                            for (goods in confirm.jiagou.jiagou_goods) {
                                if (goods.isCheck) {
                                    jgPric += goods.goods_price.toDouble()
                                }
                            }
                        }
                        //满减免运费
                        for (pay in confirm.pay_list){
                            // Only the currently selected payment method's threshold applies. For
                            // example, fee_goods_amount 80 plus jgPric 20 against fee_amount 99
                            // gives 100 ≥ 99, so fee becomes "0". Unchecking both gives 80 < 99,
                            // which restores ship_fee.
                            if (pay.id == payId){
                                if((confirm.fee_goods_amount.toDouble()+jgPric)>=pay.fee_amount.toDouble()){
                                    confirm.fee = "0"
                                }else{
                                    confirm.fee = confirm.ship_fee
                                }
                                break
                            }
                        }

                        calc()
                    }
                }
            }
            recyclerViewMoreGoods.adapter = moreGoodsAdapter
        }

        // The server's choice is kept for now; the block after the payment adapter replaces it
        // when the list is non-empty.
        payId = confirm.pay_id
        var confirmList = mutableListOf<PreConfirmOrderEntity.Pay>()
        // WeChat ("12") stays in the list only when the WeChat app is installed. Every other
        // method is kept.
        confirm.pay_list.forEach {
            if(it.id ?: "" == "12"){
                val wxapi = WXAPIFactory.createWXAPI(application, WX_PAY_APP_ID, true)
                wxapi.registerApp(WX_PAY_APP_ID)
                //微信不可用
                if (wxapi.isWXAppInstalled) {
                    confirmList.add(it)
                }
            }else{
                confirmList.add(it)
            }

        }
        // The filtered list replaces pay_list on the response, so later threshold loops see only
        // the methods that are shown.
        confirm.pay_list = confirmList.toList()

        //支付方式
        recyclerView.adapter = object : _BaseRecyclerAdapter<PreConfirmOrderEntity.Pay>(R.layout.item_list_order_pay, confirm.pay_list) {
            // Icons are mapped from ids "3", "4" and "12". Rows with any other id keep whatever
            // image the recycled view had.
            override fun bindViewHolder(holder: _ViewHolder?, position: Int, s: PreConfirmOrderEntity.Pay) {
                when (s.id ?: "") {
                    "3" -> holder!!.getView<ImageView>(R.id.iv_image).setImageResource(R.drawable.pay_hd)
                    "4" -> holder!!.getView<ImageView>(R.id.iv_image).setImageResource(R.drawable.buy_zfb)
                    "12" -> holder!!.getView<ImageView>(R.id.iv_image).setImageResource(R.drawable.pay_wx)
                }
                holder!!.getView<TextView>(R.id.tv_name).text = s.name
                holder.getView<TextView>(R.id.tv_desc).text = s.txt
                val ivSelect = holder.getView<View>(R.id.iv_select)
                // Rows are marked by string equality with payId, so a null payId matches a row
                // whose id is null.
                ivSelect.isSelected = payId == s.id

                // A tap sets this method's discount and recomputes the free-shipping fee with the
                // current add-on sum, then calc recomputes the totals.
                holder.rootView.setOnClickListener {
                    payId = s.id
                    //选择付款方式的折扣
                    tv_payDiscount.text = "¥${s.jian}"
                    // Rebinding updates the selection marks of all rows. The "¥" discount text set
                    // just above is replaced with "-¥" by calc.
                    notifyDataSetChanged()
                    // pay_jian is written into the shared response object, where calc reads it.
                    confirm.pay_jian = s.jian
                    //满减免运费
                    if((confirm.fee_goods_amount.toDouble()+jgPric)>=s.fee_amount.toDouble()){
                        confirm.fee = "0"
                    }else{
                        confirm.fee = confirm.ship_fee
                    }

                    calc()
                }
            }
        }

        // This overrides the server's pay_id whenever the filtered list is non-empty, so the first
        // listed method starts selected, with its discount and free-shipping threshold (calc at
        // the end). The pay adapter reads payId when it binds, which happens after this line.
        // With an empty list, the server's pay_id stays.
        confirm.pay_list.firstOrNull()?.let {
            payId = it.id
            confirm.pay_jian = it.jian
            confirm.fee = if (confirm.fee_goods_amount.toDouble() >= it.fee_amount.toDouble()) "0" else confirm.ship_fee
        }

        //最终金额
        //活动优惠减免
        tv_activeDiscount.text = "¥${confirm.active_jian}"
        //优惠券优惠减免
        tv_couponDiscount.text = "¥${confirm.bonus_jian}"
        // These texts show the server's totals for a moment. calc at the end of initData replaces
        // the discount, fee and payable lines.
        tv_goodsPrice.text = "¥${confirm.goods_amount}"
        tv_total.text = "¥${confirm.total}"
        tv_freight.text = "¥${confirm.fee}"
        tv_payDiscount.text = "-¥${confirm.pay_jian ?: ""}"

        // total_jian is shown as sent by the server until calc overwrites it with its own sum.
        tv_discountMsg.text = "共优惠：¥${confirm.total_jian}"
        tv_payPrice.text = "¥${confirm.total}"
        tv_discountMsg2.text = "优惠减免：¥${confirm.total_jian}"
        // The add-on list above is new and unchecked, so its sum starts again from zero.
        jgPric = 0.0
        // calc needs jgPric reset first, or add-on sums from the previous preview would be counted
        // against the new goods.
        calc()
    }

    /**
     * Every listed view routes to onClick. The when there dispatches on the view id.
     */
    private fun initView() {
        tv_submit.setOnClickListener(this)
        layout_address.setOnClickListener(this)
        layout_address2.setOnClickListener(this)
        tv_couponSelect.setOnClickListener(this)
        tv_allGoods.setOnClickListener(this)
        tv_activeDetail.setOnClickListener(this)
        iv_msg_show.setOnClickListener(this)
        tv_protocol.setOnClickListener(this)
        tv_privateProtocol.setOnClickListener(this)
        tv_userProtocol.setOnClickListener(this)
        tv_titleBar_back.setOnClickListener(this)
        fl_backstop.setOnClickListener(this)
        tv_backstop.setOnClickListener(this)
        tv_backgo.setOnClickListener(this)


    }


    /**
     * 计算抵用卷之后的费用数据
     */

    private fun calc() {
        //优惠券优惠减免
        tv_couponDiscount.text = "¥${data.bonus_jian}"
        //运费改变
        tv_freight.text = "¥${data.fee}"
        tv_payDiscount.text = "-¥${data.pay_jian ?: ""}"
        //优惠金额
        val total_jian = _Doubles.format((data.pay_jian ?: "0").toDouble() + data.active_jian.toDouble() + data.bonus_jian.toDouble(), 2, false)
        // The discount total is pay_jian + active_jian + bonus_jian. For example, 5 + 10 + 3 sums
        // to 18 before formatting.
        tv_discountMsg.text = "共优惠：¥${total_jian}"
        tv_discountMsg2.text = "优惠减免：¥${total_jian}"

        //计算商品总价格
        var all_price = data.goods_amount.toDouble() + jgPric
        //最终支付价格
        val total = _Doubles.format(all_price + data.fee.toDouble() - total_jian.toDouble(), 2, false)
        // Payable = goods_amount + jgPric + fee − discount total. For example, 100 + 20 + 10 − 18
        // = 112 before formatting, and the same value fills both total labels.
        tv_payPrice.text = "¥${total}"
        tv_total.text = "¥${total}"

    }

    /**
     * Most branches read `data`, which initData sets.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // This goes through the overridden onBackPressed, so the leave overlay can appear.
            R.id.tv_titleBar_back -> onBackPressed()
            R.id.iv_msg_show -> {
                alert {
                    message = "如果您有其他需求请在此留言"
                    positiveButton(android.R.string.ok) {}
                }.show()
            }
            // Both address layouts open a screen with request code 11. Logged-in users get the
            // list screen, and others get the append screen prefilled with the preview address.
            R.id.layout_address, R.id.layout_address2 -> {
                if (UserInfoManager.isLogin()) {
                    startActivityForResult<AddressActivity>(11, "ASDA" to 1)
                } else {
                    startActivityForResult<AddressAppendActivity>(11, "data" to data.address)
                }
            }
            // The dialog receives the whole preview response.
            R.id.tv_activeDetail -> {
                ConfirmOrderActiveDialog(this, data).show()
            }
            R.id.tv_allGoods -> {
                // Flipping the flag and then notifying makes getItemCount switch between 5 and the
                // full count.
                isExpand = !isExpand
                if (!isExpand) {
                    tv_allGoods.text = "查看全部${data.goods_list.size}件商品"
                } else {
                    tv_allGoods.text = "隐藏更多商品"
                }
                adapter.notifyDataSetChanged()
            }
            R.id.tv_couponSelect -> {
                // The dialog and its callback are created once and reused. A non-Bonus result
                // clears the coupon and sets bonus_jian to "0"; a Bonus applies its money and id.
                // Either way calc runs.
                if (couponDialog == null) {
                    couponDialog = SelectCouponDialog(this)
                    couponDialog?._setOnCallBackListener { _, any ->
                        if (any !is PreConfirmOrderEntity.Bonus) {
                            layout_couponDiscount.visibility = View.GONE
                            tv_couponSelect.text = ""
                            tv_couponDiscount.text = "已减0"
                            bonusId = null
                            data.bonus_jian = "0"
                        } else {
                            layout_couponDiscount.visibility = View.VISIBLE
                            tv_couponSelect.text = any.type_name
                            tv_couponDiscount.text = "已减${any.type_money}"
                            bonusId = any.bonus_id
                            data.bonus_jian = any.type_money
                        }
                        calc()
                    }
                }

                //优惠券列表处理
                var bonusList: MutableList<PreConfirmOrderEntity.Bonus>? = mutableListOf()
                // The list is rebuilt from data.bonus_list on every open, using the same
                // JSONArray/List handling as initData. The current bonusId is passed so that the
                // dialog receives the applied coupon's id.
                val bonus_list = data.bonus_list
                if (bonus_list is JSONArray) {
                    val gson = com.google.gson.Gson()
                    val jsonArray: JSONArray = bonus_list
                    val size = jsonArray.length()
                    for (i in 0 until size) {
                        bonusList!!.add(gson.fromJson(jsonArray[i].toString(), PreConfirmOrderEntity.Bonus::class.java))
                    }
                } else if (bonus_list is List<*>) {
                    val gson = com.google.gson.Gson()
                    val size = bonus_list.size
                    for (i in 0 until size) {
                        bonusList!!.add(gson.fromJson(gson.toJson(bonus_list[i]), PreConfirmOrderEntity.Bonus::class.java))
                    }
                } else {
                    bonusList = null
                }

                couponDialog?.setData(bonusList, bonusId)
                // The dialog was created above if it was missing, so it is non-null here.
                couponDialog!!.show()
            }
            R.id.tv_submit -> {
                // `address` is null until an address with a non-blank id has been shown, so this
                // check needs an id-bearing address.
                if (address == null) {
                    showToast("请选择收货地址")
                    return
                }
                //留言
                val message = edit_message.text.toString()

                // Checked add-ons are joined by goods_sn with commas. For example, "A1" and "B2"
                // give "A1,B2", and none gives an empty string.
                var jg_goods = ""
                if (!data.jiagou?.jiagou_goods.isNullOrEmpty()) {
                    for (goods in data.jiagou.jiagou_goods) {
                        if (goods.isCheck) {
                            if (jg_goods.isNotEmpty()) {
                                jg_goods += ",${goods.goods_sn}"
                            } else {
                                jg_goods += goods.goods_sn
                            }
                        }
                    }
                }

                // The result goes to the submitData listener, which picks the next step from the
                // pay_id that comes back.
                submitData._refreshData(
                        "consignee" to address?.consignee,
                        "mobile" to address?.mobile,
                        "province" to address?.province,
                        "city" to address?.city,
                        "district" to address?.district,
                        "address" to address?.address,
                        "pay_id" to payId,
                        "bonus_id" to bonusId,
                        "spbill_create_ip" to _Systems.getGPRSIp(),
                        "postscript" to message,
                        "is_single" to is_single,
                        "goods_id" to goods_id,
                        "product_id" to product_id,
                        "num" to num,
                        "spm" to spm,
                        "jg_goods" to jg_goods
                )
            }
            // The three agreement links open WebActivity with different values under the extra key
            // "123123".
            R.id.tv_protocol -> {
                startActivity<WebActivity>("123123" to "legal")
            }
            R.id.tv_privateProtocol -> {
                startActivity<WebActivity>("123123" to "privacy_policy")
            }
            R.id.tv_userProtocol -> {
                startActivity<WebActivity>("123123" to "user_agreement")
            }
            // tv_backstop hides the overlay and stays on the page. tv_backgo calls the base back
            // handling and skips the overlay check.
            R.id.tv_backstop -> {
                fl_backstop.visibility = View.GONE
            }
            R.id.tv_backgo -> {
                super.onBackPressed()
            }

        }
    }

    /**
     * Delivered on the main thread after online payment. It uses the orderId saved when the order
     * was created.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeStoreInfo(info: PayCallBack) {
        //支付成功
        startActivity<OrderResultActivity>("EXTRA-ID" to orderId)
        // RESULT_OK is set before finish so that the caller receives it.
        setResult(Activity.RESULT_OK)
        finish()
    }


    override fun onBackPressed() {
        // unsettled_tips comes from each preview. When it is non-null, back shows the overlay with
        // its image, and tv_backgo is the way out.
        if (unsettled_tips == null) {
            super.onBackPressed()
        } else {
            // The image is loaded with 8dp rounded corners into iv_show_img inside the overlay.
            fl_backstop.visibility = View.VISIBLE
            val showImg = iv_show_img
            Glide.with(showImg)
                    .load(unsettled_tips!!.img_url)
                    .apply(bitmapTransform(RoundedCorners(showImg.context.dip(8))))
                    .into(showImg)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here ends PayCallBack delivery to this screen.
        EventBus.getDefault().unregister(this)
    }


    /**
     * Request code 11 comes from both address screens. On success the address they hand back is
     * kept, and the preview is reloaded with the same parameters, so fee and coupons come from the
     * server again and initData runs again, showing the kept address.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11) {
                //地址修改成功
                pickedAddress = data?.getSerializableExtra("data") as? AddressEntity ?: pickedAddress
                // The refresh replaces `data`, resets jgPric and the add-on checks, and reselects
                // the first payment method. The coupon comes from the new response.
                loadData._refreshData(
                        "is_single" to is_single,
                        "goods_id" to goods_id,
                        "product_id" to product_id,
                        "num" to num,
                        "spm" to spm
                )
            }
        }
    }


}
