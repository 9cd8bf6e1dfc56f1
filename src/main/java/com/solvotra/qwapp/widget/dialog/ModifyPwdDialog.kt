/*
 * Collects a new password, converts it to an MD5 hex digest, and submits it through the
 * update-user-info request. The init block wires the buttons first and builds the request second,
 * so modifyData exists before any confirm tap can reach onClick. On completion, the result message
 * is toasted and the dialog closes. A blank entry is rejected with a prompt and sends no request.
 */
package com.solvotra.qwapp.widget.dialog

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Encryptions

/**
 * 修改密码弹窗
 */
class ModifyPwdDialog(val activity: BaseActivity) : Dialog(activity), View.OnClickListener {

    private lateinit var modifyData: LoadData<Void>

    init {
        setContentView(R.layout.dialog_modify_pwd)

        initView()
        initRequest()
    }

    private fun initRequest() {
        modifyData = LoadData(Api.UpdateUserInfo, activity)
        // The progress listener is tied to the hosting activity, and __onComplete toasts whatever
        // message the result carries.
        modifyData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(activity) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                activity.showToast(result.message)
                dismiss()
            }
        })
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.solvotra.aishang.R.id.tv_confirm -> {
                val pwd = findViewById<EditText>(R.id.edit_password).text.toString()
                // isBlank rejects both empty input and whitespace-only input such as three spaces.
                if (pwd.isBlank()) {
                    activity.showToast("请输入新密码")
                    return
                }
                // The hex digest, not the typed text, becomes the value of the "password"
                // parameter.
                val md5 = _Encryptions.encodeHex(_Encryptions.Digest.MD5, pwd)
                modifyData._refreshData("password" to md5)
            }
            // Closes the dialog without sending a request.
            com.solvotra.aishang.R.id.tv_cancel -> dismiss()
        }
    }

}
