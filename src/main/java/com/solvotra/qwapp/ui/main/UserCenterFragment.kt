/*
 * Shows the user's home page as a pull-to-refresh screen fed by one Api.UserHome request.
 * onViewCreated registers for EventBus, wires clicks and starts the request. Each successful
 * response passes through the LoadingHelper's __onComplete into initData, which fills the avatar,
 * name, level, ad banner and recommended goods grid. Taps go to the fragment's onClick, which
 * opens other screens and sends logged-out users to LoginActivity for guarded entries. A "FASFSF"
 * string event reloads the same request, and the EventBus registration is undone in onDestroyView.
 */
package com.solvotra.qwapp.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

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
import com.solvotra.qwapp.ui.user.HistoryActivity
import com.solvotra.qwapp.ui.user.LoginActivity
import com.solvotra.qwapp.ui.user.SettingActivity
import com.solvotra.qwapp.ui.user.SignActivity
import com.solvotra.qwapp.ui.user.UserInfoActivity
import com.solvotra.qwapp.ui.user.WebActivity
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import kotlinx.android.synthetic.main.fragment_user_center.*
import kotlinx.android.synthetic.main.fragment_user_center.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.json.JSONArray

class UserCenterFragment : BaseFragment() {

    /**
     * Created in initRequest; the pull listener and the event handler both read it, so both depend
     * on initRequest having run first.
     */
    private lateinit var loadData:LoadData<UserHomeEntity>
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_center, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and unregistered in onDestroyView, so events arrive only while the view
        // exists. initView runs before initRequest, which works because the refresh lambda reads
        // loadData only when a pull happens later.
        EventBus.getDefault().register(this)
        initView()
        initRequest()
    }
    private fun initView() {
        // Each listed view uses the fragment itself as its click listener, which is why onClick
        // matches on these ids.
        with(requireView()){
            tv_service.setOnClickListener(this@UserCenterFragment)
            tv_help.setOnClickListener(this@UserCenterFragment)
            tv_coupon.setOnClickListener(this@UserCenterFragment)
            layout_history.setOnClickListener(this@UserCenterFragment)
            tv_setting.setOnClickListener(this@UserCenterFragment)
            tv_shop.setOnClickListener(this@UserCenterFragment)
            tv_order_1.setOnClickListener(this@UserCenterFragment)
            tv_order_2.setOnClickListener(this@UserCenterFragment)
            tv_order_3.setOnClickListener(this@UserCenterFragment)
            tv_order_4.setOnClickListener(this@UserCenterFragment)
            tv_order_5.setOnClickListener(this@UserCenterFragment)
            llayout_account.setOnClickListener(this@UserCenterFragment)
            iv_head.setOnClickListener(this@UserCenterFragment)
            tv_loginIn.setOnClickListener(this@UserCenterFragment)
            tv_signIn.setOnClickListener(this@UserCenterFragment)
            tv_account.setOnClickListener(this@UserCenterFragment)
            tv_name.setOnClickListener(this@UserCenterFragment)
            ll_collect.setOnClickListener(this@UserCenterFragment)
            pull_layout.setOnRefreshListener {
                // When _refreshData returns false, no request will finish to stop the indicator,
                // so it is stopped here; otherwise __onComplete or __onError stops it.
                if (!loadData._refreshData()){
                    pull_layout.finishRefresh()
                }
            }
           // Hide the comment section on the xiaomi channel build
           if (BuildConfig.FLAVOR.contains("-xiaomi",ignoreCase = true)){
               fl_comment.visibility = View.GONE
           }
        }
    }

    private fun initRequest() {
        loadData = LoadData(
            Api.UserHome,
            this
        )
        // The helper is given the pull layout and loadData. Both callbacks end the pull refresh,
        // but only success updates the screen, so after an error the previous content stays.
        loadData._setOnLoadingListener(object : LoadingHelper<UserHomeEntity>(
            requireView().pull_layout,
            loadData
        ) {
            override fun __onComplete(
                request: HttpRequest,
                result: IHttpResult<UserHomeEntity>
            ) {
                requireView().pull_layout.finishRefresh()
                initData(result.data)
            }

            override fun __onError(
                errorView: View?,
                request: HttpRequest?,
                data: IHttpResult<UserHomeEntity>?,
                isAPIError: Boolean,
                error_message: String?
            ) {
                requireView().pull_layout.finishRefresh()
            }

        })
       // The first load starts as soon as the view is created, without waiting for a pull.
       loadData._refreshData()
    }

    /**
     * Runs on each successful load and overwrites every section, so repeated refreshes replace
     * content instead of adding to it.
     */
    fun initData(data: UserHomeEntity) {
        val userData = data.user_data
            // user_data arrives untyped and may be null, a JSONArray or a map. Only a non-empty
            // map becomes UserData: Gson writes it back to JSON and parses that as UserData. For
            // example, an empty map or an array gives null and the logged-out layout.
            val user =
                if (userData == null || userData is JSONArray || data.user_data !is Map<*, *> || data.user_data.isEmpty()) null else Gson().let {
                    it.fromJson(
                        it.toJson(data.user_data),
                        UserHomeEntity.UserData::class.java
                    )
                }
            // With no user, the default avatar and a login prompt as the name are shown, the level
            // is hidden and tv_loginIn is made visible.
            if (user == null) {
                requireView().iv_head.setImageResource(R.drawable.default_avatar_small)
                tv_name.text = "登录/注册"
                iv_level.visibility = View.GONE
                tv_loginIn.visibility = View.VISIBLE
            } else {
                tv_loginIn.visibility = View.GONE
                Glide.with(requireView().iv_head)
                    .load(user.avatar)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(requireView().iv_head)
                tv_name.text = user.other_name
                iv_level.visibility = View.VISIBLE
                // The level label is the fixed prefix followed by user_rank.
                iv_level.text = "等级 " + user.user_rank
            }
            val ads = data.ht_ads
            // With no ht_ads, iv_ad is hidden.
            if (ads != null) {
                iv_ad.visibility = View.VISIBLE
                // Corners are rounded by 5 dp converted to pixels, e.g. 15 px at density 3. The
                // click listener set below captures this load's ads, so a tap opens that ad's link
                // through goLink.
                Glide.with(requireView().iv_ad).load(ads.img_url)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().iv_ad.context.dip(5)))).into(iv_ad)
                iv_ad.setOnClickListener {
                    ads.goLink(it.context)
                }
            } else {
                iv_ad.visibility = View.GONE
            }

            // A new adapter built from rec_goods is set on each load, replacing the grid's
            // previous contents.
            recyclerView.adapter = GoodsGridAdapter(data.rec_goods)

    }

    /**
     * Shop, coupon and collect check the login first and, for a logged-out user, open
     * LoginActivity and show a toast. The account views open LoginActivity without a toast. Order
     * tabs pass a number under "FDSAF": tabs 1 to 4 pass 1 to 4, and tab 5 passes 0.
     */
    override fun onClick(v: View) {
        when (v.id){
            R.id.tv_service,R.id.tv_help->{
                startActivity<WebActivity>("123123" to "helpCenter")
            }
            R.id.tv_ad->{
                startActivity<WebActivity>("123123" to "brand")
            }
            R.id.layout_history->{
                startActivity<HistoryActivity>()
            }
            R.id.tv_shop->{
                if (UserInfoManager.isLogin()){
                    startActivity<WebActivity>("123123" to "integration")
                }else{
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                }
            }
            R.id.tv_order_1->{
                startActivity<OrderListActivity>("FDSAF" to 1)
            }
            R.id.tv_order_2->{
                startActivity<OrderListActivity>("FDSAF" to 2)
            }
            R.id.tv_order_3->{
                startActivity<OrderListActivity>("FDSAF" to 3)
            }
            R.id.tv_order_4->{
                startActivity<OrderListActivity>("FDSAF" to 4)
            }
            R.id.tv_order_5->{
                startActivity<OrderListActivity>("FDSAF" to 0)
            }
            R.id.tv_coupon->{
                if (UserInfoManager.isLogin()){
                    startActivity<CouponActivity>()
                }else{
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                }
            }
            R.id.tv_setting->{
                startActivity<SettingActivity>()
            }
            R.id.tv_loginIn->{
                startActivity<LoginActivity>()
            }
            R.id.tv_signIn->{
                startActivity<SignActivity>()
            }
            R.id.ll_collect->{
                if (UserInfoManager.isLogin()) {
                    startActivity<CollectActivity>()
                } else {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                }
            }
            R.id.iv_head,R.id.tv_account,R.id.tv_name,R.id.llayout_account->{
                if (UserInfoManager.isLogin())
                    startActivity<UserInfoActivity>()
                else startActivity<LoginActivity>()
            }
        }
    }
    /**
     * Only the exact string "FASFSF" reloads the page; any other String posted to EventBus is
     * ignored.
     */
    @Subscribe
    fun changeUserInfo(info:String){
        if (info == "FASFSF" )
            loadData._refreshData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }
}
