/*
 * Hosts the app's bottom-tab screen, swapping four fragments in one container and keeping the
 * customer-service SDK's user identity in step with the signed-in user. Tab clicks go through
 * onClick, which adds each fragment on its first use and afterwards only shows or hides it, so
 * fragments keep their state while the activity lives. currentFragment records which fragment is
 * visible. switchTab and onNewIntent reuse the same click path through performClick. The identity
 * is pushed to Unicorn in onCreate and again when a matching EventBus string arrives, and openKefu
 * builds the same identity before opening the service screen.
 */
package com.solvotra.qwapp.ui.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.solvotra.qwapp.AppApplication
import com.solvotra.qwapp.BuildConfig
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.base.BaseFragment
import com.solvotra.qwapp.manager.TemplateMgr
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.tools.getIMEI
import com.qiyukf.nimlib.sdk.RequestCallback
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFUserInfo
import com.zhusx.core.manager.SystemExitManager
import com.zhusx.core.utils._Encryptions
import com.zhusx.core.widget.view._RadioButton
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class MainActivity : BaseActivity(), View.OnClickListener{
    /**
     * Time in milliseconds of the last back press that showed the exit toast; the starting value
     * of 0 means the first press always just warns.
     */
    private var exitTime = 0L
    /**
     * Single TemplateMgr instance from which the home, category and user fragments are taken.
     */
    private var temMgr = TemplateMgr()
    /**
     * Fragment now shown in layout_context; null until initView clicks home, and compared by
     * identity so a click on the current tab does nothing.
     */
    private var currentFragment: Fragment? = null
    /**
     * Built in init when the activity object is constructed, before onCreate, so it is non-null
     * for the activity's whole life; the other three fragments are created on their first tab
     * click.
     */
    private var homeFragment: BaseFragment
    private var categoryFragment : BaseFragment? = null
    private var mineFragment : BaseFragment? = null
    private var shopFragment : ShopCarFragment? = null

    init {
        homeFragment = temMgr.getHomePage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.TRANSPARENT
        }
        // initView must follow setContentView because it looks up the tab views, and its
        // performClick shows the home fragment first.
        initView()
        // Registered here and unregistered in onDestroy, so changeUserInfo receives events only
        // while the activity exists.
        EventBus.getDefault().register(this)
        initRequest()
        // The SDK is initialised before upUserInfoToQiyu, which logs out and sets user info
        // through it.
        Unicorn.initSdk()
        upUserInfoToQiyu()
        // When UserInfoManager.status is 0 the category and shopping-cart tabs are hidden from the
        // tab bar.
        if(UserInfoManager.status == 0){
            findViewById<_RadioButton>(R.id.tab_category).visibility = View.GONE
            findViewById<_RadioButton>(R.id.tab_shopCar).visibility = View.GONE
        }
    }

    private fun initView() {
        findViewById<_RadioButton>(R.id.tab_home).setOnClickListener(this)
        findViewById<ImageView>(R.id.tab_home2).setOnClickListener(this)
        findViewById<_RadioButton>(R.id.tab_category).setOnClickListener(this)
        findViewById<_RadioButton>(R.id.tab_shopCar).setOnClickListener(this)
        findViewById<_RadioButton>(R.id.tab_mine).setOnClickListener(this)
        // This click is what first sets currentFragment; the category, cart and mine branches hide
        // currentFragment with !!, so they rely on it having run.
        findViewById<_RadioButton>(R.id.tab_home).performClick()
        // Asks for storage write permission only on API level 19 and below, with request code 11.
        if (Build.VERSION.SDK_INT <= 19) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 11)
        }
    }


    /**
     * Maps 0 to home, 1 to category, 2 to shopping cart and 3 to mine, then clicks that tab so the
     * switch runs the same code as a tap; any other index, such as -1, does nothing.
     */
    fun switchTab(index: Int){
        when(index){
            0 -> {
                findViewById<_RadioButton>(R.id.tab_home).performClick()
            }
            1 -> {
                findViewById<_RadioButton>(R.id.tab_category).performClick()
            }
            2 -> {
                findViewById<_RadioButton>(R.id.tab_shopCar).performClick()
            }
            3 -> {
                findViewById<_RadioButton>(R.id.tab_mine).performClick()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent or a missing extra gives -1, which switchTab ignores, so the visible tab
        // stays as it was.
        val index = intent?.getIntExtra("FDSAF", -1) ?: -1
        switchTab(index)
    }

    // Intentionally does not call super, so no state is saved.
    override fun onSaveInstanceState(outState: Bundle) {
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tab_home -> {
                if (currentFragment === homeFragment) return
                val transaction = supportFragmentManager.beginTransaction()
                // Once home is in the container it is shown and the previous fragment hidden; the
                // first time, replace puts home into the empty container.
                if (currentFragment != null) {
                    transaction.show(homeFragment)
                    transaction.hide(currentFragment!!)
                } else {
                    transaction.replace(R.id.layout_context, homeFragment)
                }
                // commitAllowingStateLoss commits without throwing even if the activity's state
                // has already been saved.
                transaction.commitAllowingStateLoss()
                currentFragment = homeFragment
                // Setting isChecked here keeps the tab bar right when the switch came from
                // switchTab rather than a tap.
                findViewById<_RadioButton>(R.id.tab_home).isChecked = true
            }
            // This icon switches no fragment; it only makes itself visible, checks the home radio
            // button and hides that button.
            R.id.tab_home2->{
                findViewById<ImageView>(R.id.tab_home2).visibility = View.VISIBLE
                findViewById<_RadioButton>(R.id.tab_home).isChecked = true
                findViewById<_RadioButton>(R.id.tab_home).visibility = View.GONE
            }
            R.id.tab_category->{
                if (currentFragment === categoryFragment) return
                // First visit adds the fragment next to the existing ones instead of replacing
                // them, so earlier fragments keep their views; later visits only toggle
                // visibility.
                if(categoryFragment == null){
                    categoryFragment = temMgr.getCatePage()
                    val transaction = supportFragmentManager.beginTransaction().add(R.id.layout_context, categoryFragment!!)
                    transaction.hide(currentFragment!!).commitAllowingStateLoss()
                }else{
                    val transaction = supportFragmentManager.beginTransaction().show(categoryFragment!!)
                    transaction.hide(currentFragment!!).commitAllowingStateLoss()
                }
                currentFragment = categoryFragment
                findViewById<_RadioButton>(R.id.tab_category).isChecked = true
            }
            R.id.tab_shopCar->{
                if (currentFragment === shopFragment) return
                if(shopFragment == null){
                    shopFragment = ShopCarFragment()
                    val transaction = supportFragmentManager.beginTransaction().add(R.id.layout_context, shopFragment!!)
                    transaction.hide(currentFragment!!).commitAllowingStateLoss()
                }else{
                    val transaction = supportFragmentManager.beginTransaction().show(shopFragment!!)
                    transaction.hide(currentFragment!!).commitAllowingStateLoss()
                }
                currentFragment = shopFragment
                findViewById<_RadioButton>(R.id.tab_shopCar).isChecked = true
            }
            R.id.tab_mine -> {
                if (currentFragment === mineFragment) return
                if(mineFragment == null){
                    mineFragment = temMgr.getUserPage()
                    val transaction = supportFragmentManager.beginTransaction().add(R.id.layout_context, mineFragment!!)
                    transaction.hide(currentFragment!!).commitAllowingStateLoss()
                }else{
                    val transaction = supportFragmentManager.beginTransaction().show(mineFragment!!)
                    transaction.hide(currentFragment!!).commitAllowingStateLoss()
                }
                currentFragment = mineFragment
                findViewById<_RadioButton>(R.id.tab_mine).isChecked = true
            }
        }
    }

    /**
     * Two presses within 2000 ms exit: a press more than 2 s after the last warning only records
     * the time and shows a toast. For example, presses at 0 and 1500 ms exit, while presses at 0
     * and 2500 ms warn twice.
     */
    override fun onBackPressed() {
        if (System.currentTimeMillis() - exitTime > 2000) {
            exitTime = System.currentTimeMillis()
            showToast("再次点击退出")
            return
        }
        SystemExitManager.exitSystem(false)
    }

    @Subscribe
    fun changeUserInfo(info:String){
        if(info == "FASFSF"){
            upUserInfoToQiyu()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initRequest() {}

    /**
     * Logs the current SDK user out, then sets a fresh identity: a signed-in user gets an id
     * prefixed APP_U_ and a JSON array giving other_name as real_name, a guest gets APP_G_ plus
     * the hex MD5 of the device IMEI and empty data.
     */
    fun upUserInfoToQiyu(){
        //退出当前用户
        Unicorn.logout()
        //重新设置用户信息
        val ysfUserInfo = YSFUserInfo()
        if(UserInfoManager.user != null){
            ysfUserInfo.userId = "APP_U_${UserInfoManager.user!!.user_id}"
            // JSONObject.quote escapes the name and wraps it in quotes, so a quote inside the name
            // cannot break the JSON array.
            ysfUserInfo.data = "[{\"key\":\"real_name\",\"value\":" + JSONObject.quote(UserInfoManager.user?.other_name) + "}]"
        }else{
            val imei = getIMEI(AppApplication.app)
            // The same device yields the same hashed guest id on every call, without the raw IMEI
            // in the id.
            ysfUserInfo.userId = "APP_G_" + _Encryptions.encodeHex(_Encryptions.Digest.MD5, imei)
            ysfUserInfo.data = ""
        }
        Unicorn.setUserInfo(ysfUserInfo)
    }
}

/**
 * Builds the same identity as upUserInfoToQiyu but without logging out first, and opens the
 * service screen only from the success callback, so the chat starts under that identity; on
 * failure or exception nothing opens.
 */
fun openKefu(title:String, activity: Activity) {
    val ysfUserInfo = YSFUserInfo()
    if(UserInfoManager.user != null){
        ysfUserInfo.userId = "APP_U_${UserInfoManager.user!!.user_id}"
        ysfUserInfo.data = "[{\"key\":\"real_name\",\"value\":" + JSONObject.quote(UserInfoManager.user?.other_name) + "}]"
    }else{
        val imei = getIMEI(AppApplication.app)
        ysfUserInfo.userId = "APP_G_" + _Encryptions.encodeHex(_Encryptions.Digest.MD5, imei)
        ysfUserInfo.data = ""
    }
    Unicorn.setUserInfo(ysfUserInfo, object:RequestCallback<Void> {
        override fun onSuccess(aVoid: Void?) {
            // The source title joins the caller's title and the build flavor, so "order" with
            // flavor "x" becomes "order_x"; QY_GROUP_ID is a string build field parsed to Int.
            val source = ConsultSource("", title + "_" + BuildConfig.FLAVOR, null)
            source.groupId = BuildConfig.QY_GROUP_ID.toInt()
            source.robotFirst = true
            Unicorn.openServiceActivity(activity, "在线客服", source)
        }

        override fun onFailed(i: Int) {

        }

        override fun onException(throwable: Throwable) {

        }
    })
}
