/*
 * Lists the user's shipping addresses and works in two modes chosen by an int extra. After a
 * refresh, the loaded list is passed to the adapter. With mode 1 the screen picks an address:
 * tapping a row returns it to the caller, and only the edit icon opens the editor. Otherwise each
 * row opens AddressAppendActivity for that address. Every editor launch uses request code 11, and
 * a successful result both marks this screen's result OK and refreshes the list.
 */
package com.solvotra.qwapp.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.AddressEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleRefreshRequestListener
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import kotlinx.android.synthetic.main.activity_address.*

import org.jetbrains.anko.startActivityForResult

class AddressActivity: BaseActivity() {

    lateinit var adapter: _BaseRecyclerAdapter<AddressEntity>
    private lateinit var loadData: LoadData<List<AddressEntity>>
    /**
     * 1 means pick-and-return mode; any other value means manage mode.
     */
    private var mode: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)

        // A missing extra gives 0, which is manage mode.
        mode = intent?.getIntExtra("ASDA", 0) ?: 0
        // Must run before initRequest, because the completion callback writes into the lateinit
        // adapter.
        initView()
        initRequest()
    }

    private fun initRequest() {
        loadData = LoadData(Api.AddressList, this)
        loadData._setOnLoadingListener(object : SimpleRefreshRequestListener<List<AddressEntity>>(smartRefreshLayout, loadData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<List<AddressEntity>>) {
                adapter._setItemToUpdate(result.data)
            }
        })
        loadData._setRequestParams()

        // The first load starts through the refresh layout, which is tied to loadData by the
        // listener set above.
        smartRefreshLayout.autoRefresh()
    }

    private fun initView() {
        tv_add.setOnClickListener(this)

        adapter = object: _BaseRecyclerAdapter<AddressEntity>(R.layout.item_list_address) {
            // Used when the loaded list is empty, showing the no-address message bound below.
            override fun getEmptyLayoutResource(): Int {
                return R.layout.layout_empty
            }

            override fun onBindEmptyViewHolder(holder: _ViewHolder) {
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_message).text =
                    "您还没有添加收货地址"
            }

            override fun bindViewHolder(holder: _ViewHolder, position: Int, item: AddressEntity) {
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_name).text = item.consignee
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_phone).text = item.mobile
                holder.getView<TextView>(com.solvotra.aishang.R.id.tv_address).text =
                        item.region + "  " + item.address
                // Only the string "1" marks the default address; both branches set visibility
                // because holders are reused.
                if (item.is_default == "1") {
                    holder.getView<View>(com.solvotra.aishang.R.id.tv_default).visibility = View.VISIBLE
                } else {
                    holder.getView<View>(com.solvotra.aishang.R.id.tv_default).visibility = View.GONE
                }

                // In picker mode the row tap selects, so editing moves to the edit icon and the
                // arrow is hidden.
                if (mode == 1) {
                    holder.getView<ImageView>(R.id.iv_arro).visibility = View.GONE
                    holder.getView<ImageView>(R.id.iv_edit).apply {
                        setOnClickListener {
                            startActivityForResult<AddressAppendActivity>(11, "data" to item)
                        }
                    }
                } else {
                    holder.getView<ImageView>(R.id.iv_edit).visibility = View.GONE
                }
                holder.rootView.setOnClickListener {
                    if (mode == 1) {
                        // The chosen address goes back under the key "data", the same key used to
                        // pass it to the editor.
                        setResult(Activity.RESULT_OK, Intent().putExtra("data", item))
                        finish()
                    } else {
                        startActivityForResult<AddressAppendActivity>(11, "data" to item)
                    }
                }
            }
        }
        recyclerView.adapter = adapter
    }

    override fun onClick(v: View) {
        when(v.id) {
            com.solvotra.aishang.R.id.tv_add -> {
                // Launched without a "data" extra, so the editor starts empty to add a new
                // address.
                startActivityForResult<AddressAppendActivity>(11)
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results from other request codes, or ones that were not OK, leave the list unchanged.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            // Tells this screen's own caller that addresses changed; no data is attached.
            setResult(Activity.RESULT_OK)
            smartRefreshLayout.autoRefresh()
        }
    }
}
