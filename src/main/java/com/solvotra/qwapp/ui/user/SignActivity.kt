/*
 * Shows a two-tab sign-in screen, with a ViewPager holding a sign-in page and a task page. The
 * sign-in page loads its state through one request and sends sign-ins through another; each
 * successful sign-in reloads that state. The activity's history button reaches the sign-in page
 * through the fragment manager and opens a points-log page only after the first state load has
 * stored its data. The task page fills two fixed task rows from its own request, opens the
 * user-info screen for unfinished tasks and reloads its rows on any activity result.
 */
package com.solvotra.qwapp.ui.user

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.adapter.GoodsGridAdapter
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.entity.SignEntity
import com.solvotra.qwapp.entity.SignInfoEntity
import com.solvotra.qwapp.entity.SignTaskEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.solvotra.qwapp.network.SimpleRefreshRequestListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class SignActivity : BaseActivity() {

    // Looked up in the fragment manager, so a sign page the pager restores after a recreate is found.
    private val homeFragment: SignHomeFragment?
        get() = supportFragmentManager.fragments.filterIsInstance<SignHomeFragment>().firstOrNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign)
        initView()
    }

    private fun initView() {
        // The activity itself is the listener, so this click arrives in onClick below, which
        // forwards it to the sign-in page.
        findViewById<TextView>(R.id.tv_history).setOnClickListener(this)
        // The names list sets both the page count and the tab titles, so a new page needs a name
        // here and its own getItem branch.
        findViewById<ViewPager>(R.id.viewPager).adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            val names = arrayListOf("签到", "任务")

            override fun getItem(position: Int): Fragment {
                return when (position) {
                    // The pager calls getItem only when it builds page 0, so homeFragment is
                    // null until then and the history click below does nothing before that.
                    0 -> SignHomeFragment()
                    else -> SignTaskFragment()
                }
            }

            override fun getCount(): Int {
                return names.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return names[position]
            }
        }
        // The tabs take their labels from getPageTitle, in pager order.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_history -> homeFragment?.onHistory()
        }
    }

    /**
     * Holds two loaders: infoData fills the whole page, and signData sends a sign-in, updates the
     * button and count at once, then asks infoData to load again so the grids match the new count.
     */
    class SignHomeFragment : BaseFragment() {

        private lateinit var signData: LoadData<SignEntity>
        internal lateinit var infoData: LoadData<SignInfoEntity>

        /**
         * The last loaded page data, null until the first info response; the rules and history
         * links return early while it is null.
         */
        private var info: SignInfoEntity? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_sign_home, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            initRequest()
        }

        /**
         * Runs from onViewCreated, so requireView() is valid for building the listeners.
         * signData's listener refers to infoData, which is only assigned further down; this works
         * because that listener runs later, after a response.
         */
        private fun initRequest() {
            this@SignHomeFragment.apply {
                signData = LoadData(Api.Sign, this)
                signData._setOnLoadingListener(object : SimpleProgressRequestListener<SignEntity>(this) {
                    override fun __onComplete(request: HttpRequest, result: IHttpResult<SignEntity>) {
                        showToast(result.message)
                        requireView().findViewById<TextView>(R.id.tv_sign).text = "已签到"
                        // Uses the count returned by the sign request itself, so the label is
                        // right before the reload below finishes.
                        requireView().findViewById<TextView>(R.id.tv_signCount).text = "已连续签到" + result.data.sign_in_count_new + "天"
                        // Loads the page data again so the reward and day grids reflect the new
                        // streak.
                        infoData._reLoadData(true)
                    }
                })
                infoData = LoadData(Api.SignInfo, this)
                // The loading helper is built around the page's scroll container together with
                // this loader.
                infoData._setOnLoadingListener(object : LoadingHelper<SignInfoEntity>(requireView().findViewById<NestedScrollView>(R.id.layout_context), infoData) {
                    override fun __onComplete(request: HttpRequest, result: IHttpResult<SignInfoEntity>) {
                        initData(result.data)
                    }
                })
                // The first info load; nothing on the page is bound until it completes.
                infoData._refreshData()
            }
        }

        /**
         * Runs on every info response and rebinds every view and adapter from scratch, so setting
         * the same click listeners again on a reload is harmless.
         */
        internal fun initData(data: SignInfoEntity) {
            info = data
            requireView().findViewById<TextView>(R.id.tv_more).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tv_role).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tv_sign).setOnClickListener(this)
            // is_sign_in equal to 1 shows the signed label; any other value shows the sign-now
            // label.
            if (data.is_sign_in == 1) {
                requireView().findViewById<TextView>(R.id.tv_sign).text = "已签到"
            } else {
                requireView().findViewById<TextView>(R.id.tv_sign).text = "立即签到"
            }
            requireView().findViewById<TextView>(R.id.tv_signCount).text = "已连续签到" + data.sign_in_count_new + "天"
            // Each goods card opens a web page whose address is built from the item id. For
            // example, id 8 gives BASE_HOST + "web/integration/8".
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = object : _BaseRecyclerAdapter<SignInfoEntity.BeanGood>(R.layout.item_list_sign_rewards, data.bean_goods) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: SignInfoEntity.BeanGood) {
                    val imageView = holder.getView<ImageView>(R.id.iv_image)
                    Glide.with(imageView).load(s.cover_img).into(imageView)
                    holder.getView<TextView>(R.id.tv_name).text = s.name
                    holder.getView<TextView>(R.id.tv_price).text = "${s.pay_points} 趣豆"
                    holder.rootView.setOnClickListener {
                        startActivity<WebActivity>("123123" to "web", "data" to Constant.BASE_HOST + "web/integration/${s.id}")
                    }
                }
            }
            requireView().findViewById<RecyclerView>(R.id.recyclerViewGoods).adapter = GoodsGridAdapter(data.product_recommendation)
            // A reward tap is checked in order: already received, then streak too short, then flag
            // 4. For example, with days 7 and sign_in_count_new 5, the second toast shows. With
            // count 7, flag 4 and a receive_url, that URL opens as given, with no BASE_HOST
            // prefix. Any other case does nothing.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewReward).adapter = object : _BaseRecyclerAdapter<SignInfoEntity.Reward>(R.layout.item_grid_reward, data.reward_list) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: SignInfoEntity.Reward) {
                    val imageView = holder.getView<ImageView>(R.id.iv_image)
                    Glide.with(imageView).load(s.cover_img).into(imageView)
                    holder.getView<TextView>(R.id.tv_name).text = s.title
                    holder.rootView.setOnClickListener {
                        if (s.is_receive == 1) {
                            Toast.makeText(context, "您已经领取过礼物了", Toast.LENGTH_SHORT).show()
                        } else if (s.days > data.sign_in_count_new) {
                            Toast.makeText(context, "连续签到未满，还不能领取", Toast.LENGTH_SHORT).show()
                        } else if (s.flag == 4) {
                            if (!s.receive_url.isNullOrEmpty()) {
                                startActivity<WebActivity>("123123" to "web", "data" to s.receive_url)
                            }
                        }
                    }
                }
            }
            // The icon depends on two string fields, and a null flag counts as "0". For example,
            // is_sign "1" with flag "2" shows the gift-check icon, while is_sign "0" with flag
            // null shows the blank icon.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewDay).adapter = object : _BaseRecyclerAdapter<SignInfoEntity.Date>(R.layout.item_grid_sign_day, data.date_list) {
                override fun bindViewHolder(holder: _ViewHolder, position: Int, s: SignInfoEntity.Date) {
                    if (s.is_sign == "1") {
                        when (s.flag ?: "0") {
                            "2" -> holder.getView<ImageView>(R.id.iv_image).setImageResource(R.drawable.daily_gift_check)
                            else -> holder.getView<ImageView>(R.id.iv_image).setImageResource(R.drawable.daily_check)
                        }
                    } else {
                        when (s.flag ?: "0") {
                            "2" -> holder.getView<ImageView>(R.id.iv_image).setImageResource(R.drawable.daily_gift)
                            else -> holder.getView<ImageView>(R.id.iv_image).setImageResource(R.drawable.daily_blank)
                        }
                    }
                    holder.getView<TextView>(R.id.tv_name).text = s.date
                }
            }
        }

        override fun onClick(v: View) {
            when (v.id) {
                // Passes only the page key and no data address, unlike the other web links in this
                // class.
                R.id.tv_more -> startActivity<WebActivity>("123123" to "integration")
                R.id.tv_role -> when {
                    info == null -> return
                    else -> startActivity<WebActivity>("123123" to "web", "data" to Constant.BASE_HOST + info!!.sign_rules_url)
                }
                // Sends the sign request whatever the button currently shows; the listener above
                // then updates the label and reloads the page.
                R.id.tv_sign -> {
                    signData._refreshData()
                }
            }
        }

        /**
         * Called by the activity's history button; it opens the points-log address from the last
         * loaded data, or does nothing before the first load.
         */
        fun onHistory() {
            when {
                info == null -> return
                else -> startActivity<WebActivity>("123123" to "web", "data" to Constant.BASE_HOST + info!!.sign_points_log_url)
            }
        }

    }

    /**
     * Loads the task data through a pull-to-refresh listener and binds two fixed rows, one for
     * basic user info and one for the mobile binding.
     */
    class SignTaskFragment : BaseFragment() {

        private lateinit var taskData: LoadData<SignTaskEntity>

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_sign_task, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            initRequest()
        }

        /**
         * Also runs from onViewCreated, because the refresh listener needs the inflated refresh
         * layout.
         */
        private fun initRequest() {
            this@SignTaskFragment.apply {
                taskData = LoadData(Api.SignTask, this)
                taskData._setOnLoadingListener(object : SimpleRefreshRequestListener<SignTaskEntity>(requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout), taskData) {
                    override fun __onComplete(request: HttpRequest, result: IHttpResult<SignTaskEntity>) {
                        initData(result.data)
                    }
                })
                taskData._refreshData()
            }
        }

        /**
         * A row is left as the layout defines it when novice_task_list or that row's entry is
         * null.
         */
        private fun initData(data: SignTaskEntity) {
            data.novice_task_list?.user_base_info?.let {
                requireView().findViewById<TextView>(R.id.tv_task1).text = it.task_name
                requireView().findViewById<TextView>(R.id.tv_point1).text = "趣豆 ${it.add_points}"
                requireView().findViewById<TextView>(R.id.tv_progress1).text = "${it.finish_percentage}%"
                // Only exactly 100 counts as done. For example, 60 shows "60%" and a red button
                // that can be tapped, while 100 shows black text with no background and no click
                // action.
                if (it.finish_percentage == 100) {
                    requireView().findViewById<TextView>(R.id.tv_status1).textColorResource = R.color.font_black
                    requireView().findViewById<TextView>(R.id.tv_status1).background = null
                    requireView().findViewById<TextView>(R.id.tv_status1).text = "已完成"
                    requireView().findViewById<TextView>(R.id.tv_status1).setOnClickListener(null)
                } else {
                    requireView().findViewById<TextView>(R.id.tv_status1).text = "去完成"
                    requireView().findViewById<TextView>(R.id.tv_status1).textColorResource = R.color.white
                    requireView().findViewById<TextView>(R.id.tv_status1).apply {
                        // A new rounded red background with a 20 dp corner radius is built on each
                        // bind.
                        background = GradientDrawable().also { shape ->
                            shape.cornerRadius = context.dip(20).toFloat()
                            shape.setColor(Color.RED)
                        }
                    }.setOnClickListener {
                        // Both rows use request code 11, and onActivityResult below does not check
                        // it.
                        startActivityForResult<UserInfoActivity>(11)
                    }
                }
            }
            // Same rules as the row above, applied to the mobile-binding task and its own views.
            data.novice_task_list?.bind_mobile?.let {
                requireView().findViewById<TextView>(R.id.tv_task2).text = it.task_name
                requireView().findViewById<TextView>(R.id.tv_point2).text = "趣豆 ${it.add_points}"
                requireView().findViewById<TextView>(R.id.tv_progress2).text = "${it.finish_percentage}%"
                if (it.finish_percentage == 100) {
                    requireView().findViewById<TextView>(R.id.tv_status2).textColorResource = R.color.font_black
                    requireView().findViewById<TextView>(R.id.tv_status2).background = null
                    requireView().findViewById<TextView>(R.id.tv_status2).text = "已完成"
                    requireView().findViewById<TextView>(R.id.tv_status2).setOnClickListener(null)
                } else {
                    requireView().findViewById<TextView>(R.id.tv_status2).text = "去完成"
                    requireView().findViewById<TextView>(R.id.tv_status2).textColorResource = R.color.white
                    requireView().findViewById<TextView>(R.id.tv_status2).apply {
                        background = GradientDrawable().also { shape ->
                            shape.cornerRadius = context.dip(20).toFloat()
                            shape.setColor(Color.RED)
                        }
                    }.setOnClickListener {
                        startActivityForResult<UserInfoActivity>(11)
                    }
                }
            }
        }

        /**
         * Reloads the tasks after any returning activity, whatever the request or result code, so
         * a task finished on the user-info screen shows its new progress.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            taskData._reLoadData(true)
        }

    }

}
