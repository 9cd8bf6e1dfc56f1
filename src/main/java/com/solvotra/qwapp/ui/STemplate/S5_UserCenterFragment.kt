/*
 * Shows the user's own page: a pull-to-refresh screen with the profile header, order shortcuts and
 * an optional ad banner, filled from the Api.UserHome request. onViewCreated registers with
 * EventBus, wires the click and refresh listeners, then builds the LoadData and starts the first
 * fetch. Each fetch result reaches initData through the LoadingHelper callbacks, which also stop
 * the refresh indicator on success or error. A matching EventBus string triggers a re-fetch, and
 * onDestroyView unregisters, mirroring the registration.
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

/**
 * Acts as the click listener for every wired view, so onClick dispatches on view id.
 */
class S5_UserCenterFragment : BaseFragment() {
    /**
     * Assigned only in initRequest; the refresh listener and changeUserInfo read it, so they must
     * not run before onViewCreated finishes or the lateinit access throws.
     */
    private lateinit var loadData: LoadData<UserHomeEntity>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_s5__user_center, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and unregistered in onDestroyView, so events reach the fragment only
        // while its view exists.
        EventBus.getDefault().register(this)
        initView()
        initRequest()
    }

    /**
     * Every lookup goes through the nullable view, so a missing id is skipped silently rather than
     * crashing.
     */
    private fun initView() {
        view?.findViewById<TextView>(R.id.tv_collect)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tv_help)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tv_coupon)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.layout_history)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tv_setting)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tv_order_1)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tv_order_2)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tv_order_3)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tv_order_4)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tv_order_5)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.llayout_account)?.setOnClickListener(this)
        view?.findViewById<ImageView>(R.id.iv_head)?.setOnClickListener(this)

        view?.findViewById<SmartRefreshLayout>(R.id.pull_layout)?.setOnRefreshListener {
            // When _refreshData returns false, nothing else finishes the refresh, since only the
            // completion and error callbacks call finishRefresh. Finishing it here keeps the
            // spinner from staying up.
            if (!loadData._refreshData()) {
                view?.findViewById<SmartRefreshLayout>(R.id.pull_layout)?.finishRefresh()
            }
        }
    }

    /**
     * Depends on the view already being inflated: the non-null assertion on pull_layout throws if
     * it is called before onViewCreated or after the view is destroyed.
     */
    private fun initRequest() {
        loadData = LoadData(Api.UserHome, this)
        loadData._setOnLoadingListener(object : LoadingHelper<UserHomeEntity>(view?.findViewById<SmartRefreshLayout>(R.id.pull_layout)!!, loadData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<UserHomeEntity>) {
                view?.findViewById<SmartRefreshLayout>(R.id.pull_layout)?.finishRefresh()
                // Assumes a completed request always carries data; a null payload throws here.
                initData(result.data!!)
            }

            override fun __onError(errorView: View?, request: HttpRequest?, data: IHttpResult<UserHomeEntity>?, isAPIError: Boolean, error_message: String?) {
                // Errors only stop the indicator and leave the last shown profile in place.
                view?.findViewById<SmartRefreshLayout>(R.id.pull_layout)?.finishRefresh()
            }
        })
        loadData._refreshData()
    }

    /**
     * Redraws the header from a fresh response; it is called again on every refresh, so each
     * branch sets both visibility and content.
     */
    internal fun initData(data: UserHomeEntity) {
        var user = data.user_data?.let {
            // user_data is loosely typed. A JSONArray, any non-map value, or an empty map such as
            // {} all count as no user and give the guest display.
            if (it is JSONArray || it !is Map<*, *> || it.isEmpty()) {
                null
            } else {
                // Re-serialises the untyped map and parses it back into UserData, turning map keys
                // into typed fields.
                Gson().let { gson -> gson.fromJson(gson.toJson(it), UserHomeEntity.UserData::class.java) }
            }
        }

        if (user == null) {
            // Guest state: default avatar, the sign-in label as the name, and the level badge
            // hidden.
            view?.findViewById<ImageView>(R.id.iv_head)?.setImageResource(R.drawable.default_avatar_small)
            view?.findViewById<TextView>(R.id.tv_name)?.setText("登录/注册")
            view?.findViewById<_TextView>(R.id.iv_level)?.visibility = View.GONE
        } else {
            // The avatar is loaded with a circular crop.
            Glide.with(view!!.findViewById<ImageView>(R.id.iv_head))
                .load(user.avatar)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(view!!.findViewById<ImageView>(R.id.iv_head))

            view?.findViewById<TextView>(R.id.tv_name)?.setText(user.other_name)
            view?.findViewById<_TextView>(R.id.iv_level)?.visibility = View.VISIBLE
            // The badge text is a fixed prefix plus user_rank, e.g. rank 3 shows "等级 3".
            view?.findViewById<_TextView>(R.id.iv_level)?.setText("等级 " + user.user_rank)
        }
        // With no ht_ads the banner's visibility is not touched here, so it keeps its layout value
        // or its state from an earlier response.
        data.ht_ads?.let { ad ->
            view?.findViewById<ImageView>(R.id.iv_ad)?.visibility = View.VISIBLE
            Glide.with(view!!.findViewById<ImageView>(R.id.iv_ad))
                .load(ad.img_url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(view!!.findViewById<ImageView>(R.id.iv_ad).context.dip(5))))
                .into(view!!.findViewById<ImageView>(R.id.iv_ad))
            // The click handler captures this response's ad, and the next response that has an ad
            // replaces it.
            view?.findViewById<ImageView>(R.id.iv_ad)?.setOnClickListener {
                ad.goLink(it.context)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Avatar and account row share one route: login screen for guests, settings for
            // signed-in users.
            R.id.iv_head, R.id.llayout_account -> {
                if (!UserInfoManager.isLogin()) {
                    startActivity<LoginActivity>()
                } else {
                    startActivity<SettingActivity>()
                }
            }
            R.id.layout_history -> {
                startActivity<HistoryActivity>()
            }
            // Guarded entries send guests to login with a toast and return before opening the
            // target screen.
            R.id.ll_collect -> {
                if(!UserInfoManager.isLogin()){
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CollectActivity>()
            }
            R.id.tv_ad ->
                startActivity<WebActivity>("123123" to "brand")
            R.id.tv_collect -> {
                if(!UserInfoManager.isLogin()){
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CollectActivity>()
            }
            R.id.tv_coupon -> {
                if(!UserInfoManager.isLogin()){
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                    return
                }
                startActivity<CouponActivity>()
            }
            // The current activity and a fixed label are passed to openKefu.
            R.id.tv_help, R.id.tv_service -> openKefu("个人中心", v.context as Activity)
            R.id.tv_loginIn -> {
                startActivity<LoginActivity>()
            }
            R.id.tv_setting -> {
                startActivity<SettingActivity>()
            }
            // The order shortcuts open OrderListActivity with an integer under the same extra key:
            // 1 to 4 for the first four, and 0 for the fifth.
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
        }
    }

    /**
     * Receives every String posted on the default bus; only one exact value causes a re-fetch, and
     * any other string is ignored.
     */
    @Subscribe
    fun changeUserInfo(info: String) {
        if (info == "FASFSF") {
            loadData._refreshData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onViewCreated so the bus holds no reference after the
        // view goes away.
        EventBus.getDefault().unregister(this)
    }


}
