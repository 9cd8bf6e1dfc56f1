/*
 * Builds the settings screen, where a push-recommendation switch, links to web pages and account
 * actions live, and handles its clicks. onCreate lays out the views, registers the activity as the
 * click listener for every row, and then sets up two requests: one for logout and one for account
 * deletion. Each request starts only after the user confirms a dialog. When either request
 * completes, the local login is cleared, RESULT_OK is returned to the caller, and the screen
 * closes.
 */
package com.solvotra.qwapp.ui.user

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View

import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Systems

import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_setting.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class SettingActivity: BaseActivity(){
    /**
     * Both request holders are lateinit and are set in initRequest; clicks can only arrive after
     * onCreate returns, so they are ready by the time a dialog fires them.
     */
    private lateinit var destroyData: LoadData<Void?>
    private lateinit var exitData: LoadData<Void?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initView()
        initRequest()
    }

    private fun initRequest() {
        destroyData = LoadData(Api.DelAccount, this)
        // Only __onComplete is overridden, so progress and error handling come from
        // SimpleProgressRequestListener; on completion the user is logged out locally and
        // RESULT_OK lets the caller react.
        destroyData._setOnLoadingListener(object : SimpleProgressRequestListener<Void?>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void?>) {
                UserInfoManager.exit()
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
        exitData = LoadData(Api.Logout, this)
        exitData._setOnLoadingListener(object : SimpleProgressRequestListener<Void?>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void?>) {
                UserInfoManager.exit()
                tv_exit.visibility = View.GONE
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    private fun initView() {
        // The checked state is set before the listener is attached, so restoring the saved value
        // shows no toast; afterwards every toggle writes straight back to Constant.isOffPushGoods.
        switch1.setChecked(Constant.isOffPushGoods)
        switch1.setOnCheckedChangeListener { buttonView, isChecked ->
            Constant.isOffPushGoods = isChecked
            if(!isChecked)showToast("关闭后，我们将不再根据您的兴趣推荐商品")

        }
        tv_version.setText("当前版本号:v5.1.9")
        tv_version.setOnClickListener(this)
        // When icp is empty, tv_icp keeps whatever text the layout gives it.
        if (UserInfoManager.icp.isNotEmpty()) {
            tv_icp.text="备案号:"+UserInfoManager.icp
        }
        tv_user.setOnClickListener(this)
        tv_address.setOnClickListener(this)
        tv_protocol.setOnClickListener(this)
        tv_privateProtocol.setOnClickListener(this)
        tv_userProtocol.setOnClickListener(this)
        tv_cache.setOnClickListener(this)
        tv_about.setOnClickListener(this)
        tv_exit.setOnClickListener(this)
        tv_destroy.setOnClickListener(this)
        tv_info_collect_table.setOnClickListener(this)
        tv_qx_info.setOnClickListener(this)
        tv_sdk_gxinfo.setOnClickListener(this)
        tv_icp.setOnClickListener(this)

        // These views are only ever made visible here, never hidden, so a logged-out user sees
        // their layout default visibility.
        if(UserInfoManager.isLogin()){
            tv_exit.visibility=View.VISIBLE
            tv_destroy.visibility=View.VISIBLE
            ll_user_gongnen.visibility=View.VISIBLE
        }
    }

    /**
     * The activity is the click listener for every row registered in initView. Page rows open
     * WebActivity with the same "123123" key and a page identifier as its value.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_protocol->{
                startActivity<WebActivity>("123123" to "legal")
            }
            R.id.tv_userProtocol->{
                startActivity<WebActivity>("123123" to "user_agreement")
            }
            R.id.tv_privateProtocol->{
                startActivity<WebActivity>("123123" to "privacy_policy")
            }
            R.id.tv_info_collect_table->{
                startActivity<WebActivity>("123123" to "user_info_collect_table")
            }
            R.id.tv_qx_info->{
                startActivity<WebActivity>("123123" to "permission_description")
            }
            R.id.tv_sdk_gxinfo->{
                startActivity<WebActivity>("123123" to "sdk_shared_information")
            }
            R.id.tv_icp->{
                startActivity<WebActivity>("123123" to "icp_string")
            }
            R.id.tv_user -> {
                startActivity<UserInfoActivity>()
            }
            R.id.tv_address -> {
                startActivity<AddressActivity>()
            }
            // No cache is touched here; the row only shows a success toast.
            R.id.tv_cache->{
                showToast("清除成功")
            }
            R.id.tv_about -> {
                startActivity<WebActivity>("123123" to "about_us")
            }
            // Logout needs confirmation. OK calls _refreshData to send Api.Logout, and the empty
            // cancel lambda just closes the dialog.
            R.id.tv_exit -> {
                alert {
                    setMessage("确定退出当前帐号么?")
                    positiveButton(android.R.string.ok) {
                        exitData._refreshData()
                    }
                    negativeButton(android.R.string.cancel){}
                }.show()}
            // Deletion follows the same confirm-then-_refreshData pattern with Api.DelAccount, and
            // its listener finishes the screen without changing tv_exit.
            R.id.tv_destroy -> {
                alert {
                    setMessage("确定注销当前帐号么?")
                    positiveButton(android.R.string.ok) {
                        destroyData._refreshData()
                    }
                    negativeButton(android.R.string.cancel){}
                }.show()}
            R.id.tv_version -> {
                // Copies the app agent header value to the clipboard; the session token stays out of it
                val timestamp = System.currentTimeMillis()
                // The builder produces comma-separated key=value pairs. The model is URL-encoded
                // so that its spaces or commas cannot split a pair; for example, "Pixel 7" becomes
                // "Pixel+7".
                val sb = StringBuilder()
                sb.append("platform=android,package_name=")
                sb.append("com.solvotra.aishang")
                sb.append(",app_store_name=as-qq")
                    .append(",models=")
                    .append(URLEncoder.encode(Build.MODEL))
                    .append(",software_version=")
                    .append(Build.VERSION.SDK_INT)
                    .append(",version=")
                    .append("5.1.9")
                    .append(",timestamp=")
                    .append(timestamp)
                val agent = sb.toString()
                // The agent string is already captured in agent, so the builder is cleared and reused
                // to wrap it.
                sb.setLength(0)
                sb.append("App_Agent:")
                    .append(agent)
                // The clipboard receives "App_Agent:" followed by the agent text, for example
                // "App_Agent:platform=android,...,timestamp=1700000000000".
                _Systems.copy(this, sb.toString())
            }
        }
    }
}
