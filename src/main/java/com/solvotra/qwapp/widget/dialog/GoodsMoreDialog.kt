/*
 * Presents a bottom-anchored menu of actions for one goods item: search, home, copy name, favorite
 * toggle, history, share to WeChat and cancel. All seven buttons route through the single onClick,
 * which dispatches on view id. The favorite label starts from data.is_fav and is later set from
 * the status returned by the collect request. Most actions close the dialog at once, but collect
 * waits and closes from its request listener. Sharing loads the share image as a bitmap through
 * Glide and hands it, with the WeChat API handle, to ShareBitmapTarget.
 */
package com.solvotra.qwapp.widget.dialog

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.CollectEntity
import com.solvotra.qwapp.entity.GoodsDetailEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.solvotra.qwapp.ui.goods.SearchActivity
import com.solvotra.qwapp.ui.main.MainActivity
import com.solvotra.qwapp.ui.user.HistoryActivity
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhusx.core.app._BaseDialog
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Systems

import org.jetbrains.anko.startActivity

class GoodsMoreDialog(private val activity: BaseActivity, val data: GoodsDetailEntity) : _BaseDialog(activity), View.OnClickListener {

    /**
     * Favorite toggle request; every tap sends the same goods_id, and the server's returned status
     * decides the new label.
     */
    private lateinit var collectData: LoadData<CollectEntity>

    init {
        setContentView(R.layout.dialog_goods_detail_more)
        _setBackgroundColor(Color.TRANSPARENT)
        _setGravity(Gravity.BOTTOM)

        initView()
        initRequest()

    }

    private fun initRequest() {
        collectData = LoadData<CollectEntity>(Api.GoodsCollect, activity).also { req ->
            req._setOnLoadingListener(object : SimpleProgressRequestListener<CollectEntity>(activity){
                override fun __onComplete(request: HttpRequest, result: IHttpResult<CollectEntity>) {
                    activity.showToast(result.message)
                    // Status 1 means the goods is now a favorite, so the button offers removal;
                    // any other value restores the add label, which a later show of this same
                    // dialog will display.
                    if(result.data.status==1){
                        findViewById<TextView>(R.id.tv_collect).text = "取消收藏"
                    }else{
                        findViewById<TextView>(R.id.tv_collect).text = "收藏商品"
                    }
                    dismiss()
                }
            })
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_cancel)
            .setOnClickListener(this)

        findViewById<TextView>(R.id.tv_search)
            .setOnClickListener(this)

        findViewById<TextView>(R.id.tv_home)
            .setOnClickListener(this)

        findViewById<TextView>(R.id.tv_copy)
            .setOnClickListener(this)

        findViewById<TextView>(R.id.tv_collect)
            .setOnClickListener(this)

        findViewById<TextView>(R.id.tv_history)
            .setOnClickListener(this)

        findViewById<TextView>(R.id.tv_share)
            .setOnClickListener(this)
        
        // is_fav is compared with the string "1"; any other value shows the add label.
        if(data.is_fav=="1"){
            findViewById<TextView>(R.id.tv_collect).text = "取消收藏"
        }else{
            findViewById<TextView>(R.id.tv_collect).text = "收藏商品"
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_search -> {
                activity.startActivity<SearchActivity>()
                dismiss()
            }
            R.id.tv_home -> {
                // CLEAR_TOP finishes the activities above an existing MainActivity in the task,
                // rather than stacking another copy on top.
                activity.startActivity(Intent(v.context, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                })
                dismiss()
            }
            R.id.tv_collect -> {
                // No dismiss here, because the collect listener closes the dialog once the request
                // completes.
                collectData._refreshData("goods_id" to data.goods_id)
            }
            R.id.tv_copy -> {
                _Systems.copy(v.context, data.goods_name)
                activity.showToast("已复制")
                dismiss()
            }
            R.id.tv_cancel -> {
                dismiss()
            }
            R.id.tv_share ->{
                // Without share data, the tap only closes the dialog.
                if(data.goods_share!=null){
                    val api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
                    if (!api.isWXAppInstalled) {
                        activity.showToast("您还没有安装微信")
                        // Returning here skips the dismiss below, so the dialog stays open after
                        // the missing-WeChat toast.
                        return
                    }
                    // The bitmap arrives asynchronously after the dismiss below, so the target is
                    // given the share entry and API handle instead of relying on the dialog's
                    // views.
                    Glide.with(activity)
                        .asBitmap()
                        .load(data.goods_share.img)
                        .into(ShareBitmapTarget(data.goods_share, api))
                }
                dismiss()
            }
            R.id.tv_history -> {
                activity.startActivity<HistoryActivity>()
                dismiss()
            }
        }
    }
}
