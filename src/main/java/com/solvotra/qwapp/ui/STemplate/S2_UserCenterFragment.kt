/*
 * Shows the user center screen: it requests Api.UserHome through LoadData and draws the avatar,
 * name, level badge and an optional ad from the result. Pull-to-refresh and an EventBus string
 * event both run that same request again. The fragment itself is the click listener for its views,
 * and onClick sends each click to a screen, sending users who are not logged in to login first
 * where needed. EventBus registration in onViewCreated is paired with unregistration in
 * onDestroyView, and initRequest must run before any refresh or event can reach loadData.
 */
package com.solvotra.qwapp.ui.STemplate

import android.annotation.SuppressLint
import android.app.Activity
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
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import kotlinx.android.synthetic.main.fragment_s2__user_center.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.json.JSONArray

class S2_UserCenterFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      return inflater.inflate(R.layout.fragment_s2__user_center, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration is paired with the unregister in onDestroyView, so events arrive only while
        // the view exists, and initRequest sets loadData right after.
        EventBus.getDefault().register(this)
        initView()
        initRequest()
    }

    private fun initView() {
        // Each view gets the fragment as its listener, and onClick picks the action from the view
        // id.
        requireView().findViewById<TextView>(R.id.tv_collect).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_help).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_coupon).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.layout_history).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_setting).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_shop).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_1).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_2).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_3).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_4).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_5).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llayout_account).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_head).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_account).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_name).setOnClickListener(this)
        pull_layout.setOnRefreshListener {
            // If _refreshData returns false, the indicator is closed here, because otherwise only
            // the completion or error callbacks in initRequest close it.
            if (!loadData._refreshData()) pull_layout.finishRefresh()
        }
    }

    /**
     * Set in initRequest; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var loadData: LoadData<UserHomeEntity>
    private fun initRequest(){
        loadData = LoadData<UserHomeEntity>(Api.UserHome, this)
        // Both callbacks call finishRefresh, so the pull indicator stops whether the request
        // succeeds or fails.
        loadData._setOnLoadingListener(object : LoadingHelper<UserHomeEntity>(pull_layout, loadData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<UserHomeEntity>) {
                pull_layout.finishRefresh()
                initData(result.data)
            }

            override fun __onError(errorView: View?, request: HttpRequest?, data: IHttpResult<UserHomeEntity>?, isAPIError: Boolean, error_message: String?) {
                pull_layout.finishRefresh()
            }
        })
        // Starts the first load right away, not waiting for a pull gesture.
        loadData._refreshData()
    }

    @SuppressLint("SetTextI18n")
    internal fun initData(data: UserHomeEntity) {
        // Only a non-empty map is treated as logged-in user data
        val userEntity = data.user_data?.let { if (it is JSONArray || it !is Map<*, *> || it.isEmpty()) null else Gson().fromJson(Gson().toJson(it), UserHomeEntity.UserData::class.java) }
        // Guest state: default avatar, the login/register label and no level badge.
        if (userEntity == null) {
            iv_head.setImageResource(R.drawable.default_avatar_small)
            tv_name.text = "登录/注册"
            iv_level.visibility = View.GONE
        } else {
            Glide.with(iv_head).load(userEntity.avatar).apply(RequestOptions.bitmapTransform(CircleCrop())).into(iv_head)
            tv_name.text = userEntity.other_name
            iv_level.visibility = View.VISIBLE
            // For example, a user_rank of 3 is shown after the fixed prefix as "等级 3".
            iv_level.text = "等级 ${userEntity.user_rank}"
        }
        data.ht_ads?.let {
            iv_ad.visibility = View.VISIBLE
            // The 5 dp corner radius is turned into pixels for the current screen density before
            // Glide rounds the image.
            Glide.with(iv_ad).load(it.img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(iv_ad.context.dip(5)))).into(iv_ad)
            iv_ad.setOnClickListener { view ->
                it.goLink(view.context)
            }
        }
        // let only runs when the ad is present, so this line hides an ad left over from an earlier
        // load when a refresh returns none.
        if (data.ht_ads == null) iv_ad.visibility = View.GONE
    }
    /**
     * Every String posted on the default bus reaches this method, but only this one exact value
     * reloads the user data, and all others are ignored.
     */
    @Subscribe
    fun changeUserInfo(info: String){
       if (info == "FASFSF"){
           loadData._refreshData()
       }
    }
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_head,
            R.id.tv_account,
            R.id.tv_name,
            R.id.llayout_account -> {
                // The account area opens the profile when logged in and the login screen
                // otherwise.
                if (UserInfoManager.isLogin()) startActivity<UserInfoActivity>()
                else startActivity<LoginActivity>()
            }
            R.id.tv_collect -> {
                // Gated branches open LoginActivity, show a toast and return early, so the target
                // screen is never opened without a login.
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CollectActivity>()
            }
            R.id.ll_collect -> {
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CollectActivity>()
            }
            R.id.layout_history -> {
                startActivity<HistoryActivity>()
            }
            R.id.tv_coupon -> {
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CouponActivity>()
            }
            R.id.tv_loginIn -> {
                startActivity<LoginActivity>()
            }
            // The cast needs the clicked view's context to be an Activity, or a ClassCastException
            // is thrown.
            R.id.tv_service, R.id.tv_help -> openKefu("个人中心", v.context as Activity)
            // The order tabs pass 1 to 4 under the same extra key, while the fifth tab passes 0.
            R.id.tv_order_1 -> startActivity<OrderListActivity>("FDSAF" to 1)
            R.id.tv_order_2 -> startActivity<OrderListActivity>("FDSAF" to 2)
            R.id.tv_order_3 -> startActivity<OrderListActivity>("FDSAF" to 3)
            R.id.tv_order_4 -> startActivity<OrderListActivity>("FDSAF" to 4)
            R.id.tv_order_5 -> startActivity<OrderListActivity>("FDSAF" to 0)
            R.id.tv_setting -> startActivity<SettingActivity>()
            // The same extra key picks the web content, "brand" here and "integration" in the
            // points shop branch below.
            R.id.tv_ad -> startActivity<WebActivity>("123123" to "brand")
            R.id.tv_shop -> {
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<WebActivity>("123123" to "integration")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the registration from onViewCreated, so a recreated view registers again without
        // being registered twice.
        EventBus.getDefault().unregister(this)
    }
}
