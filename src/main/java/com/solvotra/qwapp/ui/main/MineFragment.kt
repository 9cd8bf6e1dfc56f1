/*
 * Builds the account tab from one UserHome response. On view creation it wires click handlers and
 * pull-to-refresh, then starts a request through LoadData. That request's LoadingHelper callbacks
 * stop the refresh indicator and hand the result to initData, which fills the avatar, name and
 * points, the optional ad image, the four order badges and the recommended goods grid. onClick
 * routes taps to other screens, sending some through login first, and one String event on EventBus
 * triggers the same reload. EventBus registration follows the view's lifetime: it starts in
 * onViewCreated and ends in onDestroyView.
 */
package com.solvotra.qwapp.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.solvotra.qwapp.BuildConfig
import com.solvotra.qwapp.R
import com.solvotra.qwapp.adapter.GoodsGridAdapter
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.UserHomeEntity
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.ui.order.OrderListActivity
import com.solvotra.qwapp.ui.user.CollectActivity
import com.solvotra.qwapp.ui.user.CouponActivity
import com.solvotra.qwapp.ui.user.FeedbackActivity
import com.solvotra.qwapp.ui.user.HistoryActivity
import com.solvotra.qwapp.ui.user.LoginActivity
import com.solvotra.qwapp.ui.user.SettingActivity
import com.solvotra.qwapp.ui.user.UserInfoActivity
import com.solvotra.qwapp.ui.user.WebActivity
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.widget.view._TextView

import kotlinx.android.synthetic.main.fragment_main_mine.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.json.JSONArray

/**
 * Acts as the single click listener for every entry view wired in initView; onClick tells them
 * apart by view id.
 */
class MineFragment : BaseFragment() ,View.OnClickListener {
    /**
     * Assigned in initRequest, but read by the refresh listener and by changeUserInfo, so both
     * depend on initRequest having run, which onViewCreated ensures.
     */
    private lateinit var loadData: LoadData<UserHomeEntity>
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_main_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering here and unregistering in onDestroyView ties the subscription to the view,
        // so a recreated view registers again only after the old one has unregistered.
        EventBus.getDefault().register(this)
        // initView may run before loadData exists because its refresh listener reads loadData only
        // when the user pulls, after initRequest below has assigned it.
        initView()
        initRequest()
    }

    private fun initView(){
        requireView().findViewById<TextView>(R.id.tv_collect).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_service).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_coupon).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_feedback).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_history).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_setting).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_shop).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_ad).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_orderPay).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_orderSend).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_orderTake).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_orderComment).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_orderAll).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_nickName).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_header).setOnClickListener(this)
        requireView().smartRefreshLayout.setOnRefreshListener {
            // When _refreshData returns false the indicator is stopped here, since otherwise only
            // the completion and error callbacks in initRequest stop it.
            if(!loadData._refreshData()){
                requireView().smartRefreshLayout.finishRefresh()
            }
        }

        // Hide the comment entry on Xiaomi channel builds
        if(BuildConfig.FLAVOR.contains("-xiaomi",true)){
            requireView().fl_comment.visibility = View.GONE
        }
    }

    private fun initRequest(){
        loadData = LoadData<UserHomeEntity>(Api.UserHome, this)
        loadData._setOnLoadingListener(object : LoadingHelper<UserHomeEntity>(requireView().smartRefreshLayout,loadData){
            override fun __onComplete(request: HttpRequest, result: IHttpResult<UserHomeEntity>) {
                // Stopping the indicator in both __onComplete and __onError covers every outcome
                // of a pull-to-refresh.
                requireView().smartRefreshLayout.finishRefresh()
                initData(result.data)
            }

            // On failure the previously rendered data stays on screen; only the refresh indicator
            // is stopped.
            override fun __onError(errorView: View?, request: HttpRequest?, data: IHttpResult<UserHomeEntity>?, isAPIError: Boolean, error_message: String?) {
                requireView().smartRefreshLayout.finishRefresh()
            }
        })
        // Issues the first load at once; later loads come from pull-to-refresh or changeUserInfo.
        loadData._refreshData()
    }


    /**
     * The header and order badges are written in both branches on each call, so a reload after the
     * user data disappears resets them to the logged-out look.
     */
    internal fun initData(data :UserHomeEntity){
        var info:UserHomeEntity.UserData? = null
        // user_data is only parsed when it is a non-empty map
        val userData = data.user_data
        if(userData!=null && userData !is JSONArray && userData is Map<*,*> && userData.isNotEmpty()){
            var gson = Gson()
            // user_data arrives untyped, so it is serialized back to JSON and parsed as UserData;
            // null, a JSONArray or an empty map leaves info null and the logged-out header is
            // shown.
            info = gson.fromJson(gson.toJson(userData),UserHomeEntity.UserData::class.java)
        }
        if(info==null) {
            requireView().findViewById<ImageView>(R.id.iv_header).setImageResource(R.drawable.user_m)
            requireView().findViewById<TextView>(R.id.tv_nickName).text = "登录/注册"
            // The level and points row is hidden while logged out and shown again in the else
            // branch.
            requireView().findViewById<LinearLayout>(R.id.layout_level).visibility = View.GONE
        }else{
            // Glide loads the avatar URL and crops it to a circle inside the same ImageView.
            requireView().findViewById<ImageView>(R.id.iv_header).let {  Glide.with(it).load(info.avatar).apply(RequestOptions.bitmapTransform(CircleCrop())).into(it)}
            requireView().findViewById<TextView>(R.id.tv_nickName).text = info.other_name
            requireView().findViewById<LinearLayout>(R.id.layout_level).visibility = View.VISIBLE
            requireView().findViewById<_TextView>(R.id.tv_integral).text = "积分 "+info.pay_points
            requireView().findViewById<_TextView>(R.id.tv_level).text = "等级 "+info.user_rank

        }

        // Nothing is done when ht_ads is null, so iv_ad keeps whatever visibility the layout or an
        // earlier load gave it.
        data.ht_ads?.let {banner->
            requireView().findViewById<ImageView>(R.id.iv_ad).visibility = View.VISIBLE
            // dip(5) turns 5 dp into pixels for the corner radius, e.g. 15 px on a density-3.0
            // screen.
            requireView().findViewById<ImageView>(R.id.iv_ad).let {  Glide.with(it).load(banner.img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(it.context.dip(5)))).into(it)}
            // The tap is handed to the banner's own goLink with the view's context.
            requireView().findViewById<ImageView>(R.id.iv_ad).setOnClickListener {  banner.goLink(it.context)}
        }

        // A missing order_count hides all four badges.
        if(data.order_count==null){
            requireView().findViewById<_TextView>(R.id.tv_orderPayNum).visibility = View.GONE
            requireView().findViewById<_TextView>(R.id.tv_orderSendNum).visibility = View.GONE
            requireView().findViewById<_TextView>(R.id.tv_orderTakeNum).visibility = View.GONE
            requireView().findViewById<_TextView>(R.id.tv_orderCommentNum).visibility = View.GONE
        }else{
            data.order_count?.let {
                // Each badge shows its count only when positive: pend_count 3 shows "3", while 0
                // hides the badge instead of showing zero.
                if(it.pend_count>0){
                    requireView().findViewById<_TextView>(R.id.tv_orderPayNum).visibility = View.VISIBLE
                    requireView().findViewById<_TextView>(R.id.tv_orderPayNum).text = it.pend_count.toString()
                }else{
                    requireView().findViewById<_TextView>(R.id.tv_orderPayNum).visibility = View.GONE
                }

                if(it.send_count>0){
                    requireView().findViewById<_TextView>(R.id.tv_orderSendNum).visibility = View.VISIBLE
                    requireView().findViewById<_TextView>(R.id.tv_orderSendNum).text = it.send_count.toString()
                }else{
                    requireView().findViewById<_TextView>(R.id.tv_orderSendNum).visibility = View.GONE
                }

                if(it.sou_count>0){
                    requireView().findViewById<_TextView>(R.id.tv_orderTakeNum).visibility = View.VISIBLE
                    requireView().findViewById<_TextView>(R.id.tv_orderTakeNum).text = it.sou_count.toString()
                }else{
                    requireView().findViewById<_TextView>(R.id.tv_orderTakeNum).visibility = View.GONE
                }

                if(it.comment_count>0){
                    requireView().findViewById<_TextView>(R.id.tv_orderCommentNum).visibility = View.VISIBLE
                    requireView().findViewById<_TextView>(R.id.tv_orderCommentNum).text = it.comment_count.toString()
                }else{
                    requireView().findViewById<_TextView>(R.id.tv_orderCommentNum).visibility = View.GONE
                }
            }
        }

        // A new adapter is created on every load, replacing the previous grid with rec_goods.
        requireView().recyclerView.adapter = GoodsGridAdapter(data.rec_goods)

    }

    /**
     * Collect, coupon and the points shop check login first; when logged out they open
     * LoginActivity, show a toast and return, so the target screen is not opened.
     */
    override fun onClick(v : View) {
        when (v.id) {
            R.id.tv_collect -> {
                if(!UserInfoManager.isLogin()){
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CollectActivity>()
            }
            R.id.tv_history -> startActivity<HistoryActivity>()
            R.id.tv_coupon -> {
                if(!UserInfoManager.isLogin()){
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CouponActivity>()
            }
            R.id.tv_feedback -> startActivity<FeedbackActivity>()
            R.id.tv_setting -> startActivity<SettingActivity>()
            // Each web entry opens WebActivity with a different string value under the same extra
            // key.
            R.id.tv_ad -> startActivity<WebActivity>("123123" to "brand")
            R.id.tv_service -> startActivity<WebActivity>("123123" to "helpCenter")
            R.id.tv_shop -> {
                if(!UserInfoManager.isLogin()){
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<WebActivity>("123123" to "integration")
            }


            // The order entries open one list screen, passing 0 for all orders and 1 to 4 for the
            // pay, send, take and comment entries under one extra key.
            R.id.tv_orderAll -> startActivity<OrderListActivity>("FDSAF" to 0)
            R.id.tv_orderPay -> startActivity<OrderListActivity>("FDSAF" to 1)
            R.id.tv_orderSend -> startActivity<OrderListActivity>("FDSAF" to 2)
            R.id.tv_orderTake -> startActivity<OrderListActivity>("FDSAF" to 3)
            R.id.tv_orderComment -> startActivity<OrderListActivity>("FDSAF" to 4)

            // Name and avatar share one branch: the profile screen when logged in, otherwise login
            // without a toast.
            R.id.tv_nickName,
            R.id.iv_header -> {
                if(UserInfoManager.isLogin()){
                    startActivity<UserInfoActivity>()
                }else{
                    startActivity<LoginActivity>()
                }
            }
        }
    }

    /**
     * Receives every String event posted on the default bus; only the one matching constant
     * reloads the page.
     */
    @Subscribe
    fun changeUserInfo(info :String ){
        if("FASFSF".equals(info)){
            loadData._refreshData()
        }
    }

    override fun onDestroyView() {
        // Unregistering here keeps events from reaching initData's requireView calls after the
        // view is gone.
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }
}
