@file:JvmName("MainActivityKt")

package com.solvotra.qwapp.ui.main

import android.app.Activity
import com.solvotra.qwapp.AppApplication
import com.solvotra.qwapp.BuildConfig
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.tools.getIMEI
import com.qiyukf.nimlib.sdk.RequestCallback
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFUserInfo
import com.zhusx.core.utils._Encryptions
import org.json.JSONObject

/**
 * Builds the same user info as upUserInfoToQiyu but without logging out. The service screen opens
 * only after setUserInfo succeeds.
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
            val source = ConsultSource("", title + "_as-qq", null)
            // toInt throws NumberFormatException if QY_GROUP_ID is not numeric.
            source.groupId = BuildConfig.QY_GROUP_ID.toInt()
            source.robotFirst = true
            Unicorn.openServiceActivity(activity, "在线客服", source)
        }

        // On failure or exception, the service screen is not opened and nothing is shown.
        override fun onFailed(i: Int) {

        }

        override fun onException(throwable: Throwable) {

        }
    })
}
