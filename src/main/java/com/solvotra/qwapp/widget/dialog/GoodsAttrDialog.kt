/*
 * Lets the user pick a product option and quantity, then either adds the goods to the cart through
 * an AddCart request or opens order confirmation, depending on isAdd. Construction parses the
 * loosely typed goods_spec, fills in the image, price and count, builds the option list and
 * selects option 0. Tapping an option calls refreshAtrributUI, which moves the single checked flag
 * and redraws the list. specModel, selectSpec, indexNum, count and imgs are shared by the list,
 * the click handler and show(). When spec_count is "0", show() acts at once and never displays the
 * sheet.
 */
package com.solvotra.qwapp.widget.dialog

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.CarNumEntity
import com.solvotra.qwapp.entity.GoodsDetailEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.solvotra.qwapp.ui.goods.PhotoViewActivity
import com.solvotra.qwapp.ui.order.OrderConfirmActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.app._BaseDialog
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.widget.view._TextView

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.json.JSONArray

/**
 * isAdd must be set before show(), because show() reads it both to choose the direct action and to
 * label the buy button.
 */
class GoodsAttrDialog(val activity: BaseActivity, val data: GoodsDetailEntity) : _BaseDialog(activity), View.OnClickListener {
    var specModel: GoodsDetailEntity.GoodsSpec? = null
    var indexNum: Int = 0
    /**
     * Never drops below 1, because the decrement returns early at 1 and the increment has no upper
     * bound. For example, 1 plus a decrement stays 1, while 1 plus an increment becomes 2.
     */
    private var count = 1           //数量
    var imgs: MutableList<String?> = ArrayList()
    var isAdd = false               //是否是 加入购物车
    /**
     * Stays null when goods_spec is empty, so the buy button only shows a toast.
     */
    private var selectSpec: GoodsDetailEntity.Value? = null
    private lateinit var addData: LoadData<CarNumEntity>
    /**
     * 选择属性
     */
    fun refreshAtrributUI(index: Int) {

        // Every option is unchecked before the new one is checked, so only the chosen option stays
        // marked. notifyDataSetChanged then redraws all rows from those flags.
        indexNum = index
        specModel?.values?.forEach {
            it.checked = false
        }
        selectSpec = specModel?.values?.get(index)
        selectSpec?.checked = true

        val ivImage = findViewById<ImageView>(R.id.iv_image)
        Glide.with(ivImage).load(selectSpec?.attr_pic)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(ivImage.context.dip(8))))
            .into(ivImage)
        findViewById<TextView>(R.id.tv_market).text = "¥${selectSpec?.goods_price}"
        findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }


    init {
        setContentView(R.layout.dialog_goods_attr)
        _setBackgroundColor(Color.TRANSPARENT)
        _setGravity(Gravity.BOTTOM)

        initView()
        initRequest()
    }

    private fun initRequest() {
        addData = LoadData(Api.AddCart, activity)
        addData._setOnLoadingListener(object : SimpleProgressRequestListener<CarNumEntity>(activity) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<CarNumEntity>) {
                activity.showToast(result.message)
                Constant.carNum = result.data.car_num
                EventBus.getDefault().post("FAFSAS")
                dismiss()
            }
        })
    }

    private fun initView() {
        findViewById<_TextView>(R.id.tv_buy).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_numAdd).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_numDel).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_image).setOnClickListener(this)

        // an empty spec may arrive as an array or an empty object
        val goodsSpec = data.goods_spec
        // goods_spec is untyped, so a non-empty map is serialised back to JSON with Gson and
        // parsed into GoodsSpec. Any other value yields null, and none of the option UI below is
        // set up.
        val model = if (goodsSpec == null || goodsSpec is JSONArray || goodsSpec !is Map<*, *> || goodsSpec.isEmpty()) {
            null
        } else {
            val gson = Gson()
            gson.fromJson(gson.toJson(goodsSpec), GoodsDetailEntity.GoodsSpec::class.java)
        }
        if (model != null) {
            specModel = model
            count = 1

            val ivImage = findViewById<ImageView>(R.id.iv_image)
            Glide.with(ivImage).load(model.img?.firstOrNull())
                .apply(RequestOptions.bitmapTransform(RoundedCorners(ivImage.context.dip(8))))
                .into(ivImage)
            findViewById<TextView>(R.id.tv_market).text = "¥${model.price_region}"
            findViewById<TextView>(R.id.tv_total).text = "共" + model.count + "项可选,请选择"

            findViewById<TextView>(R.id.tv_count).text = count.toString()



            val first = model.first
            // first goes through the same Gson round trip and, when present, becomes the initial
            // selection with its picture and unprefixed price. The refreshAtrributUI call at the
            // end then replaces both with the values of option indexNum.
            val item = if (first == null || first is JSONArray || first !is Map<*, *> || first.isEmpty()) {
                null
            } else {
                val gson = Gson()
                gson.fromJson(gson.toJson(first), GoodsDetailEntity.Value::class.java)
            }
            if (item != null) {
                selectSpec = item
                Glide.with(ivImage).load(item.attr_pic)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(ivImage.context.dip(8))))
                    .into(ivImage)
                findViewById<TextView>(R.id.tv_market).text = item.goods_price
            }


            // Each value stores its own position so that a row click can report it. The pictures
            // are collected in the same order, so indexNum also indexes imgs for the photo viewer.
            model.values.forEachIndexed { index, value ->
                imgs.add(value.attr_pic)
                value.index = index
            }

            findViewById<RecyclerView>(R.id.recyclerView).adapter = object : _BaseRecyclerAdapter<GoodsDetailEntity.Value>(
                R.layout.item_list_goods_attr,
                model.values
            ) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, value: GoodsDetailEntity.Value) {
                    holder.getView<TextView>(R.id.tv_name).text = value.attr_value
                    if (value.tip_txt.isNullOrEmpty()) {
                        holder.getView<TextView>(R.id.tv_tag).visibility = View.GONE
                    } else {
                        holder.getView<TextView>(R.id.tv_tag).visibility = View.VISIBLE
                        holder.getView<TextView>(R.id.tv_tag).text = value.tip_txt
                    }
                    val ivThumb = holder.getView<ImageView>(R.id.iv_image)
                    Glide.with(ivThumb).load(value.pic_thumb)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(ivThumb.context.dip(5))))
                        .into(ivThumb)

                    // Selection is read from each value's checked flag rather than held by the
                    // adapter. Flipping the flags in refreshAtrributUI and calling
                    // notifyDataSetChanged is therefore enough to move the highlight.
                    holder.rootView.isSelected = value.checked
                    if (value.checked) {
                        holder.getView<ImageView>(R.id.iv_select).visibility = View.VISIBLE
                    } else {
                        holder.getView<ImageView>(R.id.iv_select).visibility = View.GONE
                    }
                    holder.rootView.setOnClickListener {
                        refreshAtrributUI(value.index)
                    }
                }
            }

            // indexNum is still 0 here, so the first option starts selected and its image and
            // ¥-prefixed price replace the ones set above.
            refreshAtrributUI(indexNum)
        }


    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_close -> {
                dismiss()
            }
            R.id.iv_image -> {
                activity.startActivityForResult<PhotoViewActivity>(12, "data" to imgs, "FDSAF" to indexNum)
            }
            R.id.iv_numAdd -> {
                count++
                findViewById<TextView>(R.id.tv_count).text = "$count"
            }
            R.id.iv_numDel -> {
                // return leaves onClick entirely, so count and its label stay at 1.
                if (count <= 1) {
                    return
                } else {
                    count--
                    findViewById<TextView>(R.id.tv_count).text = "$count"
                }
            }
            R.id.tv_buy -> {
                // selectSpec is set only from a parsed first option or by refreshAtrributUI.
                // Without one, the user gets a toast and nothing is sent.
                if (selectSpec == null) {
                    activity.showToast("请选择规格")
                    return
                }

                // In cart mode, goods_id, the chosen option id as product_id, the quantity and spm
                // go through addData, and its listener handles the reply. Otherwise the same
                // values go to OrderConfirmActivity as extras, with the quantity passed as a
                // string.
                if (isAdd) {
                    addData._refreshData(
                        "goods_id" to data.goods_id,
                        "product_id" to selectSpec!!.id,
                        "goods_number" to count,
                        "spm" to data.spm
                    )
                } else {
                    activity.startActivity<OrderConfirmActivity>(
                        "EXTRA-ID" to data.goods_id,
                        "EXTRA-num" to "$count",
                        "data" to selectSpec!!.id,
                        "KEY" to data.spm
                    )
                }
            }
        }
    }

    override fun show() {
        // This is a string comparison, so only exactly "0" skips the sheet. The action then runs
        // immediately with a null product id and count, which starts at 1.
        if (data.spec_count == "0") {
            if (isAdd) {
                addData._refreshData(
                    "goods_id" to data.goods_id,
                    "product_id" to null,
                    "goods_number" to count,
                    "spm" to data.spm
                )
            } else {
                activity.startActivity<OrderConfirmActivity>(
                    "EXTRA-ID" to data.goods_id,
                    "EXTRA-num" to "$count",
                    "data" to null,
                    "KEY" to data.spm
                )
            }
        } else {
            // The button label is rewritten on every show, so changing isAdd between shows updates
            // it.
            super.show()
            if (isAdd) {
                findViewById<_TextView>(R.id.tv_buy).text = "添加到购物车"

            } else {
                findViewById<_TextView>(R.id.tv_buy).text = "确定购买"
            }
        }

    }
}
