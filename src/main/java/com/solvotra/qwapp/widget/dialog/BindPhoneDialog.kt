/*
 * Dialog for binding a phone number: it requests an SMS code and then submits the number together
 * with that code. Two LoadData requests are created in initRequest, and onClick checks the input
 * before calling _refreshData on one of them. A successful code request disables the get-code
 * button and starts a 30-second countdown, which re-enables the button when it ends. A successful
 * bind passes the phone text to _callBackListener and closes the dialog.
 */
package com.solvotra.qwapp.widget.dialog

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.zhusx.core.app._BaseDialog
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.widget.view._EditText

class BindPhoneDialog(val activity: BaseActivity) : _BaseDialog(activity), View.OnClickListener {

    private lateinit var bindData: LoadData<Void>
    private lateinit var sendData: LoadData<Void>

    init {
        setContentView(R.layout.dialog_bind_phone)
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_getCode).setOnClickListener(this)
        initRequest()
    }

    private fun initRequest() {
        bindData = LoadData(Api.BindPhone, activity)
        bindData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(activity) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                // The callback, if set, receives 0 and the phone field's text before the dialog
                // closes.
                _callBackListener?.callBack(0, findViewById<_EditText>(R.id.edit_phone).text)
                this@BindPhoneDialog.dismiss()
            }
        })
        sendData = LoadData(Api.SendSMSCode, activity)
        sendData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(activity) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                // The button stays disabled until the timer's onFinish. The timer property is set
                // up during construction, before any request can complete.
                findViewById<TextView>(R.id.tv_getCode).isEnabled = false
                activity.showToast(result.message)
                timer.start()
            }
        })
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_submit -> {
                val phone = findViewById<_EditText>(R.id.edit_phone).text.toString()
                // Only blank input is rejected here; the number's format is not checked locally.
                if (phone.isBlank()) {
                    activity.showToast("请输入手机号")
                    return
                }
                val code = findViewById<_EditText>(R.id.edit_code).text.toString()
                if (code.isBlank()) {
                    activity.showToast("请输入验证码")
                    return
                }
                bindData._refreshData("mobile" to phone, "captcha" to code)
            }
            R.id.tv_getCode -> {
                val phone = findViewById<_EditText>(R.id.edit_phone).text.toString()
                if (phone.isBlank()) {
                    activity.showToast("请输入手机号")
                    return
                }
                sendData._refreshData("mobile" to phone, "type" to "5");
            }
        }
    }

    /**
     * Counts down 30 s in 1 s ticks, and the ?. calls skip an update whenever the view lookup
     * returns null.
     */
    var timer = object : CountDownTimer(30000, 1000) {

        override fun onFinish() {
            findViewById<TextView>(R.id.tv_getCode)?.text = "获取验证码"
            findViewById<TextView>(R.id.tv_getCode)?.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division drops the remainder, so 25400 ms left shows as "25s".
            findViewById<TextView>(R.id.tv_getCode)?.text = (millisUntilFinished / 1000).toString() + "s"
        }
    }
}
