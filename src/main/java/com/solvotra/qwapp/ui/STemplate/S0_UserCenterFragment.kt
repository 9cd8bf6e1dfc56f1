/*
 * Shows the user's profile header, an optional ad banner and a grid of shortcut entries, all
 * filled from the user home endpoint. onViewCreated registers with EventBus, wires the click and
 * pull-to-refresh listeners, then builds the LoadData and fires the first request. Each completed
 * load goes through initData, which redraws the header and banner. onClick routes taps to other
 * screens and sends some to login first when UserInfoManager reports no login. A matching String
 * event triggers a reload, and onDestroyView undoes the EventBus registration made in
 * onViewCreated.
 */
package com.solvotra.qwapp.ui.STemplate

import android.app.Activity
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
import com.solvotra.qwapp.ui.user.SignActivity
import com.solvotra.qwapp.ui.user.UserInfoActivity
import com.solvotra.qwapp.ui.user.WebActivity
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import kotlinx.android.synthetic.main.fragment_s0__user_center.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.json.JSONArray

/**
 * 个人中心
 *
 */
class S0_UserCenterFragment : BaseFragment() {

    /**
     * Assigned in initRequest during onViewCreated. The refresh listener and changeUserInfo both
     * dereference it, so neither may run before that.
     */
    private lateinit var loadData: LoadData<UserHomeEntity>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_s0__user_center, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration happens once per created view and is balanced by the unregister in
        // onDestroyView. EventBus throws if the same subscriber is registered twice, so a
        // recreated view depends on that pairing.
        EventBus.getDefault().register(this)
        // initView can run before loadData exists because the refresh lambda only reads it when
        // the user pulls, after initRequest has assigned it.
        initView()
        initRequest()
    }

    private fun initView() {
        tv_collect.setOnClickListener(this)
        tv_help.setOnClickListener(this)
        tv_coupon.setOnClickListener(this)
        layout_history.setOnClickListener(this)
        tv_setting.setOnClickListener(this)
        tv_shop.setOnClickListener(this)
        tv_order_1.setOnClickListener(this)
        tv_order_2.setOnClickListener(this)
        tv_order_3.setOnClickListener(this)
        tv_order_4.setOnClickListener(this)
        tv_order_5.setOnClickListener(this)
        llayout_account.setOnClickListener(this)
        iv_head.setOnClickListener(this)
        tv_loginIn.setOnClickListener(this)
        tv_signIn.setOnClickListener(this)
        tv_account.setOnClickListener(this)

        pull_layout.setOnRefreshListener {
            // When _refreshData returns false, the indicator is closed here directly. Otherwise
            // __onComplete or __onError in initRequest closes it.
            if (!loadData._refreshData()) {
                pull_layout.finishRefresh()
            }
        }


        //评论开关
        if (BuildConfig.FLAVOR.contains("-xiaomi", true)) {
            fl_comment.visibility = View.GONE
        }
    }

    private fun initRequest() {
        loadData = LoadData(Api.UserHome, this)
        // Both callbacks call finishRefresh, so the pull indicator stops whether the request
        // succeeds or fails. Only success reaches initData.
        loadData._setOnLoadingListener(object : LoadingHelper<UserHomeEntity>(pull_layout, loadData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<UserHomeEntity>) {
                pull_layout.finishRefresh()
                initData(result.data)
            }

            override fun __onError(errorView: View?, request: HttpRequest?, data: IHttpResult<UserHomeEntity>?, isAPIError: Boolean, error_message: String?) {
                pull_layout.finishRefresh()
            }
        })
        // Starts the first load without waiting for a pull gesture.
        loadData._refreshData()
    }

    private fun initData(data: UserHomeEntity) {
        // user_data is untyped. A null value, a JSONArray, any non-Map value or an empty Map all
        // yield null and the logged-out header. A non-empty Map is serialized back to JSON and
        // parsed as UserData. For example, {} shows the login prompt, while a map with other_name
        // shows that name.
        val userInfo = data.user_data
        // user_data is only a logged-in user when it is a non-empty JSON object
        val userData: UserHomeEntity.UserData? =
            if (userInfo == null || userInfo is JSONArray || userInfo !is Map<*, *> || userInfo.isEmpty()) {
                null
            } else {
                val gson = Gson()
                gson.fromJson(gson.toJson(userInfo), UserHomeEntity.UserData::class.java)
            }
        if (userData == null) {
            // Every view the logged-in branch changes is reset here, so a reload after logout
            // leaves no stale avatar, name or level.
            iv_head.setImageResource(R.drawable.default_avatar_small)
            tv_name.text = "登录/注册"
            iv_level.visibility = View.GONE
            tv_loginIn.visibility = View.VISIBLE
        } else {
            tv_loginIn.visibility = View.GONE
            Glide.with(iv_head).load(userData.avatar)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(iv_head)
            tv_name.text = userData.other_name
            iv_level.visibility = View.VISIBLE
            // A user_rank of 3 renders as "等级 3".
            iv_level.text = "等级 ${userData.user_rank}"
        }

        val htAds = data.ht_ads
        if (htAds != null) {
            iv_ad.visibility = View.VISIBLE
            // The corner radius is 5dp converted to pixels through the view's context.
            Glide.with(iv_ad).load(htAds.img_url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(iv_ad.context.dip(5))))
                .into(iv_ad)
            // The listener is replaced on every load, so a tap follows the link from the latest
            // response.
            iv_ad.setOnClickListener { v -> htAds.goLink(v.context) }
        } else {
            iv_ad.visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        // An id with no branch does nothing.
        when (v.id) {
            R.id.tv_service -> openKefu("个人中心", v.context as Activity)

            R.id.ll_collect -> {
                // Gated entries share one pattern: without login they open LoginActivity, show a
                // toast and return without opening the target screen.
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CollectActivity>()
            }

            R.id.tv_ad -> {
                startActivity<WebActivity>("123123" to "brand")
            }

            R.id.layout_history -> {
                startActivity<HistoryActivity>()
            }

            R.id.tv_collect -> {
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CollectActivity>()
            }
            R.id.tv_help -> openKefu("个人中心", v.context as Activity)
            R.id.tv_coupon -> {
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CouponActivity>()
            }
            // These views pick a destination from login state but, unlike the gated entries, show
            // no toast.
            R.id.iv_head, R.id.tv_name, R.id.tv_account, R.id.llayout_account -> {
                if (UserInfoManager.isLogin()) {
                    startActivity<UserInfoActivity>()
                } else {
                    startActivity<LoginActivity>()
                }
            }

            R.id.tv_signIn -> startActivity<SignActivity>()

            R.id.tv_loginIn -> startActivity<LoginActivity>()

            R.id.tv_setting -> startActivity<SettingActivity>()

            R.id.tv_shop -> {
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<WebActivity>("123123" to "integration")
            }

            // Each order entry passes an Int under the same extra key. The first four pass 1 to 4,
            // while tv_order_5 passes 0.
            R.id.tv_order_1 -> startActivity<OrderListActivity>("FDSAF" to 1)
            R.id.tv_order_2 -> startActivity<OrderListActivity>("FDSAF" to 2)
            R.id.tv_order_3 -> startActivity<OrderListActivity>("FDSAF" to 3)
            R.id.tv_order_4 -> startActivity<OrderListActivity>("FDSAF" to 4)
            R.id.tv_order_5 -> startActivity<OrderListActivity>("FDSAF" to 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Balances the registration in onViewCreated, so the destroyed view's fragment stops
        // receiving events.
        EventBus.getDefault().unregister(this)
    }

    /**
     * The handler receives every posted String. Only an exact match with the literal triggers a
     * reload, and anything else is ignored.
     */
    @Subscribe
    fun changeUserInfo(info: String) {
        if (info == "FASFSF") {
            loadData._refreshData()
        }
    }

}
