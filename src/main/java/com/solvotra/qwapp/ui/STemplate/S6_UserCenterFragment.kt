/*
 * Runs the user-center screen: after the view is created it registers with EventBus, sets this
 * fragment as click listener on the header, order and menu views, and starts a UserHome request
 * through LoadData. Results come back through a LoadingHelper listener, which stops the
 * pull-to-refresh spinner and passes the entity to initData to fill in the avatar, name, level and
 * an optional ad banner. Pull-to-refresh and a matching EventBus String event both re-run the same
 * loadData instance. Taps are handled in onClick, where some destinations first check
 * UserInfoManager.isLogin().
 */
package com.solvotra.qwapp.ui.STemplate

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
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

class S6_UserCenterFragment : BaseFragment() {
    /**
     * Assigned in initRequest and used by the refresh listener and changeUserInfo; reading it
     * before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var loadData: LoadData<UserHomeEntity>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_s6__user_center, container, false)
    }

    /**
     * The order matters: initView attaches the refresh listener before loadData exists, which
     * works only because that listener runs later, on a user gesture, after initRequest has
     * assigned it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with unregister in onDestroyView, so events reach this fragment only while its
        // view exists; the refresh that an event starts ends in callbacks that call requireView.
        EventBus.getDefault().register(this)
        initView()
        initRequest()
    }

    private fun initView() {
        // Every listener here is this fragment, so all these taps go through the single onClick
        // dispatcher.
        requireView().findViewById<TextView>(R.id.tv_collect).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_name).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_help).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_coupon).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.layout_history).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_setting).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_shop).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_1).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_2).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_3).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_order_4).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.tv_order_5).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llayout_account).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_head).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_account).setOnClickListener(this)

        requireView().findViewById<SmartRefreshLayout>(R.id.pull_layout).setOnRefreshListener {
            // When _refreshData returns false the spinner is stopped right here; when it returns
            // true, __onComplete or __onError stops it instead.
            if (!loadData._refreshData()) {
                requireView().findViewById<SmartRefreshLayout>(R.id.pull_layout).finishRefresh()
            }
        }
    }

    /**
     * 请求接口
     */
    private fun initRequest() {
        loadData = LoadData(Api.UserHome, this)
        // The helper gets both the pull_layout view and loadData, and its overrides below receive
        // the request results.
        loadData._setOnLoadingListener(object : LoadingHelper<UserHomeEntity>(requireView().findViewById(R.id.pull_layout), loadData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<UserHomeEntity>) {
                // finishRefresh is called on both the success and the error path, so the spinner
                // stops whichever way the request ends.
                requireView().findViewById<SmartRefreshLayout>(R.id.pull_layout).finishRefresh()
                // initData takes a non-null UserHomeEntity, so result.data is passed straight
                // through.
                initData(result.data)
            }

            override fun __onError(errorView: View?, request: HttpRequest?, data: IHttpResult<UserHomeEntity>?, isAPIError: Boolean, error_message: String?) {
                requireView().findViewById<SmartRefreshLayout>(R.id.pull_layout).finishRefresh()
            }
        })
        // Starts the first load as soon as the screen appears, with no pull gesture needed.
        loadData._refreshData()
    }


    //展示数据
    internal fun initData(data: UserHomeEntity) {
        // user_data 仅在为非空对象时解析为用户信息
        val userData = data.user_data
        // Cases: null, a JSONArray, any non-Map value or an empty map all give null, which means
        // logged out; a non-empty map is written to JSON by Gson and read back as
        // UserHomeEntity.UserData, which turns the loose map into typed fields.
        val user = if (userData == null || userData is JSONArray || userData !is Map<*, *> || userData.isEmpty()) null else Gson().let { it.fromJson(it.toJson(userData), UserHomeEntity.UserData::class.java) }

        // Logged-out state: default avatar, the login/register prompt as the name, and the level
        // badge hidden.
        if (user == null) {
            requireView().findViewById<ImageView>(R.id.iv_head).setImageResource(R.drawable.default_avatar_small)
            requireView().findViewById<TextView>(R.id.tv_name).text = "登录/注册"
            requireView().findViewById<_TextView>(R.id.iv_level).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.iv_head).let {
                // Loads the avatar URL into the same ImageView, cropped to a circle.
                Glide.with(it)
                        .load(user.avatar)
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .into(it)
            }
            requireView().findViewById<TextView>(R.id.tv_name).text = user.other_name
            requireView().findViewById<_TextView>(R.id.iv_level).visibility = View.VISIBLE
            // For example, a user_rank of 3 is shown as "等级 3".
            requireView().findViewById<_TextView>(R.id.iv_level).text = "等级 ${user.user_rank}"
        }

        // The banner is shown and wired only when ht_ads is present; when it is null, this method
        // leaves iv_ad's visibility and click listener as they were.
        data.ht_ads?.let { ads ->
            requireView().findViewById<ImageView>(R.id.iv_ad).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.iv_ad).let {
                Glide.with(it)
                        .load(ads.img_url)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(it.context.dip(5))))
                        .into(it)
            }
            requireView().findViewById<ImageView>(R.id.iv_ad).setOnClickListener {
                // What the banner opens is left to the ad entity's goLink, using the clicked
                // view's context.
                ads.goLink(it.context)
            }

        }
    }

    override fun onClick(v: View) {
        // Chooses a destination by the id of the tapped view.
        when (v.id) {
            R.id.tv_help,
            R.id.tv_service -> {
                // Casts the view's context to Activity, so this works only while the view sits
                // inside an Activity context.
                openKefu("个人中心", v.context as Activity)
            }
            R.id.ll_collect -> {
                if (UserInfoManager.isLogin()) {
                    startActivity<CollectActivity>()
                } else {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                }
            }
            R.id.tv_order_1 -> {
                // The four order tabs pass 1 to 4 under the same extra key; tv_order_5 below
                // passes 0 instead.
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
            R.id.tv_setting -> {
                startActivity<SettingActivity>()
            }
            R.id.tv_shop -> {
                // Shop gate: a logged-in user opens WebActivity, otherwise LoginActivity opens and
                // a toast asks the user to log in first.
                if (UserInfoManager.isLogin()) {
                    startActivity<WebActivity>("123123" to "integration")
                } else {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                }

            }
            R.id.tv_name,
            R.id.tv_account,
            R.id.iv_head -> {
                // Profile taps also send logged-out users to login, but without the toast that the
                // other gates show.
                if (UserInfoManager.isLogin()) {
                    startActivity<UserInfoActivity>()
                } else {
                    startActivity<LoginActivity>()
                }
            }
            R.id.tv_loginIn -> {
                startActivity<LoginActivity>()
            }
            R.id.tv_ad -> {
                startActivity<WebActivity>("123123" to "brand")
            }

            R.id.layout_history -> {
                startActivity<HistoryActivity>()
            }

            R.id.tv_collect -> {
                // Same login gate as the shop entry, leading to CollectActivity.
                if (UserInfoManager.isLogin()) {
                    startActivity<CollectActivity>()
                } else {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                }
            }
            R.id.tv_coupon ->{
                if (UserInfoManager.isLogin()) {
                    startActivity<CouponActivity>()
                } else {
                    startActivity<LoginActivity>()
                    showToast("请先登录")
                }
            }
        }
    }

    /**
     * With no arguments the subscriber uses EventBus's default POSTING mode, so it runs on
     * whichever thread posted the event.
     */
    @Subscribe()
    fun changeUserInfo(info: String) {
        // Only a String event equal to this exact value triggers a reload; every other String is
        // ignored.
        if (info == "FASFSF") {
            this.loadData._refreshData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters in step with the view's lifetime, matching the register call in
        // onViewCreated.
        EventBus.getDefault().unregister(this)


    }
}
