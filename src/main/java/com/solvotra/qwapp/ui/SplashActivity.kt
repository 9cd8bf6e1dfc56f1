/*
 * Runs the launch screen and decides what opens after it. On first launch it shows a consent
 * dialog; after consent, or on later launches, it shows an optional start ad and a countdown.
 * Every path ends in installApp, which fetches a token, stores the response in UserInfoManager and
 * Constant, and starts MainActivity. After that, installApp opens either the tapped ad's link or
 * the target named by an incoming deep link, then finishes this activity. The timer field is
 * shared between the ad and skip taps and onDestroy, all of which cancel the countdown.
 */
package com.solvotra.qwapp.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.entity.TokenEntity
import com.solvotra.qwapp.installSDK
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.Retrofits
import com.solvotra.qwapp.network.SimpleRequestMustSuccessListener
import com.solvotra.qwapp.ui.main.MainActivity
import com.solvotra.qwapp.ui.main.MyWebActivity
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_splash.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SplashActivity : BaseActivity() {
    /**
     * Set only when the start ad image is tapped; __onComplete reads it to open the ad's link
     * instead of handling a deep link.
     */
    var adIsClick = false
    /**
     * Assigned only by initTimer; the ad and skip listeners call unsubscribe on it, which works
     * because initTimer runs in onCreate before any tap can arrive.
     */
    private lateinit var timer: Subscription
    /**
     * Recreated on every installApp call, so each call sends a fresh token request.
     */
    private lateinit var tokenData: LoadData<TokenEntity>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Three launch paths: no consent yet shows the dialog, a stored start ad shows the ad with
        // a countdown, and otherwise only the countdown runs.
        if (!Constant.isAgree) {
            val agree = View.inflate(this, R.layout.layout_user_noti, null)

            val content = agree.findViewById<TextView>(R.id.tv_content)

            content?.apply {
                val spannableString = SpannableString("请充分阅读并理解\n" +
                        "本个人信息保护指引将通过《用户协议》与《隐私政策》帮助您了解我们如何收集/处理个人信息。\n" +
                        "1、为向您提供交易相关基本功能，我们会收集、使用必要的信息；\n" +
                        "2、基于您的明示授权，我们可能会获取您的位置（为您提供优惠等）、设备信息（为了数据统计和分析目的）、日志信息（用于安全风控），储存权限（用于下载及缓存相关文件）等信息，您有权拒绝或取消授权；\n" +
                        "3、上述权限以及摄像头、麦克风、相机（存储）等权限均不会默认或者强制开启收集信息。您有权拒绝开启，拒绝授权不会影响APP提供基本功能服务。\n" +
                        "4、未经您同意，我们不会从第三方处获取、共享或向其提供您的信息；\n" +
                        "5、您可以查询、更正、删除您的个人信息，我们也提供账户注销的渠道。")
                // Offsets 21 to 27 cover 《用户协议》: the first line plus its newline takes indices 0
                // to 8, and 《 falls at index 21. Any edit to the text before the titles moves
                // these offsets.
                val userAgreementSpan: ClickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        //处罚点击事件后的相应
                        startActivity<MyWebActivity>("123123" to "user_agreement")
                    }
                }
                // LinkMovementMethod is what lets the ClickableSpans receive taps; without it the
                // titles would render coloured but do nothing.
                this.movementMethod = LinkMovementMethod.getInstance()
                //设置部分文字点击事件
                spannableString.setSpan(userAgreementSpan, 21, 27, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#0099EE")), 21, 27, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)                        //设置部分文字的前景色
                spannableString.setSpan(RelativeSizeSpan(1.2f), 21, 27, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)                             //设置相对字体大小，参数 v：相当于原来字体大小的倍数。

                // Offsets 28 to 34 cover 《隐私政策》, which starts right after 与 at index 27.
                val privacyPolicySpan: ClickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        //处罚点击事件后的相应
                        startActivity<MyWebActivity>("123123" to "privacy_policy")
                    }
                }
                this.movementMethod = LinkMovementMethod.getInstance()
                //设置部分文字点击事件
                spannableString.setSpan(privacyPolicySpan, 28, 34, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#0099EE")), 28, 34, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)                        //设置部分文字的前景色
                spannableString.setSpan(RelativeSizeSpan(1.2f), 28, 34, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)                             //设置相对字体大小，参数 v：相当于原来字体大小的倍数。
                setText(spannableString)
            }

            // The dialog is not cancelable, so back or an outside tap cannot close it; only the
            // agree button dismisses it.
            val consent = AlertDialog.Builder(this).apply {
                setCancelable(false)
                setView(agree)
            }.show()

            agree.findViewById<TextView>(R.id.tv_agree)?.setOnClickListener {
                // Consent is recorded before the SDKs are installed. The dialog closes first, so a
                // second tap cannot agree again.
                consent.dismiss()
                Constant.isAgree = true
                Constant.isOffPushGoods = true
                installSDK(application)
                installApp()
            }
            // This button opens a web page and leaves the dialog up, so the app stays blocked
            // until the user agrees.
            agree.findViewById<TextView>(R.id.tv_noagree)?.setOnClickListener {
                startActivity<MyWebActivity>("123123" to "web", "data" to "https://shop.example/mobile/topic.php?topic_id=10937")
            }
        } else if (UserInfoManager.startAd != null) {
            // The corner radius is 1dp, converted to pixels for the view's screen density.
            Glide.with(this).load(UserInfoManager.startAd!!.img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(iv_lauchv.context.dip(1)))).into(iv_lauchv)
            // A tap on the ad stops the countdown so installApp is not started a second time when
            // the countdown reaches zero.
            iv_lauchv.setOnClickListener {
                timer.unsubscribe()
                adIsClick = true
                installApp()
            }
            tv_time.setOnClickListener {
                timer.unsubscribe()
                installApp()
            }
            initTimer()
        } else initTimer()
    }

    private fun initTimer() {
        tv_time.visibility = View.VISIBLE
        tv_time.text = "5s 跳过"
        // interval(0, 1s).take(6) emits 0 through 5, one per second starting at once. The label
        // shows 6 - it - 1, which counts 5, 4, 3, 2, 1, 0, and the tick with value 5 calls
        // installApp.
        timer = Observable.interval(0, 1, TimeUnit.SECONDS, Schedulers.io())
                .take(6)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    tv_time.text = "${6 - it - 1} 跳过"
                    if (it.toInt() == 5) {
                        installApp()
                    }
                })
        // This replaces any skip listener set earlier, so a skip tap always cancels this
        // subscription before calling installApp.
        tv_time.setOnClickListener {
            timer.unsubscribe()
            installApp()
        }
    }

    private fun installApp() {
        tokenData = LoadData(Api.Token, this)
        tokenData._setOnLoadingListener(object : SimpleRequestMustSuccessListener<TokenEntity>(this, tokenData) {
            // Runs only on a completed request. Everything after the token request happens here,
            // and the order matters: state is stored first, then MainActivity starts, then the
            // link screen opens, then this activity finishes.
            override fun __onComplete(request: HttpRequest, result: IHttpResult<TokenEntity>) {
                UserInfoManager.status = result.data.status
                UserInfoManager.token = result.data
                UserInfoManager.user = result.data.user_data
                UserInfoManager.sites_template_id = result.data.sites_template_id
                UserInfoManager.category_template_id = result.data.category_template_id
                UserInfoManager.users_template_id = result.data.users_template_id
                // The ad that was on screen is captured before the response overwrites startAd, so
                // its link can still open if the response carries no ad.
                val shownAd = UserInfoManager.startAd
                // The response fully replaces the stored ad. When it carries none, the next launch
                // skips the ad branch.
                if (result.data.start_ad != null) UserInfoManager.startAd = result.data.start_ad
                else UserInfoManager.startAd = null
                // The host and Retrofits are reset only when the returned URL differs, so requests
                // made after this point go to the new host.
                if (result.data.url != Constant.BASE_HOST) {
                    Constant.BASE_HOST = result.data.url
                    Retrofits.resetUrl()
                }
                // An absent icp leaves the previously stored value in place.
                result.data.icp?.also { UserInfoManager.icp = it }
                startActivity<MainActivity>()
                if (adIsClick) {
                    // The ad link is opened after MainActivity is started, so it lands on top of
                    // it; without a new ad in the response, the tapped one's link opens.
                    (UserInfoManager.startAd ?: shownAd)!!.goLink(this@SplashActivity)
                } else if (intent != null) {
                    var id: String? = null
                    var type: String? = null
                    if (intent.data != null) {
                        val url = intent.data!!.toString()
                        val splits = url.replace("quapp://", "").split("&")
                        splits.forEach {
                            val keyValue = it.split("=")
                            if (keyValue.size == 2) {
                                when (keyValue[0]) {
                                    "id" -> {
                                        id = keyValue[1]
                                    }
                                    "type" -> {
                                        type = keyValue[1]
                                    }
                                    "special_id" -> {
                                    }
                                    "special_type" -> {
                                    }
                                }
                            }
                        }
                    }
                    // Both id and type must be present. The type code is remapped before the Link
                    // is built; for example, type "1" with id "42" becomes a Link with id "42" and
                    // type 10, while unmapped codes pass through unchanged.
                    if (type != null && id != null) {
                        // Map deep-link type codes to panel types
                        type = if ("1" == type) "10"
                        else if ("3" == type) "6"
                        else if ("6" == type) "5"
                        else if ("4" == type) "11"
                        else type
                        Link(null, null, "", id!!, "", "", type!!.toInt()).goLink(this@SplashActivity)
                    }
                }
                handIntent()
                // Finishing removes the splash screen, so going back from MainActivity does not
                // return here.
                finish()
            }
        })
        // Starts the token request; control continues in __onComplete.
        tokenData._refreshData()
    }

    override fun onDestroy() {
        // A countdown still running when the user leaves opens no screen.
        if (::timer.isInitialized) timer.unsubscribe()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handIntent()
    }

    fun handIntent() {
        intent
    }
}
