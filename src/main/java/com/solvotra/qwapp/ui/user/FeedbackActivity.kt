/*
 * Collects a feedback message, an optional contact and one category, then posts them to the
 * feedback endpoint. The chosen category lives in selectedValue. The tag grid reads it when
 * binding a tag and writes it on a tap, while onClick reads it when submitting. When the request
 * completes, the server's message is shown as a toast, RESULT_OK is set for the caller and the
 * screen closes. Both initView and initRequest run in onCreate, so submitData is set before the
 * submit button can be tapped.
 */
package com.solvotra.qwapp.ui.user

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

class FeedbackActivity : BaseActivity() {

    private lateinit var submitData: LoadData<Void>

    /**
     * Each tag pairs a display name with a numeric code stored as a string. The codes are not in
     * list order, so the selection is matched by value and never by position.
     */
    private var tags = arrayListOf(
            mapOf("name" to "购买咨询", "value" to "4"),
            mapOf("name" to "订单查询", "value" to "2"),
            mapOf("name" to "物流查询", "value" to "0"),
            mapOf("name" to "售后服务", "value" to "3"),
            mapOf("name" to "产品使用", "value" to "7"),
            mapOf("name" to "商城建议", "value" to "5"),
            mapOf("name" to "商务合作", "value" to "9")
    )

    /**
     * Starts at 4, the first tag's code, so that tag is drawn as selected before any tap.
     */
    var selectedValue = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initView()
        initRequest()
    }

    private fun initRequest() {
        submitData = LoadData(Api.FeedBack, this)
        submitData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                showToast(result.message)
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    private fun initView() {
        findViewById<EditText>(R.id.edit_message).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only displays the count, for example "12/500"; this code sets no limit on the
                // input. A null Editable would show "null/500".
                findViewById<TextView>(R.id.tv_max).text = "${s?.length}/500"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The activity itself is the listener, and taps are routed to onClick below.
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)

        findViewById<RecyclerView>(R.id.recyclerView).adapter = object : _BaseRecyclerAdapter<Map<String, String>>(R.layout.item_grid_feedback, tags) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: Map<String, String>) {

                holder.getView<TextView>(R.id.tv_name).text = s["name"]
                // The string value is converted to Int before the comparison, because
                // selectedValue is an Int.
                holder.getView<TextView>(R.id.tv_name).isSelected = (selectedValue == s["value"]?.toInt())

                holder.getView<TextView>(R.id.tv_name).setOnClickListener {
                    // The !! relies on every tag map having a "value" key, which all entries in
                    // tags do. notifyDataSetChanged rebinds every tag, so the old selection loses
                    // its selected state.
                    selectedValue = s["value"]!!.toInt()
                    notifyDataSetChanged()
                }
            }

        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_submit -> {
                val message = findViewById<EditText>(R.id.edit_message).text.toString()
                // isBlank also rejects a message made only of whitespace, and no request is sent
                // then.
                if (message.isBlank()) {
                    showToast("请输入反馈内容")
                    return
                }
                val account = findViewById<EditText>(R.id.edit_account).text.toString()
                // The selected tag value is sent as an Int, as the URL's path id. An empty account
                // is sent as an empty string.
                submitData._refreshData(LoadData.URL_PATH_ID to selectedValue, "contact_code" to account, "content" to message)
            }
        }
    }
}
