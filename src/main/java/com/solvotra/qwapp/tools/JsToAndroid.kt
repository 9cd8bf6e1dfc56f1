/*
 * Lets JavaScript in a WebView drive the host activity: opening login, cart, order, goods,
 * category and web screens, copying text, closing a dialog, going home, and starting
 * customer-service chat or payment. Methods that read a JSON string use the opt getters, so a
 * missing field becomes an empty string, zero or false instead of an error. Text that is not JSON
 * throws from the JSONObject constructor. Read values are passed on as intent extras or to the
 * chat SDK.
 */
package com.solvotra.qwapp.tools

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.solvotra.qwapp.AppApplication
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.ui.goods.CategoryActivity
import com.solvotra.qwapp.ui.goods.GoodsActivity
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.solvotra.qwapp.ui.main.MainActivity
import com.solvotra.qwapp.ui.main.openKefu
import com.solvotra.qwapp.ui.main.ShopCarActivity
import com.solvotra.qwapp.ui.order.OrderListActivity
import com.solvotra.qwapp.ui.user.CouponActivity
import com.solvotra.qwapp.ui.user.LoginActivity
import com.solvotra.qwapp.ui.user.WebActivity
import com.qiyukf.nimlib.sdk.RequestCallback
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFUserInfo
import com.zhusx.core.utils._Encryptions
import com.zhusx.core.utils._Systems

import org.jetbrains.anko.startActivity
import org.json.JSONObject

class JsToAndroid(val activity: Activity,var dialog: Dialog? = null) {

    @JavascriptInterface
    fun clickGoLogin() = activity.startActivity<LoginActivity>()

    @JavascriptInterface
    fun clickGoCar() = activity.startActivity<ShopCarActivity>()
    @JavascriptInterface
    fun clickGoOrderList() = activity.startActivity<OrderListActivity>()

    @JavascriptInterface
    fun clickGoBonus() {
        // Without a login, the coupon screen is not opened and the login screen is shown instead.
        if (!UserInfoManager.isLogin()) {
            activity.startActivity<LoginActivity>()
            return
        }
        activity.startActivity<CouponActivity>()
    }

    @JavascriptInterface
    fun clickPopShow(param: String) {
    }

    @JavascriptInterface
    fun clickPopCloses(param: String) {
        dialog?.dismiss()
    }

    @JavascriptInterface
    fun clickOpenWx(info: String) {
        // The catch stops an ActivityNotFoundException, raised when no app can open the link, from
        // escaping the bridge.
        val link = JSONObject(info).optString("link")
        try {
            activity.startActivity(Intent().apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(link)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @JavascriptInterface
    fun clickGoGoods(info: String) {
        val json = JSONObject(info)
        val jid = json.optString("id")
        val jspm = json.optString("spm")
        // For {"id":"12","spm":"a"} the detail screen gets EXTRA-ID=12 and KEY=a.
        activity.startActivity<GoodsDetailActivity>(
                "EXTRA-ID" to jid,
                "KEY" to jspm
        )
    }

    @JavascriptInterface
    fun clickGoGoodsList(info: String) {
        val catId = JSONObject(info).optString("cat_id")
        activity.startActivity<GoodsActivity>(
                "EXTRA-ID" to catId
        )
    }
    
    @JavascriptInterface
    fun clickGoTopCat(info: String) {
        val catId = JSONObject(info).optString("cat_id")
        activity.startActivity<CategoryActivity>(
                "EXTRA-ID" to catId
        )
    }

    @JavascriptInterface
    fun clickGoTopic(info: String) {
        val topicLink = JSONObject(info).optString("topicLink")
        // WebActivity learns the kind of page from the "123123" extra and gets the link under
        // "data". The kind is "web" here, and "channel" and "wenzhang" in the next two methods.
        activity.startActivity< WebActivity>(
                "123123" to "web",
                "data" to topicLink
        )

    }

    @JavascriptInterface
    fun clickGoChannel(info: String) {
        val channelLink = JSONObject(info).optString("channelLink")
        activity.startActivity< WebActivity>(
                "123123" to "channel",
                "data" to channelLink
        )

    }

    @JavascriptInterface
    fun clickGoWenzhang(info: String) {
        val wenzhangLink = JSONObject(info).optString("wenzhangLink")
        activity.startActivity< WebActivity>(
                "123123" to "wenzhang",
                "data" to wenzhangLink
        )

    }

    @JavascriptInterface
    fun clickGoCopy(text: String) {
        val copy_string = JSONObject(text).optString("copy_string")
        _Systems.copy(activity, copy_string)

        Toast.makeText(activity, "复制成功，赶快打开微信\n添加我为好友吧！\n", Toast.LENGTH_SHORT).apply {
            show()
        }
    }

    @JavascriptInterface
    fun clickOnFinish() = _Systems.onBackPressed()

    @JavascriptInterface
    fun clickGoKeFu() {
        openKefu("专题网页", activity)
    }

    @JavascriptInterface
    fun clickGoKeFuWithArgs(info: String) {
        // Missing fields fall back to 0 for groupId, false for robotFirst and empty strings for
        // the rest. The title gets "_as-qq" appended, so "Sale" becomes "Sale_as-qq".
        val jsonObject = JSONObject(info)
        val groupId = jsonObject.optLong("groupId")
        val robotFirst = jsonObject.optBoolean("robotFirst")
        val robotWelcomeMsgId = jsonObject.optString("robotWelcomeMsgId")
        val title = jsonObject.optString("title")
        val source = ConsultSource("", title + "_as-qq", null).apply {
            this.groupId = groupId
            this.robotFirst = robotFirst
            this.robotWelcomeMsgId = robotWelcomeMsgId
        }
        val userInfo = YSFUserInfo()
        // A logged-in user becomes APP_U_ plus the user id, with other_name quoted into a JSON
        // list of key/value pairs. A guest becomes APP_G_ plus the hex MD5 of the getIMEI result,
        // with empty data.
        if (UserInfoManager.user != null) {
            userInfo.userId = "APP_U_${UserInfoManager.user!!.user_id}"
            userInfo.data = "[{\"key\":\"real_name\",\"value\":" + JSONObject.quote(UserInfoManager.user?.other_name) + "}]"
        } else {
            userInfo.userId = "APP_G_${_Encryptions.encodeHex(_Encryptions.Digest.MD5, getIMEI(AppApplication.app))}"
            userInfo.data = ""
        }
        // The service screen opens only from the success callback, after the user info is set. A
        // failed or thrown request opens nothing.
        Unicorn.setUserInfo(userInfo, object : RequestCallback<Void> {
            override fun onSuccess(param: Void?) {
                Unicorn.openServiceActivity(activity, "在线客服", source)
            }

            override fun onFailed(code: Int) {}

            override fun onException(exception: Throwable) {}
        })
    }

    @JavascriptInterface
    fun clickOnKeFu() {
        openKefu("专题网页", activity)
    }

    @JavascriptInterface
    fun clickOnHome() {
        // Inside MainActivity the first tab is selected directly. Elsewhere MainActivity is
        // started with FLAG_ACTIVITY_CLEAR_TOP and "FDSAF" set to 0, and the current activity
        // finishes.
        if (activity is MainActivity) {
            activity.switchTab(0)
        } else {
            Intent(activity, MainActivity::class.java)
                    .putExtra("FDSAF", 0).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        activity.startActivity(this)
                        activity.finish()
                    }

        }
    }

    @JavascriptInterface
    fun clickGoBuyVip(info: String) {
        // the page calls on its own thread; the request and its dialog belong to the main one
        if (activity is WebActivity) {
            activity.runOnUiThread { activity.vipPayStringCreat(info) }
        }
    }
    @JavascriptInterface
    fun clickGoBuyCourse(info: String) {
        // Only a WebActivity host builds the course payment; calls from any other host do nothing.
        if (activity is WebActivity) {
            activity.runOnUiThread { activity.coursePayStringCreat(info) }
        }
    }
}
