/*
 * Collects a star rating and a written review for one ordered item and submits them. The order id,
 * goods id and image URL come from the launching intent and are read before the views and the
 * request are set up. Moving the rating bar updates a text label. Tapping submit checks the review
 * length and sends it through submitData. When that request completes, the server's message is
 * shown and the caller gets RESULT_OK before the screen closes.
 */
package com.solvotra.qwapp.ui.order

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import org.jetbrains.anko.dip

class OrderCommentActivity: BaseActivity(){

    private lateinit var orderId:String
    private lateinit var goodsId:String
    private var goodsImage:String? = null
    private lateinit var submitData: LoadData<Void>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_comment)
        // Kotlin's toString() on a null extra yields the text "null", so a missing id does not
        // throw here.
        orderId = intent.getStringExtra("EXTRA-ID").toString()
        goodsId = intent.getStringExtra("data").toString()
        // Kept nullable, unlike the two ids, and passed straight to Glide as the image source.
        goodsImage = intent.getStringExtra("value")
        initView()
        initRequest()
    }

    private fun initView() {
        val ivImage = findViewById<ImageView>(R.id.iv_image)
        Glide.with(ivImage).load(goodsImage)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(dip(5))))
            .into(ivImage)
        findViewById<RatingBar>(R.id.ratingBar).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            val tvMessage = findViewById<TextView>(R.id.tv_message)
            // The rating is truncated, so 3.5 stars shows the label for 3; ratings 0 and 1 share
            // the same text.
            when(rating.toInt()){
                0-> tvMessage.text ="\u975e\u5e38\u4e0d\u6ee1\u610f"
                1-> tvMessage.text ="\u975e\u5e38\u4e0d\u6ee1\u610f"
                2-> tvMessage.text ="\u4e0d\u6ee1\u610f"
                3-> tvMessage.text ="\u4e00\u822c"
                4-> tvMessage.text ="\u6ee1\u610f"
                5-> tvMessage.text ="\u975e\u5e38\u6ee1\u610f"
            }

        }
        // The listener is this activity, so taps arrive in the onClick override below.
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
    }

    private fun initRequest() {

        submitData = LoadData(Api.OrderComment, this)
        // The completion callback runs only after a submit, because _refreshData in onClick is the
        // only caller.
        submitData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                showToast(result.message);
                // RESULT_OK lets the launching screen know a comment was posted, for example so it
                // can reload the order.
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    override fun onClick(v: View) {
        when(v.id) {
            com.solvotra.aishang.R.id.tv_submit -> {
                val message = findViewById<EditText>(R.id.edit_message).text.toString()
                // length counts UTF-16 characters, so a 4-character review only shows a toast and
                // sends nothing.
                if(message.length < 5){
                    showToast("\u8bc4\u8bba\u9700\u8981\u81f3\u5c11\u8f93\u51655\u4e2a\u5b57")
                }else{
                    // The order id is sent under LoadData.URL_PATH_ID rather than as a plain
                    // field, and the rating is truncated to an integer.
                    submitData._refreshData(
                        LoadData.URL_PATH_ID to orderId,
                        "goods_id" to goodsId,
                        "content" to message,
                        "sd_pic" to null,
                        "comment_rank" to  findViewById<RatingBar>(R.id.ratingBar).rating.toInt()
                    )
                }
            }
        }
    }
}
