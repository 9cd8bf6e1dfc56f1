/*
 * Shows a user-center screen that loads a home payload from Api.UserHome into the avatar, name,
 * level badge and an optional ad banner, and sends taps on its views to other activities.
 * onViewCreated registers with EventBus, wires the click and pull-to-refresh listeners, then
 * builds the LoadData and fires the first request. Both the success and error callbacks close the
 * refresh spinner, and only success passes data on to initData. A String event with one fixed
 * value re-runs the same request, and onDestroyView ends the bus registration.
 */
package com.solvotra.qwapp.ui.STemplate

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
import com.bumptech.glide.request.RequestOptions.bitmapTransform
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

class S1_UserCenterFragment : BaseFragment() {
    /**
     * Assigned only in initRequest; the pull listener, the request callbacks and changeUserInfo
     * all read it, so they depend on initRequest having run.
     */
    private lateinit var loadData: LoadData<UserHomeEntity>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_s1__user_center, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the unregister in onDestroyView, so a recreated view registers again without
        // a duplicate registration.
        EventBus.getDefault().register(this)

        initView()
        initRequest()
    }

    private fun initView() {
        // 初始化视图和事件监听器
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
        // The container and the header views inside it all send their taps to onClick, which
        // handles them in one shared branch.
        requireView().findViewById<LinearLayout>(R.id.llayout_account).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_head).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_account).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_name).setOnClickListener(this)

        // Reads loadData lazily; initRequest assigns it in the same onViewCreated call, so it is
        // set before a user can pull.
        requireView().findViewById<SmartRefreshLayout>(R.id.pull_layout).setOnRefreshListener {
            // A false return means no request was started, so no callback will close the spinner
            // and it is closed here instead.
            if (!loadData._refreshData()) {
                requireView().findViewById<SmartRefreshLayout>(R.id.pull_layout).finishRefresh()
            }
        }


    }

    private fun initRequest() {
        // 初始化网络请求和数据
        loadData = LoadData(Api.UserHome, this)
        // The helper is given the same refresh layout and loadData; the overrides below stop the
        // spinner once the request ends.
        loadData._setOnLoadingListener(object : LoadingHelper<UserHomeEntity>(requireView().findViewById<SmartRefreshLayout>(R.id.pull_layout), loadData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<UserHomeEntity>) {
                requireView().findViewById<SmartRefreshLayout>(R.id.pull_layout).finishRefresh()
                // initData takes a non-null entity, so this passes result.data straight through.
                initData(result.data)
            }

            override fun __onError(
                errorView: View?,
                request: HttpRequest?,
                data: IHttpResult<UserHomeEntity>?,
                isAPIError: Boolean,
                error_message: String?
            ) {
                // Only the spinner stops on error; the views keep what the last successful load
                // showed.
                requireView().findViewById<SmartRefreshLayout>(R.id.pull_layout).finishRefresh()
            }
        })
        // First load, using the same call that the pull listener and the bus event use.
        loadData._refreshData()
    }

    private fun initData(data: UserHomeEntity) {
        // 在这里处理数据并更新UI
        val userData = data.user_data as? Map<*, *>
        // An empty map is treated like a missing one, so {} also shows the logged-out header.
        val userEntity = userData?.takeIf { it.isNotEmpty() } // 检查是否为空Map
            ?.let {
                val gson = Gson()
                val jsonString = gson.toJson(it) // 将Map转换为JSON字符串
                // Round-tripping through JSON turns the map into the typed UserData; keys match
                // field names, and fields absent from the map keep Gson's defaults.
                gson.fromJson(jsonString, UserHomeEntity.UserData::class.java) // 解析为UserData
            }

        // Login state for the header comes from the payload, while onClick checks UserInfoManager
        // instead.
        if (userEntity == null) {
            //未登录
            requireView().findViewById<ImageView>(R.id.iv_head).setImageResource(R.drawable.default_avatar_small)
            requireView().findViewById<TextView>(R.id.tv_name).setText("登录/注册")
            requireView().findViewById<_TextView>(R.id.iv_level).setVisibility(View.GONE)
        }else {
            //已登录
            requireView().findViewById<ImageView>(R.id.iv_head).let {
                Glide.with(it).load(userEntity.avatar).apply(bitmapTransform(CircleCrop())).into(it)
            }
            requireView().findViewById<TextView>(R.id.tv_name).setText(userEntity.other_name)
            requireView().findViewById<_TextView>(R.id.iv_level).setVisibility(View.VISIBLE)
            // For example, a user_rank of 3 shows "等级 3".
            requireView().findViewById<_TextView>(R.id.iv_level).setText("等级 "+userEntity.user_rank)
        }

        // The banner only appears when ht_ads is non-null, with a corner radius of 5dp converted
        // to pixels.
        data.ht_ads?.let { ad ->
            requireView().findViewById<ImageView>(R.id.iv_ad).setVisibility(View.VISIBLE)
            requireView().findViewById<ImageView>(R.id.iv_ad).let { iv ->
                Glide.with(iv).load(ad.img_url).apply(bitmapTransform(RoundedCorners(iv.context.dip(5)))).into(iv)
            }
            requireView().findViewById<ImageView>(R.id.iv_ad).setOnClickListener {
                ad.goLink(it.getContext())
            }

        }
        // An earlier load may have made the banner visible, so it has to be hidden again
        // explicitly when the ad is gone.
        if (data.ht_ads == null) requireView().findViewById<ImageView>(R.id.iv_ad).setVisibility(View.GONE)

    }

    override fun onClick(v: View) {
        when (v.id) {
            // The header row and its views share one gate. A logged-in user opens the profile and
            // anyone else opens login.
            R.id.iv_head, R.id.tv_account, R.id.tv_name, R.id.llayout_account -> {
                if (UserInfoManager.isLogin()) {
                    //进入个人信息
                    startActivity<UserInfoActivity>()

                } else {
                    //启动登录
                    startActivity<LoginActivity>()
                }
            }
            R.id.tv_ad -> {
                startActivity<WebActivity>("123123" to "brand")
            }

            R.id.tv_collect, R.id.ll_collect -> {
                // The gated branches start LoginActivity, show a toast and return early, so the
                // target screen is not opened.
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CollectActivity>()

            }
            R.id.tv_coupon -> {
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CouponActivity>()
            }
            R.id.tv_order_1 -> {
                // Every order tab uses the same extra key with an Int value; tv_order_5 sends 0,
                // not 5.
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
            R.id.tv_help, R.id.tv_service -> {
                // Casts the clicked view's context to Activity for openKefu, so it assumes the
                // view sits directly in an Activity context.
                openKefu("个人中心", v.context as Activity)
            }
            R.id.tv_shop -> {
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                // Uses the same WebActivity extra key as the tv_ad branch, with a different value.
                startActivity<WebActivity>("123123" to "integration")
            }
            R.id.tv_setting -> {
                startActivity<SettingActivity>()
            }
            R.id.tv_loginIn -> {
                startActivity<LoginActivity>()
            }
            R.id.layout_history -> {
                startActivity<HistoryActivity>()
            }
        }
    }

    /**
     * Any String posted on the default bus reaches this method; only the single matching value
     * triggers a reload.
     */
    @Subscribe
    fun changeUserInfo(info: String) {
        if (info == "FASFSF") {
            loadData._refreshData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super so the fragment stops receiving events once its view is gone, matching
        // the register call in onViewCreated.
        EventBus.getDefault().unregister(this)
    }
}
