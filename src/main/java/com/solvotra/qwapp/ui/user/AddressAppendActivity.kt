/*
 * Screen for creating a new delivery address or editing one passed in as the "data" intent extra.
 * onCreate reads that extra first, because both initView and initRequest branch on whether it is
 * null. In edit mode initView fills the form from the entity, and the region picker dialog can
 * later overwrite the three region ids. onClick validates the form and sends either the add or the
 * update request chosen in initRequest, or asks before sending a delete. Every successful request
 * shows the server message, sets RESULT_OK and closes the screen.
 */
package com.solvotra.qwapp.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.solvotra.qwapp.entity.AddressEntity
import com.solvotra.qwapp.network.Api
import com.solvotra.qwapp.network.LoadData
import com.solvotra.qwapp.network.SimpleProgressRequestListener
import com.solvotra.qwapp.widget.dialog.AddressSelectDialog
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import kotlinx.android.synthetic.main.activity_address_append.*
import org.jetbrains.anko.alert

/**
 * 地址管理
 */
class AddressAppendActivity : BaseActivity() {

    private lateinit var selectAddressDialog: AddressSelectDialog
    /**
     * Province, city and district ids are held as strings: they come either from the entity's
     * string fields or from the dialog's Int ids turned into text.
     */
    private var provinceId: String? = null
    private var cityId: String? = null
    private var districtId: String? = null
    private lateinit var saveData: LoadData<AddressEntity>
    internal lateinit var delData: LoadData<Void>
    internal var data: AddressEntity? = null
    private var addressId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_append)
        // The safe cast gives null when the extra is missing or of another type, which puts the
        // screen in add mode.
        data = intent?.getSerializableExtra("data") as? AddressEntity
        initView()
        initRequest()
    }

    private fun initRequest() {
        delData = LoadData(Api.DelAddress, this)
        delData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                showToast(result.message)
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
        // The save request is picked once here. Adding returns the created entity to the caller
        // under "data", while updating only reports RESULT_OK.
        if (data == null) {
            saveData = LoadData(Api.AddAddress, this)
            saveData._setOnLoadingListener(object : SimpleProgressRequestListener<AddressEntity>(this) {
                override fun __onComplete(request: HttpRequest, result: IHttpResult<AddressEntity>) {
                    showToast(result.message)
                    setResult(Activity.RESULT_OK, Intent().putExtra("data", result.data))
                    finish()
                }
            })
        } else {
            saveData = LoadData(Api.UpdateAddress, this)
            saveData._setOnLoadingListener(object : SimpleProgressRequestListener<AddressEntity>(this) {
                override fun __onComplete(request: HttpRequest, result: IHttpResult<AddressEntity>) {
                    showToast(result.message)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_address).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_del).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_default).setOnClickListener(this)
        selectAddressDialog = AddressSelectDialog(this)
        selectAddressDialog.setListener(object : AddressSelectDialog.AddressCallBack {
            // The callback always sets all three ids together, so a later check on districtId
            // alone shows that a full region was picked.
            override fun select(provinceId: Int, provinceName: String, cityId: Int, cityName: String, districtId: Int, districtName: String) {
                tv_address.text = "$provinceName $cityName $districtName"
                this@AddressAppendActivity.provinceId = provinceId.toString()
                this@AddressAppendActivity.cityId = cityId.toString()
                this@AddressAppendActivity.districtId = districtId.toString()
            }
        })
        if (data == null) {
            // The delete button is hidden in add mode, since there is no address_id to delete.
            tv_del.visibility = View.GONE
        } else {
            tv_del.visibility = View.VISIBLE
            data?.apply {
                // addressId is only set here, so in add mode it stays null when the form is sent.
                this@AddressAppendActivity.addressId = address_id
                edit_name.setText(consignee)
                edit_phone.setText(mobile)
                tv_address.text = "$province_name $city_name $district_name"
                this@AddressAppendActivity.provinceId = province
                this@AddressAppendActivity.cityId = city
                this@AddressAppendActivity.districtId = district
                edit_address.setText(address)
                // Only the string "1" counts as default. The selected state of tv_default then
                // works as the checkbox value, toggled in onClick.
                tv_default.isSelected = is_default == "1"
            }
        }
    }

    override fun onClick(v: View) {
        when {
            v.id == R.id.tv_address -> {
                selectAddressDialog.showSelect()
            }
            v.id == R.id.tv_del -> {
                alert {
                    message = "确认删除么"
                    positiveButton(android.R.string.ok) {
                        // The id goes under LoadData.URL_PATH_ID rather than a named form field,
                        // unlike the save request.
                        delData._refreshData(LoadData.URL_PATH_ID to data?.address_id)
                    }
                    negativeButton(android.R.string.cancel) {}
                }.show()
            }
            v.id == R.id.tv_confirm -> {
                val name = edit_name.text.toString()
                // Checks run in form order and stop at the first failure, so only one toast is
                // shown per tap.
                if (name.isBlank()) {
                    showToast("请输入收货人")
                    return
                }
                val phone = edit_phone.text.toString()
                if (phone.isBlank()) {
                    showToast("请输入收货人电话")
                    return
                }
                // Only districtId is checked, because both the entity and the dialog set the three
                // region ids together.
                if (districtId.isNullOrBlank()) {
                    showToast("请选择省市区")
                    return
                }
                val address = edit_address.text.toString()
                if (address.isBlank()) {
                    showToast("请输入收货地址")
                    return
                }
                // The same parameter set is sent for add and update, including address_id, which
                // is null when adding.
                saveData._refreshData(
                        "address_id" to addressId,
                        "consignee" to name,
                        "mobile" to phone,
                        "province" to provinceId,
                        "city" to cityId,
                        "district" to districtId,
                        "address" to address,
                        "is_default" to if (tv_default.isSelected) "1" else "0"
                )
            }
            v.id == R.id.tv_default -> {
                // Flipping the selected state is all the toggle does. It is read back as "1" or
                // "0" when the form is sent.
                v.isSelected = !v.isSelected
            }
        }
    }
}
