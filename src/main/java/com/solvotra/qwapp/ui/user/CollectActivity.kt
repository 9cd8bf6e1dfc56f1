/*
 * Shows the user's collected goods in a pull-to-refresh list, and removes one after a confirm
 * dialog. Two loaders work side by side: loadData fills the adapter with the collection list, and
 * delData sends a single delete whose reply message is toasted. initView has to run before
 * initRequest, because the list listener is built with the adapter.
 */
package com.solvotra.qwapp.ui.user

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.CollectEntity
import com.solvotra.qwapp.entity.CollectListEntity
import com.solvotra.qwapp.entity.GoodsEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleListRequestListener
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.solvotra.qwapp.tools.refreshDataForExtra
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.solvotra.qwapp.ui.main.MainActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import kotlinx.android.synthetic.main.activity_collect.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

class CollectActivity : BaseActivity() {
    /**
     * Built in initView and handed to the list loader's listener, so it must exist before
     * initRequest runs.
     */
    private lateinit var adapter: _BaseRecyclerAdapter<GoodsEntity>
    private lateinit var loadData: LoadData<CollectListEntity>
    /**
     * One delete loader is shared by every row, and each tap reuses it with that row's goods_id.
     */
    lateinit var delData: LoadData<CollectEntity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect)

        initView()
        initRequest()
    }


    private fun initRequest() {
        loadData = LoadData(Api.CollectList, this)

        loadData._setOnLoadingListener(SimpleListRequestListener(smartRefreshLayout, loadData, adapter))
        loadData._setRequestParams()
        // autoRefresh starts the first load of the list as soon as the screen opens.
        smartRefreshLayout.autoRefresh()

        delData = LoadData(Api.GoodsCollect, this)
        delData._setOnLoadingListener(object : SimpleProgressRequestListener<CollectEntity>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<CollectEntity>) {
                // The message from each delete response is shown as a toast.
                showToast(result.message)
            }
        })
    }

    private fun initView() {
        adapter = object : _BaseRecyclerAdapter<GoodsEntity>(R.layout.item_list_collect) {
            override fun getEmptyLayoutResource() = R.layout.layout_empty_collect

            override fun onBindEmptyViewHolder(holder: _ViewHolder) {
                holder.getView<View>(R.id.tv_goShop).setOnClickListener {
                    startActivity<MainActivity>()
                    // finish closes this screen, so it does not stay on the back stack under
                    // MainActivity.
                    finish()
                }
            }

            override fun bindViewHolder(holder: _ViewHolder, position: Int, s: GoodsEntity) {
                holder.getView<ImageView>(R.id.iv_image).apply {
                    // The 5 dp corner radius is converted to pixels for this view before Glide
                    // rounds the thumbnail.
                    Glide.with(this).load(s.goods_thumb).apply(RequestOptions.bitmapTransform(RoundedCorners(context.dip(5)))).into(this)
                }
                holder.getView<TextView>(R.id.tv_name).text = s.goods_name
                holder.getView<TextView>(R.id.tv_market).text = "¥${s.price}"
                // Listeners are set again on every bind because holders are recycled; each closure
                // captures the entity s of the current row.
                holder.getView<View>(R.id.iv_del).setOnClickListener {
                    alert {
                        message = "确定删除收藏么"
                        positiveButton(android.R.string.ok) {
                            // Sends the delete with goods_id as its extra parameter; the block
                            // passed in removes s from the adapter instead of reloading the list.
                            refreshDataForExtra(delData, arrayOf("goods_id" to s.goods_id)) {
                                _removeItemToUpdate(s)
                            }
                        }
                        negativeButton(android.R.string.cancel) { it.cancel() }
                    }.show()
                }
                holder.rootView.setOnClickListener {
                    // The detail screen gets the goods id and the row's spm value under the
                    // EXTRA-ID and KEY extras.
                    startActivity<GoodsDetailActivity>("EXTRA-ID" to s.goods_id, "KEY" to s.spm)
                }
            }
        }
        recyclerView.adapter = adapter


    }


}
