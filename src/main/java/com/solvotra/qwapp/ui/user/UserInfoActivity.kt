/*
 * Shows and edits the signed-in user's profile. onCreate starts a profile request, and its
 * completion calls initView. initView stores the entity, fills the labels and only then attaches
 * the click listeners, so onClick runs with data already set. Each click opens a picker or dialog.
 * Sex, birthday and nickname changes all go through the shared updateData request, while logout
 * uses its own request and ends the activity.
 */
package com.solvotra.qwapp.ui.user

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.UserInfoEntity
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.LoadingHelper
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.solvotra.qwapp.tools.refreshDataForExtra
import com.solvotra.qwapp.widget.dialog.BindPhoneDialog
import com.solvotra.qwapp.widget.dialog.ModifyPwdDialog
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import java.util.Calendar

class UserInfoActivity : BaseActivity() {


    /**
     * Created on the first password click and reused for every later click.
     */
    private var modifyDialog: ModifyPwdDialog? = null
    private lateinit var infoData: LoadData<UserInfoEntity>
    internal lateinit var exitData: LoadData<Void>
    internal lateinit var updateData: LoadData<Void>
    /**
     * Profile from the completed info request. The sex branch of onClick reads its option list
     * from here.
     */
    internal lateinit var data: UserInfoEntity
    /**
     * Built in initView, so it exists only after the profile has loaded.
     */
    private lateinit var bindPhoneDialog: BindPhoneDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        initRequest()
    }

    private fun initRequest() {
        infoData = LoadData(Api.UserInfo, this)
        // The loading helper is tied to the scroll container, and its completion hands the payload
        // straight to initView.
        infoData._setOnLoadingListener(object : LoadingHelper<UserInfoEntity>(find<NestedScrollView>(R.id.layout_context), infoData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<UserInfoEntity>) {
                initView(result.data!!)
            }
        })
        infoData._refreshData()

        exitData = LoadData(Api.Logout, this)
        // When the logout request completes, the manager's exit is called, RESULT_OK goes back to
        // the caller and the screen closes, in that order.
        exitData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                UserInfoManager.exit()
                setResult(Activity.RESULT_OK)
                finish()
            }

        })
        updateData = LoadData(Api.UpdateUserInfo, this)
        // Shared by every field edit. Its own completion only shows the server message, and each
        // caller passes an onComplete that updates its label.
        updateData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                showToast(result.message)
            }

        })
    }

    internal fun initView(data: UserInfoEntity) {
        this.data = data
        find<TextView>(R.id.tv_address).setOnClickListener(this)
        find<TextView>(R.id.tv_modify).setOnClickListener(this)
        find<TextView>(R.id.tv_exit).setOnClickListener(this)
        find<TextView>(R.id.tv_sex).setOnClickListener(this)
        find<TextView>(R.id.tv_birthday).setOnClickListener(this)
        find<TextView>(R.id.tv_nickName).setOnClickListener(this)
        find<TextView>(R.id.tv_phone).setOnClickListener(this)

        bindPhoneDialog = BindPhoneDialog(this)
        // Updates both the cached user and the label with the bound number.
        bindPhoneDialog._setOnCallBackListener { _, phone ->
            UserInfoManager.user?.mobile_phone = phone.toString()
            find<TextView>(R.id.tv_phone).text = phone.toString()
        }
        // Without user_data the labels keep their layout text, though the listeners above are
        // still attached.
        data.user_data?.apply {
            find<TextView>(R.id.tv_nickName).text = this.other_name
            find<TextView>(R.id.tv_phone).text = this.mobile_phone
            find<TextView>(R.id.tv_birthday).text = this.birthday
            find<TextView>(R.id.tv_sex).text = this.sex
        }

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_address -> {
                startActivity<AddressActivity>()
            }
            R.id.tv_modify -> {
                if (modifyDialog == null) {
                    modifyDialog = ModifyPwdDialog(this)
                }
                modifyDialog!!.show()
            }
            R.id.tv_exit ->
                alert {
                    // Only the positive button sends the logout request; cancel just closes the
                    // alert.
                    message = "确认退出登录么?"
                    positiveButton(android.R.string.ok) {
                        exitData._loadData()
                    }
                    negativeButton(android.R.string.cancel) {

                    }

                }.show()
            R.id.tv_sex -> {
                alert {
                    // The chosen index is sent, not its text. Picking the second entry sends "sex"
                    // to "1", then shows data.sex_list[1].
                    items(data.sex_list) { _, i ->
                        refreshDataForExtra(updateData, "sex" to i.toString(), onComplete = {
                            find<TextView>(R.id.tv_sex).text = data.sex_list[i]
                        })
                    }
                }.show()
            }
            R.id.tv_birthday -> {
                // The picker opens on today's date, not on the stored birthday.
                val calendar = Calendar.getInstance()

                DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, { view, year, month, dayOfMonth ->
                    var birthday = "${year}-${month + 1}-$dayOfMonth"
                    refreshDataForExtra(updateData, "birthday" to birthday, onComplete = {
                        find<TextView>(R.id.tv_birthday).text = birthday
                    })
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
            }
            R.id.tv_nickName -> {
                var dialog = Dialog(this)
                dialog.setContentView(R.layout.dialog_input)
                dialog.find<TextView>(R.id.tv_title).text = "昵称"
                var input = dialog.find<EditText>(R.id.edit_message)
                // Prefilled from the cached user, not from data, so the field is empty if no user
                // is cached.
                input.setText(UserInfoManager.user?.other_name)
                dialog.find<TextView>(R.id.tv_cancel).setOnClickListener {
                    dialog.dismiss()
                }
                dialog.find<TextView>(R.id.tv_confirm).setOnClickListener {

                    val name = input.text.toString()
                    // A blank or whitespace-only name shows a toast and keeps the dialog open
                    // without sending a request.
                    if (name.isBlank()) {
                        showToast("请输入昵称")
                        return@setOnClickListener
                    }
                    // After the label changes, a string event is posted on the default EventBus
                    // for any subscribers.
                    refreshDataForExtra(updateData, "other_name" to name, onComplete = {
                        find<TextView>(R.id.tv_nickName).text = name
                        EventBus.getDefault().post("FASFSF")
                    })

                    // The dialog is closed as soon as the request is sent, not when it completes;
                    // the label only changes in onComplete.
                    dialog.dismiss()
                }
                dialog.show()
            }
            R.id.tv_phone -> {
                val user = UserInfoManager.user
                // Only a missing or blank number opens the bind dialog; with a number bound, the
                // click does nothing.
                if (user?.mobile_phone.isNullOrBlank()) {
                    bindPhoneDialog.show()
                }
            }

        }
    }


}
