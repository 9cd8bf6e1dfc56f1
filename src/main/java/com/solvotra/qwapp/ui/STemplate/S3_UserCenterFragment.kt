/*
 * Shows the user-center screen by loading a UserHomeEntity from Api.UserHome and filling the
 * avatar, name, level badge and an optional ad image from it. onViewCreated registers with
 * EventBus, wires the listeners, then builds loadData and fires the first request. LoadingHelper
 * callbacks stop the pull indicator and pass successful results to initData. A pull or the
 * matching EventBus string reloads the same loadData, and several entries send guests to
 * LoginActivity instead of their target.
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
import com.solvotra.qwapp.ui.user.UserInfoActivity
import com.solvotra.qwapp.ui.user.SettingActivity
import com.solvotra.qwapp.ui.user.WebActivity
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import kotlinx.android.synthetic.main.fragment_s3__user_center.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.json.JSONArray

class S3_UserCenterFragment : BaseFragment() {

    /**
     * Built in initRequest and read by the pull listener and changeUserInfo, so both need
     * initRequest to have run first; because it is lateinit, reading it before then throws.
     */
    private lateinit var loadData: LoadData<UserHomeEntity>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_s3__user_center, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the unregister in onDestroyView, so each created view registers once and
        // stops getting events when its views are destroyed.
        EventBus.getDefault().register(this)
        initView()
        initRequest()
    }

    private fun initView() {
        tv_collect.setOnClickListener(this)
        tv_help.setOnClickListener(this)
        tv_coupon.setOnClickListener(this)
        layout_history.setOnClickListener(this)
        tv_setting.setOnClickListener(this)
        tv_order_1.setOnClickListener(this)
        tv_order_2.setOnClickListener(this)
        tv_order_3.setOnClickListener(this)
        tv_order_4.setOnClickListener(this)
        tv_order_5.setOnClickListener(this)
        llayout_account.setOnClickListener(this)
        iv_head.setOnClickListener(this)

        pull_layout.setOnRefreshListener {
            // If _refreshData returns false, the indicator is closed at once; otherwise
            // __onComplete or __onError below closes it.
            if (!loadData._refreshData()) {
                pull_layout.finishRefresh()
            }
        }
    }

    private fun initRequest() {
        loadData = LoadData(Api.UserHome, this)
        // The helper is given pull_layout as well as loadData. Both overrides call finishRefresh,
        // so the pull indicator ends on success and on failure alike.
        loadData._setOnLoadingListener(object : LoadingHelper<UserHomeEntity>(pull_layout, loadData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<UserHomeEntity>) {
                pull_layout.finishRefresh()
                initData(result.data)
            }

            override fun __onError(
                errorView: View?,
                request: HttpRequest?,
                data: IHttpResult<UserHomeEntity>?,
                isAPIError: Boolean,
                error_message: String?
            ) {
                pull_layout.finishRefresh()
            }
        })
        loadData._refreshData()
    }

    /**
     * Reads only the given entity and writes only views, so every refresh can call it again and
     * overwrite what the previous load set.
     */
    internal fun initData(data: UserHomeEntity) {
        // user_data is only parsed when it is a non-empty map
        val userData = data.user_data.let {
            // A JSONArray or any non-Map value gives null and the guest layout. A non-empty map
            // goes through Gson to JSON and back into UserData; for example, a map with user_rank
            // 3 shows "等级 3" as the level text.
            if (it == null || it is JSONArray || it !is Map<*, *>) return@let null
            if (it.isEmpty()) null
            else Gson().let { gson ->
                gson.toJson(it).let { json ->
                    gson.fromJson(json, UserHomeEntity.UserData::class.java)
                }
            }
        }
        // Guest state uses the default avatar, the placeholder title and a hidden badge. The else
        // branch makes the badge visible again, so a later load with user data restores it.
        if (userData == null) {
            iv_head.setImageResource(R.drawable.default_avatar_small)
            tv_name.text = "登录/注册"
            iv_level.visibility = View.GONE
        } else {
            Glide.with(iv_head).load(userData.avatar)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(iv_head)
            tv_name.text = userData.other_name
            iv_level.visibility = View.VISIBLE
            "等级 ${userData.user_rank}".let { iv_level.text = it }
        }
        // When ht_ads is null, iv_ad is hidden.
        data.ht_ads?.let {
            iv_ad.visibility = View.VISIBLE
            Glide.with(iv_ad).load(it.img_url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(iv_ad.context.dip(5))))
                .into(iv_ad)
            // The listener captures this load's ad, so a tap follows the link from the latest
            // refresh that returned one.
            iv_ad.setOnClickListener { view -> it.goLink(view.context) }
        }
        if (data.ht_ads == null) iv_ad.visibility = View.GONE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_loginIn -> {
                startActivity<LoginActivity>()
            }
            R.id.iv_head, R.id.llayout_account -> {
                if (UserInfoManager.isLogin()) {
                    startActivity<UserInfoActivity>()
                } else {
                    startActivity<LoginActivity>()
                }
            }
            R.id.ll_collect, R.id.tv_collect -> {
                // A guest gets LoginActivity and a toast, and the method returns before
                // CollectActivity opens. tv_coupon below uses the same guard.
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
            R.id.tv_setting -> {
                startActivity<SettingActivity>()
            }

            R.id.tv_service,
            R.id.tv_help -> {
                openKefu("个人中心", v.context as Activity)
            }
            // The five order entries pass an Int under one shared extra key to OrderListActivity.
            // Entries 1 to 4 pass their own number, while tv_order_5 passes 0.
            R.id.tv_order_1 -> {
                startActivity<OrderListActivity>("FDSAF" to 1)
            }
            R.id.tv_order_2 -> {
                startActivity<OrderListActivity>("FDSAF" to 2)
            }
            R.id.tv_order_3 -> {
                startActivity<OrderListActivity>("FDSAF" to 3)
            }
            R.id.tv_order_4 -> {
                startActivity<OrderListActivity>("FDSAF" to 4)
            }
            R.id.tv_order_5 -> {
                startActivity<OrderListActivity>("FDSAF" to 0)
            }
            R.id.tv_ad -> {
                startActivity<WebActivity>("123123" to "brand")
            }
        }
    }

    /**
     * Only an exact match with the string compared below triggers a reload; any other String
     * posted to EventBus is ignored. The reload reuses loadData, so its result arrives through the
     * same LoadingHelper callbacks.
     */
    @Subscribe
    fun changeUserInfo(info: String) {
        if (info == "FASFSF") loadData._refreshData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

}
