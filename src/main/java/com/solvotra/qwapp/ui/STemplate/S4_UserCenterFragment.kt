/*
 * Shows the user-center screen: a pull-to-refresh page whose header, level badge and ad banner are
 * filled from the Api.UserHome response, plus a set of entries that open other screens. The view
 * is inflated first, then initView wires click and refresh listeners, and initRequest creates
 * loadData and starts the first load. Both load callbacks end the pull indicator, and a completed
 * load hands its data to initData. Clicks route through onClick, where several entries check
 * UserInfoManager.isLogin and send logged-out users to LoginActivity instead. A posted EventBus
 * string can trigger a reload, and registration is tied to the view's lifetime.
 */
package com.solvotra.qwapp.ui.STemplate

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.UserHomeEntity
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.ui.main.openKefu
import com.solvotra.qwapp.ui.order.OrderListActivity
import com.solvotra.qwapp.ui.user.CollectActivity
import com.solvotra.qwapp.ui.user.CouponActivity
import com.solvotra.qwapp.ui.user.HistoryActivity
import com.solvotra.qwapp.ui.user.LoginActivity
import com.solvotra.qwapp.ui.user.SettingActivity
import com.solvotra.qwapp.ui.user.UserInfoActivity
import com.solvotra.qwapp.ui.user.WebActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.widget.view._TextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.json.JSONArray

class S4_UserCenterFragment : BaseFragment(), View.OnClickListener{


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_s4__user_center, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is paired with unregister in onDestroyView, so each created view registers once;
        // EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().register(this);
        // The refresh listener set in initView reads loadData, which is only assigned in
        // initRequest; both run in this same call, so loadData is set before the user can pull.
        initView()
        initRequest()
    }

    private fun initView(){
        view!!.findViewById<TextView>(R.id.tv_collect).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_help).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_coupon).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.layout_history).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_setting).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_shop).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_order_1).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_order_2).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_order_3).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_order_4).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_order_5).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iv_head).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_account).setOnClickListener(this)


        // When _refreshData returns false the indicator is finished right here rather than left to
        // the completion or error callbacks.
        view!!.findViewById<SmartRefreshLayout>(R.id.pull_layout).setOnRefreshListener {
            if (!loadData._refreshData()){
                view!!.findViewById<SmartRefreshLayout>(R.id.pull_layout).finishRefresh()
            }
        }
    }
    /**
     * This is lateinit, so reading it before initRequest assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loadData: LoadData<UserHomeEntity>
    private fun initRequest(){
        loadData = LoadData(Api.UserHome, this)
        // LoadingHelper gets the refresh layout and loadData, and the two overrides below each end
        // the refresh, so the indicator stops on success and on failure.
        loadData._setOnLoadingListener(object : LoadingHelper<UserHomeEntity>(view!!.findViewById<SmartRefreshLayout>(R.id.pull_layout), loadData){
            override fun __onComplete(request: HttpRequest, result: IHttpResult<UserHomeEntity>) {
                view!!.findViewById<SmartRefreshLayout>(R.id.pull_layout).finishRefresh()
                // result.data goes straight to initData, whose parameter is a non-null
                // UserHomeEntity.
                initData(result.data)
            }

            // On error only the indicator stops, and the header and banner keep whatever they last
            // showed.
            override fun __onError(
                errorView: View?, request: HttpRequest?, data: IHttpResult<UserHomeEntity>?,
                isAPIError: Boolean, error_message: String?
            ) {
                view!!.findViewById<SmartRefreshLayout>(R.id.pull_layout).finishRefresh()
            }
        })
        // The first load starts as soon as the view is created, without waiting for a pull.
        loadData._refreshData()
    }

    /**
     * Rebuilds the header from one response: a missing user section resets it to the logged-out
     * look, while a present one shows the avatar, name and level.
     */
    fun initData(data: UserHomeEntity){
        var user_data: UserHomeEntity.UserData? = null
        // user_data is only parsed when it is a non-empty object
        if (null != data.user_data && data.user_data !is JSONArray && data.user_data is Map<*, *> && !(data.user_data as Map<String, Any>).isEmpty()) {
            var gson = Gson()
            // user_data arrives as an untyped map, so it is serialized back to JSON and parsed
            // into UserData; for example {"other_name":"A","user_rank":3} gives the name "A" and
            // the badge "等级 3".
            user_data = gson.fromJson(gson.toJson(data.user_data), UserHomeEntity.UserData::class.java);
        }
        // Null, a JSON array, a non-map value and an empty map all land here: default avatar, the
        // "登录/注册" label and a hidden level badge.
        if (user_data == null) {
            view!!.findViewById<ImageView>(R.id.iv_head).setImageResource(R.drawable.default_avatar_small)
            view!!.findViewById<TextView>(R.id.tv_name).text = "登录/注册"
            view!!.findViewById<_TextView>(R.id.iv_level).visibility = View.GONE
        } else {
            // CircleCrop makes the avatar round, and binding Glide to the ImageView ties the load
            // to that view's lifecycle.
            Glide.with(view!!.findViewById<ImageView>(R.id.iv_head)).load(user_data.avatar)
                .apply(RequestOptions.bitmapTransform(CircleCrop())).into(view!!.findViewById<ImageView>(R.id.iv_head))
            view!!.findViewById<TextView>(R.id.tv_name).text = user_data.other_name
            view!!.findViewById<_TextView>(R.id.iv_level).visibility = View.VISIBLE
            view!!.findViewById<_TextView>(R.id.iv_level).setText("等级 " + user_data.user_rank)
        }

        // Without ht_ads the banner is left untouched, so it keeps the visibility set by the
        // layout or by an earlier response.
        data.ht_ads?.let { ads ->
            view!!.findViewById<ImageView>(R.id.iv_ad).visibility = View.VISIBLE
            Glide.with(view!!.findViewById<ImageView>(R.id.iv_ad)).load(ads.img_url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(view!!.findViewById<ImageView>(R.id.iv_ad).context.dip(5)))).into(view!!.findViewById<ImageView>(R.id.iv_ad))
            view!!.findViewById<ImageView>(R.id.iv_ad).setOnClickListener {
                ads.goLink(it.context)
            }
        }
    }

    /**
     * Each tapped view opens a screen chosen by its id, and an id without a branch does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_head, R.id.tv_name, R.id.tv_account -> {
                // Avatar, name and account open the profile when logged in and the login screen
                // otherwise, with no toast.
                if(UserInfoManager.isLogin()){
                    startActivity<UserInfoActivity>()
                }else{
                    startActivity<LoginActivity>()
                }
            }
            R.id.ll_collect -> {
                if (UserInfoManager.isLogin()) {
                    startActivity<CollectActivity>()
                } else {
                    // Guarded entries open LoginActivity and show "请先登录"; the return just leaves
                    // onClick early.
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
            }
            R.id.tv_loginIn -> startActivity<LoginActivity>()
            R.id.tv_ad -> {
                // Passes one extra, the key "123123" with the value "brand"; tv_shop below sends
                // the same key with "integration".
                startActivity<WebActivity>("123123" to "brand")
            }
            R.id.tv_service,
            R.id.tv_help -> {
                // The cast requires the view's context to be an Activity, and "个人中心" is passed as
                // the first argument.
                openKefu("个人中心", (v.context as Activity))
            }
            R.id.tv_collect -> {
                if (UserInfoManager.isLogin()) {
                    startActivity<CollectActivity>()
                } else {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
            }
            R.id.tv_shop -> {
                if (UserInfoManager.isLogin()) {
                    startActivity<WebActivity>("123123" to "integration")
                } else {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
            }
            R.id.tv_coupon -> {
                if (UserInfoManager.isLogin()) {
                    startActivity<CouponActivity>()
                } else {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
            }
            R.id.tv_setting -> {
                startActivity<SettingActivity>()
            }
            R.id.layout_history -> {
                startActivity<HistoryActivity>()
            }
            // All five order entries open OrderListActivity under the same extra key; entries 1 to
            // 4 pass 1 to 4 and the fifth passes 0.
            R.id.tv_order_1 -> startActivity<OrderListActivity>("FDSAF" to 1)
            R.id.tv_order_2 -> startActivity<OrderListActivity>("FDSAF" to 2)
            R.id.tv_order_3 -> startActivity<OrderListActivity>("FDSAF" to 3)
            R.id.tv_order_4 -> startActivity<OrderListActivity>("FDSAF" to 4)
            R.id.tv_order_5 -> startActivity<OrderListActivity>("FDSAF" to 0)
        }
    }



    /**
     * Any posted String reaches this method, but only "FASFSF" reloads, reusing the listener from
     * initRequest so the header is rebuilt through initData.
     */
    @Subscribe()
    fun changeUserInfo(info: String){
        when(info){
            "FASFSF" ->loadData._refreshData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This stops events from reaching the fragment after its view is destroyed, when the
        // view!! lookups in initData would fail.
        EventBus.getDefault().unregister(this)
    }
}
